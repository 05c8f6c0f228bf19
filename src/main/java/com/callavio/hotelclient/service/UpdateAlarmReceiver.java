/*
 * Receives the repeating update alarm and starts CheckForUpdateService with no extras, which takes
 * its repeated-check branch.
 */
package com.callavio.hotelclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callavio.hotelclient.util.AppUtils;

public class UpdateAlarmReceiver extends BroadcastReceiver {

    /**
     * The service builds its alarm PendingIntent with this action, both to arm the alarm and to
     * test whether one exists.
     */
    public static final String ACTION_CHECK_FOR_UPDATES_ALARM = "com.callavio.hotelclient.ACTION_CHECK_FOR_UPDATES_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logDebug(CheckForUpdateService.TAG, "UpdateAlarmReceiver->onReceive()");
        context.startService(new Intent(context, CheckForUpdateService.class));
    }
}
