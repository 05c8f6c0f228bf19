/*
 * Base for server responses: a success flag, a result code and two error texts, plus the change
 * flag and print offset that subclasses use to cache their toString text.
 */
package com.callavio.hotelclient.transfer.json;

public abstract class Response {
    /**
     * Выполнен удачно (без сбоев и ошибок).
     */
    protected boolean succeeded;

    /**
     * Результат.
     */
    protected int resultCode = -1;

    protected String errorReason;

    protected String servErrorMessage;
    
    /**
     * Starts true so the first toString call of a subclass builds its cached text.
     */
    protected boolean wasChanged = true;
    
    /**
     * Prefix added before each printed line; CheckHotelPinResponse gives its nested hotel details
     * this prefix plus two spaces.
     */
    protected String toStringOffset = "";

    /**
     * Выполнен удачно (без сбоев и ошибок).
     */
    public boolean wasSucceeded() {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded) {
        if (this.succeeded != succeeded) {
            this.succeeded = succeeded;
            wasChanged = true;
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int errorCode) {
        if (resultCode != errorCode) {
            this.resultCode = errorCode;
            wasChanged = true;
        }
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        // Strings are compared by reference, so an equal but different String object still marks a
        // change.
        if (this.errorReason != errorReason) {
            this.errorReason = errorReason;
            wasChanged = true;
        }
    }

    public String getServErrorMessage() {
        return servErrorMessage;
    }

    public void setServErrorMessage(String servErrorMessage) {
        if (this.servErrorMessage != servErrorMessage) {
            this.servErrorMessage = servErrorMessage;
            wasChanged = true;
        }
    }
    
    protected abstract void updateCachedValues();
}
