/*
 * Base screen for sharing one module item to a social network or by e-mail; subclasses supply the
 * network-specific login, content building and sending through the abstract methods. onCreate
 * builds the item, its languages and the share content from intent extras, or takes them from the
 * retained instance after a configuration change, and throws if any is missing. The share button
 * copies the editor text into the content and calls startShare only when it is non-empty.
 * Subclasses report progress back through the onStart/onLogged/onSharing callbacks, which drive
 * the progress dialog, the logout menu item, the title and finishing the screen.
 */
package com.callavio.hotelclient.social;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemBasic;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFAQ;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemImage;
import com.callavio.hotelclient.model.ModuleItemInfo;
import com.callavio.hotelclient.model.ModuleItemOffer;
import com.callavio.hotelclient.model.ModuleItemPhone;
import com.callavio.hotelclient.model.ModuleItemPlace;
import com.callavio.hotelclient.model.ModuleItemRoom;
import com.callavio.hotelclient.model.ModuleItemWeb;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.widgets.CheckedImageView;
import com.callavio.widgets.ShareFacebookLinkView;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareActivity extends Activity {

    /**
     * Type constants exposed for callers; this class itself never reads them.
     */
    public static final int SHARING_TYPE_TWITTER    = 1;
    public static final int SHARING_TYPE_FACEBOOK   = 2;
    public static final int SHARING_TYPE_EMAIL      = 3;

    private AppSettings mAppSettings;
    private HotelBasicInfo mHBI;

    /**
     * -1 marks an unset type; onCreate rejects any negative value.
     */
    private long mModuleTypeId = -1;
    private ModuleItemBasic mItem;
    private List<LanguageItemBasic> mModuleLanguages;
    private ShareContent mShareContent;

    protected TextView txtTitle;
    protected ImageView imgLogo;
    protected EditText edtMessageEditor;
    protected CheckedImageView imgToShare;
    protected ShareFacebookLinkView vLinkContainer;
    protected Button btnShare;

    protected Bitmap mBitmapLogo;
    protected Bitmap mBitmapToShare;

    private ProgressDialog mProgDialog;

    /**
     * Lets onResume set the action bar title only once per instance; later title changes come from
     * the login and logout callbacks.
     */
    private boolean isFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_new);


        imgLogo = (ImageView)findViewById(R.id.share_logo);
        txtTitle = (TextView)findViewById(R.id.share_title);

        edtMessageEditor = (EditText)findViewById(R.id.share_edit);

        imgToShare = (CheckedImageView)findViewById(R.id.share_image);

        vLinkContainer = (ShareFacebookLinkView)findViewById(R.id.share_link_container);

        btnShare = (Button)findViewById(R.id.share_button_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editor text is copied into the content first, so the empty check and startShare
                // see what the user typed. With the editor disabled, the content keeps the message
                // from buildContentToShare.
                saveEditableToContent();
                if(TextUtils.isEmpty(mShareContent.getMessage())){
                    new AlertDialog.Builder(ShareActivity.this)
                            .setTitle(R.string.share_dialog_notext_title)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.share_dialog_notext_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }else{
                    startShare();
                }
            }
        });

        mAppSettings = new AppSettings(this);
        mAppSettings.updateFromPrefs();
        // Hotel info is read once here and only serves getHotelName.
        mHBI = HotelBasicInfo.restoreFromPrefs(this);

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        bar.setHomeButtonEnabled(true);


        // The other fields come from the retained instance, which exists only across a
        // configuration change; after the process was killed they are built again from the intent.
        if(savedInstanceState != null){
            // Only the type id travels through the bundle; onSaveInstanceState stores nothing
            // else.
            mModuleTypeId = savedInstanceState.getLong("mod_type_id", -1);
            SavedInstance data = (SavedInstance)getLastNonConfigurationInstance();
            if(data != null){
                mItem = data.mItem;
                mModuleLanguages = data.mModuleLanguages;
                mShareContent = data.mShareContent;
                mBitmapLogo = data.mBitmapLogo;
                mBitmapToShare = data.mBitmapToShare;
            }else{
                // Languages and item are rebuilt from the intent that started the activity.
                // mShareContent is left null so it is rebuilt below, and both bitmaps stay null.
                mModuleLanguages = buildLanguages(getIntent().getStringArrayListExtra("mod_languages"));
                mItem = buildItem(getIntent().getStringExtra("item"), (int)mModuleTypeId);
            }
        }else{
            Intent argIntent = this.getIntent();
            // With no intent, all three fields stay unset and the check below throws.
            if(argIntent != null){
                mModuleTypeId = argIntent.getLongExtra("mod_type_id", -1);
                mModuleLanguages = buildLanguages(argIntent.getStringArrayListExtra("mod_languages"));
                mItem = buildItem(argIntent.getStringExtra("item"), (int)mModuleTypeId);
            }
        }

        // buildLanguages never returns null, so a missing languages extra yields an empty list and
        // passes this check. An unknown type or an unparsable item makes mItem null and throws
        // here.
        if(mModuleTypeId < 0 || mModuleLanguages == null || mItem == null){
            throw new IllegalArgumentException("Bad arguments for the activity. Must be mod_type_id, mod_langumages and items");
        }

        // Content is built only once; after a configuration change the retained content, with the
        // user's edits, is kept.
        if(mShareContent == null){
            mShareContent = buildContentToShare(mItem);
        }
    }

    //=====================================================================================
    //Sharing providers abstract methods

    protected abstract void populateUI();

    protected abstract int getMaxContentTextLength();

    /**
     * Read each time the menu is rebuilt, so it must reflect the current login state.
     */
    protected abstract boolean isLoggedInSocial();

    /**
     * Called only from the share button, after the editor text is saved into the content and found
     * non-empty.
     */
    protected abstract void startShare();

    /**
     * Checked in onResume to show the progress dialog again after onPause hid it.
     */
    protected abstract boolean isSharingInProgress();

    /**
     * Called once from onCreate, and only when no retained content exists.
     */
    protected abstract ShareContent buildContentToShare(final ModuleItemBasic item);

    /**
     * Called before isLoggingOut is set, so an onLoggedOut call made synchronously from inside it
     * finds the flag still false.
     */
    protected abstract void logoutFromSocialNetwork();

    //This method must return social account e-mail if it presented in item
    //Or null if this kind of social account not presented in item
    protected abstract String getSocialAccountForInfo(final ModuleItemInfo item);

    //This method must return your social account name
    protected abstract String getSocialAccountName();

    /**
     * Used for the action bar title on the first resume and after each login or logout.
     */
    protected abstract String getActivityTitle();

    protected abstract boolean isImageSharingSupported();

    // Standard activity method =================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_sharing, menu);
        // The logout item is visible while logged in or while a logout runs, but enabled only when
        // logged in and not logging out. For example, during a logout with the session still
        // active it shows disabled.
        MenuItem item = menu.findItem(R.id.action_logout);
        boolean loggedin = isLoggedInSocial();
        item.setVisible(loggedin || isLoggingOut);
        item.setEnabled(loggedin && !isLoggingOut);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            case R.id.action_logout:
                logoutFromSocialNetwork();
                // The flag is set after the logout call and read by onLoggedOut and by the menu.
                // invalidateOptionsMenu rebuilds the menu so the item turns disabled.
                isLoggingOut = true;
                invalidateOptionsMenu();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * True from the logout menu action until onLoggedOut or the next onResume clears it.
     */
    private boolean isLoggingOut = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so subclasses redraw the UI from current fields each time.
        populateUI();

        if(isFirstTime){
            isFirstTime = false;
            getActionBar().setTitle(getActivityTitle());
        }


        // A logout still running when the screen resumes is no longer tracked; its onLoggedOut
        // will not hide the progress dialog.
        isLoggingOut = false;
        if(isSharingInProgress()){
            startShowingProgress();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is hidden on every pause and re-shown by onResume only if sharing is still in
        // progress.
        hideProgress();

        // The bitmap and editor text are captured here so they survive into the retained instance
        // or later resumes.
        mBitmapToShare = imgToShare.getImageBitmap();
        saveEditableToContent();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("mod_type_id", mModuleTypeId);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        SavedInstance ret = new SavedInstance();
        ret.mItem = mItem;
        ret.mModuleLanguages = mModuleLanguages;
        ret.mShareContent = mShareContent;
        ret.mBitmapLogo = mBitmapLogo;
        // The image is read from the view at this moment, so the bitmap shown now is what the
        // recreated activity receives.
        ret.mBitmapToShare = imgToShare.getImageBitmap();
        return ret;
    }

    //===============================================================================================
    //access to global data

    /**
     * Returns instance of application settings
     */
    protected AppSettings getAppSettings(){
        return mAppSettings;
    }

    /**
     * The name comes from hotel info restored once in onCreate.
     */
    protected String getHotelName(){
        return mHBI.getHotelName();
    }

    /**
     * Returns id of the module type
     */
    public long getModuleTypeId(){
        return mModuleTypeId;
    }

    /**
     * Returns current module content
     */
    public ModuleItemBasic getItem(){
        return mItem;
    }

    /**
     * Returns list of languages that presented in item
     */
    public List<LanguageItemBasic> getModuleLanguages(){
        return mModuleLanguages;
    }

    /**
     * returns title of current selected language
     */
    public String getModuleName(){
        // Linear search for the language matching the app's current language id; returns an empty
        // string when none matches.
        for (LanguageItemBasic lang : mModuleLanguages){
            if(lang.getId() == getAppSettings().getLanguageId()){
                return lang.getName();
            }
        }
        return "";
    }

    /**
     * returns currently prepared content to be shared
     */
    protected ShareContent getContentToShare(){
        return mShareContent;
    }

    //=====================================================================================
    // notifications methods of base activity

    /**
     * must be called from derived activity when start logging out
     */
    protected void onStartLogout(){
        startShowingProgress();
    }

    /**
     * must be called from derived activity when logged in to social network
     */
    protected void onLoggedIn(){
        invalidateOptionsMenu();
        getActionBar().setTitle(getActivityTitle());
    }

    /**
     * must be called from derived activity when logged out from social network
     */
    protected void onLoggedOut(){
        // Progress is hidden only for a logout started from this screen's menu; otherwise only the
        // menu and title refresh.
        if(isLoggingOut){
            isLoggingOut = false;
            hideProgress();
        }
        invalidateOptionsMenu();
        getActionBar().setTitle(getActivityTitle());
    }

    /**
     * must be called from derived activity when start sharing
     */
    protected void onStartSharing(){
        invalidateOptionsMenu();
        startShowingProgress();
    }

    /**
     * must be called from derived activity when sharing complete
     * @param success - boolean flag that shows if the sharing succeeded
     * @param failMessage - string message to be shown to the user, null or empty string for none
     */
    protected void onSharingComplete(final boolean success, final String failMessage){
        // A non-empty message is shown as a toast whose last flag is true on failure. On success
        // the screen finishes; on failure it stays open for another try.
        hideProgress();
        if(!TextUtils.isEmpty(failMessage)){
            AppUtils.showReleaseToastToUser(this, failMessage, !success);
        }
        if(success){
            finish();
        }
    }

    //=====================================================================================
    //private methods

    private ModuleItemBasic buildItem(final String data, final int moduleType) {
        // Maps the module type to its item class and parses the string into it. An unknown type,
        // or any exception while parsing or setting the language, gives null, which onCreate
        // rejects.
        ModuleItemBasic ret = null;
        try {
            switch (moduleType) {
                case HotelModule.TYPE_ID_ROOMS:
                    ret = new ModuleItemRoom(data);
                    break;
                case HotelModule.TYPE_ID_FACILITIES:
                    ret = new ModuleItemFacility(data);
                    break;
                case HotelModule.TYPE_ID_PLACES:
                    ret = new ModuleItemPlace(data);
                    break;
                case HotelModule.TYPE_ID_INFO:
                    ret = new ModuleItemInfo(data);
                    break;
                case HotelModule.TYPE_ID_TELEPHONES:
                    ret = new ModuleItemPhone(data);
                    break;
                case HotelModule.TYPE_ID_OFFERS:
                    ret = new ModuleItemOffer(data);
                    break;
                // The gallery and image container types both parse into ModuleItemImage.
                case HotelModule.TYPE_ID_GALLERY:
                    ret = new ModuleItemImage(data);
                    break;
                case HotelModule.TYPE_ID_FAQ:
                    ret = new ModuleItemFAQ(data);
                    break;
                case HotelModule.TYPE_ID_WEB_CONTAINER:
                    ret = new ModuleItemWeb(data);
                    break;
                case HotelModule.TYPE_ID_IMAGE_CONTAINER:
                    ret = new ModuleItemImage(data);
                    break;
            }
            // The item takes the app's current language id as its language.
            if (ret != null)
                ret.setLanguage(getAppSettings().getLanguageId());
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    private List<LanguageItemBasic> buildLanguages(ArrayList<String> arg) {
        List<LanguageItemBasic> ret = new ArrayList<>();
        try {
            // A null list throws inside the loop and is caught, so a missing extra yields an empty
            // list.
            for (String langName : arg){
                LanguageItemBasic lang = new LanguageItemBasic(langName);
                ret.add(lang);
            }
        } catch (Exception e) {
            // One unparsable entry discards the whole list, not just that entry.
            ret = new ArrayList<>();
        }
        return ret;
    }

    private void startShowingProgress() {
        // The dialog is created on first use and reused afterwards.
        if(mProgDialog == null){
            mProgDialog = AppUtils.getProgressDialog(this);
        }
        // Checking isShowing keeps repeated calls, such as onResume plus onStartSharing, from
        // showing it twice.
        if(mProgDialog.isShowing() == false){
            mProgDialog.show();
        }
    }

    private void hideProgress() {
        if((mProgDialog != null) && (mProgDialog.isShowing())){
            mProgDialog.dismiss();
        }
    }

    private void saveEditableToContent(){
        if(mShareContent != null){
            // A disabled editor never overwrites the content message.
            if(edtMessageEditor.isEnabled()){
                mShareContent.setMessage(edtMessageEditor.getText().toString());
            }
        }
    }


    //========================================================================================
    // Classes

    private class SavedInstance {
        /**
         * Plain holder for the objects passed from onRetainNonConfigurationInstance to the next
         * onCreate, so they survive a configuration change without being rebuilt from the intent.
         */
        ModuleItemBasic mItem;
        List<LanguageItemBasic> mModuleLanguages;
        ShareContent mShareContent;
        Bitmap mBitmapLogo;
        Bitmap mBitmapToShare;
    }

}
