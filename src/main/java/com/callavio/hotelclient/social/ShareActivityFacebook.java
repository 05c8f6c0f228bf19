/*
 * Shares hotel module items to the user's Facebook feed through the Facebook SDK's Session and
 * Request APIs, as the Facebook version of ShareActivity. buildContentToShare turns an item into a
 * ShareContent with a message and an optional link or image. populateUI shows that content, and
 * startShare posts it as a link, a photo or a plain message. A post needs an open session holding
 * publish_actions; when that is missing, the share methods start a login or permission request and
 * leave a pending-share flag set, which onSessionStateChange uses to resume the post. Pending
 * flags and the session survive activity recreation through the saved instance state.
 */
package com.callavio.hotelclient.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.LanguageItemAddressable;
import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.LanguageItemTyped;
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
import com.callavio.imgloader.ImageAsset;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Supplies ShareActivity's hooks: title, text limit, login state, content building, UI filling,
 * share start and logout. Reports back to the base class through onLoggedIn, onStartSharing,
 * onSharingComplete, onStartLogout and onLoggedOut.
 */
public class ShareActivityFacebook extends ShareActivity {

    // --- CONST ---
    private static final int FB_LOGOUT_REQUEST = 5487;
    /**
     * Read permission requested whenever a session is opened for login.
     */
    private static final List<String> FB_PERMISSIONS_READ = Arrays.asList("basic_info");
    /**
     * Publish permission that hasPublishPermission looks for; a post is only sent once the session
     * holds it.
     */
    private static final List<String> FB_PERMISSIONS_PUBL = Arrays.asList("publish_actions");

    /**
     * Set when this activity starts a login open request. The next opened or closed state consumes
     * it in onSessionStateChange, either to fetch the profile and ask for publish permission or to
     * fail a waiting share.
     */
    private boolean mPendingLogin;
    /**
     * Set while a publish-permission request is in flight. The next opened or closed state clears
     * it, and a closed state then fails any waiting share.
     */
    private boolean mPendingPublishRequest;
    /**
     * True from when a post request is queued until its callback runs; while it is set,
     * startShareInternal will not start another post.
     */
    private boolean mSharingInProgress;
    /**
     * Mark which kind of post is waiting for login or permission. startShareInternal sets at most
     * one of them. Any one being set makes startShare a no-op and lets onSessionStateChange resume
     * the share later.
     */
    private boolean mPendingShareMessage, mPendingShareLink, mPendingShareImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getFacebookHash(this);

        // Restores the flags written by onSaveInstanceState, so a share that was waiting on login
        // survives recreation; the session is restored from the same bundle just below.
        if (savedInstanceState != null) {
            mPendingLogin = savedInstanceState.getBoolean("fb_pending");
            mPendingShareMessage = savedInstanceState.getBoolean("share_message_pending");
            mPendingShareLink = savedInstanceState.getBoolean("share_link_pending");
            mPendingShareImage = savedInstanceState.getBoolean("share_image_pending");
            mSharingInProgress = savedInstanceState.getBoolean("is_sharing");
        }

        // Restores a session saved in the bundle. If there is none, an unopened session is built
        // with the app ID. Either is made active before the isOpened check below.
        if (Session.getActiveSession() == null) {
            Session mSession = Session.restoreSession(this, null,
                    mSessionStatusCallback, savedInstanceState);
            if (mSession == null) {
                mSession = new Session.Builder(this).setApplicationId(AppUtils.getFacebookAppID()).build();
            }
            Session.setActiveSession(mSession);
        }

        // A session that is not open starts the read login at once. mPendingLogin marks that the
        // state change this produces is the result of a login.
        if (!Session.getActiveSession().isOpened()) {
            mPendingLogin = true;
            Session.getActiveSession().openForRead(
                    new Session.OpenRequest(this).setPermissions(FB_PERMISSIONS_READ)
                    .setCallback(mSessionStatusCallback));
        }
    }

    /**
     * One callback instance is registered in onStart and removed in onStop, so add and remove
     * always pair on the same object; every state change goes to onSessionStateChange.
     */
    private Session.StatusCallback mSessionStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    @Override
    public void onStart() {
        super.onStart();
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().addCallback(mSessionStatusCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the activity was stopped its callback was removed, so changes in that time were
        // not delivered; an opened or closed session is replayed here. A session that is still
        // opening is left for its callback.
        if (Session.getActiveSession() != null && (Session.getActiveSession().isOpened() || Session.getActiveSession().isClosed())) {
            onSessionStateChange(Session.getActiveSession(), Session.getActiveSession().getState(), null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(mSessionStatusCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Session.getActiveSession() != null) {
            // The SDK's login and permission screens report back through the activity result, so
            // the result must be forwarded for the session to reach opened or closed.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }

        // Return from the native Facebook app started by logoutFromSocialNetwork. The result code
        // is only logged, and the local session is cleared whatever it is.
        if (requestCode == FB_LOGOUT_REQUEST) {
            AppUtils.logDebug("return from logout from native Facebook app - " + resultCode);
            logoutLocal();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The session is written into the same bundle that onCreate later passes to
        // Session.restoreSession.
        Session.saveSession(Session.getActiveSession(), outState);
        outState.putBoolean("fb_pending", mPendingLogin);
        outState.putBoolean("share_message_pending", mPendingShareMessage);
        outState.putBoolean("share_link_pending", mPendingShareLink);
        outState.putBoolean("share_image_pending", mPendingShareImage);
        outState.putBoolean("is_sharing", mSharingInProgress);
    }

    @Override
    protected String getActivityTitle() {
        // Uses the stored account name in the title when there is one, otherwise the generic
        // title.
        String ac_name = getSocialAccountName();
        return (!TextUtils.isEmpty(ac_name)) ?
                getString(R.string.share_facebook_fefault_title_def, ac_name) :
                        getString(R.string.share_facebook_fefault_title_undef);
    }

    @Override
    protected boolean isImageSharingSupported() {
        // Posts can be photo uploads, so image sharing is reported as supported.
        return true;
    }

    @Override
    protected int getMaxContentTextLength() {
        // Upper bound on message length, reported to the base class.
        return (1024);
    }

    @Override
    protected String getSocialAccountForInfo(ModuleItemInfo info) {
        // Null when info is null.
        String link = null;
        if (info != null) {
            link = info.getFacebookAccount();
        }
        return link;
    }

    @Override
    protected boolean isLoggedInSocial() {
        // A session that is still opening counts as not logged in; only the opened state counts.
        return (Session.getActiveSession() != null && Session.getActiveSession().isOpened());
    }

    @Override
    protected boolean isSharingInProgress() {
        return mSharingInProgress;
    }

    @Override
    protected String getSocialAccountName() {
        // The name is read only while the session is open, from the preferences written by
        // saveUserInfo; a stored user_id shows that a profile was saved. The username is
        // preferred, and otherwise the first and last names are joined with a space.
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            SharedPreferences spref = this.getSharedPreferences(
                    ShareActivityFacebook.class.getSimpleName(), Context.MODE_PRIVATE);
            if (spref.contains("user_id")) {
                String string = spref.getString("user_uname", null);
                if (TextUtils.isEmpty(string)) {
                    string = spref.getString("user_first_name", null) + " " +
                            spref.getString("user_last_name", null);
                }
                return string;
            }
        }
        return null;
    }

    @Override
    protected void logoutFromSocialNetwork() {
        // check facebook app installed
        List<ApplicationInfo> installedApps = getPackageManager().
                getInstalledApplications(0);
        // Scans the installed packages for the native Facebook app and stops at the first match.
        boolean fbInstalled = false;
        for (ApplicationInfo ai : installedApps) {
            AppUtils.logInfo("installed app - " + ai.packageName);
            if ("com.facebook.katana".equals(ai.packageName)) {
                fbInstalled = true;
                break;
            }
        }

        // Without the app, only the local session is cleared. With it, a dialog is shown first,
        // and OK opens the app; its return reaches onActivityResult with FB_LOGOUT_REQUEST, which
        // then clears locally. Dismissing the dialog leaves the session as it is.
        if (!fbInstalled) {
            logoutLocal();
        } else {
            new AlertDialog.Builder(this)
            .setTitle(R.string.share_facebook_logout_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.share_facebook_logout_message)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    // this is user-intent forcing logout
                    startActivityForResult(
                            getPackageManager().
                            getLaunchIntentForPackage("com.facebook.katana"),
                            FB_LOGOUT_REQUEST);

                }
            }).create().show();
        }
    }

    /**
     * Clears the token, closes the session and removes it as the active one, so the next login
     * builds a new session. With no active session, a new one is built with the app ID, made
     * active, cleared and closed, so the clearing runs in both cases. onLoggedOut follows 500 ms
     * later.
     */
    private void logoutLocal() {
        AppUtils.logDebug("logoutLocal()");
        // The base class is told before the session is cleared.
        onStartLogout();
        Session session = Session.getActiveSession();
        if (session != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
            Session.getActiveSession().close();
            Session.setActiveSession(null);
            AppUtils.logInfo("Logout norm");
        } else {
            AppUtils.logInfo("Logout need create session");
            session = new Session.Builder(this)
            .setApplicationId(AppUtils.getFacebookAppID()).build();
            if (session != null) {
                Session.setActiveSession(session);
                session.closeAndClearTokenInformation();
                session.close();
                Session.setActiveSession(null);
            }
        }

        // onLoggedOut is posted through the decor view to the UI thread with a 500 ms delay
        // instead of being called at once.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoggedOut();
            }
        }, 500);
    }

    /**
     * Only opened and closed states are handled; others, such as opening, are ignored. First the
     * flag of the request that caused the change is consumed. After a login, an opened state
     * fetches the profile, reports the login and asks for publish permission if it is missing,
     * while a closed state fails a waiting share. After a permission request, only a closed state
     * fails it. Then an open session holding publish permission resumes a waiting share after 600
     * ms, and a closed session is dropped as the active one.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isClosed() || state.isOpened()) {
            if (mPendingLogin) {
                mPendingLogin = false;
                // logged from activity, request basic info
                if (state.isOpened()) {
                    // auto request my info
                    Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(final GraphUser user, Response response) {
                            if (response.getError() == null) {
                                saveUserInfo(user);
                            }
                        }
                    }));
                    onLoggedIn();

                    // check write permission
                    if (!hasPublishPermission(session)) {
                        // Set before the request, so the state change it causes is handled as a
                        // permission result and not as a login.
                        mPendingPublishRequest = true;
                        // request publish permission
                        session.requestNewPublishPermissions(
                                new Session.NewPermissionsRequest(this, FB_PERMISSIONS_PUBL));
                    }
                } else if (state.isClosed()) {
                    // The login failed or was refused, so a waiting share is dropped and reported
                    // as failed.
                    if (hasPendedSharing()) {
                        clearPendedSharing();
                        onSharingComplete(false, getString(R.string.share_facebook_login_failed));
                    }
                }
            } else if (mPendingPublishRequest) {
                mPendingPublishRequest = false;
                // Only a closed session counts as failure here; if the session stays open, the
                // check below decides whether the share resumes.
                if (state.isClosed()) {
                    if (hasPendedSharing()) {
                        clearPendedSharing();
                        onSharingComplete(false, getString(R.string.share_facebook_login_failed));
                    }
                }
            }

            if (state.isOpened()) {
                // resume pending sharing once publish permission is granted
                if (hasPendedSharing() && hasPublishPermission(session)) {
                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startShareInternal();
                        }
                    }, 600);
                    // The flags are cleared now, before the delayed call runs, so another state
                    // change in the meantime does not schedule a second share; startShareInternal
                    // sets the matching flag again itself.
                    clearPendedSharing();
                }
            } else if (state.isClosed()) {
                // be sure to clear session
                Session.setActiveSession(null);
            }
        }
    }

    /**
     * Throws IllegalStateException unless the session is open, so callers check isOpened first.
     * Scans the whole permission list for publish_actions; duplicate entries make no difference.
     */
    private boolean hasPublishPermission(Session session) {
        if (!session.isOpened()) {
            throw new IllegalStateException("Session must be opened at this time");
        }

        boolean hasPublish = false;
        List<String> currPerms = session.getPermissions();
        for (String s : currPerms) {
            if ("publish_actions".equals(s)) {
                hasPublish = true;
            }
        }
        return hasPublish;
    }

    private boolean hasPendedSharing() {
        // Any one of the three flags counts as a share waiting on login or permission.
        return (mPendingShareImage || mPendingShareLink || mPendingShareMessage);
    }

    private void clearPendedSharing() {
        mPendingShareLink = mPendingShareImage = mPendingShareMessage = false;
    }

    @Override
    protected void startShare() {
        // While a share is waiting on login or permission, a new request does nothing;
        // onSessionStateChange resumes the waiting one instead.
        if (!hasPendedSharing()) {
            startShareInternal();
        }
    }

    /**
     * Posts at most one kind of content, in priority order: link, then the first image only, then
     * plain text. With no link, no image and an empty message nothing is posted. The matching
     * pending flag is set before the share call, which clears it once the post starts.
     */
    private void startShareInternal() {
        ShareContent content = getContentToShare();
        // With no content, or with a post already in flight, this returns without touching the
        // pending flags.
        if (content != null && !mSharingInProgress) {
            // Earlier pending flags are dropped, so only the flag for the branch chosen below ends
            // up set.
            clearPendedSharing();

            // For example, an offer with a website and an image yields a link, so shareWithLink
            // runs and the image is not uploaded.
            if (content.getLink() != null) {
                mPendingShareLink = true;
                shareWithLink(content.getMessage(), content.getLink());
            } else if (content.getImages().size() > 0) {
                mPendingShareImage = true;
                shareWithImage(content.getMessage(), content.getImages().get(0));
            } else if (!TextUtils.isEmpty(content.getMessage())) {
                mPendingShareMessage = true;
                shareRawMessage(content.getMessage());
            }
        }
    }

    /**
     * Same three-way flow as the other share methods. With no session, one is built with the app
     * ID and made active. A session that is not open starts a read login, and an open one without
     * publish permission asks for it; in both cases mPendingShareImage stays set for
     * onSessionStateChange. Only an open session holding the permission uploads the photo.
     */
    private void shareWithImage(String message, final File image) {
        // If the logged in user has not granted the publish permission then a Session.NewPermissionsRequest must be sent first.
        // If the permission is granted then attempt to share the image.
        // If there is an error in sharing, notify the user.

        // Get the active session (presumably it's open, but none the less, getActiveSession is the better way to retrieve the session)
        Session mSession = Session.getActiveSession();
        // A session created here gets the status callback directly, because onStart only
        // registered it on the session that was active at that time.
        if (mSession == null) {
            mSession = new Session.Builder(this)
            .setApplicationId(AppUtils.getFacebookAppID()).build();
            mSession.addCallback(mSessionStatusCallback);
            Session.setActiveSession(mSession);
        }

        // If the session isn't open, attempt to open it. If it's already open, ensure we have the proper permissions ...
        if (!mSession.isOpened()) {
            // Marks the state change from this open request as a login result.
            mPendingLogin = true;
            mSession.openForRead(new Session.OpenRequest(this)
            .setPermissions(FB_PERMISSIONS_READ)
            .setCallback(mSessionStatusCallback));
        } else if (!hasPublishPermission(mSession)) {
            // If the logged in user has not granted the publish permission then a Session.NewPermissionsRequest must be sent first.
            // If the permission is granted then attempt to share the image.
            mSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, FB_PERMISSIONS_PUBL));
            mPendingPublishRequest = true;
        } else {
            // If the permission is granted then attempt to share the image.
            onStartSharing();

            // Create the photo upload request
            try {
                // Building the upload request can throw FileNotFoundException for the file; that
                // is reported as a failed share, with both flags cleared.
                Request photoRequest = Request.newUploadPhotoRequest(
                        mSession,
                        image,
                        new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        // The callback clears the sharing flag first, so startShareInternal no
                        // longer blocks by the time the result is reported.
                        mSharingInProgress = false;
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            // no error happen
                            onSharingComplete(true, getString(R.string.share_facebook_ok));
                            // extract post ID
                            JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                            AppUtils.logDebug("Facebook sharing OK. postId = " +
                                    graphResponse.optString("id", null));
                        } else {
                            onSharingComplete(false, error.getErrorMessage());
                            AppUtils.logDebug("Facebook sharing Error. message = " +
                                    error.getErrorMessage() + ";  type=" +
                                    error.getErrorType());
                        }
                    }
                });

                // The message is optional for a photo; an empty one adds no parameter.
                if (!TextUtils.isEmpty(message)) {
                    photoRequest.getParameters().putString("message", message);
                }

                // Perform the request asynchronously
                mPendingShareImage = false;
                // The flags change only once the request is built, just before it is queued.
                mSharingInProgress = true;
                // Runs the request on AsyncTask.THREAD_POOL_EXECUTOR rather than the default
                // serial executor.
                RequestAsyncTask updateTask = new RequestAsyncTask(photoRequest);
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (FileNotFoundException e) {
                mSharingInProgress = false;
                mPendingShareImage = false;
                onSharingComplete(false, e.getMessage());
            }
        }
    }

    /**
     * Same flow as shareWithImage, except that a session that is not open is opened with
     * openForPublish and the post goes to me/feed as parameters. Only the link is always sent;
     * message, name, caption, description and picture are added only when present.
     */
    private void shareWithLink(String message, final ShareContentLink link) {
        // If the logged in user has not granted the publish permission then a Session.NewPermissionsRequest must be sent first.
        // If the permission is granted then attempt to share the link.
        // If there is an error in sharing, notify the user.

        // Get the active session (presumably it's open, but none the less, getActiveSession is the better way to retrieve the session)
        Session mSession = Session.getActiveSession();
        // A session built here gets the status callback for the same reason as in shareWithImage.
        if (mSession == null) {
            mSession = new Session.Builder(this)
            .setApplicationId(AppUtils.getFacebookAppID()).build();
            mSession.addCallback(mSessionStatusCallback);
            Session.setActiveSession(mSession);
        }

        // If the session isn't open, attempt to open it. If it's already open, ensure we have the proper permissions ...
        if (!mSession.isOpened()) {
            // Marks the state change from this open request as a login result.
            mPendingLogin = true;
            mSession.openForPublish(new Session.OpenRequest(this)
            .setPermissions(FB_PERMISSIONS_READ)
            .setCallback(mSessionStatusCallback));
        } else if (!hasPublishPermission(mSession)) {
            // If the logged in user has not granted the publish permission then a Session.NewPermissionsRequest must be sent first.
            // If the permission is granted then attempt to share the link.
            mSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, FB_PERMISSIONS_PUBL));
            mPendingPublishRequest = true;
        } else {
            // If the permission is granted then attempt to share the link.
            onStartSharing();

            Bundle params = new Bundle();
            if (!TextUtils.isEmpty(message)) {
                params.putString("message", message);
            }
            // link.link is put unconditionally.
            params.putString("link", link.link);
            if (!TextUtils.isEmpty(link.name)) {
                params.putString("name", link.name);
            }
            if (!TextUtils.isEmpty(link.caption)) {
                params.putString("caption", link.caption);
            }
            if (!TextUtils.isEmpty(link.description)) {
                params.putString("description", link.description);
            }
            // The picture is sent as the asset's remote URL in external form, not as the local
            // file.
            if (link.pictureAsset != null && link.pictureAsset.getLink() != null) {
                params.putString("picture", link.pictureAsset.getLink().toExternalForm());
            }

            // The pending flag is cleared and the sharing flag set before the request is queued,
            // so the callback's reset cannot be overwritten afterwards.
            mPendingShareLink = false;
            mSharingInProgress = true;
            Request request = new Request(mSession,
                    "me/feed", params, HttpMethod.POST, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    // Cleared before reporting, as in the photo callback.
                    mSharingInProgress = false;
                    FacebookRequestError error = response.getError();
                    if (error == null) {
                        // no error happen
                        onSharingComplete(true, getString(R.string.share_facebook_ok));

                        // extract post ID
                        JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                        AppUtils.logDebug("Facebook sharing OK. postId = " +
                                graphResponse.optString("id", null));
                    } else {
                        onSharingComplete(false, error.getErrorMessage());
                        AppUtils.logDebug("Facebook sharing Error. message = " +
                                error.getErrorMessage() + ";  type=" +
                                error.getErrorType());
                    }
                }
            });
            // Runs on the thread-pool executor, like the photo upload.
            RequestAsyncTask mTask = new RequestAsyncTask(request);
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same flow as shareWithLink, with a message as the only parameter. startShareInternal calls
     * it only with a non-empty message.
     */
    private void shareRawMessage(String message) {
        // If the logged in user has not granted the publish permission then a Session.NewPermissionsRequest must be sent first.
        // If the permission is granted then attempt to share the message.
        // If there is an error in sharing, notify the user.

        // Get the active session (presumably it's open, but none the less, getActiveSession is the better way to retrieve the session)
        Session mSession = Session.getActiveSession();
        if (mSession == null) {
            mSession = new Session.Builder(this)
            .setApplicationId(AppUtils.getFacebookAppID()).build();
            mSession.addCallback(mSessionStatusCallback);
            Session.setActiveSession(mSession);
        }

        // If the session isn't open, attempt to open it. If it's already open, ensure we have the proper permissions ...
        if (!mSession.isOpened()) {
            mPendingLogin = true;
            mSession.openForPublish(new Session.OpenRequest(this)
            .setPermissions(FB_PERMISSIONS_READ)
            .setCallback(mSessionStatusCallback));
        } else if (!hasPublishPermission(mSession)) {
            // If the logged in user has not granted the publish permission then a Session.NewPermissionsRequest must be sent first.
            // If the permission is granted then attempt to share the message.
            mSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, FB_PERMISSIONS_PUBL));
            mPendingPublishRequest = true;
        } else {
            // If the permission is granted then attempt to share the message.
            onStartSharing();

            Bundle params = new Bundle();
            if (!TextUtils.isEmpty(message)) {
                params.putString("message", message);
            }

            // The flags change just before the request is built and queued, as in shareWithLink.
            mPendingShareMessage = false;
            mSharingInProgress = true;
            Request request = new Request(mSession,
                    "me/feed", params, HttpMethod.POST, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    // Cleared before reporting, as in the other callbacks.
                    mSharingInProgress = false;
                    FacebookRequestError error = response.getError();
                    if (error == null) {
                        // no error happen
                        onSharingComplete(true, getString(R.string.share_facebook_ok));

                        // extract post ID
                        JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                        AppUtils.logDebug("Facebook sharing OK. postId = " +
                                graphResponse.optString("id", null));
                    } else {
                        onSharingComplete(false, error.getErrorMessage());
                        AppUtils.logDebug("Facebook sharing Error. message = " +
                                error.getErrorMessage() + ";  type=" +
                                error.getErrorType());
                    }
                }
            });
            RequestAsyncTask mTask = new RequestAsyncTask(request);
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A null user writes nothing. Otherwise the profile is logged and written to the private
     * preferences file named after this class's simple name, the same file that
     * getSocialAccountName reads. commit writes synchronously on the thread that runs the
     * callback.
     */
    private void saveUserInfo(GraphUser user) {
        if (user != null) {
            AppUtils.logInfo("Facebook accout info: " +
                    "birthday=" + user.getBirthday() +
                    ", ID=" + user.getId() +
                    ", First name=" + user.getFirstName() +
                    ", Mid name=" + user.getMiddleName() +
                    ", Last name=" + user.getLastName() +
                    ", Name=" + user.getName() +
                    ", Username=" + user.getUsername() +
                    ", Link=" + user.getLink());
            // user_id, user_uname, user_first_name and user_last_name are the keys
            // getSocialAccountName reads; this class stores the others without reading them.
            getSharedPreferences(
                    ShareActivityFacebook.class.getSimpleName(), Context.MODE_PRIVATE)
                    .edit()
                    .putString("user_bth", user.getBirthday())
                    .putString("user_first_name", user.getFirstName())
                    .putString("user_id", user.getId())
                    .putString("user_last_name", user.getLastName())
                    .putString("user_link", user.getLink())
                    .putString("user_mid_name", user.getMiddleName())
                    .putString("user_name", user.getName())
                    .putString("user_uname", user.getUsername())
                    .commit();
        }
    }

    /**
     * Dispatches on the item's runtime type, and the first matching instanceof check wins. FAQ,
     * phone and place items throw IllegalArgumentException. A null item, or a type not listed,
     * returns null.
     */
    @Override
    protected ShareContent buildContentToShare(ModuleItemBasic item) {
        if (item != null) {
            if (item instanceof ModuleItemImage) {
                return extractContentImage((ModuleItemImage) item);
            } else if (item instanceof ModuleItemFAQ) {
                throw new IllegalArgumentException("Sharing for FAQs not supported");
            } else if (item instanceof ModuleItemWeb) {
                return extractContentWeb((ModuleItemWeb) item);
            } else if (item instanceof ModuleItemOffer) {
                return extractContentOffer((ModuleItemOffer) item);
            } else if (item instanceof ModuleItemPhone) {
                throw new IllegalArgumentException("Sharing for Telephones not supported");
            } else if (item instanceof ModuleItemFacility) {
                return extractContentFacility((ModuleItemFacility) item);
            } else if (item instanceof ModuleItemRoom) {
                return extractContentRoom((ModuleItemRoom) item);
            } else if (item instanceof ModuleItemInfo) {
                return extractContentInfo((ModuleItemInfo) item);
            } else if (item instanceof ModuleItemPlace) {
                throw new IllegalArgumentException("Sharing for Places not supported");
            }
        }
        return null;
    }

    /**
     * Returns null unless the image has a local file path, so image items are only shared as
     * uploads. The message is the hotel name, the name and the description, each on its own line,
     * with no newline before the first non-empty part. Example: an empty hotel name, name "Pool"
     * and description "Open" give "Pool\nOpen".
     */
    private ShareContent extractContentImage(ModuleItemImage item) {
        if (item.getImage() != null && !TextUtils.isEmpty(item.getImage().getLocalPath())) {
            ShareContent content = new ShareContent();

            // The cast needs the item's language object to be a LanguageItemDescription; any other
            // type throws ClassCastException.
            LanguageItemDescription lang = (LanguageItemDescription)item.getUsedLanguageable();
            StringBuilder msg = new StringBuilder(getHotelName());
            if (lang != null) {
                if (!TextUtils.isEmpty(lang.getName())) {
                    if (msg.length() > 0) {
                        msg.append('\n');
                    }
                    msg.append(lang.getName());
                }
                if (!TextUtils.isEmpty(lang.getDescription())) {
                    if (msg.length() > 0) {
                        msg.append('\n');
                    }
                    msg.append(lang.getDescription());
                }
            }
            content.setMessage(msg.toString());
            // The local path is added as the only image, so startShareInternal posts it through
            // shareWithImage.
            content.addImage(item.getImage().getLocalPath());

            return content;
        }
        return null;
    }

    private ShareContent extractContentWeb(ModuleItemWeb item) {
        // An empty website gives null, so nothing is shared; otherwise the hotel name is paired
        // with the website as a link.
        if (TextUtils.isEmpty(item.getWebsite())) {
            return null;
        }

        ShareContent content = new ShareContent();
        content.setMessage(getHotelName());
        content.setLink(new ShareContentLink(item.getWebsite()));
        return content;
    }

    private ShareContent extractContentOffer(ModuleItemOffer item) {
        // The message is the hotel name, then the name and the short description on new lines; the
        // newline is added even when the hotel name is empty. Example: hotel "Sea" and name "Spa"
        // give "Sea\nSpa". A website makes the content a link; without one, the first image is
        // attached, or else the small icon.
        StringBuilder msg = new StringBuilder(getHotelName());
        LanguageItemDescription lang = (LanguageItemDescription) item.getUsedLanguageable();
        if (lang != null) {
            if (!TextUtils.isEmpty(lang.getName())) {
                msg.append('\n'); msg.append(lang.getName());
            }
            if (!TextUtils.isEmpty(lang.getShortDescription())) {
                msg.append('\n'); msg.append(lang.getShortDescription());
            }
        }

        ShareContent content = new ShareContent();
        content.setMessage(msg.toString());
        if (!TextUtils.isEmpty(item.getWebsite())) {
            content.setLink(new ShareContentLink(item.getWebsite()));
            // The icon becomes the link picture only when it has a local file, yet shareWithLink
            // sends its remote link.
            if (item.getIconSmall() != null && !TextUtils.isEmpty(item.getIconSmall().getLocalPath())) {
                content.getLink().pictureAsset = item.getIconSmall();
            }
        } else {
            // Only the first image is checked; if it has no local path, the small icon is used and
            // later images are not tried.
            if (item.getImages().size() > 0 &&
                    !TextUtils.isEmpty(item.getImages().get(0).getLocalPath())) {
                content.addImage(item.getImages().get(0).getLocalPath());
            } else if (item.getIconSmall() != null && !TextUtils.isEmpty(item.getIconSmall().getLocalPath())) {
                content.addImage(item.getIconSmall().getLocalPath());
            }
        }

        return content;
    }

    private ShareContent extractContentFacility(ModuleItemFacility item) {
        // Rooms and facilities share one builder; the item's language object must be a
        // LanguageItemTyped or the cast throws.
        return buildContentForRoomsAndFacils((LanguageItemTyped) item.getUsedLanguageable(),
                item.getImages(), item.getIconSmall());
    }

    private ShareContent extractContentRoom(ModuleItemRoom item) {
        // Same builder as facilities, with the same cast requirement.
        return buildContentForRoomsAndFacils((LanguageItemTyped) item.getUsedLanguageable(),
                item.getImages(), item.getIconSmall());
    }

    /**
     * Shared by rooms and facilities: same message rule as offers, then the first image with a
     * local path, or else the small icon (optional). images must not be null.
     */
    private ShareContent buildContentForRoomsAndFacils(LanguageItemTyped usedLang,
            List<ImageAsset> images, ImageAsset iconSmall) {
        StringBuilder msg = new StringBuilder(getHotelName());
        if (usedLang != null) {
            if (!TextUtils.isEmpty(usedLang.getName())) {
                msg.append('\n'); msg.append(usedLang.getName());
            }
            if (!TextUtils.isEmpty(usedLang.getShortDescription())) {
                msg.append('\n'); msg.append(usedLang.getShortDescription());
            }
        }

        ShareContent content = new ShareContent();
        content.setMessage(msg.toString());
        // images must not be null. Example: an empty list with an icon on disk attaches the icon.
        // A first image with no local path also falls back to the icon, without trying later
        // images.
        if (images.size() > 0 && !TextUtils.isEmpty(images.get(0).getLocalPath())) {
            content.addImage(images.get(0).getLocalPath());
        } else if (iconSmall != null && !TextUtils.isEmpty(iconSmall.getLocalPath())) {
            content.addImage(iconSmall.getLocalPath());
        }
        return content;
    }

    /**
     * Same message rule as offers, except that the item name is left out when it equals the hotel
     * name ignoring case, so it is not repeated. The picture is an image typed imageLogo, or else
     * the hotel logo found in the local asset database.
     */
    private ShareContent extractContentInfo(ModuleItemInfo item) {
        StringBuilder msg = new StringBuilder(getHotelName());
        LanguageItemAddressable lang = (LanguageItemAddressable) item.getUsedLanguageable();
        if (lang != null) {
            if (!TextUtils.isEmpty(lang.getName()) &&!lang.getName().equalsIgnoreCase(getHotelName())) {
                msg.append('\n'); msg.append(lang.getName());
            }
            if (!TextUtils.isEmpty(lang.getShortDescription())) {
                msg.append('\n'); msg.append(lang.getShortDescription());
            }
        }

        ShareContent content = new ShareContent();
        content.setMessage(msg.toString());

        ImageAsset imageLogo = null;
        if (item.getImages() != null) {
            // The loop does not stop at a match, so the last asset typed imageLogo wins.
            for (ImageAsset asset : item.getImages()) {
                if (asset != null && "imageLogo".equals(asset.getAssetType())) {
                    imageLogo = asset;
                }
            }
        }
        if (imageLogo == null) {
            // Fallback: the hotel logo URL saved in preferences is looked up in the database by
            // its external form.
            HotelBasicInfo hotelBasicInfo = HotelBasicInfo.restoreFromPrefs(this);
            if (hotelBasicInfo.getHotelLogo() != null) {
                imageLogo = DataSource.getInstance(this).getDatabase().selectAsset(
                        hotelBasicInfo.getHotelLogo().toExternalForm());
            }
        }
        // With a website, the logo becomes the link picture whether or not it has a local file.
        // Without one, the logo is attached if it has a local file, and otherwise the first image
        // is.
        if (!TextUtils.isEmpty(item.getWebsite())) {
            content.setLink(new ShareContentLink(item.getWebsite()));
            content.getLink().pictureAsset = imageLogo;
        } else {
            if (imageLogo != null && !TextUtils.isEmpty(imageLogo.getLocalPath())) {
                content.addImage(imageLogo.getLocalPath());
            } else {
                if (item.getImages().size() > 0 &&
                        !TextUtils.isEmpty(item.getImages().get(0).getLocalPath())) {
                    content.addImage(item.getImages().get(0).getLocalPath());
                }
            }

        }
        return content;
    }

    /**
     * Fills the base-class views from getContentToShare, and does nothing when there is no
     * content. The link and image views are both hidden first and at most one is shown, in the
     * same link-before-image order that startShareInternal uses when posting.
     */
    @Override
    protected void populateUI() {
        ShareContent content = getContentToShare();
        if (content != null) {
            txtTitle.setText(getModuleName());
            txtTitle.setVisibility(TextUtils.isEmpty(txtTitle.getText()) ?
                    View.GONE : View.VISIBLE);

            // The logo bitmap is decoded once and kept in mBitmapLogo for later calls.
            if (mBitmapLogo == null) {
                mBitmapLogo = BitmapFactory.decodeResource(getResources(), R.drawable.share_facebook);
            }
            imgLogo.setImageBitmap(mBitmapLogo);

            // A null or empty message shows as empty text.
            edtMessageEditor.setText((!TextUtils.isEmpty(content.getMessage())) ?
                    content.getMessage() : "");

            vLinkContainer.setVisibility(View.GONE);
            imgToShare.setVisibility(View.GONE);

            if (content.getLink() != null) {
                vLinkContainer.setVisibility(View.VISIBLE);
                vLinkContainer.setLink(content.getLink().link);
                vLinkContainer.setImageAsset(content.getLink().pictureAsset);
            } else if (content.getImages().size() > 0) {
                imgToShare.setVisibility(View.VISIBLE);
                imgToShare.setCheckable(false);
                // A bitmap already held in mBitmapToShare is reused; otherwise the view loads the
                // first image from its file.
                if (mBitmapToShare != null) {
                    imgToShare.setImageBitmap(mBitmapToShare);
                } else {
                    imgToShare.setImageFile(content.getImages().get(0));
                }
            }
        }
    }
}
