/*
 * Starts the update check service the ways the manifest allows: the repeating alarm, the boot
 * broadcast, Settings toggles and direct starts. The tests observe the alarm schedule through
 * ShadowAlarmManager, the notification manager's shadow, and the "AppSettings" preferences where a
 * found package is recorded. In the first test the app is left before the alarm fires, so the
 * check runs with no activity open.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.callavio.hotelclient.service.CheckForUpdateService;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.launcher.AppHost;

/** The background update check: the alarm, boot and Settings start the service through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckServiceTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * The shadow lists and fires scheduled alarms; without it, nothing in the test run would ever
     * fire one.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE; the file name must match the one the service writes to.
        return AppHost.app().getSharedPreferences("AppSettings", 0);
    }

    private Activity openSettings() {
        app.host.top().findViewById(R.id.home_btn_settings).performClick();
        return app.host.settle();
    }

    private void fireAlarm() {
        // Each call also asserts that the next alarm repeats daily, so the daily default period is
        // verified on every fire.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        alarms().fireAlarm(alarm);
        // Settling lets the service the alarm started finish its check before the caller asserts.
        app.host.settle();
    }

    /** With periodic checks on and the app left, the alarm notifies of a newer hotel version, and only then. */
    @Test
    public void alarmInTheBackgroundNotifiesOnlyOfANewerVersion() throws Exception {
        app.host.launchApp();
        // The click turns periodic checks on, which the test needs before the alarm can matter.
        openSettings().findViewById(R.id.settings_periodic_check).performClick();
        app.host.pressBack();
        app.host.settle();
        // The second Back leaves the home screen; a null from settle proves no activity is left
        // open.
        app.host.pressBack();
        assertNull(app.host.settle());
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);

        fireAlarm();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // The default is true, so the assertion fails unless the service actually stored false.
        assertFalse(settings().getBoolean("update_package_ready", true));

        // Raising hotel_version in the served data from 1 to 2 makes the next check find a newer
        // package.
        app.editData("hotel.json", "\"hotel_version\":1", "\"hotel_version\":2");
        fireAlarm();
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals(AppHost.app().getString(R.string.update_notif_msg2, "Hotel Megapolis"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The defaults are the opposite of the expected values, so both keys must have been
        // written by the service.
        assertTrue(settings().getBoolean("update_package_ready", false));
        assertEquals(2, settings().getLong("ready_package_version", -1));
        // The count taken before the send lets the sublist check only the two screens that the
        // notification's PendingIntent opens.
        int before = app.host.shown().size();
        notification.contentIntent.send();
        app.host.settle();
        assertEquals(Arrays.asList("SelectHotelActivity", "HomeScreenActivity"), app.host.shown().subList(before, before + 2));
    }

    /** A start that runs no check (first start, "noupdate" from the app) leaves no service running. */
    @Test
    public void startsThatRunNoCheckStopTheService() {
        Intent intent = new Intent(AppHost.app(), CheckForUpdateService.class).putExtra("noupdate", true);
        // Each call uses a new AppHost; both the first start and a later start carrying "noupdate"
        // must end with the service stopping itself.
        assertTrue(shadowOf(new AppHost().startService(intent)).isStoppedBySelf());
        assertTrue(shadowOf(new AppHost().startService(intent)).isStoppedBySelf());
    }

    /** Boot arms the alarm; Settings re-arm it with the chosen period and cancel it when periodic checks go off. */
    @Test
    public void bootArmsAndSettingsRearmOrCancelTheAlarm() {
        // A manifest receiver handles the boot broadcast and arms the daily alarm.
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.host.settle();
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);

        app.host.launchApp();
        Activity settings = openSettings();
        settings.findViewById(R.id.settings_periodic_check).performClick();
        settings.findViewById(R.id.settings_check_period_container).performClick();
        // Item 1 of the period dialog is the three-day period asserted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        app.host.pressBack();
        app.host.settle();
        // Re-arming replaces the old alarm; the count stays at one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);

        // A second click turns periodic checks off, and leaving Settings cancels the alarm.
        openSettings().findViewById(R.id.settings_periodic_check).performClick();
        app.host.pressBack();
        app.host.settle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
