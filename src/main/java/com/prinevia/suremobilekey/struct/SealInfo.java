/*
 * Describes one EStamp record: name, ID, picture data and picture type, creation time, validity
 * window, type and holder. All nine fields are strings stored exactly as set, so dates and picture
 * data keep whatever format the caller supplies, and nothing here checks EStampNotBefore against
 * EStampNotAfter.
 */
package com.prinevia.suremobilekey.struct;

public class SealInfo {
    private String EStampName;
    private String EStampID;
    /**
     * EStampPicData is kept as text; EStampPicType is held separately and is not compared with the
     * data here.
     */
    private String EStampPicData;
    private String EStampCreateTime;
    private String EStampNotBefore;
    private String EStampNotAfter;
    /**
     * Nothing in this class reads EStampPicType to interpret EStampPicData.
     */
    private String EStampPicType;
    private String EStampType;
    /**
     * EStampHolder is a free string and is not linked to a User object here.
     */
    private String EStampHolder;

    public String getEStampCreateTime() {
        return EStampCreateTime;
    }

    public String getEStampHolder() {
        return EStampHolder;
    }

    public String getEStampID() {
        return EStampID;
    }

    public String getEStampName() {
        return EStampName;
    }

    public String getEStampNotAfter() {
        return EStampNotAfter;
    }

    public String getEStampNotBefore() {
        return EStampNotBefore;
    }

    public String getEStampPicData() {
        return EStampPicData;
    }

    public String getEStampPicType() {
        return EStampPicType;
    }

    public String getEStampType() {
        return EStampType;
    }

    public void setEStampCreateTime(String EStampCreateTime) {
        this.EStampCreateTime = EStampCreateTime;
    }

    public void setEStampHolder(String EStampHolder) {
        this.EStampHolder = EStampHolder;
    }

    public void setEStampID(String EStampID) {
        this.EStampID = EStampID;
    }

    public void setEStampName(String EStampName) {
        this.EStampName = EStampName;
    }

    public void setEStampNotAfter(String EStampNotAfter) {
        this.EStampNotAfter = EStampNotAfter;
    }

    public void setEStampNotBefore(String EStampNotBefore) {
        this.EStampNotBefore = EStampNotBefore;
    }

    public void setEStampPicData(String EStampPicData) {
        this.EStampPicData = EStampPicData;
    }

    public void setEStampPicType(String EStampPicType) {
        this.EStampPicType = EStampPicType;
    }

    public void setEStampType(String EStampType) {
        this.EStampType = EStampType;
    }
}
