/*
 * Holds the result of a PIN check: status fields from the base class, plus hotel details and a
 * logo once the check succeeds. The setters raise the base change flag. toString rebuilds its
 * cached text through updateCachedValues only when that flag or the hotel details report a change.
 */
package com.callavio.hotelclient.transfer.json;

import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.imgloader.ImageAsset;

/**
 * Представляет результат авторизации (проверки PIN).
 * 
 *
 */
public class CheckHotelPinResponse extends Response {
    private HotelBasicInfo mHotelBasicInfo;
    private ImageAsset mHotelLogo;
    
    private String mStringRepresentation;

    public HotelBasicInfo getHotelBasicInfo() {
        return mHotelBasicInfo;
    }

    /**
     * The argument must not be null, because its print offset is set at once to this object's
     * offset plus two spaces so that it nests inside this output.
     */
    public void setHotelBasicInfo(HotelBasicInfo hotelBasicInfo) {
        mHotelBasicInfo = hotelBasicInfo;
        mHotelBasicInfo.setToStringOffset(toStringOffset+"  ");
        wasChanged = true;
    }

    /**
     * @return the hotelLogo
     */
    public ImageAsset getHotelLogo() {
        return mHotelLogo;
    }

    /**
     * @param hotelLogo
     *            the hotelLogo to set
     */
    public void setHotelLogo(ImageAsset hotelLogo) {
        mHotelLogo = hotelLogo;
        wasChanged = true;
    }
    
    @Override
    public String toString() {
        if(wasChanged || (mHotelBasicInfo != null) && mHotelBasicInfo.wasChanged()) {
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
        // Hotel details and the logo print only on success with details present; otherwise the two
        // error fields print instead.
        if(succeeded && (mHotelBasicInfo != null)) {
            sb.append(mHotelBasicInfo.toString());
            if(mHotelLogo != null) {
                sb.append("hotelLogo={").append(mHotelLogo.toString()).append("}\n");
            } else {
                sb.append("hotelLogo = null\n");
            }
        } else {
            sb.append(tab).append("errorReason=").append(errorReason).append(nl);
            sb.append(tab).append("servErrorMessage=").append(servErrorMessage).append(nl);
        }
        sb.append(toStringOffset+"}\n");
        mStringRepresentation = sb.toString();
        // Cleared here so later toString calls reuse the cached text.
        wasChanged = false;
    }
}
