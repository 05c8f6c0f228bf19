/*
 * Holds one shared DataSource that builds and owns the server bridge, the database adapter, the
 * asset cache and the image fetcher, and runs its background jobs against them. A package update
 * moves through up to three AsyncTask stages. RequestPackageTask asks the server for a compressed
 * package description, LoadCompressedPackageTask downloads it, and ProcessPackageDataTask parses
 * the JSON and writes modules, items, assets and languages to the database. Busy flags keep each
 * stage single, task fields let callers cancel, and every stage reports to the registered
 * delegates. Separate tasks read modules and items back from the database and keep the last
 * results in fields.
 */
package com.callavio.hotelclient.coredata;

import android.content.Context;
import android.os.AsyncTask;

import com.callavio.hotelclient.coredata.task.LoadCompressedPackageTask;
import com.callavio.hotelclient.model.ContentLanguageDescriptor;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemAddressable;
import com.callavio.hotelclient.model.LanguageItemBasic;
import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.LanguageItemTyped;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemContactable;
import com.callavio.hotelclient.model.ModuleItemFAQ;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemImage;
import com.callavio.hotelclient.model.ModuleItemInfo;
import com.callavio.hotelclient.model.ModuleItemOffer;
import com.callavio.hotelclient.model.ModuleItemPhone;
import com.callavio.hotelclient.model.ModuleItemPhoneable;
import com.callavio.hotelclient.model.ModuleItemPlace;
import com.callavio.hotelclient.model.ModuleItemRoom;
import com.callavio.hotelclient.model.ModuleItemWeb;
import com.callavio.hotelclient.model.ModuleItemWuBook;
import com.callavio.hotelclient.model.PhoneNumber;
import com.callavio.hotelclient.model.PlaceLocation;
import com.callavio.hotelclient.storage.AssetCacher;
import com.callavio.hotelclient.storage.DatabaseAdapter;
import com.callavio.hotelclient.transfer.ServerBridge;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.transfer.json.LoadPackageResponse;
import com.callavio.hotelclient.transfer.json.ProcessingPackageResponse;
import com.callavio.hotelclient.transfer.json.Response;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageCache;
import com.callavio.imgloader.ImageFetcher;
import com.callavio.imgloader.ImageWorker;
import com.callavio.imgloader.Size;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance. The busy flags and result lists are plain fields without
 * locking. They are set both by the public methods and by AsyncTask callbacks, which AsyncTask
 * runs on the main thread.
 */
public class DataSource {

    /**
     * Created lazily by getInstance(Context), which replaces it once release has made it invalid.
     */
    private static DataSource instance;
    private ImageFetcher mImageFetcher;
    private DatabaseAdapter mDatabase;
    private AssetCacher mAssetCacher;
    private ServerBridge mServer;
    private Context mContext;
    /**
     * Hotel whose package is being fetched. loadPackage and requestForUpdate set it, and it is
     * handed to ProcessPackageDataTask, which checks the package's hotel_id against it and fills
     * its fields.
     */
    private HotelBasicInfo mHotelBasicInfo;
    /**
     * True from the start of a request in loadPackage or requestForUpdate until RequestPackageTask
     * reaches onPostExecute or onCancelled.
     */
    private boolean packageIsRequesting;
    /**
     * True while the compressed package downloads. loadPackageByLink and launchLoadPackageTask set
     * it, and the load listener's onPostExecute and onCancelled clear it.
     */
    private boolean packageIsLoading;
    /**
     * True from processPackageData until ProcessPackageDataTask finishes or is cancelled. Together
     * with the two flags above it makes up isBusy.
     */
    private boolean packageIsProcessing;
    /**
     * Item and module selections are guarded separately, so one module query and one item query
     * may run at once, but never two of the same kind.
     */
    private boolean itemIsSelectingFromDB;
    private boolean moduleIsSelectingFromDB;
    /**
     * Most recent task of each kind, kept so the abort methods can cancel it. Each field is
     * overwritten when a new task of that kind starts and is not cleared when the task ends.
     */
    private LoadCompressedPackageTask mLoadPackageTask;
    private ProcessPackageDataTask mProcessPackageTask;
    private RequestPackageTask mRequestPackageTask;
    private SelectModulesTask mSelectModulesTask;
    private SelectItemsTask mSelectItemsTask;
    
    /**
     * Listeners notified by every task callback. As a set, it keeps one entry when the same
     * delegate is added twice, and the order in which delegates are called is not defined.
     */
    private Set<DataSourceDelegate> mDelegates = new HashSet<DataSourceDelegate>();
    /**
     * Results of the latest finished selections, null until the first one completes. A cancelled
     * selection leaves the previous value in place.
     */
    private List<HotelModule> mLastSelectedModules = null;
    private List<ModuleItemBasic> mLastSelectedItems = null;
    private List<HotelModule> mLastSelectedDependencies = null;

    public static final String ACTION_TYPE_MODULE_UPDATE = "mod_upd";
    public static final String ACTION_TYPE_MODULE_DELETE = "mod_del";
    public static final String ACTION_TYPE_ITEM_UPDATE = "item_upd";
    public static final String ACTION_TYPE_ITEM_DELETE = "item_del";
    
    
    /**
     * Returns the shared instance and creates it on the first call. If release has dropped its
     * references, the old object is released again and a new one built. The new one starts with no
     * delegates, clear busy flags and no cached selections, so delegates registered on the old one
     * must register again.
     */
    public static DataSource getInstance(Context context) {
        if (instance == null) {
            instance = new DataSource(context);
        } else if (!instance.isValid()) {
            instance.release();
            instance = new DataSource(context);
        }
        return instance;
    }


    /**
     * Returns the current instance without creating one. It is null before the first
     * getInstance(Context) call and may be an instance that has already been released.
     */
    public static DataSource getInstance() {
        return instance;
    }


    /**
     * The order of steps matters. mContext must be set before instantiateServer reads the settings
     * from it, and mDatabase must exist before the AssetCacher is built on top of it.
     */
    private DataSource(Context context) {
        mContext = context.getApplicationContext();
        instantiateServer();
        mDatabase = new DatabaseAdapter(context);
        mAssetCacher = new AssetCacher(0x0F000000L, mDatabase);
        // imageFetcher initialization
        mImageFetcher =
                new ImageFetcher(context,
                        null,
                        ImageWorker.decodeBitmapFromResource(context.getResources(), R.drawable.loading_placeholder, new Size(0)));
        // The fetcher hands downloaded image bytes back through mNeedCacheImageListener, which
        // stores them in mAssetCacher.
        mImageFetcher.setOnNeedCacheImageListener(mNeedCacheImageListener);
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams();
        params.setMemCacheSizePercent(mContext, 0.25f);
        mImageFetcher.addImageCache(null, params);
    }
    
    
    /**
     * Builds a new ServerBridge from the server address in freshly loaded preferences and replaces
     * mServer. Calling it again after the address setting changes makes later requests use the new
     * address. A RequestPackageTask reads mServer when its background work runs, so one already
     * past that point keeps the old bridge.
     */
    public void instantiateServer() {
        AppSettings settings = new AppSettings(mContext);
        settings.updateFromPrefs();
        mServer = new ServerBridge(mContext, AppUtils.getServerAddress(settings));
    }


    public ServerBridge getServer() {
        return mServer;
    }


    public Context getContext() {
        return mContext;
    }


    public DatabaseAdapter getDatabase() {
        return mDatabase;
    }


    public ImageFetcher getImageLoader() {
        return mImageFetcher;
    }


    public AssetCacher getAssetCacher() {
        return mAssetCacher;
    }


    /**
     * Returns false when the delegate is already registered, leaving the set unchanged.
     */
    public boolean addDelegate(DataSourceDelegate delegate) {
        return mDelegates.add(delegate);
    }


    public void removeAllDelegates() {
        mDelegates.clear();
    }


    /**
     * Returns false when the delegate was not registered.
     */
    public boolean removeDelegate(DataSourceDelegate delegate) {
        return mDelegates.remove(delegate);
    }


    public int getDelegatesCount() {
        return mDelegates.size();
    }


    /**
     * Drops the references held by this DataSource.
     * */
    public void release() {
        // After this, isValid returns false and the next getInstance(Context) builds a
        // replacement. Running tasks and the delegate set are left as they are. Methods that use
        // these four fields must not be called on a released object.
        mImageFetcher = null;
        mAssetCacher = null;
        mDatabase = null;
        mServer = null;
    }
    
    
    /**
     * Checks for dropped references.
     */
    public boolean isValid() {
        // Valid only while all four references set by the constructor are still present.
        return (mImageFetcher != null && mAssetCacher != null
                && mDatabase != null && mServer != null);
    }


    public boolean isRequestingPackage() {
        return packageIsRequesting;
    }


    public boolean isPackageLoading() {
        return packageIsLoading;
    }


    public boolean isPackageProcessing() {
        return packageIsProcessing;
    }


    /**
     * Covers only the package pipeline. Database selections have their own flags and are reported
     * by isDataSelectingFromDB.
     */
    public boolean isBusy() {
        return (packageIsRequesting || packageIsLoading || packageIsProcessing);
    }


    /**
     * Starts a full update: request, then download, then processing. Returns false with no side
     * effects when hotelInfo fails validation or any package stage is running. Otherwise it clears
     * and saves the ready-package info, stores hotelInfo for the processing stage and returns
     * true.
     */
    public boolean loadPackage(HotelBasicInfo hotelInfo, AppSettings appSettings) {
        boolean result = false;
        if (HotelBasicInfo.validate(hotelInfo))  {
            result = !isBusy();
            if (result) {
                appSettings.resetReadyPackageInfo();
                appSettings.save();
                mHotelBasicInfo = hotelInfo;
                // Passing true makes RequestPackageTask launch the download itself once the server
                // reports a package with a zip link.
                mRequestPackageTask = new RequestPackageTask(true);
                mRequestPackageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hotelInfo);
                // Set here as well as in onPreExecute, so isBusy is true as soon as this method
                // returns.
                packageIsRequesting = true;
                result = packageIsRequesting;
            }
        }
        else {
            result = false;
        }
        return result;
    }


    /**
     * Same checks and side effects as loadPackage, but the request task is built with false.
     * Delegates get onPackageReady(response, false) and no download starts, so a caller can later
     * pass that response to loadPackageByLink.
     */
    public boolean requestForUpdate(HotelBasicInfo hotelInfo, AppSettings appSettings) {
        boolean result = false;
        if (HotelBasicInfo.validate(hotelInfo))  {
            result = !isBusy();
            if (result) {
                appSettings.resetReadyPackageInfo();
                appSettings.save();
                mHotelBasicInfo = hotelInfo;
                mRequestPackageTask = new RequestPackageTask(false);
                mRequestPackageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hotelInfo);
                packageIsRequesting = true;
                result = packageIsRequesting;
            }
        }
        else {
            result = false;
        }
        return result;
    }


    /**
     * Skips the request stage and downloads a package the server has already described. Only a
     * non-null, succeeded response is accepted, and only while no stage runs. The processing that
     * follows uses mHotelBasicInfo from an earlier loadPackage or requestForUpdate call.
     */
    public boolean loadPackageByLink(GetCompressedPackageResponse packageData, AppSettings appSettings) {
        boolean result = false;
        if (packageData != null && packageData.wasSucceeded()) {
            result = !isBusy();
            if (result) {
                appSettings.resetReadyPackageInfo();
                appSettings.save();
                // Only these five fields are copied into the fresh response the task works on.
                // succeeded is set to true because the check above already accepted the caller's
                // response.
                GetCompressedPackageResponse data = new GetCompressedPackageResponse();
                data.setSucceeded(true);
                data.setCompressSize(packageData.getCompressSize());
                data.setContentSize(packageData.getContentSize());
                data.setContentVersion(packageData.getContentVersion());
                data.setZipLink(packageData.getZipLink());
                mLoadPackageTask = new LoadCompressedPackageTask(this, mLoadCompressedPackageTaskListener);
                mLoadPackageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                packageIsLoading = true;
                result = packageIsLoading;
            }
        }
        else {
            result = false;
        }
        return result;
    }


    /**
     * Returns whether any package stage was running and asks each unfinished task to stop.
     * cancel(false) does not interrupt a running thread; the tasks poll isCancelled. The busy
     * flags are cleared only later, in the onCancelled callbacks, so isBusy can still be true
     * right after this returns.
     */
    public boolean abortLoadingPackage() {
        boolean result = isBusy();
        if (result) {
            // Each check skips a task that was never started in this instance or is already
            // cancelled. The download task is stopped through its own method rather than
            // cancel(false).
            if (mLoadPackageTask != null && !mLoadPackageTask.isCancelled()) {
                mLoadPackageTask.cancelAndRemoveNotificationImmediately();
            }
            if (mProcessPackageTask != null && !mProcessPackageTask.isCancelled()) {
                mProcessPackageTask.cancel(false);
            }
            if (mRequestPackageTask != null && !mRequestPackageTask.isCancelled()) {
                mRequestPackageTask.cancel(false);
            }
        }
        return result;
    }


    /**
     * Any running package stage is asked to stop first, and then the cache is emptied.
     */
    public void clearAssetCache() {
        abortLoadingPackage();
        mAssetCacher.clear();
    }
    
    
    /**
     * Pass-through. Overwrite and validation behaviour are decided by AssetCacher.put.
     */
    public boolean cacheAsset(ImageAsset img, byte[] rawData, boolean overwriteIfExists, boolean validateAsset) {
        return mAssetCacher.put(img, rawData, overwriteIfExists, validateAsset);
    }


    /**
     * Aborts the package pipeline and, if asked, empties the asset cache. That path aborts a
     * second time, which finds every task already cancelled and does nothing more. Then it deletes
     * hotel data from the database and, when bInfo is given, saves it marked as not loaded.
     */
    public void clearAll(boolean includeAssetCache, HotelBasicInfo bInfo) {
        abortLoadingPackage();
        if (includeAssetCache) {
            clearAssetCache();   
        }
        // Hotel rows are removed whatever includeAssetCache says. A null bInfo only skips the step
        // below.
        mDatabase.clearHotelData();
        if (bInfo != null) {
            bInfo.setHotelDataLoaded(false).save(mContext);
        }
    }


    /**
     * Loads every module in the background and reports them through onModulesSelected together
     * with preservedModuleId, which is only passed through. Returns false and starts nothing while
     * another module selection runs; requests are not queued.
     */
    public boolean selectModulesAsync(long preservedModuleId) {
        boolean result = true;
        if (!moduleIsSelectingFromDB) {
            moduleIsSelectingFromDB = true;
            mSelectModulesTask = new SelectModulesTask(mDatabase, preservedModuleId);
            // An empty argument array tells SelectModulesTask to select all modules rather than
            // one.
            mSelectModulesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{});
        }
        else {
            result = false;
        }
        return result;
    }


    /**
     * Loads one module by id, and delegates receive a one-element list with -1 as
     * preservedModuleId. It shares the module flag with selectModulesAsync, so only one of the two
     * can run at a time.
     */
    public boolean selectModuleAsync(long moduleId) {
        boolean result = true;
        if (!moduleIsSelectingFromDB) {
            moduleIsSelectingFromDB = true;
            mSelectModulesTask = new SelectModulesTask(mDatabase, -1);
            mSelectModulesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, moduleId);
        }
        else {
            result = false;
        }
        return result;
    }


    /**
     * Cancels at most one selection. While a module selection runs, only that one is cancelled,
     * even if an item selection also runs. Returns true if either flag was set; the tasks clear
     * the flags later in onCancelled.
     */
    public boolean abortSelectingDataFromDB() {
        boolean result = true;
        if (moduleIsSelectingFromDB) {
            if(mSelectModulesTask != null && !mSelectModulesTask.isCancelled()) {
                mSelectModulesTask.cancel(false);
            }
        }
        else if (itemIsSelectingFromDB) {
            if(mSelectItemsTask != null && !mSelectItemsTask.isCancelled()) {
                mSelectItemsTask.cancel(false);
            }
        }
        else {
            result = false;
        }
        return result;
    }


    /**
     * Loads the items of one module and, when withDependencies is true, the modules that depend on
     * it. Returns false while an item selection runs.
     */
    public boolean selectItemsAsync(long moduleId, boolean withDependencies) {
        boolean result = true;
        if (!itemIsSelectingFromDB) {
            AppUtils.logDebug("selectItemsAsync() - allowed");
            itemIsSelectingFromDB = true;
            mSelectItemsTask = new SelectItemsTask(mDatabase);
            // AsyncTask takes a single parameter type, so the boolean travels as a second Long, 1
            // or 0. SelectItemsTask tests it with > 0.
            mSelectItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, moduleId, withDependencies ? 1l : 0l);
        }
        else {
            result = false;
        }
        return result;
    }


    public boolean isDataSelectingFromDB() {
        return (moduleIsSelectingFromDB || itemIsSelectingFromDB);
    }


    /**
     * Returns the same list that delegates received in the last onModulesSelected, or null before
     * any selection.
     */
    public List<HotelModule> getLastSelectedModules() {
        return mLastSelectedModules;
    }


    public List<ModuleItemBasic> getLastSelectedItems() {
        return mLastSelectedItems;
    }
    
    
    public List<HotelModule> getLastSelectedDependencies() {
        return mLastSelectedDependencies;
    }


    /**
     * Starts the download of a package described by a successful request. It does nothing while a
     * download is already running, so a second success cannot start a second download.
     */
    private void launchLoadPackageTask(GetCompressedPackageResponse packageResponse) {
        if (!packageIsLoading) {
            packageIsLoading = true;
            mLoadPackageTask = new LoadCompressedPackageTask(DataSource.this,
                    mLoadCompressedPackageTaskListener);
            mLoadPackageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageResponse);
        }
    }


    /**
     * Hands the raw JSON to AppUtils.printLongString before parsing starts. Unlike the other
     * tasks, this one uses execute, which runs it on AsyncTask's default serial executor.
     */
    private void processPackageData(String strJson) {
        AppUtils.printLongString(strJson);
        // Set before the task starts. The load listener clears packageIsLoading just before
        // calling here on the same thread, so isBusy does not drop to false between download and
        // processing.
        packageIsProcessing = true;
        mProcessPackageTask = new ProcessPackageDataTask(
                                    mHotelBasicInfo,
                                    mDatabase,
                                    mAssetCacher);
        mProcessPackageTask.execute(strJson);
    }


    /**
     * Interface definition for a callback to be invoked on specific points of
     * data processing from data source.
     */
    public interface DataSourceDelegate {
        /**
         * Called from RequestPackageTask.onPreExecute when asking the server for a package starts.
         */
        void onStartRequestingForPackage();
        /**
         * Called when the server described a package with a zip link. proceed tells whether a
         * download follows automatically.
         */
        void onPackageReady(GetCompressedPackageResponse response, boolean proceed);
        void onStartLoadingPackage();
        /**
         * Progress values are passed through from LoadCompressedPackageTask unchanged.
         */
        void onLoadingProgressSimple(int progress);
        void onLoadingProgressEx(int state, int fileId, int loadedFiles, int totalFiles);
        void onStartPackageDataProcessing();
        /**
         * preservedModuleId is the value given to selectModulesAsync, or -1 from
         * selectModuleAsync.
         */
        void onModulesSelected(List<HotelModule> modules, long preservedModuleId);
        /**
         * dependencies is an empty list, not null, when items were selected without dependencies.
         */
        void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> dependencies);
        /**
         * Receives the IDs changed by processing and whether the content language list changed.
         * After a download with no package string, both values come from a newly constructed
         * ProcessingPackageResponse.
         */
        boolean onLoadPackageSucceeded(List<Map<String, long[]>> idsChangedList,
                boolean languagesListChanged);
        /**
         * message is a localized error string, the server's own error reason, or the fixed text
         * Task was cancelled.
         */
        void onLoadPackageFailure(String message);
    }

    /**
     * Bridges LoadCompressedPackageTask to the delegates and, after a successful download, hands
     * the package string to the processing stage.
     */
    private LoadCompressedPackageTask.OnLoadCompressedPackageTaskListener mLoadCompressedPackageTaskListener =
            new LoadCompressedPackageTask.OnLoadCompressedPackageTaskListener() {
                @Override
                public void onPreExecute() {
                    packageIsLoading = true;
                    for (DataSourceDelegate delegate: mDelegates) {
                        delegate.onStartLoadingPackage();
                    }
                }
                
                @Override
                public void onProgressUpdateSimple(int progress) {
                    for (DataSourceDelegate delegate: mDelegates) {
                        delegate.onLoadingProgressSimple(progress);
                    }
                }
                
                
                @Override
                public void onProgressUpdateEx(int state, int fileId, int loadedFiles, int totalFiles) {
                    for (DataSourceDelegate delegate: mDelegates) {
                        delegate.onLoadingProgressEx(state, fileId, loadedFiles, totalFiles);
                    }
                }
                
                
                // Clears the loading flag first. On success with a package string, parsing starts.
                // On success without one, nothing is parsed and delegates are told the load
                // succeeded, with the values of an empty ProcessingPackageResponse. On failure, a
                // negative result code such as -1 selects the connection-problems message, and
                // zero or any positive code selects the general server error.
                @Override
                public void onPostExecute(Response result) {
                    packageIsLoading = false;
                    if (result.wasSucceeded()) {
                        String strPackage = ((LoadPackageResponse)result).getPackageString();
                        if (strPackage != null) {
                            processPackageData(((LoadPackageResponse)result).getPackageString());
                        } else {
                            ProcessingPackageResponse dummyResp = new ProcessingPackageResponse();
                            for (DataSourceDelegate delegate: mDelegates) {
                                delegate.onLoadPackageSucceeded(
                                        dummyResp.getIdsChangedList(),
                                        dummyResp.isLanguagesListChanged());
                            }        
                        }
                    }
                    else {
                        String reason = result.getErrorReason();
                        String response;
                        if (result.getResultCode() < 0) {
                            response = mContext.getString(R.string.err_connection_problems);
                        }
                        else {
                            response = mContext.getString(R.string.err_general_server_error);
                        }
                        for (DataSourceDelegate delegate: mDelegates) {
                            delegate.onLoadPackageFailure(response);
                        }
                    }
                }
                
                
                @Override
                public void onCancelled(Response result) {
                    packageIsLoading = false;
                    for (DataSourceDelegate delegate: mDelegates) {
                        delegate.onLoadPackageFailure("Task was cancelled");
                    }
                }
            };


    /**
     * Asks the server for the compressed package of one hotel, identified by id, pin and current
     * version. The constructor flag decides whether a successful answer starts the download.
     */
    private class RequestPackageTask extends AsyncTask<HotelBasicInfo, Void, GetCompressedPackageResponse> {
        private boolean mProceed;
        
        public RequestPackageTask(boolean launchLoadTaskOnSuccess) {
            mProceed = launchLoadTaskOnSuccess;
        }
        
        @Override
        protected void onPreExecute() {
            // Sets the flag again before delegates hear that the request started.
            packageIsRequesting = true;
            for (DataSourceDelegate delegate: mDelegates) {
                delegate.onStartRequestingForPackage();
            }
        }


        @Override
        protected GetCompressedPackageResponse doInBackground(HotelBasicInfo... params) {
            // The background work takes at least 750 ms. If the server answers after 200 ms, the
            // thread sleeps the remaining 550 ms; an interrupt during the sleep just ends it
            // early.
            long start = System.currentTimeMillis();
            long targetDuration = 3 * 250l;
            GetCompressedPackageResponse pkgResponse = mServer.apiGetCompressedPackage(
                    params[0].getHotelId(), params[0].getHotelPin(), params[0].getVersion());
            long last = System.currentTimeMillis() - start;
            if (last < targetDuration) {
                try {
                    Thread.sleep(targetDuration - last);
                } catch (InterruptedException e) {
                }
                // A task cancelled during the wait returns null. AsyncTask calls onCancelled
                // instead of onPostExecute for any cancelled task, so this null never reaches
                // onPostExecute.
                if (isCancelled()) {
                    pkgResponse = null;
                }
            }
            return pkgResponse;
        }


        /**
         * Clears the request flag and reports a failure with a fixed English text.
         */
        @Override
        protected void onCancelled() {
            packageIsRequesting = false;
            AppUtils.logError("Request for package task was canselled.");
            for (DataSourceDelegate delegate: mDelegates) {
                delegate.onLoadPackageFailure("Task was cancelled");
            }
        }


        /**
         * An answer counts as a success only if it also has a zip link. Delegates hear
         * onPackageReady before the download is launched, and the download starts only when the
         * task was built with true. For a failure with result code 3023 the server's own error
         * reason is forwarded; any other failure gets the localized package-not-ready message.
         */
        @Override
        protected void onPostExecute(GetCompressedPackageResponse result) {
            packageIsRequesting = false;
            if (result.wasSucceeded() && result.getZipLink() != null) {
                for (DataSourceDelegate delegate: mDelegates) {
                    delegate.onPackageReady(result, mProceed);
                }
                if (mProceed) {
                    launchLoadPackageTask(result);
                }
            }
            else {
                String response = null;
                if (result.getResultCode() == 3023) {
                    response = result.getErrorReason();
                } else {
                    response = getContext().getString(R.string.err_package_not_ready);
                }
                for (DataSourceDelegate delegate: mDelegates) {
                    delegate.onLoadPackageFailure(response);
                }
            }
        }


    };


    /**
     * Parses the package JSON in the background and writes to the database only if the hotel level
     * parsed. Writes run in order: deletions, asset inserts, module updates. The task then
     * refreshes the language list, saves hotelInfo and collects the changed IDs for the delegates.
     */
    private class ProcessPackageDataTask extends AsyncTask<String, Void, ProcessingPackageResponse> {
        private DatabaseAdapter db;
        private Context appContext;
        private HotelBasicInfo hotelInfo;
        private AssetCacher assetCacher;
        /**
         * Text that optJSONString treats like a missing value, compared ignoring case.
         */
        private static final String STRING_VALUE_NULL = "null";

        public ProcessPackageDataTask(HotelBasicInfo hotelInfo, DatabaseAdapter db,
                                        AssetCacher assetCacher) {
            this.hotelInfo = hotelInfo;
            this.db = db;
            this.assetCacher = assetCacher;
            // The context used to save hotelInfo comes from the database adapter.
            appContext = db.getContext();
        }


        /**
         * Marks processing as running and tells every delegate that data processing starts.
         */
        @Override
        protected void onPreExecute() {
            packageIsProcessing = true;

            for (DataSourceDelegate delegate : mDelegates) {
                delegate.onStartPackageDataProcessing();
            }
        }


        @Override
        protected ProcessingPackageResponse doInBackground(String... params) {
            // succeeded is set only at the end of the write path. Every cancellation check
            // replaces the result with null.
            ProcessingPackageResponse result = new ProcessingPackageResponse();
            // Empty defaults keep the write loops valid when the package has no modules or
            // deleted_modules arrays.
            HotelModule[] hModules = new HotelModule[0];
            long[] deletedModuleIds = new long[0];
            // The logo and language icons collected while parsing. They are inserted into the
            // database only after the whole hotel level has parsed.
            List<ImageAsset> topLevelAssets = new ArrayList<>();
            List<ContentLanguageDescriptor> contentLanguages = new ArrayList<>();
            boolean parsedOk = true;
            // ---------------------------------------------------
            /*
             * The package is parsed at two levels:
             * 1. Hotel entry level. An error here drops all parsed modules.
             * 2. Modules level. A module that fails to parse is skipped,
             * the other modules are kept.
             */
            if (isCancelled()) {
                result = null;
            } else {
                // Hotel entry level processing
                try {
                    // A syntax error anywhere in the package string throws here and is handled as
                    // a hotel-level failure.
                    JSONObject jPackage = new JSONObject(params[0]);
                    if (isCancelled()) {
                        // Returning null ends the task through onCancelled, before anything has
                        // been written.
                        return null;
                    }
                    // The hotel object is required, as are its hotel_id, name, version, published
                    // flag, city and country keys read below.
                    JSONObject jHotel = jPackage.getJSONObject("hotel");
                    // check hotel_id of incomming data (just in case)
                    long hotelId = jHotel.getLong("hotel_id");
                    // A package for another hotel throws, and the hotel-level catch turns that
                    // into a failure before any database write.
                    if (hotelId != hotelInfo.getHotelId()) {
                        throw new IllegalArgumentException(
                                "Bad hotel ID in package. Must be " + hotelInfo.getHotelId()
                                        + "; received " + hotelId);
                    }
                    // If the hotel level fails after this point, hotelInfo keeps these new values
                    // in memory.
                    hotelInfo.setHotelName(jHotel.getString("hotel_name"));
                    hotelInfo.setVersion(jHotel.getLong("hotel_version"));
                    hotelInfo.setPublished(jHotel.getBoolean("hotel_published"));
                    hotelInfo.setCityName(jHotel.getString("hotel_city"));
                    hotelInfo.setCountryName(jHotel.getString("hotel_country"));
                    // The logo is optional. When present, its link goes onto hotelInfo and the
                    // asset is queued for insertion.
                    JSONObject jLogo = jHotel.optJSONObject("hotel_logo");
                    if (jLogo != null) {
                        ImageAsset hLogo = buildAsset(jLogo);
                        hotelInfo.setHotelLogo(hLogo.getLink());
                        topLevelAssets.add(hLogo);
                    }
                    // content_languages is required. A missing array fails the whole hotel level,
                    // and so does a missing key in any of its entries.
                    JSONArray jContLangs = jHotel.getJSONArray("content_languages");
                    for (int index = 0; index < jContLangs.length(); ++index) {
                        JSONObject jObj = jContLangs.getJSONObject(index);
                        ContentLanguageDescriptor ld = new ContentLanguageDescriptor();
                        ld.setLanguageId(jObj.getInt("language_id"));
                        ld.setLanguageName(jObj.getString("language_name"));
                        ld.setIsoCode(jObj.getString("iso_code"));
                        ld.setIconSmall(buildAsset(jObj.optJSONObject("icon_small")));
                        ld.setActive(jObj.getBoolean("language_active"));
                        // hasContent starts false and is recomputed from the database after the
                        // modules are written.
                        ld.setHasContent(false);
                        contentLanguages.add(ld);
                        topLevelAssets.add(ld.getIconSmall());
                    }
                    // Optional. Each entry is an object whose id names a module to delete.
                    JSONArray jDeletedModules = jHotel.optJSONArray("deleted_modules");
                    if (jDeletedModules != null) {
                        deletedModuleIds = new long[jDeletedModules.length()];
                        for (int i = 0; i < deletedModuleIds.length; i++) {
                            deletedModuleIds[i] = jDeletedModules.getJSONObject(i).getLong("id");
                        }
                    }
                    JSONArray jModules = jHotel.optJSONArray("modules");
                    if (jModules != null) {
                        List<HotelModule> tmpModules = new ArrayList<>();
                        // Each module is parsed in its own try, so a missing required key, a bad
                        // URL or a throwing item drops only that module. With three modules where
                        // the second lacks module_order, for example, the first and third are
                        // kept.
                        for (int index_module = 0; index_module < jModules.length(); index_module++) {
                            try {
                                if (isCancelled()) {
                                    return null;
                                }
                                // module_type_id, module_id, module_visible_homescreen,
                                // module_published and module_order are all required.
                                JSONObject jModule = jModules.getJSONObject(index_module);
                                HotelModule hModule = new HotelModule();
                                hModule.setTypeId(jModule.getLong("module_type_id"));
                                hModule.setId(jModule.getLong("module_id"));
                                hModule.setVisibleAtHomescreen(jModule.getBoolean("module_visible_homescreen"));
                                hModule.setPublished(jModule.getBoolean("module_published"));
                                hModule.setOrder(jModule.getInt("module_order"));
                                // Optional list of objects, each giving the module_id of a module
                                // this one depends on.
                                JSONArray jDependencies = jModule.optJSONArray("dependencies");
                                if (jDependencies != null) {
                                    long[] iDependencies = new long[jDependencies.length()];
                                    for (int k = 0; k < iDependencies.length; k++) {
                                        iDependencies[k] = jDependencies.getJSONObject(k).getLong("module_id");
                                    }
                                    hModule.setDependencies(iDependencies);
                                }
                                JSONObject jIcon = jModule.optJSONObject("icon_small");
                                // icon_small is optional; without it the module's small icon is
                                // null.
                                hModule.setIconSmall(buildAsset(jIcon));
                                // modules: languages
                                List<LanguageItemBasic> languages = new ArrayList<>();
                                // languages is required for every module, and a module without it
                                // is skipped.
                                JSONArray jLanguages = jModule.getJSONArray("languages");
                                for (int k = 0; k < jLanguages.length(); k++) {
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    JSONObject jLanguage = jLanguages.getJSONObject(k);
                                    LanguageItemBasic language = new LanguageItemBasic();
                                    language.setId(jLanguage.getInt("language_id"));
                                    language.setName(optJSONString(jLanguage, "name"));
                                    languages.add(language);
                                }
                                hModule.setLanguages(languages);
                                // modules: item_level
                                JSONArray jItems = jModule.optJSONArray("items");
                                if (jItems != null) {
                                    List<ModuleItemBasic> items = new ArrayList<>();
                                    for (int k = 0; k < jItems.length(); k++) {
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        // parseItemJSON returns null for an unknown module type,
                                        // so those items are dropped one at a time. An exception
                                        // from any item drops the whole module.
                                        ModuleItemBasic item = parseItemJSON(
                                                hModule.getTypeId(), jItems.getJSONObject(k));
                                        if (item != null) {
                                            items.add(item);
                                        }
                                    }
                                    hModule.setItems(items);
                                }
                                // Optional. These item ids are deleted from the database before
                                // this module is updated.
                                JSONArray jDeletedItems = jModule.optJSONArray("deleted_items");
                                if (jDeletedItems != null) {
                                    long[] deletedItems = new long[jDeletedItems.length()];
                                    hModule.setDeletedItems(deletedItems);
                                    for (int k = 0; k < deletedItems.length; k++) {
                                        deletedItems[k] = jDeletedItems.getJSONObject(k).getLong("id");
                                    }
                                }
                                tmpModules.add(hModule);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.logError("~Exception parse package JSON on module level - " + e.getMessage());
                            }
                        }
                        // Only modules that parsed fully are copied into the array the write path
                        // uses.
                        hModules = new HotelModule[tmpModules.size()];
                        tmpModules.toArray(hModules);
                    }
                } catch (Exception e) {
                    // A hotel-level failure empties hModules and deletedModuleIds. Nothing is then
                    // written to the database or saved, and the result stays a failure.
                    parsedOk = false;
                    hModules = new HotelModule[0];
                    deletedModuleIds = new long[0];
                    e.printStackTrace();
                    AppUtils.logError("~Exception parse package JSON on hotel level - " + e.getMessage());
                }
                // ---------------------------------------------------
                if (isCancelled()) {
                    result = null;
                } else if (parsedOk) {
                    // remove deleted modules and store top level assets
                    for (long modId: deletedModuleIds) {
                        db.deleteModule(modId, assetCacher);
                    }
                    for (ImageAsset asset : topLevelAssets) {
                        // Assets go in collection order: the logo first, then the language icons
                        // in package order.
                        db.insertAssetLastChance(asset);
                    }
                    // insert modules into db
                    for (HotelModule module: hModules) {
                        if (module.getDeletedItems() != null) {
                            // delete items
                            for (long itemId: module.getDeletedItems()) {
                                db.deleteItem(module.getTypeId(), itemId, assetCacher);
                            }
                        }
                        // updateModule receives the module with its parsed items, languages and
                        // dependencies.
                        db.updateModule(module);
                    }
                    // avoid duplication of languages in db (some surplus languages
                    // could be removed here)
                    db.checkAndCleanLanguages(contentLanguages);
                    // mark which languages have content in db
                    for (ContentLanguageDescriptor ld : contentLanguages) {
                        // Computed after all module writes, so hasContent reflects the data just
                        // stored.
                        ld.setHasContent(db.checkContentForLanguage(ld.getLanguageId()));
                    }
                    // The comparison must use the languages hotelInfo held before this update, so
                    // it runs before setAllLanguages replaces them.
                    result.setLanguagesListChanged(
                            !AppUtils.compareContentLanguages(
                                    hotelInfo.getAllLanguages(),
                                    contentLanguages));
                    // The new list replaces the old one with hasContent already filled in.
                    hotelInfo.setAllLanguages(contentLanguages);
                    // Settings are reloaded with a language check against the updated hotelInfo.
                    AppSettings as = new AppSettings(db.getContext());
                    as.updateFromPrefsOptLangCheck(hotelInfo);
                    
                    // compose part of result that reports changed IDs to delegates
                    for (long id: deletedModuleIds) {
                        result.putModuleIdForDelete(id);
                    }
                    for (HotelModule module: hModules) {
                        result.putModuleIdForUpdate(module.getId());
                        long[] deletedItemIds = module.getDeletedItems();
                        List<ModuleItemBasic> items = module.getItems();
                        if (deletedItemIds != null) {
                            for (long id: deletedItemIds) {
                                result.putItemIdForDelete(id, module.getTypeId());
                            }
                        }
                        if (items != null) {
                            for (ModuleItemBasic basic: items) {
                                result.putItemIdForUpdate(basic.getId(), module.getTypeId());
                            }
                        }
                    }
                    // hotelInfo fields were already changed in memory above; they are persisted
                    // here.
                    if (parsedOk) {
                        hotelInfo.save(appContext);
                    }
                    // mark as finished successfully
                    result.setSucceeded(true);
                }
            }
                // Returns null after a cancellation. Otherwise succeeded is set only when the
                // hotel level parsed.
                return result;
            }


        /**
         * Clears the processing flag and reports a failure. Database writes made before the
         * cancellation was seen stay in place, because no check runs once writing has begun.
         */
        @Override
        protected void onCancelled(ProcessingPackageResponse result) {
            packageIsProcessing = false;
            AppUtils.logError("Processing package task was canselled.");
            for (DataSourceDelegate delegate : mDelegates) {
                delegate.onLoadPackageFailure("Task was cancelled");
            }
        }


        /**
         * On success, hotelInfo is saved a second time, now marked as loaded, before delegates are
         * told. A failed parse is reported with the localized build-package message.
         */
        @Override
        protected void onPostExecute(ProcessingPackageResponse result) {
            AppUtils.logInfo("Processing package task was completed. Result = "
                    + (result.wasSucceeded() ? "success" : "failure"));
            packageIsProcessing = false;
            if (result.wasSucceeded()) {
                hotelInfo.setHotelDataLoaded(true).save(appContext);
                for (DataSourceDelegate delegate: mDelegates) {
                    delegate.onLoadPackageSucceeded(
                            result.getIdsChangedList(),
                            result.isLanguagesListChanged());
                }
            }
            else {
                String errorMessage = mContext.getString(R.string.err_build_package_json);
                for (DataSourceDelegate delegate: mDelegates) {
                    delegate.onLoadPackageFailure(errorMessage);
                }
            }
        }


        /**
         * Selects ImageAsset object from DB or builds a new one. May be null for empty asset
         */
        private ImageAsset buildAsset(JSONObject jAsset) throws JSONException, MalformedURLException {
            // Reuses the asset already stored for the same url, keeping its database identity.
            // Otherwise it builds a new one from media_meta, whose name, size, width and height
            // keys are all required. A malformed url throws MalformedURLException to the caller.
            ImageAsset asset = null;
            if (jAsset != null) {
                asset = db.selectAsset(jAsset.getString("url"));
                if (asset == null) {
                    JSONObject jMeta = jAsset.getJSONObject("media_meta");
                    asset = new ImageAsset(new URL(jAsset.getString("url")),
                            jAsset.getString("parent_type"), jAsset.getString("asset_type"),
                            jMeta.getString("name"), jMeta.getInt("size"),
                            jMeta.getInt("width"), jMeta.getInt("height"),
                            0L); // unknown id - 4 asset insert
                }
            }
            return asset;
        }


        /**
         * Builds Location object. May be null for empty location
         */
        private PlaceLocation buildLocation(JSONObject jModuleItem) {
            // Latitude and longitude must both be present and numeric. If either is not, the
            // JSONException is swallowed and the item gets no location. Both values are narrowed
            // from double to float.
            PlaceLocation location = null;
            try {
                location = new PlaceLocation((float)jModuleItem.getDouble("latitude"),
                        (float)jModuleItem.getDouble("longitude"));
            } catch (JSONException e) {
                // This is ok, location is just null
            }
            return location;
        }


        /**
         * Returns null for a missing key and for the text null in any letter case, such as NULL.
         * Any other string is returned as it is.
         */
        private String optJSONString(JSONObject jObj, String key) {
            String s = jObj.optString(key, null);
            if (s != null) {
                if (s.equalsIgnoreCase(STRING_VALUE_NULL)) {
                    s = null;
                }
            }
            return s;
        }


        /**
         * Builds the item subclass that matches the module type. Keys read with get are required
         * and throw, which fails the whole module; keys read with opt or optJSONString may be
         * absent. Returns null for a type not listed.
         */
        private ModuleItemBasic parseItemJSON(long moduleTypeId, JSONObject jItem)
                throws JSONException, MalformedURLException {
            ModuleItemBasic mItem = null;
            JSONObject jPhone = null;
            JSONObject jObj = null;
            JSONArray jLanguages = null;
            List<LanguageItemDescription> descriptionLanguages = null;
            List<LanguageItemDescription> offerLanguages = null;
            List<LanguageItemTyped> roomLanguages = null;
            List<LanguageItemTyped> facilityLanguages = null;
            List<LanguageItemAddressable> infoLanguages = null;
            JSONArray jImages = null;
            // The long type id is narrowed to int so it can match the switch cases.
            switch ((int) moduleTypeId) {
                case HotelModule.TYPE_ID_INFO: // hotel info
                    mItem = new ModuleItemInfo();
                    mItem.setId(jItem.getLong("id"));
                    // The phone is optional here and counts as callable only when is_callable is
                    // exactly 1. Other types treat any positive value as callable, so 2 gives a
                    // callable number there but not here.
                    jPhone = jItem.optJSONObject("phone");
                    if (jPhone != null) {
                        PhoneNumber pn = new PhoneNumber();
                        pn.number = jPhone.getString("number");
                        pn.isCallable = jPhone.optInt("is_callable", 0) == 1;
                        ((ModuleItemPhoneable) mItem).setPhoneNumber(pn);
                    }
                    ((ModuleItemContactable) mItem).setEmail(optJSONString(jItem, "email"));
                    ((ModuleItemContactable) mItem).setWebsite(optJSONString(jItem, "website"));
                    ((ModuleItemPlace) mItem).setLocation(buildLocation(jItem));
                    infoLanguages = new ArrayList<>();
                    jLanguages = jItem.getJSONArray("languages");
                    for (int k = 0; k < jLanguages.length(); k++) {
                        jObj = jLanguages.getJSONObject(k);
                        LanguageItemAddressable language = new LanguageItemAddressable();
                        language.setId(jObj.getInt("language_id"));
                        language.setName(optJSONString(jObj, "name"));
                        language.setDescription(optJSONString(jObj, "description"));
                        language.setShortDescription(optJSONString(jObj, "short_description"));
                        language.setAddress(optJSONString(jObj, "address"));
                        infoLanguages.add(language);
                    }
                    ((ModuleItemPlace) mItem).setLanguages(infoLanguages);
                    ((ModuleItemInfo) mItem).setFacebookAccount(optJSONString(jItem, "facebook"));
                    ((ModuleItemInfo) mItem).setTwitterAccount(optJSONString(jItem, "twitter"));
                    ((ModuleItemInfo) mItem).setTripAdvisorAccount(optJSONString(jItem, "tripadvisor_url"));
                    // images is optional. Each entry is a full asset object, so buildAsset never
                    // returns null for it.
                    jImages = jItem.optJSONArray("images");
                    if (jImages != null) {
                        for (int i = 0; i < jImages.length(); i++) {
                            ((ModuleItemInfo) mItem)
                                    .addImage(buildAsset(jImages.getJSONObject(i)));
                        }
                    }
                    break;
                case HotelModule.TYPE_ID_ROOMS: // rooms
                    mItem = new ModuleItemRoom();
                    mItem.setId(jItem.getLong("id"));
                    ((ModuleItemRoom) mItem).setRate(jItem.getInt("rate"));
                    ((ModuleItemRoom) mItem).setIconSmall(buildAsset(jItem.optJSONObject("icon_small")));
                    roomLanguages = new ArrayList<>();
                    ((ModuleItemRoom) mItem).setLanguages(roomLanguages);
                    // Each room language entry gives the shared text fields plus room_type_name as
                    // the type name.
                    jLanguages = jItem.getJSONArray("languages");
                    for (int k = 0; k < jLanguages.length(); k++) {
                        jObj = jLanguages.getJSONObject(k);
                        LanguageItemTyped language = new LanguageItemTyped();
                        language.setId(jObj.getInt("language_id"));
                        language.setName(optJSONString(jObj, "name"));
                        language.setDescription(optJSONString(jObj, "description"));
                        language.setShortDescription(optJSONString(jObj, "short_description"));
                        language.setTypeName(optJSONString(jObj, "room_type_name"));
                        roomLanguages.add(language);
                    }
                    jImages = jItem.optJSONArray("images");
                    if (jImages != null) {
                        for (int i = 0; i < jImages.length(); i++) {
                            ((ModuleItemRoom) mItem)
                                    .addImage(buildAsset(jImages.getJSONObject(i)));
                        }
                    }
                    break;
                case HotelModule.TYPE_ID_FACILITIES: // facilities
                    mItem = new ModuleItemFacility();
                    mItem.setId(jItem.getLong("id"));
                    ((ModuleItemFacility) mItem).setIconSmall(buildAsset(jItem.optJSONObject("icon_small")));
                    // The external phone is required. The internal one is optional and left null
                    // when absent.
                    jPhone = jItem.getJSONObject("phone_ext");
                    ((ModuleItemFacility) mItem).setPhoneNumber(
                            new PhoneNumber(
                                    jPhone.getString("number"),
                                    jPhone.getInt("is_callable") > 0));
                    jPhone = jItem.optJSONObject("phone_int");
                    ((ModuleItemFacility) mItem)
                            .setPhoneNumberInternal(jPhone != null ? jPhone.getString("number") : null);
                    facilityLanguages = new ArrayList<>();
                    ((ModuleItemFacility) mItem).setLanguages(facilityLanguages);
                    jLanguages = jItem.getJSONArray("languages");
                    for (int k = 0; k < jLanguages.length(); k++) {
                        jObj = jLanguages.getJSONObject(k);
                        LanguageItemTyped language = new LanguageItemTyped();
                        language.setId(jObj.getInt("language_id"));
                        language.setName(optJSONString(jObj, "name"));
                        language.setDescription(optJSONString(jObj, "description"));
                        language.setShortDescription(optJSONString(jObj, "short_description"));
                        language.setTypeName(optJSONString(jObj, "facility_type_name"));
                        facilityLanguages.add(language);
                    }
                    jImages = jItem.optJSONArray("images");
                    if (jImages != null) {
                        for (int i = 0; i < jImages.length(); i++) {
                            ((ModuleItemFacility) mItem)
                                    .addImage(buildAsset(jImages.getJSONObject(i)));
                        }
                    }
                    break;
                case HotelModule.TYPE_ID_TELEPHONES: // phones
                    mItem = new ModuleItemPhone();
                    mItem.setId(jItem.getLong("id"));
                    // Unlike hotel info, telephone items require the phone object and its
                    // is_callable value.
                    jPhone = jItem.getJSONObject("phone");
                    ((ModuleItemPhone) mItem).setPhoneNumber(
                            new PhoneNumber(
                                    jPhone.getString("number"),
                                    jPhone.getInt("is_callable") > 0));
                    jLanguages = jItem.getJSONArray("languages");
                    descriptionLanguages = new ArrayList<>();
                    for (int k = 0; k < jLanguages.length(); k++) {
                        jObj = jLanguages.getJSONObject(k);
                        LanguageItemDescription language = new LanguageItemDescription();
                        language.setId(jObj.getInt("language_id"));
                        language.setName(optJSONString(jObj, "name"));
                        language.setDescription(optJSONString(jObj, "description"));
                        language.setShortDescription(optJSONString(jObj, "short_description"));
                        descriptionLanguages.add(language);
                    }
                    ((ModuleItemPhone) mItem).setLanguages(descriptionLanguages);
                    break;
                case HotelModule.TYPE_ID_OFFERS: // offers
                    mItem = new ModuleItemOffer();
                    mItem.setId(jItem.getLong("id"));
                    // Offers require a phone and a boolean status; url, email and icon are
                    // optional.
                    jPhone = jItem.getJSONObject("phone");
                    ((ModuleItemOffer) mItem).setPhoneNumber(
                            new PhoneNumber(
                                    jPhone.getString("number"),
                                    jPhone.getInt("is_callable") > 0));
                    ((ModuleItemOffer) mItem).setWebsite(optJSONString(jItem, "url"));
                    ((ModuleItemOffer) mItem).setEmail(optJSONString(jItem, "email"));
                    ((ModuleItemOffer) mItem).setStatus(jItem.getBoolean("status"));
                    ((ModuleItemOffer) mItem).setIconSmall(buildAsset(jItem.optJSONObject("icon_small")));
                    jLanguages = jItem.getJSONArray("languages");
                    offerLanguages = new ArrayList<>();
                    for (int k = 0; k < jLanguages.length(); k++) {
                        jObj = jLanguages.getJSONObject(k);
                        LanguageItemDescription language = new LanguageItemDescription();
                        language.setId(jObj.getInt("language_id"));
                        language.setName(optJSONString(jObj, "name"));
                        language.setDescription(optJSONString(jObj, "description"));
                        language.setShortDescription(optJSONString(jObj, "short_description"));
                        offerLanguages.add(language);
                    }
                    ((ModuleItemOffer) mItem).setLanguages(offerLanguages);
                    jImages = jItem.optJSONArray("images");
                    if (jImages != null) {
                        for (int i = 0; i < jImages.length(); i++) {
                            ((ModuleItemOffer) mItem)
                                    .addImage(buildAsset(jImages.getJSONObject(i)));
                        }
                    }
                    break;
                case HotelModule.TYPE_ID_GALLERY: // gallery
                    mItem = new ModuleItemImage(jItem.getLong("id"));
                    ((ModuleItemImage) mItem).setMediaType(jItem.getString("media_type"));
                    ((ModuleItemImage) mItem).setMediaType("image");
                    if (!"image".equalsIgnoreCase(((ModuleItemImage) mItem).getMediaType())) {
                        throw new IllegalArgumentException("Bad media type for ModuleItemGallery - "
                                + ((ModuleItemImage) mItem).getMediaType());
                    }
                    ((ModuleItemImage) mItem).setImage(buildAsset(jItem.getJSONObject("media")));
                    jLanguages = jItem.getJSONArray("languages");
                    descriptionLanguages = new ArrayList<>();
                    for (int k = 0; k < jLanguages.length(); k++) {
                        jObj = jLanguages.getJSONObject(k);
                        LanguageItemDescription language = new LanguageItemDescription();
                        language.setId(jObj.getInt("language_id"));
                        // Gallery captions take the language name from short_description, and this
                        // case sets no separate short description.
                        language.setName(optJSONString(jObj, "short_description"));
                        language.setDescription(optJSONString(jObj, "description"));
                        descriptionLanguages.add(language);
                    }
                    ((ModuleItemImage) mItem).setLanguages(descriptionLanguages);
                    break;
                // A single image item requires an image object. Its caption name comes from title.
                case HotelModule.TYPE_ID_IMAGE_CONTAINER: // single image
                    mItem = new ModuleItemImage(jItem.getLong("id"));
                    ((ModuleItemImage) mItem).setMediaType("image");
                    ((ModuleItemImage) mItem).setImage(buildAsset(jItem.getJSONObject("image")));
                    jLanguages = jItem.getJSONArray("languages");
                    descriptionLanguages = new ArrayList<>();
                    for (int k = 0; k < jLanguages.length(); k++) {
                        jObj = jLanguages.getJSONObject(k);
                        LanguageItemDescription language = new LanguageItemDescription();
                        language.setId(jObj.getInt("language_id"));
                        language.setName(optJSONString(jObj, "title"));
                        language.setDescription(optJSONString(jObj, "description"));
                        descriptionLanguages.add(language);
                    }
                    ((ModuleItemImage) mItem).setLanguages(descriptionLanguages);
                    break;
                // FAQ entries require question and answer, stored as name and description; a
                // missing one drops the module.
                case HotelModule.TYPE_ID_FAQ: // FAQ
                    mItem = new ModuleItemFAQ();
                    mItem.setId(jItem.getLong("id"));
                    ((ModuleItemFAQ) mItem).setIconSmall(buildAsset(jItem.optJSONObject("icon_small")));
                    jLanguages = jItem.getJSONArray("languages");
                    descriptionLanguages = new ArrayList<>();
                    for (int k = 0; k < jLanguages.length(); k++) {
                        jObj = jLanguages.getJSONObject(k);
                        LanguageItemDescription language = new LanguageItemDescription();
                        language.setId(jObj.getInt("language_id"));
                        language.setName(jObj.getString("question"));
                        language.setDescription(jObj.getString("answer"));
                        descriptionLanguages.add(language);
                    }
                    ((ModuleItemFAQ) mItem).setLanguages(descriptionLanguages);
                    jImages = jItem.optJSONArray("images");
                    if (jImages != null) {
                        for (int i = 0; i < jImages.length(); i++) {
                            ((ModuleItemFAQ) mItem)
                                    .addImage(buildAsset(jImages.getJSONObject(i)));
                        }
                    }
                    break;
                // Built from id, lang and action_type; all three are required, as is url.
                case HotelModule.TYPE_ID_WUBOOK: // WuBook
                    mItem = new ModuleItemWuBook(
                            jItem.getLong("id"),
                            jItem.getString("lang"),
                            jItem.getString("action_type"));
                    ((ModuleItemWeb) mItem).setWebsite(jItem.getString("url"));
                    break;
                // Requires id, action_type and url.
                case HotelModule.TYPE_ID_WEB_CONTAINER: // links
                    mItem = new ModuleItemWeb(
                            jItem.getLong("id"),
                            jItem.getString("action_type"));
                    ((ModuleItemWeb) mItem).setWebsite(jItem.getString("url"));
                    break;
                // The null result makes the caller skip the item.
                default: // ignore unknown model type
                    break;

            }
            return mItem;
        }
    }


    /**
     * Stores image bytes that the fetcher hands over, overwriting any existing entry and with
     * validation on. A call with a null asset or null data is ignored.
     */
    private ImageFetcher.OnNeedCacheImageListener mNeedCacheImageListener = new ImageFetcher.OnNeedCacheImageListener() {
        @Override
        public void onNeedCache(ImageAsset asset, byte[] rawData) {
            if (asset != null && rawData != null) {
                mAssetCacher.put(asset, rawData, true, true);
            }
        }
    };


    /**
     * Reads modules from the database off the main thread and reports them to delegates along with
     * preservedModuleId.
     */
    private class SelectModulesTask extends AsyncTask <Long, Void, List<HotelModule>> {
        private DatabaseAdapter db;
        private long preservedModuleId;
        
        public SelectModulesTask(DatabaseAdapter db, long preservedModuleId) {
            this.db = db;
            this.preservedModuleId = preservedModuleId;
        }


        /**
         * With one parameter, that module is selected and wrapped in a new one-element list. With
         * none, all modules are selected.
         */
        @Override
        protected List<HotelModule> doInBackground(Long... params) {
            List<HotelModule> list;
            if (params.length > 0) {
                list = new ArrayList<HotelModule>();
                list.add(db.selectModule(params[0]));
            }
            else {
                list = db.selectModules();
            }
            return list;
        }


        /**
         * Only the flag is reset. Delegates are not notified, and the last selected modules stay
         * as they were.
         */
        @Override
        protected void onCancelled(List<HotelModule> result) {
            moduleIsSelectingFromDB = false;
        }


        /**
         * Stores the result before notifying, so delegates can also read it through
         * getLastSelectedModules.
         */
        @Override
        protected void onPostExecute(List<HotelModule> modules) {
            mLastSelectedModules = modules;
            moduleIsSelectingFromDB = false;
            for (DataSourceDelegate delegate: mDelegates) {
                delegate.onModulesSelected(modules, preservedModuleId);
            }
        }
    }


    /**
     * Reads a module's items and, optionally, the modules depending on it, and returns both in a
     * map keyed items and mod_depend_from.
     */
    private class SelectItemsTask extends AsyncTask <Long, Void, Map<String, Object>> {
        private DatabaseAdapter db;
        
        public SelectItemsTask(DatabaseAdapter db) {
            this.db = db;
        }


        /**
         * params[0] is the module id and params[1] the dependency flag. Without dependencies an
         * empty list is stored rather than null.
         */
        @Override
        protected Map<String, Object> doInBackground(Long... params) {
            AppUtils.logDebug("Selection item task started");
            Map<String, Object> ret = new HashMap<String, Object>();
            List<ModuleItemBasic> items = db.selectItemsForModule(params[0]);
            ret.put("items", items);
            if (params[1] > 0) {
                ret.put("mod_depend_from", db.selectDependModules(params[0]));
            } else {
                ret.put("mod_depend_from", new ArrayList<HotelModule>());
            }
            return ret;
        }


        /**
         * Resets the flag only. Delegates get no call and the previous results stay.
         */
        @Override
        protected void onCancelled(Map<String, Object> result) {
            itemIsSelectingFromDB = false;
        }


        /**
         * The unchecked casts depend on the two keys written in doInBackground. Both fields are
         * set before the flag is cleared and before delegates are called.
         */
        @Override
        protected void onPostExecute(Map<String, Object> result) {
            mLastSelectedItems = (List<ModuleItemBasic>) result.get("items");
            mLastSelectedDependencies = (List<HotelModule>)result.get("mod_depend_from");
            itemIsSelectingFromDB = false;
            for (DataSourceDelegate delegate: mDelegates) {
                delegate.onItemSelected(mLastSelectedItems, mLastSelectedDependencies);
            }
        }
    }
}
