/*
 * Downloads a hotel content package in the background: the zip named by the request is fetched,
 * unpacked to a JSON string and scanned by AssetUrlsExtractor for images, and each image is
 * downloaded and put into the data source's asset cache. Progress goes both to the listener and to
 * a single status-bar notification, with the zip stage mapped to 0–15 percent and the image stage
 * to 15–100. onPreExecute must create the notification builder before doInBackground and
 * onProgressUpdate use it. On success the result is a LoadPackageResponse holding the package
 * string; a failed zip download returns that download's own response.
 */
package com.callavio.hotelclient.coredata;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.callavio.hotelclient.SelectHotelActivity;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.transfer.ServerBridge;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.transfer.json.LoadAssetResponse;
import com.callavio.hotelclient.transfer.json.LoadPackageResponse;
import com.callavio.hotelclient.transfer.json.Response;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;

public class LoadCompressedPackageTask extends AsyncTask<GetCompressedPackageResponse, Integer, Response> {
	/**
	 * Callbacks are forwarded from the AsyncTask methods that run on the main thread, so
	 * implementations may update the UI.
	 */
	public interface OnLoadCompressedPackageTaskListener {
		public void onPreExecute();
		public void onProgressUpdateSimple(int progress);					// (0 - 100) Simple progress update in percents
		public void onProgressUpdateEx(int stage, int progress, int nLoaded, int nTotal);	// Progress stage: 1(package) or 2(images)
		public void onPostExecute(Response result);
		public void onCancelled(Response result); 							// If cancelled manually
	}
	/**
	 * Every notify and cancel call uses this id, so each progress update replaces the same
	 * status-bar entry instead of adding a new one.
	 */
	private static final int LOADING_NOTIFICATION_ID = 0x11DF;
	
	private DataSource mDataSource;
	private OnLoadCompressedPackageTaskListener mListener;
	private NotificationCompat.Builder mNotifBuilder;		// Notification build for status bar
	private NotificationManager mNotifManager;
	private HotelBasicInfo mHotelInfo;
	
	private String mNotificationMessageProcessing;
    private String mNotificationMessageCompleted;
	
    /**
     * Kept as fields because the anonymous progress listener in the asset loop reads them while
     * the loop updates them.
     */
    private long totalLoadedBytesForAssets;
    private int assetsLoadedSucceeded;
	
	
	public LoadCompressedPackageTask(DataSource ds, OnLoadCompressedPackageTaskListener l) {
		mDataSource = ds;
		mListener = l;
		
		// Notification builder for status bar
		mNotifManager = (NotificationManager)mDataSource.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Setup notification messages
		mHotelInfo = HotelBasicInfo.restoreFromPrefs(mDataSource.getContext());
		// An empty hotel name selects the generic messages; otherwise the name is the format
		// argument, and a name containing "hotel" in any case, such as "Grand Hotel", selects the
		// second message variants rather than the third.
		if (TextUtils.isEmpty(mHotelInfo.getHotelName())) {
			mNotificationMessageProcessing = mDataSource.getContext().getString(R.string.update_notif_processing_msg1);
            mNotificationMessageCompleted = mDataSource.getContext().getString(R.string.update_notif_completed_msg1);			
		}
		else {
			mNotificationMessageProcessing = mDataSource.getContext().getString(
					mHotelInfo.getHotelName().toLowerCase().contains("hotel") 
			           ? R.string.update_notif_processing_msg2 : R.string.update_notif_processing_msg3, 
					mHotelInfo.getHotelName());
            mNotificationMessageCompleted = mDataSource.getContext().getString(
            		mHotelInfo.getHotelName().toLowerCase().contains("hotel") 
		       ? R.string.update_notif_completed_msg2 : R.string.update_notif_completed_msg3, 
				mHotelInfo.getHotelName());
		}
	}
	
	@Override
	protected void onPreExecute() {
		// The listener is told before the builder exists; the builder created here is the one
		// later given the large icon, the progress and the final text.
		mListener.onPreExecute();
		// Init notification, set common properties
		mNotifBuilder = new NotificationCompat.Builder(mDataSource.getContext());
		mNotifBuilder.setContentTitle(new StringBuilder(mDataSource.getContext().getString(R.string.app_name))
		   .append(" - ")
		   .append(mDataSource.getContext().getString(R.string.update_notif_processing)).toString());
		mNotifBuilder.setContentText(mNotificationMessageProcessing);
		mNotifBuilder.setSmallIcon(R.drawable.ic_notification_icon_small);
	}
	
	
	@Override
	protected Response doInBackground(GetCompressedPackageResponse... params) {
        // Load hotel's logo image
        Bitmap largeIcon = mHotelInfo.loadAndDecodeHotelLogoForNotification(mDataSource.getServer());
        // The logo is fetched on the worker thread before any download; when it yields no bitmap,
        // the notification has no large icon.
        if (largeIcon != null) {
            mNotifBuilder.setLargeIcon(largeIcon);
        }
		
		/*
		 * 1. Download ZIP file with package
		 */
		Response ret = new LoadPackageResponse();
		// Only params[0] is read; its zip link is wrapped in an ImageAsset with empty metadata so
		// the generic asset loader can fetch it, and its progress is published as stage 1.
		LoadAssetResponse loadZipResp = mDataSource.getServer().loadAsset(new ImageAsset(params[0].getZipLink(), null, null, null, 0, 0, 0, 0),
				true,
				new ServerBridge.OnLoadingProgressListener() {
					@Override
					public void onProgress(int progress, int nLoaded, int totalSize) {
						publishProgress(1, progress);
					}
				});
		// Go on only if loaded and task is not cancelled
		if (loadZipResp.wasSucceeded() && !isCancelled()) {
			/*
			 *  2. Extract package to JSON file
			 */
			String strPackage = AppUtils.unpackZippedPackage(loadZipResp.getRawAsset(), params[0].getContentSize());
			// A cancelled task is reported as an unzip failure
			if (strPackage != null && !isCancelled()) {
				/*
				 * 3. Load all other assets
				 */
				AssetUrlsExtractor urlsExtractor = new AssetUrlsExtractor(strPackage);
				// Check for task cancel
				if (isCancelled())
					return null;
				// Start load assets
				int nAssets = urlsExtractor.getExtendedLinks().size();
				long totalAssetsSize = urlsExtractor.getTotalAssetsSize();
				totalLoadedBytesForAssets = 0;
				assetsLoadedSucceeded = 0;
				LoadAssetResponse loadImgResp;
				// Cancellation is checked before and after each download; the null returned then
				// never reaches onPostExecute, because AsyncTask calls onCancelled with the result
				// instead.
				for(final ImageAsset asset : urlsExtractor.getExtendedLinks()) {
					// Check for task cancel
					if (isCancelled())
						return null;
					// Load the asset
					loadImgResp = mDataSource.getServer().loadAsset(asset, false,
						new ServerBridge.OnLoadingProgressListener() {
							@Override
							public void onProgress(int progress, int nLoaded, int totalSize) {
								// 1. Calculate 0 - 100 progress
								int p = Math.round((totalLoadedBytesForAssets + nLoaded) * (100.0f / totalAssetsSize));
								publishProgress(2, p, assetsLoadedSucceeded, nAssets);
							}
						});
					// Advances by the asset's declared size whether or not it loaded, so the next
					// asset's progress is measured the same way as the total.
					totalLoadedBytesForAssets += asset.getMetaSize();
					// Check for task cancel
					if (isCancelled())
						return null;
					boolean saveAllowed = true;
					if (loadImgResp.wasSucceeded()) {
						/*
						 *  3.1 Cache image
						 */
						ImageAsset loadedAsset = loadImgResp.getImageAsset();
						if (mDataSource.getAssetCacher().put(loadedAsset, loadImgResp.getRawAsset(), 
								true, saveAllowed)) {
							Log.i(AppUtils.TAG, "Asset cached to file: " + loadImgResp.getImageAsset().getMetaName() + "   " + loadImgResp.getImageAsset().getLocalPath());
						}
						else {
							Log.e(AppUtils.TAG, "Error cache asset to file: " + loadImgResp.getImageAsset().getMetaName());
						}
						// Counts a successful download even when writing it to the cache failed.
						assetsLoadedSucceeded++;
						
						Log.i(AppUtils.TAG, "Cache size = " + mDataSource.getAssetCacher().occupiedSpace() + ";  Nassets = " + mDataSource.getAssetCacher().getCount());		
					}
					else {
						// After a failed download the data source instantiates its server again
						// before the next asset; the failed asset is not retried.
						mDataSource.instantiateServer();
						Log.e(AppUtils.TAG, "Error load asset from the NET: " + loadImgResp.getImageAsset().getMetaName());
					}
				}
				// Final
				publishProgress(2, 100, assetsLoadedSucceeded, nAssets);
				// Set response
				((LoadPackageResponse)ret).setPackageString(strPackage);
				// Reached after the final 100 percent update even if some or all assets failed;
				// success here means only that the package was unpacked.
				ret.setSucceeded(true);
			}
			else {
				ret.setSucceeded(false);
				ret.setResultCode(-1);
				ret.setErrorReason(mDataSource.getContext().getString(R.string.err_unzip_failed));
			}
		}
		else {
			// Covers a failed zip download; a zip that loaded but whose task was cancelled also
			// lands here, and its response then goes to onCancelled.
			ret = loadZipResp;
		}
		
		return ret;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// publishProgress is called with either two or four values; any value not passed stays 0.
		int stage = 0, p = 0, loaded = 0, total = 0;
		int length = progress.length;
		if (length > 0) {
			stage = progress[0];
			if (length > 1) {
				p = progress[1];
				if (length > 2) {
					loaded = progress[2];
					if (length > 3) {
						total = progress[3];
					}
				}
			}
		}
		int comboProgress = 0;
		switch (stage) {
		case 1:
			AppUtils.logDebug("onLoadingProgress(): stage=" + stage + "; progress=" + p);
			// The zip stage fills the first 15 percent: 50 becomes 7.5, which rounds to 8.
			comboProgress = Math.round((p * 15.0f / 100));
			break;
		case 2:
			AppUtils.logDebug("onLoadingProgress(): stage=" + stage + "; progress=" + p +
					"; nLoaded=" + loaded + "; nTotal=" + total);
			// The image stage fills the remaining 85 percent above 15: 40 becomes 34 + 15 = 49.
			// Any other stage leaves the bar at 0.
			comboProgress = Math.round((p * 85.0f / 100)) + 15;
			break;
		default:
			break;
		}
		mNotifBuilder.setProgress(100, comboProgress, false);	// @ToDo('indeterminate' - in case when getting link '0' percent)
		mNotifManager.notify(LOADING_NOTIFICATION_ID, mNotifBuilder.build());
		mListener.onProgressUpdateEx(stage, p, loaded, total);
		mListener.onProgressUpdateSimple(comboProgress);
	}
	
	/**
	 * cancelAndRemoveNotificationImmediately
	 * If user abnormally closing activity, notification still remains in status bar as loading, 
	 * let cancel it immediately.
	 */
	public boolean cancelAndRemoveNotificationImmediately() {
		// Removes the entry before cancel(true), which may interrupt the worker; onCancelled
		// removes it again later on the main thread.
		mNotifManager.cancel(LOADING_NOTIFICATION_ID);
		return cancel(true);
	}
	
	@Override
	protected void onCancelled(Response result) {
		AppUtils.logError("Load package task was canselled.");
		mNotifManager.cancel(LOADING_NOTIFICATION_ID);
		mListener.onCancelled(result);
	}
	
	@Override
	protected void onPostExecute(Response result) {
		AppUtils.logInfo("Load package task was completed. "
				+ "Result = " + (result.wasSucceeded() ? "success" : "failure"));
		
		// If main activity was shown during loading - cancel notification immideately
		// else - change it to completed message and leave for user be able to tap to return into
		// main activity. 
		if (mDataSource.getDelegatesCount() > 0) {
			mNotifManager.cancel(LOADING_NOTIFICATION_ID);
		}
		else {
			// Reset intent with specify main activity class
			Intent intent = new Intent(mDataSource.getContext(), SelectHotelActivity.class);
			// Start the activity in a new task, clearing any existing one
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Set Next intent for notification item
			PendingIntent pIntent = PendingIntent.getActivity(mDataSource.getContext(), 0, intent, 0);
			// Tapping the completed entry launches that intent, and auto-cancel removes the entry
			// on that tap.
			mNotifBuilder.setContentIntent(pIntent);
			mNotifBuilder.setAutoCancel(true);
			// A maximum of 0 removes the progress bar from the notification.
			mNotifBuilder.setProgress(0, 0, false);
			mNotifBuilder.setContentTitle(new StringBuilder(mDataSource.getContext().getString(R.string.app_name))
				.append(" - ")
				.append(mDataSource.getContext().getString(R.string.update_notif_completed)).toString());
			mNotifBuilder.setContentText(mNotificationMessageCompleted);
			mNotifManager.notify(LOADING_NOTIFICATION_ID, mNotifBuilder.build());	
		}
		
		// The listener hears the result only after the notification has been cancelled or switched
		// to its completed form.
		mListener.onPostExecute(result);
	}
	

}
