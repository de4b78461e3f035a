/*
 * Holds the display and launch details for one app entry: label, package name, description, icon,
 * URL, launch Intent and status. The icon is kept as a Drawable, but it can also be read and
 * written as a Base64 string through PrefsHelper, so it can be stored as text and rebuilt later.
 */
package com.prinevia.suremobilekey.struct;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.device.PrefsHelper;

public class BussinessInfo {
    private String appLabel;
    private String pkgName;
    private String appDesc;
    private Drawable appIcon;
    private String appUrl;
    private Intent intent;
    private String status;

    public String getAppDesc() {
        return appDesc;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    /**
     * Requires the icon to be a BitmapDrawable; a null icon or any other Drawable type makes this
     * throw.
     */
    public Bitmap getAppIconBitmap() {
        return ((BitmapDrawable)appIcon).getBitmap();
    }

    public String getAppIconBitmapBase64() {
        return PrefsHelper.bitmapToBase64(getAppIconBitmap());
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Null is stored as an empty string, so getAppDesc returns "" rather than null after this
     * setter has run with null.
     */
    public void setAppDesc(String appDesc) {
        if (appDesc == null) {
            this.appDesc = "";
        } else {
            this.appDesc = appDesc;
        }
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    /**
     * If decoding yields null, the icon is cleared instead of keeping its old value.
     */
    public void setAppIconBitmapBase64(String base64Bitmap) {
        Bitmap bm = PrefsHelper.decodeBase64Bitmap(base64Bitmap);
        if (bm == null) {
            appIcon = null;
        } else {
            appIcon = new BitmapDrawable(bm);
        }
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
