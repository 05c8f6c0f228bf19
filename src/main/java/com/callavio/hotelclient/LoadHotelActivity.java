/*
 * Verifies the hotel pin, shows the hotel's name and logo, and downloads the hotel's content
 * package before opening the home screen. On creation a CheckHotelPinTask runs. On success, the
 * hotel info is restored from preferences and the logo is fetched in the background. The activity
 * then registers as a DataSource delegate to start a package load or re-attach to one already
 * running. DataSource callbacks drive the ring progress, an animated dots caption and a saving
 * dialog, until success opens the home screen or failure shows a retry dialog. The delegate is
 * dropped in onPause and added again when the activity resumes with hotel info present.
 */
package com.callavio.hotelclient;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.coredata.task.CheckHotelPinTask;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.service.CheckForUpdateService;
import com.callavio.hotelclient.transfer.json.CheckHotelPinResponse;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.transfer.json.LoadAssetResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageWorker;
import com.callavio.imgloader.Size;
import com.callavio.widgets.RingProgressView;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class LoadHotelActivity extends FragmentActivity implements DataSource.DataSourceDelegate
{
	private View mRootView;
	private View mContentRoot;
	private RingProgressView mProgress;
	private TextView txtHotel;
	private TextView txtCityCountry;
	private TextView txtDownloading;
	private TextView txtDownloadingPlaceholder;
	private Button btnCancel;	
	private DataSource mDataSource;
	private ThreeDotsIndTask mThrDotsIndTask;
	private HotelBasicInfo mHotelBasicInfo;
	/**
	 * Listener for the pin check. isPinChecking follows the task's lifetime, so tryLaunchCheckPin
	 * will not start a second check while one is still running.
	 */
	private CheckHotelPinTask.OnCheckHotelPinTaskListener mCheckPinListener = new CheckHotelPinTask.OnCheckHotelPinTaskListener()
	{
		@Override
		public void onPreExecute()
		{
			isPinChecking = true;
		}
		
		@Override
		public void onPostExecute(CheckHotelPinResponse result)
		{
			isPinChecking = false;
			Context ctx = LoadHotelActivity.this;
			if(result.wasSucceeded())
			{
				// On success the hotel info is read back from preferences, not taken from the
				// response object.
				mHotelBasicInfo = HotelBasicInfo.restoreFromPrefs(ctx);
				populateUiWithHotelData();
				if(mHotelBasicInfo.getHotelLogo() != null)
				{
					new LoadHotelLogoTask().execute(mHotelBasicInfo.getHotelLogo());
				}
				// Called here because onResume already ran while mHotelBasicInfo was still null
				// and so skipped the loading step.
				onActivityResumed();
			}
			else
			{
				// Clearing the info makes the error dialog's retry button repeat the pin check
				// instead of the package load.
				mHotelBasicInfo = null;
				String message = CheckHotelPinTask.buildErrorMessage(ctx, result);
				showLoadErrorDialog(message);
			}			
		}
		
		@Override
		public void onCancelled(CheckHotelPinResponse result)
		{
			isPinChecking = false;			
		}
	};
	/**
	 * Shown while the downloaded package is processed, and dismissed by both the success and the
	 * failure callback.
	 */
	private ProgressDialog saveHotelDataProgressDialog;
	/**
	 * Set both by tryLaunchCheckPin and by the listener's onPreExecute, and cleared when the task
	 * finishes or is cancelled.
	 */
	private boolean isPinChecking = false;
	private AppSettings mAppSettings;
	private ImageView imgLogoStart;
	private ImageView imgLogoEnd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_hotel_load);
		findUiElements();
		mDataSource = DataSource.getInstance(this);
		// The action bar is hidden only from Honeycomb on, because getActionBar does not exist on
		// earlier API levels.
		if(AppUtils.hasHoneycomb()) getActionBar().hide();
		// load app settings
		mAppSettings = new AppSettings(this);
		mAppSettings.updateFromPrefs();
		// The check runs asynchronously and its result is delivered after onCreate returns, so the
		// hiding below cannot override populateUiWithHotelData.
		tryLaunchCheckPin();
		mContentRoot.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.GONE);
		imgLogoStart.setVisibility(View.GONE);
	}

	private void findUiElements()
	{
		mRootView = findViewById(R.id.load_hotel_root);
		imgLogoStart = (ImageView)findViewById(R.id.load_hotel_logo_1);
		imgLogoEnd = (ImageView)findViewById(R.id.load_hotel_logo_2);
		mContentRoot = findViewById(R.id.load_hotel_content_root);
		txtHotel = (TextView) findViewById(R.id.txt_hotel_name);
		txtCityCountry = (TextView) findViewById(R.id.txt_city_country_name);
		txtDownloading = (TextView) findViewById(R.id.load_hotel_downloading);
		txtDownloadingPlaceholder = (TextView) findViewById(R.id.load_hotel_downloading_spaceholder);
		mProgress = (RingProgressView) findViewById(R.id.load_hotel_progress);
		btnCancel = (Button) findViewById(R.id.load_hotel_btn_cancel);
	}
	
	private void populateUiWithHotelData()
	{
		mContentRoot.setVisibility(View.VISIBLE);
		txtHotel.setText(mHotelBasicInfo.getHotelName().toUpperCase());
		// String.valueOf and StringBuilder.append both write the text "null" for a null city or
		// country instead of throwing.
		txtCityCountry.setText(new StringBuilder(String.valueOf(mHotelBasicInfo.getCityName()))
				.append(", ").append(mHotelBasicInfo.getCountryName()));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Until the pin check succeeds mHotelBasicInfo is null, so a resume does nothing and the
		// listener starts loading itself.
		if(mHotelBasicInfo != null)	onActivityResumed();
	}
	
	/**
	 * Leaves at once if the data was already loaded. Otherwise it attaches as a delegate and
	 * starts a load only when DataSource is idle. If DataSource is busy requesting or downloading
	 * a package, it only restarts the dots caption in the loading state and follows the load
	 * already under way.
	 */
	private void onActivityResumed()
	{
		if(mHotelBasicInfo.wasHotelDataLoaded())// return to main screen
		{
			goToHomeScreen();
		}
		else
		{
			// start loading
			mDataSource.addDelegate(this);
			if(!mDataSource.isBusy()) startLoading();
			else if(mDataSource.isPackageLoading() || mDataSource.isRequestingPackage())
			{
				tryStartThreeDotsTask(true);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Needs the null check because goToHomeScreen sets mDataSource to null before finish(),
		// and onPause still follows.
		if(mDataSource != null) mDataSource.removeDelegate(this);
		stopThreeDotsTask();
	}
	
	private void startLoading()
	{
		// Progress is zeroed and the stored data cleared before every attempt, so a retry from the
		// error dialog starts from the same state as the first load.
		mProgress.setProgress(0);
		mDataSource.clearAll(false, mHotelBasicInfo);
		mHotelBasicInfo.setVersion(0);//initial version
		mDataSource.loadPackage(mHotelBasicInfo, mAppSettings);
	}
	
	private void goToHomeScreen()
	{
		// The delegate is removed before release so no later callbacks reach this finishing
		// activity. Nulling the field makes onPause skip removeDelegate.
		mDataSource.removeDelegate(this);
		mDataSource.release();
		mDataSource = null;
		Intent intent = new Intent(this, CheckForUpdateService.class);
		// The update service is started with the "noupdate" extra set to true before the home
		// screen opens.
		intent.putExtra("noupdate", true);
		startService(intent);
		intent = new Intent(this, HomeScreenActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Aborts any running download, drops every delegate, clears the data with the true flag and
	 * removes the hotel info from preferences before closing.
	 */
	private void clearHotelDataAndFinish()
	{
		mDataSource.abortLoadingPackage();
		mDataSource.removeAllDelegates();
		mDataSource.clearAll(true, null);
		mDataSource.release();		
		HotelBasicInfo.removeFromPrefs(this);
		finish();
	}
	
	private void showLoadErrorDialog(String errorMessage)
	{
		// The dialog cannot be cancelled, so the user must pick one of its two buttons. Retry
		// repeats the package load when hotel info is known; otherwise it repeats the pin check
		// after 120 ms.
		AlertDialog ad = new AlertDialog.Builder(this).setTitle(R.string.load_hotel_errdialog_title)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_title_try_again, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(mHotelBasicInfo != null)
						{
							startLoading();
						}
						else
						{
							launchCheckHotelPinTaskAgain(120);
						}
					}
				})
				.setNegativeButton(R.string.btn_title_cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						clearHotelDataAndFinish();
					}
				}).create();
		// A null or empty message leaves the dialog with only its title.
		if(errorMessage != null && errorMessage.length() > 0)
		{
			ad.setMessage(errorMessage);
		}
		ad.show();
	}
	
	private void launchCheckHotelPinTaskAgain(long delayMillis)
	{
		// A zero delay checks at once. Any other value posts the check on the root view's parent,
		// so it runs on the main thread after the delay.
		if(delayMillis == 0)
		{
			tryLaunchCheckPin();
		}
		else
		{
			ViewGroup vgroot = (ViewGroup) mRootView.getParent();
			vgroot.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					tryLaunchCheckPin();						
				}
			}, delayMillis);
		}
	}
	
	private void tryLaunchCheckPin()
	{		
		if(!isPinChecking)
		{
			isPinChecking = true;
			CheckHotelPinTask task = new CheckHotelPinTask(this, DataSource.getInstance(this), mCheckPinListener);
			task.execute("HOTEL_PIN_PLACEHOLDER");
		}
	}
	
	/**
	 * Any running dots task is cancelled before it is replaced, so only one task updates the
	 * caption. Passing true skips straight to the loading texts, for re-attaching to a load
	 * already under way.
	 */
	private void tryStartThreeDotsTask(boolean omitConnectingStage)
	{
		// stop previous task first
		if(mThrDotsIndTask != null)
		{
			mThrDotsIndTask.cancel(true);
			mThrDotsIndTask = null;
		}
		mThrDotsIndTask = new ThreeDotsIndTask(this, txtDownloading, txtDownloadingPlaceholder);
		mThrDotsIndTask.setLoadingState(
				omitConnectingStage ? ThreeDotsIndTask.LoadingState.STATE_LOADING : ThreeDotsIndTask.LoadingState.STATE_CONNECTING);
		// Uses the thread pool because the dots loop runs until it is cancelled. On the default
		// serial executor it would block later execute() calls, such as the logo task.
		mThrDotsIndTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void stopThreeDotsTask()
	{
		if(mThrDotsIndTask != null)
		{
			mThrDotsIndTask.cancel(true);
			mThrDotsIndTask = null;
		}
	}	
	
	@Override
	public void onStartRequestingForPackage()
	{
		tryStartThreeDotsTask(false);		
	}
	
	@Override
	public void onPackageReady(GetCompressedPackageResponse packageData, boolean isLoadStarted)
	{
	}

	@Override
	public void onStartLoadingPackage()
	{
	}
	
	@Override
	public void onLoadingProgressEx(int stage, int progress, int nSuccessLoadedItems, int nTotalItems)
	{
		// The first progress report switches the caption from connecting to loading texts.
		// setLoadingState also resets the dot counter.
		if(mThrDotsIndTask != null)
		{
			if(mThrDotsIndTask.getLoadingState() != ThreeDotsIndTask.LoadingState.STATE_LOADING)
			{
				mThrDotsIndTask.setLoadingState(ThreeDotsIndTask.LoadingState.STATE_LOADING);
			}
		}
	}
	
	@Override
	public void onLoadingProgressSimple(int progress)
	{
		mProgress.setProgress(progress);		
	}
	
	@Override
	public void onStartPackageDataProcessing()
	{
		saveHotelDataProgressDialog = AppUtils.getProgressDialog(this, R.string.load_hotel_saving_data);
		saveHotelDataProgressDialog.show();
	}

	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged)
	{
		stopThreeDotsTask();
		if(saveHotelDataProgressDialog != null) saveHotelDataProgressDialog.dismiss();
		System.gc();
		AppUtils.showReleaseToastToUser(this, getString(R.string.load_hotel_ok_message), false);
		goToHomeScreen();
		return false;
	}

	@Override
	public void onLoadPackageFailure(String errorMessage)
	{
		stopThreeDotsTask();
		if(saveHotelDataProgressDialog != null) saveHotelDataProgressDialog.dismiss();
		showLoadErrorDialog(errorMessage);
	}
	
	@Override
	public void onItemSelected(List<ModuleItemBasic> item, List<HotelModule> modulesDependFrom)
	{
	}

	@Override
	public void onModulesSelected(List<HotelModule> modules, long moduleIdToSelect)
	{
	}
	
	// task class
	
	private static class ThreeDotsIndTask extends AsyncTask<Void, Integer, Void>
	{
		/**
		 * Highest dot index. The counter cycles 0, 1, 2, 3, 0, so both text arrays are indexed up
		 * to 3. A shorter array raises IndexOutOfBoundsException, which onProgressUpdate catches,
		 * leaving the previous text.
		 */
		public static final int MAX_STATE_INDEX = 3;
		public static enum LoadingState { STATE_CONNECTING, STATE_LOADING };
		private TextView mText;
		private TextView mPlaceholder;
		private int mProgress;
		String[] textsDownloading;
		String[] textsConnecting;
		private LoadingState mLoadingState;
		
		public ThreeDotsIndTask(Context context, TextView vText, TextView vPlaceholder)
		{
			mText = vText;
			mPlaceholder = vPlaceholder;
			Resources res = context.getResources();
			textsDownloading = res.getStringArray(R.array.load_hotel_downloadings);
			textsConnecting = res.getStringArray(R.array.load_hotel_connectings);
			// The placeholder gets the text at MAX_STATE_INDEX, or the last entry when the array
			// is shorter.
			mPlaceholder.setText(textsDownloading[Math.min(MAX_STATE_INDEX, textsDownloading.length - 1)]);
			mLoadingState = LoadingState.STATE_CONNECTING;
		}
		
		public void setLoadingState(LoadingState state)
		{
			mLoadingState = state;
			switch(mLoadingState)
			{
				case STATE_CONNECTING:
					mPlaceholder.setText(textsConnecting[Math.min(MAX_STATE_INDEX, textsConnecting.length - 1)]);
					break;				
				case STATE_LOADING:
					mPlaceholder.setText(textsDownloading[Math.min(MAX_STATE_INDEX, textsDownloading.length - 1)]);
					break;
			}
			setProgress(0);
		}
		
		public LoadingState getLoadingState()
		{
			return mLoadingState;
		}
		
		/**
		 * Synchronized because the background loop increments the counter while setLoadingState
		 * resets it on the main thread.
		 */
		private synchronized void setProgress(int progress)
		{
			mProgress = progress;
		}
		
		private synchronized int getProgress()
		{
			return mProgress;
		}
		
		private synchronized void incProgress()
		{
			++mProgress;
			if(mProgress > MAX_STATE_INDEX)	mProgress = 0;
		}
		
		@Override
		protected void onPreExecute()
		{
			AppUtils.logDebug("Three dots task was started");
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Starting at -1 makes the first incProgress publish 0. Later values follow every 600
			// ms: 1, 2, 3, then back to 0.
			int progress = -1;
			setProgress(progress);
			do
			{
				incProgress();
				publishProgress(getProgress());
				try
				{
					// The interruption caused by cancel(true) is swallowed here, and the loop then
					// ends through its isCancelled check.
					Thread.sleep(600);
				}
				catch(Exception e)
				{
				}
			}
			while(isCancelled() == false);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Skips updates that were queued before cancellation but delivered after it.
			if(!isCancelled())
			{
				try
				{
					switch(mLoadingState)
					{
						case STATE_CONNECTING:
							mText.setText(textsConnecting[progress[0]]);
							break;						
						case STATE_LOADING:
							mText.setText(textsDownloading[progress[0]]);
							break;
					}
				}
				catch(IndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onCancelled(Void result)
		{
			AppUtils.logDebug("Three dots task was cancelled");
		}
	};
	
	/**
	 * Loads the hotel logo from the local cache or the server, scaled to the screen width minus
	 * both side paddings, and cross-fades it in. It is an inner class because it uses mDataSource
	 * and the activity's image views.
	 */
	private class LoadHotelLogoTask extends AsyncTask<URL, Void, Bitmap>
	{
		private Resources mResources;
		private int requiredWidth;
		
		@Override
		protected void onPreExecute()
		{
			mResources = getResources();
			int padding = mResources.getDimensionPixelSize(R.dimen.initial_screens_padding_side) * 2;
			// Example: with a 1080 px wide screen and a 32 px side padding, requiredWidth is 1080
			// - 64 = 1016.
			requiredWidth = mResources.getDisplayMetrics().widthPixels - padding;
		}
		
		@Override
		protected Bitmap doInBackground(URL... params)
		{
			// keep the start screen for at least 2 sec before showing the logo
			final long start = System.currentTimeMillis();			
			// The asset is looked up by the URL's string form. With no matching record the task
			// returns null at once, without the minimum delay.
			ImageAsset asset = mDataSource.getDatabase().selectAsset(params[0].toExternalForm());
			Bitmap logo = null;
			if(asset != null)
			{
				logo = ImageWorker.decodeBitmapFromLocalCache(asset, new Size(requiredWidth, 0));
				if(logo == null)
				{
					// load
					LoadAssetResponse response = mDataSource.getServer().loadAsset(asset, false, null);
					// A successful download is time-stamped and cached before it is decoded, so
					// later runs can decode it from the local cache.
					if(response.wasSucceeded())
					{
						asset.setTimeLoaded(System.currentTimeMillis());
						mDataSource.cacheAsset(asset, response.getRawAsset(), true, true);
						logo = ImageWorker.decodeBitmapFromRawData(response.getRawAsset(), new Size(
								requiredWidth, 0));
						
					}
				}
				// The delay applies whenever an asset record exists, even if no bitmap was
				// decoded. For example, 700 ms elapsed leads to a 1300 ms sleep.
				long elapsed = System.currentTimeMillis() - start;
				if(elapsed < 2000)
				{
					try
					{
						Thread.sleep(2000 - elapsed);
					}
					catch(InterruptedException e)
					{
					}
				}
			}
			return logo;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			// A null result leaves the screen as it is.
			if(result != null)
			{
				int duration = mResources.getInteger(R.integer.image_cross_fade_duration);
				// set logo
				imgLogoEnd.setImageBitmap(result);
				// cross fade
				imgLogoEnd.setAlpha(0f);
				imgLogoEnd.setVisibility(View.VISIBLE);
				imgLogoEnd.animate().alpha(1f).setDuration(duration).setListener(null).start();
				// remove start image
				if(imgLogoStart.getVisibility() == View.VISIBLE)
				{
					imgLogoStart.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter()
					{
						public void onAnimationEnd(Animator animation)
						{
							imgLogoStart.setVisibility(View.GONE);
						}
					}).start();
				}
			}
		}
	}
}
