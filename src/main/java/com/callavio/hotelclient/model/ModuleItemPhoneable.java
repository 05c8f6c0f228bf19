/*
 * Base that keeps an external phone number, starting as an empty PhoneNumber, and an internal
 * number string, and flags wasChanged when either is replaced.
 */
package com.callavio.hotelclient.model;

public abstract class ModuleItemPhoneable extends ModuleItemBasic {
    protected PhoneNumber phoneNumber = new PhoneNumber();
    protected String phoneNumberInternal;

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        // A null argument is ignored, so the field keeps its current number and wasChanged is not
        // set.
        if (this.phoneNumber != phoneNumber && phoneNumber!=null) {
            this.phoneNumber = phoneNumber;
            wasChanged = true;
        }
    }

    public String getPhoneNumberInternal() {
        return phoneNumberInternal;
    }

    public void setPhoneNumberInternal(String number) {
        if (phoneNumberInternal != number) {
            phoneNumberInternal = number;
            wasChanged = true;
        }
    }
}
