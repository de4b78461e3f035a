/*
 * Runs the seal screens' requests against the key server and turns a drawn signature into base64
 * PNG text. Each request starts from params, which puts the command and the stored Token in a
 * fresh map. Reads (getSealInfo, getHandImage, getCertAndSeal) go through a LoggingRtInfoLoader
 * and writes (saveHandImage, applySeal) through a SilentRtInfoUpload, with every Disposable handed
 * to one TaskManager. A reply code of "0" picks the view's success method; any other code, or a
 * network failure, picks its error method. createSignatureImage sends nothing and works only on
 * the local drawing.
 */
package seal;

import android.graphics.Bitmap;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.prinevia.suremobilekey.struct.CertAndSeal;
import com.prinevia.suremobilekey.struct.RtInfo;
import com.prinevia.suremobilekey.struct.SealInfo;
import com.prinevia.suremobilekey.widget.SignatureView;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.LoggingRtInfoLoader;
import app.rtinfo.RtInfoLoader;
import app.rtinfo.RtInfoUpload;
import app.rtinfo.SilentRtInfoUpload;
import app.task.TaskManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The seal screens' presenter: the user's seal and hand image on the key server (getSealInfo,
 * getHandImage, saveHandImage, getCertAndSeal, applySeal) and the drawn signature as a PNG.
 */
public class SealPresenter2 implements SealPresenter {

    private SealView view;
    private TaskManager taskManager;
    /**
     * Reads go through this loader and writes through upload below, so the two kinds of request
     * can be handled differently.
     */
    private RtInfoLoader loader;
    private RtInfoUpload upload;

    public SealPresenter2(SealView view) {
        this.view = view;
        taskManager = new TaskManager();
        loader = new LoggingRtInfoLoader();
        upload = new SilentRtInfoUpload();
    }

    /**
     * A new mutable map is built on each call, so saveHandImage and applySeal can add their own
     * fields without touching any other request.
     */
    private Map<String, String> params(String cmd) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", cmd);
        params.put("Token", PrefsHelper.getToken(view.getContext()));
        return params;
    }

    @Override
    public void loadSealInfo() {
        taskManager.add(loader.request(params("getSealInfo"), new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo data) {
                if ("0".equals(data.getCode())) {
                    view.onSealInfoLoaded(JSON.parseObject(data.getData(), SealInfo.class));
                } else {
                    // The error code is parsed from the reply, so it must be numeric here or
                    // parseInt throws. Network failures pass -1 instead, so the view can tell them
                    // apart from server codes.
                    view.onSealError(Integer.parseInt(data.getCode()), data.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.onSealError(-1, "网络请求错误");
            }
        }));
    }

    @Override
    public void loadHandImage() {
        taskManager.add(loader.request(params("getHandImage"), new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo data) {
                if ("0".equals(data.getCode())) {
                    // The reply's data string goes to the view unparsed, unlike the other reads.
                    view.onHandImageLoaded(data.getData());
                } else {
                    // A non-numeric code would make parseInt throw here as well; a network failure
                    // below passes -1.
                    view.onImageError(Integer.parseInt(data.getCode()), data.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.onImageError(-1, "网络请求错误");
            }
        }));
    }

    @Override
    public void saveHandImage(String image) {
        Map<String, String> params = params("saveHandImage");
        // The image string is sent as it was given; nothing here checks or converts it.
        params.put("image", image);
        taskManager.add(upload.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo data) {
                if ("0".equals(data.getCode())) {
                    view.onSaveSuccess();
                } else {
                    view.showError(data.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.showError("网络请求错误");
            }
        }));
    }

    @Override
    public void loadCertAndSeal() {
        taskManager.add(loader.request(params("getCertAndSeal"), new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo data) {
                if ("0".equals(data.getCode())) {
                    // On success the data is parsed into a CertAndSeal before it goes to the view.
                    view.onCertAndSealLoaded(JSON.parseObject(data.getData(), CertAndSeal.class));
                } else {
                    view.onLoadSealFailed(data.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.onLoadSealFailed("网络请求错误");
            }
        }));
    }

    @Override
    public void applySeal(String image, String format, String notBefore, String notAfter) {
        Map<String, String> params = params("applySeal");
        params.put("image", image);
        params.put("format", format);
        params.put("notBefore", notBefore);
        params.put("notAfter", notAfter);
        // The dates are sent as they were given, with no check here that they follow the expected
        // form.
        taskManager.add(upload.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo data) {
                if ("0".equals(data.getCode())) {
                    view.onSealSaved();
                } else {
                    view.onSaveSealFailed(data.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.onSaveSealFailed("网络请求错误");
            }
        }));
    }

    /**
     * Crops the drawing to its strokes and hands it back as base64 PNG; a drawing smaller than
     * SignatureView's crop minimum (100x50) is refused.
     */
    public void createSignatureImage(SignatureView signatureView) {
        Bitmap bitmap = signatureView.crop();
        // crop returns null for a drawing below its minimum size, and the view then gets a prompt
        // to write the signature again instead of an image.
        if (bitmap == null) {
            view.onSignatureImageFailed("签名过小，请重新书写");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 text on one line, with no line breaks inserted.
        view.onSignatureImageCreated(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }
}
