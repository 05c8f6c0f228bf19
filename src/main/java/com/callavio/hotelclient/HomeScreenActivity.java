/*
 * Runs the hotel home screen: a logo, a paged grid of hotel modules and a bottom bar with settings
 * and language buttons. While resumed it is a delegate of the shared DataSource, asks it for
 * update checks and redraws the grid when DataSource reports a finished package load or an async
 * module selection. The first layout pass sizes every section through HomeLayoutParamsHolder and
 * only then fills the pager, since the page adapters need pixel sizes. The id of the module on the
 * visible page is kept across pauses, restarts and returns from module screens so that page
 * reopens. A back press during a running load is deferred until the load ends.
 */
package com.callavio.hotelclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.callavio.hotelclient.adapter.HomescreenPageAdapter;
import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.ContentLanguageDescriptor;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemBasic;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.storage.DatabaseAdapter;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelclient.util.ZoomOutPageTransformer;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.Size;
import com.callavio.widgets.ModuleItemViewEx;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DataSourceDelegate callbacks at the bottom arrive only while registered: from onResume until
 * onPause or finish.
 */
public class HomeScreenActivity extends Activity implements DataSource.DataSourceDelegate {

    private static final String TAG = "HomeActivity";

    //==============================================================================================
    //VARS
    private DataSource mDataSource;
    private SharedPreferences mPrefs;
    private AppSettings mAppSettings;
    /**
     * Module whose page should be reopened; -1 means none, so the first page shows. Read from
     * preferences in onCreate, from saved state in onRestoreInstanceState, and recomputed by
     * updateModuleIdToShowOnPage.
     */
    private long mModuleIdToSet = -1;   // module id
    /**
     * Module the user just opened from the grid; reset to -1 on every onResume, so it only takes
     * effect in the pause that follows launching a module screen.
     */
    private long mModuleIdToGo = -1; // saved values
    private MenuItem itemUpdate;
    /**
     * Set false when returning from another activity or receiving a new intent, so the next
     * onResume skips the launch-time update check; onResume sets it back to true.
     */
    private boolean launchedByUser = true;
    private HotelBasicInfo mHotelBasicInfo;

    /**
     * Stays null until the first global layout pass; refreshContent and populateModules check it
     * before sizing anything.
     */
    private HomeLayoutParamsHolder mHomeLayoutParams;
    /**
     * Last started logo lookup; cancelled when a different logo URL needs loading.
     */
    private PopulateHotelLogoTask mPopHLogoTask;

    //==============================================================================================
    //UI
    private View mRootView;
    private ImageView mLogo;
    private ViewPager mModulesPages;
    private PageIndicator mModulesIndicator;
    private View mComponentsEmpty;
    private LinearLayout mBottomBar;
    private Button btnSettings;
    private Button btnLanguages;
    private View mDownloadProgress;
    private ImageView mBackground;
    private ProgressDialog mPendedFinishProgress;
    /**
     * Set when back is pressed during a load; the activity then finishes once DataSource reports
     * success or failure, or on a resume where it is no longer busy.
     */
    private boolean pendedFinish;

    //==============================================================================================
    List<ContentLanguageDescriptor> mAvailableLanguages;
    /**
     * Position of the current language in the sorted list shown by the language dialog, or -1 if
     * it is not among them.
     */
    private int langNameIndex;

    //==============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        // A preferences file named after this class; onPause writes saved_module_id here so even a
        // fresh start reopens the last page.
        mPrefs = getSharedPreferences(
                HomeScreenActivity.class.getName(),
                Context.MODE_PRIVATE);
        mModuleIdToSet = mPrefs.getLong("saved_module_id", -1);

        setTitle(getIntent().getStringExtra("eventName"));

        mAppSettings = new AppSettings(this);
        mAppSettings.updateFromPrefs();

        mHotelBasicInfo = HotelBasicInfo.restoreFromPrefs(this);

        mRootView = findViewById(R.id.home_root);
        mLogo = (ImageView) findViewById(R.id.home_logo);
        mBackground = (ImageView) findViewById(R.id.home_background);
        mModulesPages = (ViewPager) findViewById(R.id.home_modules_pages);
        mModulesIndicator = (PageIndicator) findViewById(R.id.home_pager_indicator);
        mComponentsEmpty = findViewById(R.id.home_modules_empty);
        mBottomBar = (LinearLayout) findViewById(R.id.home_bottom_bar);
        btnSettings = (Button) findViewById(R.id.home_btn_settings);
        btnLanguages = (Button) findViewById(R.id.home_btn_languages);
        mDownloadProgress = findViewById(R.id.home_progress);

        mModulesPages.setPageTransformer(true, new ZoomOutPageTransformer());

        //set listeners
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(HomeScreenActivity.this,
                        SettingsActivity.class), 101);
            }
        });

        btnLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSelectLanguage();
            }
        });

        mLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the logo starts a package load; progress is shown through the delegate
                // callbacks.
                mDataSource.loadPackage(mHotelBasicInfo, mAppSettings);
            }
        });

        // A load started before this activity existed is shown at once instead of waiting for the
        // next callback.
        mDataSource = DataSource.getInstance(this);
        if (mDataSource.isBusy()) {
            updateLoadProgressVisibility();
        }

        //draw interface
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Runs after the first measure pass, the earliest point where the root's measured
                // size is known.
                DisplayMetrics dispMetrics = mRootView.getContext().getResources()
                        .getDisplayMetrics();

                // The holder reads the XML layout weights in its constructor, so it must be built
                // before the lines below overwrite them.
                mHomeLayoutParams = new HomeLayoutParamsHolder(mRootView.getMeasuredWidth(),
                        mRootView.getMeasuredHeight(), dispMetrics);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLogo.getLayoutParams();
                // Weight 0 plus an explicit height makes the computed pixel height replace the
                // weighted share from the layout file.
                layoutParams.weight = 0;
                layoutParams.height = mHomeLayoutParams.getLogoHeight();

                layoutParams = (LinearLayout.LayoutParams) ((FrameLayout) mModulesPages.getParent()).getLayoutParams();
                // The pages container keeps weight 1, so it still absorbs any pixels left over
                // from rounding.
                layoutParams.weight = 1;
                layoutParams.height = mHomeLayoutParams.getPagesHeight();

                // Assumes the indicator view in the layout is a CirclePageIndicator; the cast
                // fails otherwise.
                layoutParams = (LinearLayout.LayoutParams) ((CirclePageIndicator) mModulesIndicator).getLayoutParams();
                layoutParams.weight = 0;
                layoutParams.height = mHomeLayoutParams.getIndContainerHeight();

                ((CirclePageIndicator) mModulesIndicator).setRadius(mHomeLayoutParams.getIndicatorH() / 2.0f);
                ((CirclePageIndicator) mModulesIndicator).setPadding(0,
                        (mHomeLayoutParams.getIndContainerHeight() - mHomeLayoutParams.getIndicatorH()) / 2, 0, 0);

                // Radius is half the indicator height and the top padding centres it: a 40 px
                // container with a 14 px indicator gets 13 px padding.
                mLogo.setPadding(mHomeLayoutParams.getLogoPaddingLeft(),
                        mHomeLayoutParams.getLogoPaddingTop(),
                        mHomeLayoutParams.getLogoPaddingRight(),
                        mHomeLayoutParams.getLogoPaddingBottom());

                mRootView.invalidate();

                // First fill of the pager, reopening the preserved module's page and forcing a
                // fresh database selection.
                refreshContent(true, true);

                // Removing the listener keeps this to one pass; otherwise every later layout pass
                // would rebuild sizes and the adapter.
                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

             }

        });

        getActionBar().hide();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new intent; the resume that follows skips the
        // launch-time update check.
        setIntent(intent);
        updateLoadProgressVisibility();
        launchedByUser = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreate and before onResume, so the saved value replaces the one
            // onCreate read from preferences.
            mModuleIdToSet = savedInstanceState.getLong("saved_module_id", -1);
            pendedFinish = savedInstanceState.getBoolean("pended_finish");
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Cleared so a module opened earlier does not decide the page saved in the next pause.
        mModuleIdToGo = -1;

        // A finish pending from before a restart completes now if loading has ended, otherwise the
        // progress dialog is shown again.
        if (pendedFinish) {
            if (!mDataSource.isBusy()) {
                finish();
                return;
            }
            mPendedFinishProgress = AppUtils.getProgressDialog(this);
            mPendedFinishProgress.show();
         }
        // Paired with removeDelegate in onPause, so callbacks only reach a resumed activity.
        mDataSource.addDelegate(this);
        updateLoadProgressVisibility();
        mAppSettings.updateFromPrefs();
        //decide what to do
        if (mAppSettings.isUpdatePackageReady() && mHotelBasicInfo.getVersion() <= mAppSettings.getReadyPackageVersion()) {
            // A downloaded package whose version is not older than the installed content takes
            // precedence over the time-based check.
            mDataSource.requestForUpdate(mHotelBasicInfo, mAppSettings);
        } else if (mAppSettings.isCheckForUpdatesOnLaunch() && launchedByUser && System.currentTimeMillis() - mAppSettings.getTimeUpdateLastChecked() > 180000L) {
            // The launch check runs only when the setting is on, the resume came from a user
            // launch, and more than 180000 ms (three minutes) passed since the last check.
            mDataSource.requestForUpdate(mHotelBasicInfo, mAppSettings);
        }
        launchedByUser = true;
    }

    @Override
    protected void onPause() {

        super.onPause();
        mDataSource.removeDelegate(this);
        // commit writes synchronously, so the id is stored before the process can be stopped.
        mPrefs.edit().putLong("saved_module_id", updateModuleIdToShowOnPage()).commit();

        // The dialog belongs to this window; onResume shows a new one while the finish is still
        // pending.
        if (mPendedFinishProgress != null && mPendedFinishProgress.isShowing()) {
            mPendedFinishProgress.dismiss();
            mPendedFinishProgress = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putLong("saved_module_id", updateModuleIdToShowOnPage());
        outState.putInt("components_page", mModulesPages.getCurrentItem());
        outState.putBoolean("pended_finish", pendedFinish);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns and stores the module id to reopen: the module just launched if any, otherwise the
     * first module on the current page. With page size 6 and page 2 showing, index is 12; if the
     * adapter holds at least 13 modules, the 13th's id is returned, else -1. Without an adapter
     * the result is -1.
     */
    private long updateModuleIdToShowOnPage() {

        if (mModuleIdToGo > -1) {
            mModuleIdToSet = mModuleIdToGo;
        } else {
            mModuleIdToSet = -1;
            @SuppressWarnings("unchecked")
            HomescreenPageAdapter adapter = (HomescreenPageAdapter) mModulesPages.getAdapter();

            if (adapter != null) {

                int index = mModulesPages.getCurrentItem() * adapter.getPageSize();

                if (index < adapter.getData().size()) {
                    mModuleIdToSet = adapter.getData().get(index).getId();
                }
            }
        }

        return mModuleIdToSet;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from a child screen is not a user launch, so the following onResume skips
        // the launch-time check.
        launchedByUser = false;
        switch (requestCode) {
            // Result of the settings screen opened by the settings button.
            case 101:

                // A cancelled settings screen, or one returning no data, changes nothing.
                if (resultCode != Activity.RESULT_OK || data == null) break;

                boolean loggedIn = data.getBooleanExtra("is_logged_in", false);

                if (!loggedIn) {
                    // Logged out: all hotel data is dropped and hotel selection is opened.
                    clearHotelDataAndFinish();
                    break;
                } else {

                    // Content is redrawn only when the settings screen reports a change.
                    if (data.getBooleanExtra("was_changed", false)) {
                        mAppSettings.updateFromPrefs();
                        refreshContent(false, true);
                    }

                    break;
                }

            case 102:

                // While a load runs, onLoadPackageSucceeded refreshes instead.
                if (resultCode == RESULT_OK && !mDataSource.isBusy()) {
                    refreshContent(false, true);
                }

                break;

            // Codes used by mGridItemListener for module screens; a fresh settings snapshot is
            // compared with the cached one and the grid redraws only if they differ.
            case 104:
            case 105:
            case 112:
            case 109:
            case 110:
            case 111:
            case 108:
            case 106:
            case 107:

                AppSettings currentSettings = new AppSettings(this);
                currentSettings.updateFromPrefs();

                if (!currentSettings.isSame(mAppSettings)) {
                    mAppSettings.updateFromPrefs();
                    refreshContent(false, true);
                }

                break;
        }
    }

    /**
     * Stops loading and selection, detaches every delegate and clears DataSource before removing
     * stored hotel info and hotel-dependent settings, then opens hotel selection. super.finish()
     * is called directly; the delegate removal in this class's finish is already covered by
     * removeAllDelegates.
     */
    private void clearHotelDataAndFinish() {

        mDataSource.abortLoadingPackage();
        mDataSource.abortSelectingDataFromDB();
        mDataSource.removeAllDelegates();
        mDataSource.clearAll(true, null);

        HotelBasicInfo.removeFromPrefs(this);
        mAppSettings.resetHotelDependentSettings();
        mAppSettings.save();

        startActivity(new Intent(this, SelectHotelActivity.class));
        super.finish();
    }

    /**
     * super is never called: when idle the overridden finish runs; during a load the finish is
     * deferred, and further presses while deferred do nothing.
     */
    @Override
    public void onBackPressed() {

        if (!mDataSource.isBusy()) {
            finish();
        } else if (!pendedFinish) {
            pendedFinish = true;
            mPendedFinishProgress = AppUtils.getProgressDialog(this);
            mPendedFinishProgress.show();
        }
    }

    /**
     * Detaches the delegate before finishing so no more DataSource callbacks reach this instance.
     */
    @Override
    public void finish() {
        mModuleIdToSet = -1;
        mDataSource.removeDelegate(this);
        super.finish();
    }

    /**
     * The progress view is only on or off: visible while DataSource is busy and hidden otherwise.
     */
    private void updateLoadProgressVisibility() {

        if (mDataSource != null) {
            mDownloadProgress.setVisibility(mDataSource.isBusy() ? View.VISIBLE : View.GONE);

            try {
                itemUpdate.setEnabled(!mDataSource.isBusy());
            }catch (Exception e){
                // itemUpdate may not be set
            }

        }
    }

    private void clickSelectLanguage() {

        // The list is re-read from stored hotel info and sorted by id on each click, so the dialog
        // order stays stable across updates.
        mAvailableLanguages = HotelBasicInfo.restoreFromPrefs(this).getAvailableLanguages();
        ContentLanguageDescriptor.sortDescriptorsById(mAvailableLanguages);
        mAppSettings.updateFromPrefs();

        // With -1 no entry is pre-checked, which happens when the current language id is not in
        // the list.
        langNameIndex = -1;
        String[] strLangs = new String[mAvailableLanguages.size()];
        for (int location = 0; location < mAvailableLanguages.size(); location++) {

            strLangs[location] = mAvailableLanguages.get(location).getLanguageName();

            if (mAvailableLanguages.get(location).getLanguageId() == mAppSettings.getLanguageId()) {
                langNameIndex = location;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_select_language)
                .setSingleChoiceItems(strLangs , langNameIndex , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the checked language only closes the dialog; another one is
                        // saved and the grid redrawn from cache without forcing a database
                        // selection, because populateModules reapplies the language to each
                        // module.
                        if (which != langNameIndex) {
                            mAppSettings.setLanguage(mAvailableLanguages.get(which));
                            mAppSettings.save();
                            refreshContent(false, false);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();

    }

    /**
     * With usePreservedModuleId, reopens the page of mModuleIdToSet, else the first page. Cached
     * modules show at once; the async selection answers through onModulesSelected. With no cache,
     * an empty adapter shows and the indicator stays hidden until then; before the first layout
     * pass the modules are left alone, as that pass calls this again.
     */
    public void refreshContent(boolean usePreservedModuleId , boolean forceSelectFromDB) {

        // Cached modules are shown immediately; with forceSelectFromDB a fresh selection follows
        // and onModulesSelected redraws again.
        if (mDataSource.getLastSelectedModules() != null) {
            populateModules(mDataSource.getLastSelectedModules() ,
                    (usePreservedModuleId ? mModuleIdToSet : -1));
            if(forceSelectFromDB) {
                mDataSource.selectModulesAsync(usePreservedModuleId ? mModuleIdToSet : -1);
            }
        } else if (mHomeLayoutParams != null) {

            // An empty placeholder adapter sized from the layout params replaces the old pages
            // while the selection runs.
            mModulesPages.setAdapter(new HomescreenPageAdapter(this, null,
                    new ArrayList<HotelModule>(0), mAppSettings, new Size(
                            mHomeLayoutParams.getPagesWidth(), mHomeLayoutParams.getPagesHeight()), null));

            if (mModulesIndicator instanceof View) {
                ((View) mModulesIndicator).setVisibility(View.GONE);
            }

            // The result arrives in onModulesSelected with the same module id, which picks the
            // page to open.
            mDataSource.selectModulesAsync(usePreservedModuleId ? mModuleIdToSet : -1);
        }

        // Called on every refresh; populateHotelLogo itself skips loading when the logo URL is
        // unchanged.
        populateHotelLogo();

    }

    /**
     * Shows the empty view when layout sizes are not known yet or the list is null or empty;
     * otherwise builds a new adapter from the language-filtered modules and opens the page of
     * moduleIdToSelect, or page 0 if that module is absent.
     */
    private void populateModules(List<HotelModule> modules, long moduleIdToSelect) {

        if (mHomeLayoutParams == null || modules == null || modules.size() <= 0) {
            mComponentsEmpty.setVisibility(View.VISIBLE);
            mModulesPages.setVisibility(View.GONE);
            if (mModulesIndicator instanceof View) {
                ((View) mModulesIndicator).setVisibility(View.GONE);
            }
        } else {

            //pre-update modules: select module language and skipping modules that are empty in that language
            mAppSettings.updateFromPrefs();
            List<HotelModule> filteredModules = new ArrayList<>();

            for (HotelModule module : modules) {
                // setLanguage changes the module objects passed in, which can be the DataSource's
                // cached list.
                module.setLanguage(mAppSettings.getLanguageId());
                // Modules without content in the chosen language are dropped.
                if (module.getUsedLanguageable() != null) {
                    filteredModules.add(module);
                }
            }

            HomescreenPageAdapter adapter = new HomescreenPageAdapter(this, mDataSource, filteredModules,
                    mAppSettings, new Size(mHomeLayoutParams.getPagesWidth(), mHomeLayoutParams.getPagesHeight()),
                    mGridItemListener);

            int pageToSet = -1;

            // The page is the module's index divided by the page size: index 13 with page size 6
            // gives page 2.
            if (moduleIdToSelect > -1) {
                int index = -1;
                for (HotelModule mod : filteredModules) {
                    if (mod.getId() == moduleIdToSelect) {
                        index = adapter.getData().indexOf(mod);
                        break;
                    }
                }
                if (index > -1) {
                    pageToSet = index / adapter.getPageSize();
                }
            }

            mModulesPages.setAdapter(adapter);

            // Falls back to page 0 when the target page is missing or outside the adapter's page
            // count.
            if (pageToSet > -1 && pageToSet < mModulesPages.getAdapter().getCount()) {
                mModulesPages.setCurrentItem(pageToSet);
            } else {
                mModulesPages.setCurrentItem(0);
            }
            // The empty view also shows when the adapter reports no pages.
            mComponentsEmpty.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            mModulesPages.setVisibility(View.VISIBLE);
            // The indicator is bound only after the new adapter is set, so it counts the new
            // pages.
            mModulesIndicator.setViewPager(mModulesPages);

            if (mModulesIndicator instanceof View) {
                ((View) mModulesIndicator).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reloads hotel info from preferences and starts a background lookup only for a logo URL that
     * differs from the last one loaded; a null URL leaves the current logo as it is.
     */
    private void populateHotelLogo() {

        mHotelBasicInfo = HotelBasicInfo.restoreFromPrefs(this);

        if (mHotelBasicInfo.getHotelLogo() != null && !mCurrentHotelLogo.equals(mHotelBasicInfo.getHotelLogo().toExternalForm())) {

            mCurrentHotelLogo = mHotelBasicInfo.getHotelLogo().toExternalForm();

            // cancel(true) means a slower earlier lookup does not reach onPostExecute and
            // overwrite the newer logo.
            if (mPopHLogoTask != null && !mPopHLogoTask.isCancelled()) {
                mPopHLogoTask.cancel(true);
            }

            mPopHLogoTask = new PopulateHotelLogoTask();
            mPopHLogoTask.execute(mHotelBasicInfo.getHotelLogo(),
                    mDataSource.getDatabase() , getResources());

        }

    }

    /**
     * URL of the logo last handed to PopulateHotelLogoTask.
     */
    private String mCurrentHotelLogo = "";

    /**
     * Looks up the logo asset in the database and works out the target size off the UI thread,
     * then hands both to the image loader on the UI thread. Parameters are, in order: the logo
     * URL, the DatabaseAdapter and the Resources.
     */
    private class PopulateHotelLogoTask extends AsyncTask<Object, View, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(Object... params) {

            URL logoLink = (URL) params[0];

            Map<String, Object> ret = null;

            if (logoLink != null) {

                DatabaseAdapter db = (DatabaseAdapter) params[1];
                ImageAsset asset = db.selectAsset(mHotelBasicInfo.getHotelLogo().toExternalForm());

                Resources res = (Resources) params[2];

                float logoWeight = res.getInteger(R.integer.home_hotel_logo_weight);
                float modulesWeight = res.getInteger(R.integer.home_modules_weight);

                // k is the logo's share of the screen height: weights 3 and 7 give 0.3, so a 1920
                // px high screen gives h = 576.
                float k = logoWeight / (logoWeight + modulesWeight);

                int h = Math.round(res.getDisplayMetrics().heightPixels * k);
                int w = res.getDisplayMetrics().widthPixels;

                ret = new HashMap<>();

                ret.put("asset", asset);
                ret.put("size", new Size(w, h));

            }

            // Null when there is no URL, in which case onPostExecute does nothing.
            return ret;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {

            if (result != null) {

                // The image loader fills mLogo with the asset scaled to the computed size.
                mDataSource.getImageLoader().loadImage((ImageAsset) result.get("asset"),
                        mLogo,
                        (Size) result.get("size"),
                        null, false);

            }

        }

    }

    /**
     * Splits the root into logo, pages and indicator heights from their XML weights, caps the logo
     * height, and derives paddings and the indicator size. Must be built while the original
     * weights are still in the layout params.
     */
    public class HomeLayoutParamsHolder {

        float Hlogo_final;
        float Hind_final;
        private float Hpages;
        private int logoPaddingSide;
        private int logoPaddingVert;
        private int indicatorH;
        private int horSpaceWidth;
        private float Wpages;

        public HomeLayoutParamsHolder(int Wroot, int Hroot, DisplayMetrics dm) {

            float logoWeight = ((LinearLayout.LayoutParams) mLogo.getLayoutParams()).weight;
            float pagesWeight = ((LinearLayout.LayoutParams) ((FrameLayout) mModulesPages.getParent()).
                    getLayoutParams()).weight;
            float indicWeight = ((LinearLayout.LayoutParams) ((CirclePageIndicator) mModulesIndicator).
                    getLayoutParams()).weight;

            float totalWeight = logoWeight + pagesWeight + indicWeight;

            // Height left for the weighted sections is the root height minus the bottom bar's
            // layout height.
            float Hweighted_tot = Hroot - mBottomBar.getLayoutParams().height;

            float Hlogo1 = Hweighted_tot * logoWeight / totalWeight;
            final float Hlogo2 = getResources().getDimension(R.dimen.home_max_logo_height);

            // Example: root 1800, bar 200 gives 1600; weights 3, 6 and 1 give Hlogo1 = 480; a 400
            // px cap gives a 400 px logo and a 160 px indicator, so pages get 1040 and absorb the
            // capped excess.
            Hlogo_final = Math.min(Hlogo1, Hlogo2);
            Hind_final = Hweighted_tot * indicWeight / totalWeight;
            Hpages = Hweighted_tot - Hlogo_final - Hind_final;

            // Side padding is 12% of the root width and vertical padding 12% of the logo height:
            // 1080 px width gives 130 px.
            logoPaddingSide = Math.round(0.12f * Wroot);
            logoPaddingVert = Math.round(0.12f * Hlogo_final);

            // The smaller of a fixed fraction of the root height and 15 dp: root 1800 gives 42,
            // density 3 gives 45, so 42 is used.
            indicatorH = Math.min(
                    Math.round(0.023392f * Hroot),
                    Math.round(15f * dm.density));

            horSpaceWidth = Math.round(getResources().getDimension(R.dimen.home_pages_side_padding));
            // Page width is the root width minus the side padding on both sides.
            Wpages = Wroot - horSpaceWidth * 2;

        }

        /**
         * Heights stay floats and are rounded only on read, so the three rounded heights may
         * differ from the available height by a pixel.
         */
        public int getPagesWidth() {
            return Math.round(Wpages);
        }

        public int getPagesHeight() {
            return Math.round(Hpages);
        }

        public int getLogoHeight() {
            return Math.round(Hlogo_final);
        }

        public int getIndContainerHeight() {
            return Math.round(Hind_final);
        }

        public int getLogoPaddingLeft() {
            return logoPaddingSide;
        }

        public int getLogoPaddingRight() {
            return logoPaddingSide;
        }

        public int getLogoPaddingTop() {
            return logoPaddingVert;
        }

        public int getLogoPaddingBottom() {
            return logoPaddingVert;
        }

        public int getIndicatorH() {
            return indicatorH;
        }

        public int getHorSpaceWidth() {
            return horSpaceWidth;
        }
    }

    /**
     * Maps the tapped module's type to its screen and request code, the codes that
     * onActivityResult lists; rooms and facilities both open RoomsActivity but with different
     * codes. Types not listed open nothing.
     */
    private AdapterView.OnItemClickListener mGridItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Assumes every grid item view is a ModuleItemViewEx; another view type would fail the
            // cast.
            HotelModule module = ((ModuleItemViewEx) view).getModule();
            int requestForResultCode = 0;

            if (module != null) {

                Intent intent = null;

                // module type id -> activity and request code
                switch ((int) module.getTypeId()) {

                    case HotelModule.TYPE_ID_ROOMS:
                        requestForResultCode = 105;
                        intent = new Intent(HomeScreenActivity.this, RoomsActivity.class);
                        break;

                    case HotelModule.TYPE_ID_FACILITIES:
                        requestForResultCode = 106;
                        intent = new Intent(HomeScreenActivity.this, RoomsActivity.class);
                        break;

                    case HotelModule.TYPE_ID_GALLERY:
                        requestForResultCode = 112;
                        intent = new Intent(HomeScreenActivity.this, GalleryActivity.class);
                        break;

                    case HotelModule.TYPE_ID_OFFERS:
                        requestForResultCode = 108;
                        intent = new Intent(HomeScreenActivity.this, OffersActivity.class);
                        break;

                    case HotelModule.TYPE_ID_TELEPHONES:
                        requestForResultCode = 107;
                        intent = new Intent(HomeScreenActivity.this, UsefulPhoneNumbersActivity.class);
                        break;

                    case HotelModule.TYPE_ID_WEB_CONTAINER:
                    case HotelModule.TYPE_ID_WUBOOK:
                        requestForResultCode = 110;
                        intent = new Intent(HomeScreenActivity.this, WebActivity.class);
                        break;

                    case HotelModule.TYPE_ID_IMAGE_CONTAINER:
                        requestForResultCode = 111;
                        intent = new Intent(HomeScreenActivity.this, ImageContainerActivity.class);
                        break;

                    case HotelModule.TYPE_ID_FAQ:
                        requestForResultCode = 109;
                        intent = new Intent(HomeScreenActivity.this, FaqActivity.class);
                        break;

                    case HotelModule.TYPE_ID_INFO:
                        requestForResultCode = 104;
                        intent = new Intent(HomeScreenActivity.this, InfoActivity.class);
                        break;

                }

                if (intent != null) {

                    // Stored so the pause that follows saves this module's id and its page reopens
                    // on return.
                    mModuleIdToGo = module.getId();
                    // Each module language is passed as its JSON string, since the extra is a
                    // string list.
                    ArrayList<String> sLangs = new ArrayList<String>(module.getLanguages().size());

                    for (LanguageItemBasic lang : module.getLanguages()) {
                        sLangs.add(lang.toJson());
                    }

                    intent.putExtra("module_id", module.getId());
                    intent.putExtra("module_type_id", module.getTypeId());
                    intent.putStringArrayListExtra("module_languages", sLangs);

                    HomeScreenActivity.this.startActivityForResult(intent, requestForResultCode);
                    // The resume after the module screen closes then skips the launch-time update
                    // check.
                    launchedByUser = false;
                }

            }
        }

    };

    //==============================================================================================
    //DELEGATE METHODS

    @Override
    public void onStartRequestingForPackage() {
        updateLoadProgressVisibility();
    }

    @Override
    public void onPackageReady(GetCompressedPackageResponse packageData, boolean isLoadStarted) {

        AppUtils.logInfo("HomeScreen: onPackageReady(). Version = " + packageData.getContentVersion());
        // UpdateDialogActivity decides from the package and the load flag whether to show
        // anything.
        UpdateDialogActivity.tryLaunchActivity(this, packageData , isLoadStarted);
    }

    @Override
    public void onStartLoadingPackage() {
        AppUtils.logDebug(TAG, "onStartLoadingPackage()");
        updateLoadProgressVisibility();
    }

    /**
     * Detailed progress is ignored; the home screen only shows an on/off progress view.
     */
    @Override
    public void onLoadingProgressEx(int stage, int progress, int nSuccessLoadedItems, int nTotalItems) {

    }

    @Override
    public void onLoadingProgressSimple(int progress) {

    }

    @Override
    public void onStartPackageDataProcessing() {
        AppUtils.logDebug(TAG, "onStartPackageDataProcessing()");
    }

    /**
     * Returns false when a deferred finish runs instead of a refresh, true after a refresh.
     */
    @Override
    public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
        AppUtils.logDebug(TAG, "onLoadPackageSucceeded()");
        updateLoadProgressVisibility();

        if (pendedFinish) {

            try {
                mPendedFinishProgress.dismiss();
            } catch (Exception e){
                // dialog may already be gone
            }
            // onBackPressed finishes if DataSource is no longer busy; if still busy, pendedFinish
            // is already set and nothing more happens.
            onBackPressed();

            return false;
        } else {
            // The new package may change modules, so cached ones are shown and a database
            // selection is forced.
            refreshContent(false, true);
            return true;
        }
    }

    @Override
    public void onLoadPackageFailure(String errorMessage) {
        AppUtils.logDebug(TAG, "onLoadPackageFailure()");

        updateLoadProgressVisibility();

        // Without a pending finish a failure only hides the progress view.
        if (pendedFinish) {
            if (mPendedFinishProgress != null && mPendedFinishProgress.isShowing()) {
                mPendedFinishProgress.dismiss();
            }
            onBackPressed();
        }
    }

    @Override
    public void onModulesSelected(List<HotelModule> modules, long moduleIdToSelect) {

        AppUtils.logDebug(TAG, "onModulesSelected()");
        // moduleIdToSelect is the id that refreshContent passed to selectModulesAsync.
        populateModules(modules, moduleIdToSelect);

    }

    /**
     * Item selection results are not used by the home screen.
     */
    @Override
    public void onItemSelected(List<ModuleItemBasic> item, List<HotelModule> modulesDependFrom) {

    }


}
