/*
 * Carries one user's profile and credentials: identity details such as name, sex and card type and
 * number, location and unit, contact details, the Passwd, Pin and mgrPassword values, and a
 * status. Fields are stored exactly as passed, with no trimming, validation or null handling, so
 * empty or null values pass straight through. Sex and Status are ints that read as 0 when never
 * set, while every String field reads as null.
 */
package com.prinevia.suremobilekey.struct;

public class User {
    /**
     * Id is a String separate from identity and CardNum; nothing here keeps them in step.
     */
    private String Id;
    private String Name;
    /**
     * Sex is an int code, and this class does not define which numbers mean what.
     */
    private int Sex;
    private String Passwd;
    private String UserOrg;
    private String CardType;
    private String CardNum;
    private String CountryName;
    private String Province;
    private String City;
    private String UnitName;
    private String Address;
    private String PostalCode;
    private String Email;
    private String Mobile;
    /**
     * Pin, Passwd and mgrPassword are three separate fields, and none is derived from another
     * here.
     */
    private String Pin;
    /**
     * identity and mgrPassword use lower-case field names, unlike the rest, but their accessors
     * follow the same getX/setX pattern.
     */
    private String identity;
    private String mgrPassword;
    private int Status;

    public String getAddress() {
        return Address;
    }

    public String getCardNum() {
        return CardNum;
    }

    public String getCardType() {
        return CardType;
    }

    public String getCity() {
        return City;
    }

    public String getCountryName() {
        return CountryName;
    }

    public String getEmail() {
        return Email;
    }

    public String getId() {
        return Id;
    }

    public String getIdentity() {
        return identity;
    }

    public String getMgrPassword() {
        return mgrPassword;
    }

    public String getMobile() {
        return Mobile;
    }

    public String getName() {
        return Name;
    }

    public String getPasswd() {
        return Passwd;
    }

    public String getPin() {
        return Pin;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    public String getProvince() {
        return Province;
    }

    public int getSex() {
        return Sex;
    }

    public int getStatus() {
        return Status;
    }

    public String getUnitName() {
        return UnitName;
    }

    public String getUserOrg() {
        return UserOrg;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public void setCardNum(String cardNum) {
        CardNum = cardNum;
    }

    public void setCardType(String cardType) {
        CardType = cardType;
    }

    public void setCity(String city) {
        City = city;
    }

    public void setCountryName(String countryName) {
        CountryName = countryName;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setMgrPassword(String mgrPassword) {
        this.mgrPassword = mgrPassword;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setPasswd(String passwd) {
        Passwd = passwd;
    }

    public void setPin(String pin) {
        Pin = pin;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }

    public void setProvince(String province) {
        Province = province;
    }

    public void setSex(int sex) {
        Sex = sex;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public void setUnitName(String unitName) {
        UnitName = unitName;
    }

    public void setUserOrg(String userOrg) {
        UserOrg = userOrg;
    }
}
