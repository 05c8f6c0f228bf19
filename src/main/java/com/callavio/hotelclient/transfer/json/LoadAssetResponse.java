/*
 * Wraps a loaded image asset together with its raw bytes.
 */
package com.callavio.hotelclient.transfer.json;

import com.callavio.imgloader.ImageAsset;

public class LoadAssetResponse extends Response {
    private ImageAsset mImageAsset;
    private byte[] rawAsset;

    public LoadAssetResponse(ImageAsset imgAsset) {
        if (imgAsset != null) {
            mImageAsset = imgAsset;
        }
    }
    
    @Override
    protected void updateCachedValues() {
    }

    public byte[] getRawAsset() {
        return rawAsset;
    }

    public void setRawAsset(byte[] rawAsset) {
        this.rawAsset = rawAsset;
        // When both are present, the byte count is recorded as the asset's actual size; for
        // example, 2048 bytes set an actual size of 2048.
        if ((rawAsset != null) && (mImageAsset != null)) {
            mImageAsset.setActualSize(rawAsset.length);
        }
    }

    public ImageAsset getImageAsset() {
        return mImageAsset;
    }
}
