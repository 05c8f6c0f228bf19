/*
 * Carries the server's answer about a compressed content package: the zip link, the compressed and
 * uncompressed sizes and the content version, on top of the base status fields. It can be built
 * from, or written to, a JSON string with matching keys. Setters mark the object changed, so
 * toString rebuilds its cached text only after a real change.
 */
package com.callavio.hotelclient.transfer.json;

import java.net.URL;

import org.json.JSONObject;

public class GetCompressedPackageResponse extends Response {
    private URL zipLink;
    /**
     * Sizes and version stay at -1 until they are set or parsed.
     */
    private int compressSize = -1;
    private int contentSize = -1;
    private long contentVersion = -1;
    private String mStringRepresentation;

    public GetCompressedPackageResponse() {
    }

    public GetCompressedPackageResponse(String strJson) {
        fromJson(strJson);
    }

    public String toJson() {
        // Returns null when building fails: for example, a null zipLink makes toExternalForm
        // throw, the catch prints the trace and null is returned.
        String ret = null;
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("succeeded", wasSucceeded());
            jObj.put("resultCode", getResultCode());
            // A null errorReason or servErrorMessage leaves that key out, since org.json put with
            // a null value removes the key; fromJson then reads it back as null.
            jObj.put("errorReason", getErrorReason());
            jObj.put("servErrorMessage", getServErrorMessage());

            jObj.put("compressSize", compressSize);
            jObj.put("contentSize", contentSize);
            jObj.put("contentVersion", contentVersion);
            // The link is written as its full URL text, which fromJson passes back to new URL.
            jObj.put("zipLink", zipLink.toExternalForm());
            ret = jObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean fromJson(String strJson) {
        boolean ret = true;
        try {
            // Every required key is read before any setter runs, so a missing key, a wrong type or
            // a malformed URL throws, returns false and leaves this object unchanged.
            JSONObject jObj = new JSONObject(strJson);
            boolean success = jObj.getBoolean("succeeded");
            int rescode = jObj.getInt("resultCode");

            URL link = new URL(jObj.getString("zipLink"));
            int compSize = jObj.getInt("compressSize");
            int contSize = jObj.getInt("contentSize");
            long contver = jObj.getLong("contentVersion");

            setSucceeded(success);
            setResultCode(rescode);
            // The two error keys are optional and default to null.
            setErrorReason(jObj.optString("errorReason", null));
            setServErrorMessage(jObj.optString("servErrorMessage", null));

            setZipLink(link);
            setCompressSize(compSize);
            setContentSize(contSize);
            setContentVersion(contver);

        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public URL getZipLink() {
        return zipLink;
    }

    public void setZipLink(URL zipLink) {
        // Compared by reference, so an equal but distinct URL object still marks the object
        // changed.
        if (this.zipLink != zipLink) {
            this.zipLink = zipLink;
            wasChanged = true;
        }
    }

    public int getCompressSize() {
        return compressSize;
    }

    public void setCompressSize(int compressSize) {
        if (this.compressSize != compressSize) {
            this.compressSize = compressSize;
            wasChanged = true;
        }
    }

    public int getContentSize() {
        return contentSize;
    }

    public void setContentSize(int contentSize) {
        if (this.contentSize != contentSize) {
            this.contentSize = contentSize;
            wasChanged = true;
        }
    }

    public long getContentVersion() {
        return contentVersion;
    }

    public void setContentVersion(long contentVersion) {
        if (this.contentVersion != contentVersion) {
            this.contentVersion = contentVersion;
            wasChanged = true;
        }
    }
    
    @Override
    public String toString() {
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
        // Success prints the package fields; failure prints the error fields instead.
        if(succeeded) {
            sb.append(tab).append("contentVersion=").append(Long.toString(contentVersion)).append(nl);
            if(zipLink != null) {
                sb.append(tab).append("zipLink=").append(zipLink.toExternalForm()).append(nl);
            } else {
                sb.append(tab+"zipLink=null"+nl);
            }
            sb.append(tab).append("contentSize=").append(Integer.toString(contentSize)).append(nl);
            sb.append(tab).append("compressSize=").append(Integer.toString(compressSize)).append(nl);
        } else {
            sb.append(tab).append("errorReason=").append(errorReason).append(nl);
            sb.append(tab).append("servErrorMessage=").append(servErrorMessage).append(nl);
        }
        sb.append(toStringOffset+"}\n");
        mStringRepresentation = sb.toString();
        // Reset so repeated toString calls return the cached string until a setter changes a
        // value.
        wasChanged = false;
    }

}
