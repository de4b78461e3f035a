package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.prinevia.suremobilekey.SureResultVo;

/**
 * The calling app's callback: the key service hands each asynchronous result back through it.
 */
public interface KeyCallback extends IInterface {

    String DESCRIPTOR = "com.prinevia.suremobilekey.KeyCallback";

    int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

    void onResult(SureResultVo result) throws RemoteException;

    class CallbackHelper {

        /**
         * The callback the caller passed as a binder: its own object within the process, else a
         * proxy that sends each result back to it.
         */
        public static KeyCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof KeyCallback) {
                return (KeyCallback) local;
            }
            return new Proxy(obj);
        }
    }

    class Proxy implements KeyCallback {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void onResult(SureResultVo result) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (result != null) {
                    data.writeInt(1);
                    result.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                remote.transact(TRANSACTION_onResult, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
