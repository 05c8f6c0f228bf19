/*
 * Downloads a zipped content package, unpacks it, then downloads and caches every asset it links
 * to, showing progress in a status-bar notification and through a listener. The constructor picks
 * the notification texts. onPreExecute creates the builder that doInBackground and
 * onProgressUpdate then use, and onPostExecute or onCancelled settles the notification. Progress
 * goes out as stage, percent, assets loaded and assets total: stage 1 covers the zip, stage 2 the
 * assets. The listener is called without null checks, so it must not be null.
 */
package com.callavio.hotelclient.coredata.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.callavio.hotelclient.SelectHotelActivity;
import com.callavio.hotelclient.coredata.AssetUrlsExtractor;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.transfer.ServerBridge;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.transfer.json.LoadAssetResponse;
import com.callavio.hotelclient.transfer.json.LoadPackageResponse;
import com.callavio.hotelclient.transfer.json.Response;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;

public class LoadCompressedPackageTask  extends AsyncTask<GetCompressedPackageResponse, Integer, Response>
    //Integer - stage = first arg; %% = second arg; nLoaded = third arg; nTotal = fourth int
{

    /**
     * Every notify and cancel uses this id, so each update replaces the same notification.
     */
    private static final int LOADING_NOTIFICATION_ID = 4575;
    /**
     * Count of assets downloaded so far. The per-asset progress callback reads it while the loop
     * raises it.
     */
    private int assetsLoadedSucceeded;
    /**
     * Sum of the declared sizes of assets already processed, failed ones included. The current
     * download's bytes are added to it.
     */
    private long totalLoadedBytesForAssets;
    private OnLoadCompressedPackageTaskListener mListener;
    private DataSource mDataSource;
    private HotelBasicInfo mHotelInfo;
    private NotificationCompat.Builder mNotifBuilder;
    private NotificationManager mNotifManager;
    private String mNotificationMessageProcessing;
    private String mNotificationMessageCompleted;

    public LoadCompressedPackageTask(DataSource ds, OnLoadCompressedPackageTaskListener l) {
        mDataSource = ds;
        mListener = l;
        mNotifManager = (NotificationManager) mDataSource.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Hotel info is read from preferences when the task is built, so the texts reflect the
        // hotel stored at that moment.
        mHotelInfo = HotelBasicInfo.restoreFromPrefs(mDataSource.getContext());
        //Texts depending from phones language and hotel name:
        if (TextUtils.isEmpty(mHotelInfo.getHotelName())) {
            mNotificationMessageProcessing = mDataSource.getContext().getString(R.string.update_notif_processing_msg1);
            mNotificationMessageCompleted = mDataSource.getContext().getString(R.string.update_notif_completed_msg1);
        }
        else {
            // A name containing "hotel" in any letter case, such as "Grand Hotel", picks the
            // second text pair, while "Seaside Inn" picks the third. Both pairs take the name as a
            // format argument.
            mNotificationMessageProcessing = mDataSource.getContext()
                    .getString((mHotelInfo.getHotelName().toLowerCase().contains("hotel")) ?
                                    R.string.update_notif_processing_msg2 : R.string.update_notif_processing_msg3
                            , mHotelInfo.getHotelName());
            mNotificationMessageCompleted = mDataSource.getContext()
                    .getString((mHotelInfo.getHotelName().toLowerCase().contains("hotel")) ?
                                    R.string.update_notif_completed_msg2 : R.string.update_notif_completed_msg3
                            , mHotelInfo.getHotelName());
        }
    }

    @Override
    protected void onPreExecute() {
        mListener.onPreExecute();
        // The builder must exist before doInBackground, which sets its large icon.
        mNotifBuilder = new NotificationCompat.Builder(mDataSource.getContext());
        mNotifBuilder.setContentTitle(mDataSource.getContext().getString(R.string.app_name) +
                " - " + mDataSource.getContext().getString(R.string.update_notif_processing));
        mNotifBuilder.setContentText(mNotificationMessageProcessing);
        mNotifBuilder.setSmallIcon(R.drawable.ic_notification_icon_small);
    }

    @Override
    protected Response doInBackground(GetCompressedPackageResponse... params) {
        Bitmap largeIcon = BitmapFactory.decodeResource(
                mDataSource.getContext().getResources(), R.drawable.ic_notification_icon_large);
        // A failed decode is retried once with the same resource; the builder may still get null.
        if (largeIcon == null)
            largeIcon = BitmapFactory.decodeResource(mDataSource.getContext().getResources()
                    , R.drawable.ic_notification_icon_large);
        mNotifBuilder.setLargeIcon(largeIcon);

        // Replaced by the zip response when the download fails, or by null on cancellation.
        Response ret = new LoadPackageResponse();

        //Load zipped package:
        LoadAssetResponse loadZipResp = mDataSource.getServer().loadAsset(new ImageAsset(params[0].getZipLink(), null, null, null, 0, 0, 0, 0)
            , true, new ServerBridge.OnLoadingProgressListener() {
                @Override
                public void onProgress(int progress, int nLoaded, int totalSize) {
                    // Zip progress goes out as stage 1 with its percent only; the loaded and total
                    // sizes are dropped.
                    publishProgress(1, progress);
                }
            });

        // When the zip download fails or the task was cancelled, the zip response itself is
        // returned.
        if (loadZipResp.wasSucceeded() && !isCancelled()) {
            //Unpack package:
            String strPackage = AppUtils.unpackZippedPackage(loadZipResp.getRawAsset(), params[0].getContentSize());
            // The content size from the request is passed to the unpacker. A null package becomes
            // a failure with code -1 and the unzip-failed text.
            if (strPackage != null && !isCancelled()) {
                //Load all assets from extracted links:
                AssetUrlsExtractor urlsExtractor = new AssetUrlsExtractor(strPackage);
                if (!isCancelled()) {
                    final int nAssets = urlsExtractor.getExtendedLinks().size();
                    final long totalAssetsSize = urlsExtractor.getTotalAssetsSize();
                    totalLoadedBytesForAssets = 0;
                    assetsLoadedSucceeded = 0;

                    for (ImageAsset asset : urlsExtractor.getExtendedLinks()) {
                        // Cancellation is checked before and after each download. The method then
                        // returns null, so no further asset is fetched or cached.
                        if (isCancelled())
                            return null;
                        //Load asset from the net:
                        LoadAssetResponse loadImgResp = mDataSource.getServer().loadAsset(asset, false, new ServerBridge.OnLoadingProgressListener() {
                            @Override
                            public void onProgress(int progress, int nLoaded, int totalSize) {
                                // With 2000 bytes in total, 500 from earlier assets and 300 loaded
                                // of the current one, (500+300)*(100/2000) = 40. The third value
                                // is the count of loaded assets, not bytes.
                                int p = Math.round((totalLoadedBytesForAssets + nLoaded) * (100f / totalAssetsSize));
                                publishProgress(2, p, assetsLoadedSucceeded, nAssets);
                            }
                        });
                        // Adds the asset's declared size rather than the bytes received, even
                        // after a failed download, so later percentages move past that asset.
                        totalLoadedBytesForAssets += asset.getMetaSize();
                        if (isCancelled())
                            return null;
                        //Cache asset:
                        if (loadImgResp.wasSucceeded()) {
                            ImageAsset loadedAsset = loadImgResp.getImageAsset();
                            boolean cacheMeta = true;
                            // cacheMeta is always true, so the downloaded raw bytes are written
                            // with the asset.
                            if ( mDataSource.getAssetCacher().put(loadedAsset
                                    , cacheMeta ? loadImgResp.getRawAsset() : new byte[0], true, cacheMeta))
                                Log.i(AppUtils.TAG, "Asset cached to file: " + loadImgResp.getImageAsset().getMetaName()
                                    + "   " + loadImgResp.getImageAsset().getLocalPath());
                            else
                                Log.e(AppUtils.TAG, "Error cache asset to file: " + loadImgResp.getImageAsset().getMetaName());
                            // Counted even when the cache write fails; only a failed download is
                            // left out.
                            assetsLoadedSucceeded++;

                            Log.i(AppUtils.TAG, "Cache size = " + mDataSource.getAssetCacher().occupiedSpace()
                                    + ";  Nassets = " + mDataSource.getAssetCacher().getCount());
                        }
                        else {
                            // The server bridge is re-created after a failed asset download,
                            // before the next asset.
                            mDataSource.instantiateServer();
                            Log.e(AppUtils.TAG, "Error load asset from the NET: " + loadImgResp.getImageAsset().getMetaName());
                        }
                    }
                    //set final assets indicator:
                    publishProgress(2, 100, assetsLoadedSucceeded, nAssets);
                    //done:
                    ((LoadPackageResponse)ret).setPackageString(strPackage);
                    // Success is set even when some assets failed; the progress call just above
                    // forces 100% with the final counts.
                    ret.setSucceeded(true);
                }
                else ret = null;
            }
            else {
                ret.setSucceeded(false);
                ret.setResultCode(-1);
                ret.setErrorReason(mDataSource.getContext().getString(R.string.err_unzip_failed));
            }
        }
        else ret = loadZipResp;

        return ret;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int nTotal = 0;
        int nLoaded = 0;
        int p = 0;
        int state = 0;
        int comboProgress = 0;

        //values beyond the fourth are ignored
        switch (Math.min(values.length, 4)) {
            // Cases fall through, so four values fill every field and two fill only state and
            // percent. Missing values stay 0.
            case 4: nTotal = values[3];
            case 3: nLoaded = values[2];
            case 2: p = values[1];
            case 1: state = values[0];
        }

        //package stage takes first 15%, assets stage takes remaining 85%
        switch (state) {
            case 1:
                AppUtils.logDebug("onLoadingProgress(): stage=" + state + "; progress=" + p);
                // Stage 1 maps into 0–15: 60% of the zip gives round(9) = 9.
                comboProgress = Math.round(p * 15f / 100f);
                break;

            case 2:
                AppUtils.logDebug("onLoadingProgress(): stage=" + state + "; progress=" + p +
                        "; nLoaded=" + nLoaded + "; nTotal=" + nTotal);
                // Stage 2 maps into 15–100: 40% of the assets gives 15 + round(34) = 49.
                comboProgress = 15 +
                        Math.round(p * 85f / 100f);
                break;

            // Any other stage leaves the combined progress at 0.
            default: break;
        }

        //set notification:
        mNotifBuilder.setProgress(100, comboProgress, false);
        mNotifManager.notify(LOADING_NOTIFICATION_ID, mNotifBuilder.build());
        //set listener:
        mListener.onProgressUpdateEx(state, p, nLoaded, nTotal);
        mListener.onProgressUpdateSimple(comboProgress);
    }

    public boolean cancelAndRemoveNotificationImmediately() {
        // The notification goes at once, before cancelling. cancel(true) may interrupt the worker,
        // and the method returns what cancel returns.
        mNotifManager.cancel(LOADING_NOTIFICATION_ID);
        return cancel(true);
    }

    @Override
    protected void onCancelled(Response result) {
        AppUtils.logError("Load package task was canselled.");
        // result may be null or the zip response, depending on where doInBackground stopped.
        mNotifManager.cancel(LOADING_NOTIFICATION_ID);
        mListener.onCancelled(result);
    }

    @Override
    protected void onPostExecute(Response result) {
        // doInBackground returns null only after isCancelled() was true, and a cancelled task gets
        // onCancelled instead, so result is not null here.
        AppUtils.logInfo("Load package task was completed. Result = " + ((result.wasSucceeded()) ? "success" :"failure"));

        //Notification: if delegates left (activity foreground) - cancel notification, otherwise - show notification
        // with content intend to start SelectHotelActivity
        if (mDataSource.getDelegatesCount() > 0)
            mNotifManager.cancel(LOADING_NOTIFICATION_ID);
        else {
            //Content intend that restarts the app and shows SelectHotelActivity:
            Intent intent = new Intent(mDataSource.getContext(), SelectHotelActivity.class);
            // The app starts as a new task with the old one cleared, so a tap opens the hotel
            // selection screen afresh.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(mDataSource.getContext(), 0, intent, 0);
            mNotifBuilder.setContentIntent(pIntent);

            mNotifBuilder.setAutoCancel(true);
            // A maximum of 0 removes the progress bar from the completed notification, which
            // auto-cancel dismisses on tap.
            mNotifBuilder.setProgress(0, 0, false);
            mNotifBuilder.setContentTitle(mDataSource.getContext().getString(R.string.app_name) +
                    " - " + mDataSource.getContext().getString(R.string.update_notif_completed));
            mNotifBuilder.setContentText(mNotificationMessageCompleted);
            mNotifManager.notify(LOADING_NOTIFICATION_ID, mNotifBuilder.build());
        }

        mListener.onPostExecute(result);
    }

    public static interface OnLoadCompressedPackageTaskListener {
        //progress done in %% for package + assets
        void onProgressUpdateSimple(int progress);
        //stage - 1 for package, 2 for assets; progress - last stage %%
        void onProgressUpdateEx(int stage, int currentStageProgressPercents, int nLoaded, int nTotal);
        void onPreExecute();
        void onPostExecute(Response response);
        void onCancelled(Response response);
    }
}
