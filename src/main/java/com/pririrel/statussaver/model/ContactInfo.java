/*
 * Stored as a LitePal row whose private fields become its columns. A change made through a setter
 * reaches the table only when the record is saved.
 */
package com.pririrel.statussaver.model;

import org.litepal.crud.LitePalSupport;

/**
 * A number a chat was opened with: the country (name code, name, dial code), the number and
 * when it was last used.
 */
public class ContactInfo extends LitePalSupport {

    /**
     * Has no setter; LitePal fills it when the row is saved or read back, and it is 0 on a new
     * object.
     */
    private long id;
    private String countryCode;
    private String countryName;
    private String phoneCode;
    private String phoneNumber;
    /**
     * Stays 0 until setUpdateTime is called.
     */
    private long updateTime;

    public ContactInfo() {
    }

    public long getId() {
        return id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
