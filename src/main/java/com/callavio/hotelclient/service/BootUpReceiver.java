/*
 * Starts CheckForUpdateService for any broadcast it receives; the service then decides from its
 * alarm state and settings whether to re-arm alarms or check.
 */
package com.callavio.hotelclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callavio.hotelclient.util.AppUtils;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logDebug(CheckForUpdateService.TAG, "BootUpReceiver->onReceive()");
        context.startService(new Intent(context, CheckForUpdateService.class));
    }
}
