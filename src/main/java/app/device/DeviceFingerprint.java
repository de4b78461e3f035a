package app.device;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Identifies the device for zero-trust login: its network address. The zero-trust login stores
 * it (PrefsHelper.setZeroIp) and the start screen compares it with the current one, so a session
 * is only reused from where it was opened.
 */
public class DeviceFingerprint {

    public static String compute(Context context) {
        return getIpAddress(context);
    }

    /**
     * The first IPv4 address of an active interface other than loopback; "" when there is none.
     */
    public static String getIpAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
