package com.callavio.hotelclient.util;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.model.ContentLanguageDescriptor;
import com.callavio.hotelinpocket_megapolis.BuildConfig;
import com.callavio.hotelinpocket_megapolis.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Logging, dialogs, server address, package unzip, update periods and credentials used all over
 * the app.
 */
public final class AppUtils {

    public static final String TAG = "HotelClient";

    private static final String SERVER_ADDRESS = "https://YOUR_SERVER_ADDRESS/api";
    private static final String DEV_SERVER_ADDRESS = "https://YOUR_DEV_SERVER_ADDRESS/api";
    /** Java system property that, when set, replaces both addresses (local stand-in server) */
    private static final String SERVER_ADDRESS_PROPERTY = "hotel.server.address";

    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /** Update check periods in ms; index i is labelled by UPDATE_PERIOD_NAMES[i] */
    private static final long[] UPDATE_PERIOD_VALUES = {
            AlarmManager.INTERVAL_DAY, 3 * AlarmManager.INTERVAL_DAY, 7 * AlarmManager.INTERVAL_DAY };
    private static final int[] UPDATE_PERIOD_NAMES = {
            R.string.utils_update_period_day, R.string.utils_update_period_3days, R.string.utils_update_period_week };

    /** Longest piece printLongString hands to one log call (logcat cuts lines near 4 KB) */
    private static final int LOG_CHUNK = 4000;
    /** Largest buffer unpackZippedPackage allocates up front; a bigger file grows it as read */
    private static final int MAX_INITIAL_BUFFER = 16 * 1024 * 1024;

    private AppUtils() {}

    // ----------------------------------------------
    // Logging
    // ----------------------------------------------
    /**
     * Logged in debug builds only.
     */
    public static void logDebug(String msg) {
        logDebug(TAG, msg);
    }

    /**
     * Logged in debug builds only.
     */
    public static void logDebug(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logInfo(String msg) {
        logInfo(TAG, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * Debug-logs a string of any length in pieces that logcat does not cut.
     */
    public static void printLongString(String s) {
        if (!BuildConfig.DEBUG || s == null) {
            return;
        }
        for (int start = 0; start < s.length(); start += LOG_CHUNK) {
            Log.d(TAG, s.substring(start, Math.min(s.length(), start + LOG_CHUNK)));
        }
    }

    // ----------------------------------------------
    // Platform versions
    // ----------------------------------------------
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    // ----------------------------------------------
    // User interface
    // ----------------------------------------------
    /**
     * An indeterminate, non-cancelable progress dialog saying "please wait", not yet shown.
     */
    public static ProgressDialog getProgressDialog(Context ctx) {
        return getProgressDialog(ctx, R.string.utils_progress_wait);
    }

    /**
     * An indeterminate, non-cancelable progress dialog with the given message, not yet shown.
     */
    public static ProgressDialog getProgressDialog(Context ctx, int messageResId) {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(ctx.getString(messageResId));
        return dialog;
    }

    /**
     * A toast shown in release builds too; an error stays on screen longer.
     */
    public static void showReleaseToastToUser(Context ctx, String message, boolean isError) {
        Toast.makeText(ctx, message, isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    // ----------------------------------------------
    // Server and package
    // ----------------------------------------------
    /**
     * Base URL of the hotel server, without a trailing slash: the dev or production address, or
     * the system property hotel.server.address when it is set.
     */
    public static String getServerAddress(AppSettings settings) {
        return System.getProperty(SERVER_ADDRESS_PROPERTY, settings.isUseDevServer() ? DEV_SERVER_ADDRESS : SERVER_ADDRESS);
    }

    /**
     * Returns the UTF-8 text of the first file in the zip, or null if the data is not a zip,
     * holds no file or cannot be read.
     * @param contentSize expected unpacked size, used to size the buffer
     */
    public static String unpackZippedPackage(byte[] zipData, int contentSize) {
        if (zipData == null) {
            return null;
        }
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipData));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream(contentSize > 0 ? Math.min(contentSize, MAX_INITIAL_BUFFER) : 64 * 1024);
                byte[] buf = new byte[8192];
                int n;
                while ((n = zis.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                if (out.size() != contentSize) {
                    logDebug("unpackZippedPackage() - " + entry.getName() + " has " + out.size() + " bytes, expected " + contentSize);
                }
                return out.toString("UTF-8");
            }
            logError("unpackZippedPackage() - no file in the zip");
        } catch (IOException e) {
            logError("unpackZippedPackage() - " + e);
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                // nothing to release
            }
        }
        return null;
    }

    // ----------------------------------------------
    // Update check periods
    // ----------------------------------------------
    /**
     * Period in ms for the index; 0 (no periodic check) for -1 or an unknown index.
     */
    public static long getUpdatePeriodValueForIndex(int index) {
        return (index >= 0 && index < UPDATE_PERIOD_VALUES.length) ? UPDATE_PERIOD_VALUES[index] : 0;
    }

    /**
     * Label of the period for the index; "off" for -1 or an unknown index.
     */
    public static CharSequence getUpdatePeriodTextForIndex(Context ctx, int index) {
        return ctx.getText((index >= 0 && index < UPDATE_PERIOD_NAMES.length) ? UPDATE_PERIOD_NAMES[index] : R.string.utils_update_period_off);
    }

    /**
     * Labels of all periods, in index order.
     */
    public static CharSequence[] getCheckUpdatePeriodNames(Context ctx) {
        CharSequence[] names = new CharSequence[UPDATE_PERIOD_NAMES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = ctx.getText(UPDATE_PERIOD_NAMES[i]);
        }
        return names;
    }

    // ----------------------------------------------
    // Languages
    // ----------------------------------------------
    /**
     * The default locale as language-country in lower case, like "en-us" (just the language if
     * the locale has no country).
     */
    public static String getCurrentLocaleName() {
        Locale locale = Locale.getDefault();
        String name = locale.getCountry().length() > 0 ? locale.getLanguage() + "-" + locale.getCountry() : locale.getLanguage();
        return name.toLowerCase(Locale.US);
    }

    /**
     * True when both lists hold the same languages (ContentLanguageDescriptor.equals) in any
     * order. A null list counts as empty. The lists themselves are left unchanged.
     */
    public static boolean compareContentLanguages(List<ContentLanguageDescriptor> first, List<ContentLanguageDescriptor> second) {
        List<ContentLanguageDescriptor> a = first != null ? new ArrayList<ContentLanguageDescriptor>(first) : new ArrayList<ContentLanguageDescriptor>();
        List<ContentLanguageDescriptor> b = second != null ? new ArrayList<ContentLanguageDescriptor>(second) : new ArrayList<ContentLanguageDescriptor>();
        if (a.size() != b.size()) {
            return false;
        }
        ContentLanguageDescriptor.sortDescriptorsById(a);
        ContentLanguageDescriptor.sortDescriptorsById(b);
        return a.equals(b);
    }

    // ----------------------------------------------
    // Social network credentials
    // ----------------------------------------------
    public static String getFacebookAppID() {
        return FACEBOOK_APP_ID;
    }

    /**
     * Debug-logs the Facebook key hash (base64 SHA-1) of each signature of the app package, the
     * value to register with the Facebook app.
     */
    public static void getFacebookHash(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                logDebug("KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            logError("getFacebookHash() - " + e);
        }
    }

    public static String getTwitterConsumerKey() {
        return TWITTER_CONSUMER_KEY;
    }

    public static String getTwitterConsumerSecret() {
        return TWITTER_CONSUMER_SECRET;
    }
}
