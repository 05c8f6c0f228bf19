/*
 * Holds a downloaded package as one string alongside the base status fields, with a cached text
 * form that is rebuilt only after a change.
 */
package com.callavio.hotelclient.transfer.json;

public class LoadPackageResponse extends Response {
    private String packageString;

    private String mStringRepresentation;

    /**
     * @return the packageString
     */
    public String getPackageString() {
        return packageString;
    }

    /**
     * @param packageString
     *            the packageString to set
     */
    public void setPackageString(String packageString) {
        // Compared by reference, so passing the same string object again does not mark a change.
        if (this.packageString != packageString) {
            this.packageString = packageString;
            wasChanged = true;
        }
    }


    @Override
    public String toString() {
        // wasChanged starts true in the base class, so the first call builds the text.
        if(wasChanged) {
            updateCachedValues();
        }
        return mStringRepresentation;
    }


    @Override
    protected void updateCachedValues() {
        String tab = toStringOffset + "  ";
        String nl = "\n";
        
        StringBuilder sb = new StringBuilder(toStringOffset+"{\n");
        sb.append(tab).append("succeeded=").append(Boolean.toString(succeeded)).append(nl);
        sb.append(tab).append("resultCode=").append(Integer.toString(resultCode)).append(nl);
        // On success packageString must be set, since its length is printed rather than its
        // content.
        if(succeeded) {
            sb.append(tab).append("JSON length = ").append(Integer.toString(packageString.length())).append(nl);
        } else {
            sb.append(tab).append("errorReason=").append(errorReason).append(nl);
            sb.append(tab).append("servErrorMessage=").append(servErrorMessage).append(nl);
        }
        sb.append(toStringOffset+"}\n");
        mStringRepresentation = sb.toString();
        // Cleared so toString returns the cached text until the next change.
        wasChanged = false;
    }
}
