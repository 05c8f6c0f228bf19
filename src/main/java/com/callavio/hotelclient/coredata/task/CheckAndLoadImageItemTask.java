/*
 * Checks on a background thread that an image item can be used, and reports it to a listener while
 * keeping each run to at least 350 ms. doInBackground keeps the item only when its image has a
 * local path or the image loader can decode it. The decoded bitmap itself is thrown away. The item
 * travels in a map under the "item" key to onPostExecute or onCancelled, which unwrap it and pass
 * null when no item was kept.
 */
package com.callavio.hotelclient.coredata.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.ModuleItemImage;

import java.util.HashMap;
import java.util.Map;

public class CheckAndLoadImageItemTask extends AsyncTask<ModuleItemImage, Void, Map<String, Object>> {
    private DataSource mDs;
    private OnCheckAndLoadImageItemListener listener;

    public CheckAndLoadImageItemTask(DataSource ds, OnCheckAndLoadImageItemListener l) {
        mDs = ds;
        listener = l;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected Map<String, Object> doInBackground(ModuleItemImage... params) {
        Map<String, Object> result = null;
        if (params.length != 0) {
            long time = System.currentTimeMillis();

            ModuleItemImage item = params[0];
            // && binds tighter than ||, so an image with a non-empty local path skips the loader
            // call. Otherwise the loader runs, even when getImage() is null.
            if (item.getImage() != null && TextUtils.isEmpty(item.getImage().getLocalPath()) == false ||
                    mDs.getImageLoader().loadAndDecodeBitmapToRealSize(item.getImage()) != null) {
                result = new HashMap<String, Object>();
                result.put("item", item);

                try {
                    // Pads the run to 350 ms from the start, polling every 25 ms. An interrupt
                    // from cancel(true) throws out of the loop and ends the wait early.
                    while (System.currentTimeMillis() - time < 350) {
                        Thread.sleep(25);
                    }
                } catch (Exception e) {}
            }
        }
        return result;
    }

    @Override
    protected void onCancelled(Map<String, Object> result) {
        if (listener != null) {
            if (result != null)
                listener.onCancelled((ModuleItemImage) result.get("item"));
            else
                listener.onCancelled(null);
        }
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        if (listener != null) {
            if (result != null)
                listener.onPostExecute((ModuleItemImage) result.get("item"));
            else
                listener.onPostExecute(null);
        }
    }

    public interface OnCheckAndLoadImageItemListener {
        void onPreExecute();
        void onPostExecute(ModuleItemImage imageItem);
        void onCancelled(ModuleItemImage imageItem);
    }
}
