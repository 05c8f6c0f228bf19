/*
 * Gets the bitmap of an image asset off the UI thread. It reads the asset's local file first,
 * falls back to the image loader, and keeps each run to at least 300 ms. The asset and bitmap
 * travel in a map under "asset" and "bmp" to onPostExecute or onCancelled, which unpack them for
 * the listener.
 */
package com.callavio.hotelclient.coredata.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageFetcher;

import java.util.HashMap;
import java.util.Map;

public class FetchOrLoadImageAssetTask extends AsyncTask<ImageAsset, Void, Map<String, Object>> {
    private DataSource mDs;
    private OnFetchOrLoadImageAssetListener listener;

    public FetchOrLoadImageAssetTask(DataSource ds, OnFetchOrLoadImageAssetListener l) {
        mDs = ds;
        listener = l;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected Map<String, Object> doInBackground(ImageAsset... params) {
        Map<String, Object> result = null;
        // With no argument, or a null one, the map stays null and the listener gets null for both
        // values.
        if (params.length != 0 && params[0] != null) {
            long time = System.currentTimeMillis();

            Bitmap b = ImageFetcher.decodeBitmapFromFileNoScaling(params[0].getLocalPath());
            // The file is decoded without scaling; the loader is tried only when that decode
            // yields null.
            if (b == null)
                b = mDs.getImageLoader().loadAndDecodeBitmapToRealSize(params[0]);

            // The map is built even when both decodes fail, so the listener can receive the asset
            // with a null bitmap.
            result = new HashMap<String, Object>();
            result.put("asset", params[0]);
            result.put("bmp", b);
            long tWork = 300;
            try {
                // Polls every 25 ms until 300 ms have passed since the start; an interrupt ends
                // the wait early.
                while (System.currentTimeMillis() - time < tWork) {
                    Thread.sleep(25);
                }
            } catch (Exception e) {}
        }
        return result;
    }

    @Override
    protected void onCancelled(Map<String, Object> result) {
        if (listener != null) {
            if (result != null)
                listener.onCancelled((ImageAsset) result.get("asset"), (Bitmap) result.get("bmp"));
            else
                listener.onCancelled(null, null);
        }
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        if (listener != null) {
            if (result != null)
                listener.onPostExecute((ImageAsset) result.get("asset"), (Bitmap) result.get("bmp"));
            else
                listener.onPostExecute(null, null);
        }
    }

    public interface OnFetchOrLoadImageAssetListener {
        void onPreExecute();
        void onPostExecute(ImageAsset asset, Bitmap bmp);
        void onCancelled(ImageAsset asset, Bitmap bmp);
    }
}
