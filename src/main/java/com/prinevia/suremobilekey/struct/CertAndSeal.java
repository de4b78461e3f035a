/*
 * Plain holder for a certificate's start and end times and a seal image, all kept as strings with
 * no parsing or checks.
 */
package com.prinevia.suremobilekey.struct;

public class CertAndSeal {
    private String certStartTime;
    private String certEndTime;
    /**
     * Stored as given; no image format is enforced here.
     */
    private String sealImage;

    public String getCertEndTime() {
        return certEndTime;
    }

    public String getCertStartTime() {
        return certStartTime;
    }

    public String getSealImage() {
        return sealImage;
    }

    public void setCertEndTime(String certEndTime) {
        this.certEndTime = certEndTime;
    }

    public void setCertStartTime(String certStartTime) {
        this.certStartTime = certStartTime;
    }

    public void setSealImage(String sealImage) {
        this.sealImage = sealImage;
    }
}
