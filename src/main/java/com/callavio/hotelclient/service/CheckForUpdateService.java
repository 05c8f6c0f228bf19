/*
 * Runs a periodic background check for a newer content package of the saved hotel and posts a
 * notification when one is ready. Every start goes through onStartCommand, which arms or re-arms a
 * repeating AlarmManager broadcast whose period comes from AppSettings. On a plain start with no
 * extras, it launches CheckForUpdateTask only when DataSource has no delegates, no package is
 * already marked ready and the period is above zero. The task queries ServerBridge on a pool
 * thread, then on the main thread stores the ready flag and version in AppSettings, notifies and
 * stops the service. The extras noupdate and ratechanged start the service only to skip the check
 * or to re-arm the alarm.
 */
package com.callavio.hotelclient.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.callavio.hotelclient.SelectHotelActivity;
import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.transfer.ServerBridge;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

public class CheckForUpdateService extends Service {

    /**
     * Shared with both receivers so that all update-related log lines carry one tag.
     */
    public static final String TAG = "UpdateService";

    /**
     * Fixed id, so a newer ready-package notification replaces the previous one instead of
     * stacking.
     */
    public static final int UPDATE_READY_NOTIFICATION_ID = 1;

    /**
     * Null until the first check. Besides preventing a second concurrent task, its status decides
     * whether onStartCommand may stop the service immediately.
     */
    private CheckForUpdateTask mCheckForUpdateTask;

    private AlarmManager mAlarmManager;

    @Override
    public void onCreate() {
        mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null refuses any bind request.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Intent intentToFire = new Intent(UpdateAlarmReceiver.ACTION_CHECK_FOR_UPDATES_ALARM);
        // FLAG_NO_CREATE returns null instead of creating, so this only tests whether an alarm
        // PendingIntent exists. It matches the one launchAlarm builds because the action and
        // request code 0 are the same.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, PendingIntent.FLAG_NO_CREATE);
        if(alarmIntent == null){
            // First time service started
            AppUtils.logInfo(TAG, "onStartCommand() - first time start");
            // The first start ignores saved settings and arms the alarm with the period at index
            // 0.
            long rate = AppUtils.getUpdatePeriodValueForIndex(0);
            launchAlarm(rate);
        }else{
            AppSettings appSettings = new AppSettings(this);
            appSettings.updateFromPrefs();
            long rate = AppUtils.getUpdatePeriodValueForIndex(appSettings.getCheckForUpdatePeriodIndex());
            // Callers that pass extras only want alarm bookkeeping; a start with any extras never
            // runs a check.
            if(intent.getExtras() != null){
                if(intent.getExtras().containsKey("noupdate")){
                    AppUtils.logInfo(TAG, "onStartCommand() - launch from alarm - noupdate");
                }else if(intent.getExtras().containsKey("ratechanged")){
                    AppUtils.logInfo(TAG, "onStartCommand() - launch from alarm - ratechanged " + rate);
                    launchAlarm(rate);
                }
            }else{
                AppUtils.logInfo(TAG, "onStartCommand() - launch from alarm - repeated " + rate);
                // Only a start with no extras reaches here, as sent by UpdateAlarmReceiver and
                // BootUpReceiver.
                DataSource mDataSource = DataSource.getInstance(this);
                if(mDataSource.getDelegatesCount() == 0){
                    // Checking for update only in background
                    if(appSettings.isUpdatePackageReady() == false){
                        // A stored period of 0 disables periodic checks, and launchAlarm below
                        // then cancels the alarm.
                        if(rate > 0){
                            performCheck();
                        }else{
                            AppUtils.logDebug(TAG,"Periodic update is disabled (rate = 0)");
                        }
                    }else{
                        AppUtils.logDebug(TAG,"Update already here");
                    }
                }else{
                    AppUtils.logDebug(TAG,"App is in foreground");
                }

                // rate is re-read from settings, so the alarm is re-armed on every launch
                launchAlarm(rate);
            }
        }
        // With no check running there is nothing left to wait for; a running check stops the
        // service when it completes.
        if(mCheckForUpdateTask == null || mCheckForUpdateTask.getStatus().equals(AsyncTask.Status.FINISHED)){
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one.
            stopSelf(startId);
        }
        // After the process is killed the service is not recreated; the next alarm broadcast
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Arms or cancels the repeating check alarm. For example, rate = 3600000 fires first one hour
     * after now and then every hour, while rate = 0 removes the alarm.
     */
    private void launchAlarm(long rate) {
        Intent intentToFire = new Intent(UpdateAlarmReceiver.ACTION_CHECK_FOR_UPDATES_ALARM);
        // Flags 0 return the existing matching PendingIntent or create one, so setRepeating
        // replaces the earlier schedule rather than adding a second alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
        if(rate > 0){
            // ELAPSED_REALTIME does not wake the device; a due alarm is delivered when the device
            // next wakes. The first trigger comes one full period from now.
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + rate , rate, alarmIntent);
        }else{
            mAlarmManager.cancel(alarmIntent);
            // Cancelling the PendingIntent itself makes the FLAG_NO_CREATE lookup return null, so
            // the next start takes the first-start branch and arms the index-0 period.
            alarmIntent.cancel();
        }
    }

    /**
     * Skips silently until hotel data has been loaded once, because the request needs the saved
     * id, pin and version.
     */
    private void performCheck() {
        HotelBasicInfo hotelInfo = HotelBasicInfo.restoreFromPrefs(this);
        if(hotelInfo.wasHotelDataLoaded()){
            // A new task is created only when none has run or the last one finished, so at most
            // one check is in flight.
            if(mCheckForUpdateTask == null || (mCheckForUpdateTask.getStatus().equals(AsyncTask.Status.FINISHED))){
                mCheckForUpdateTask = new CheckForUpdateTask(this);
                // THREAD_POOL_EXECUTOR runs the check in parallel with other AsyncTasks instead of
                // queuing behind them on the serial executor.
                mCheckForUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hotelInfo);
            }
        }
    }

    /**
     * Fetches package info off the main thread and returns a Bundle. An empty Bundle means no
     * ready package; onPostExecute turns it into settings and a notification.
     */
    private class CheckForUpdateTask extends AsyncTask<HotelBasicInfo, Void, Bundle>{

        private Context mContext;
        private AppSettings mAppSettings;

        public CheckForUpdateTask(Context context){
            mContext = context;
            mAppSettings = new AppSettings(mContext);
        }

        @Override
        protected void onPreExecute() {
            AppUtils.logDebug(TAG,"CheckForUpdateTask - started");
        }

        @Override
        protected Bundle doInBackground(HotelBasicInfo... params) {
            // Preferences are re-read on the worker thread so the server address reflects current
            // settings.
            mAppSettings.updateFromPrefs();
            ServerBridge mServer = new ServerBridge(mContext, AppUtils.getServerAddress(mAppSettings));
            GetCompressedPackageResponse pkgResponse = mServer.apiGetCompressedPackage(params[0].getHotelId(), params[0].getHotelPin(), params[0].getVersion());
            Bundle ret = new Bundle();
            // On failure or a missing zip link, the Bundle stays empty and onPostExecute falls
            // back to false and 0.
            if(pkgResponse.wasSucceeded()){
                if(pkgResponse.getZipLink() != null){
                    ret.putBoolean("flReady", true);
                    ret.putLong("ver", pkgResponse.getContentVersion());
                    if(TextUtils.isEmpty(params[0].getHotelName())){
                        mNotificationMessage = mContext.getString(R.string.update_notif_msg1) ;
                    }else{
                        // Picks the wording from the hotel name, case-insensitively. For example,
                        // "Grand Hotel" lowercases to contain "hotel" and uses update_notif_msg2,
                        // while "Seaside Inn" uses update_notif_msg3; the name is passed as the
                        // format argument.
                        mNotificationMessage = mContext.getString(
                                params[0].getHotelName().toLowerCase().contains("hotel") ? R.string.update_notif_msg2 : R.string.update_notif_msg3,
                                params[0].getHotelName());
                    }

                    // The bitmap is decoded here, off the main thread, and tried a second time if
                    // the first decode returns null.
                    mLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_notification_icon_large);
                    if(mLargeIcon == null)mLargeIcon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ic_notification_icon_large);
                }
            }
            return ret;
        }

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask makes visible
         * across threads. Both stay null unless a package was found, and then the notification
         * branch is skipped.
         */
        private String mNotificationMessage;
        private Bitmap mLargeIcon;

        @Override
        protected void onPostExecute(Bundle result) {
            // Settings are reloaded before two fields change, so save starts from current values,
            // not from those read when the task was created.
            mAppSettings.updateFromPrefs();
            // A failed or empty check writes false and version 0, clearing any earlier ready
            // state.
            mAppSettings.setUpdatePackageReady(result.getBoolean("flReady", false));
            mAppSettings.setReadyPackageVersion(result.getLong("ver", 0));
            mAppSettings.save();
            AppUtils.logDebug(TAG,"CheckForUpdateTask - completed update="+mAppSettings.isUpdatePackageReady());
            if(mAppSettings.isUpdatePackageReady()){
                Intent intent = new Intent(mContext, SelectHotelActivity.class);
                // The activity is opened as a fresh task with any existing task for it cleared.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
                mBuilder.setContentIntent(pIntent);
                mBuilder.setAutoCancel(true);
                // The pattern is 0 ms delay, 220 ms vibration, 150 ms pause and 300 ms vibration.
                mBuilder.setVibrate(new long[]{0,220, 150, 300});
                mBuilder.setContentTitle(mContext.getString(R.string.app_name));
                mBuilder.setContentText(mNotificationMessage);
                mBuilder.setLargeIcon(mLargeIcon);
                mBuilder.setSmallIcon(R.drawable.ic_notification_icon_small);
                NotificationManager mManager = (NotificationManager)mContext.getSystemService(NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app posted before the ready notice is
                // shown.
                mManager.cancelAll();
                mManager.notify(UPDATE_READY_NOTIFICATION_ID, mBuilder.build());
            }
            // stopSelf() without an id stops the service even if later starts arrived while the
            // task ran.
            stopSelf();
        }

    }

}
