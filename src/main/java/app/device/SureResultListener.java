package app.device;

import com.prinevia.suremobilekey.SureResultVo;

/**
 * Receives the result of a signing operation (CryptoUtils).
 */
public interface SureResultListener {

    void onResult(SureResultVo result);
}
