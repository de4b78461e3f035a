/*
 * Stand-in for the yzq zxing scanner library's ZxingConfig (com.yzq.zxinglibrary), which no
 * registry here serves: the scanner's settings, passed to CaptureActivity as the Serializable
 * extra "zxingConfig". Only the setters the app calls (HomeActivity).
 */
package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

public class ZxingConfig implements Serializable {

    private boolean playBeep = true;
    private boolean shake = true;
    private boolean decodeBarCode = true;
    private int reactColor;
    private int frameLineColor;
    private boolean fullScreenScan = true;

    /** Beep when a code is read. */
    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    /** Vibrate when a code is read. */
    public void setShake(boolean shake) {
        this.shake = shake;
    }

    /** Read bar codes (1D) as well as QR codes. */
    public void setDecodeBarCode(boolean decodeBarCode) {
        this.decodeBarCode = decodeBarCode;
    }

    /** Colour (resource id) of the viewfinder's corners. */
    public void setReactColor(int reactColor) {
        this.reactColor = reactColor;
    }

    /** Colour (resource id) of the viewfinder's frame. */
    public void setFrameLineColor(int frameLineColor) {
        this.frameLineColor = frameLineColor;
    }

    /** Read codes anywhere in the picture, not only inside the viewfinder's frame. */
    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }

    public boolean isPlayBeep() {
        return playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public boolean isDecodeBarCode() {
        return decodeBarCode;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }
}
