/*
 * Drives the app through its launcher host from a clean start and checks the hotel-loading flow. A
 * first launch passes hotel selection and loading, lands on the home screen and saves the loaded
 * data, which a second host then uses to skip loading. A refused PIN stops on the loading screen's
 * error dialog. Each test builds a fresh AppTestSupport in setUp and stops it in tearDown, so the
 * host it exposes is used by one test only.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.launcher.AppHost;

/** The first job: from the launcher, the hotel is checked, loaded and shown on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoadHotelTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void firstStartLoadsTheHotelAndNextStartGoesStraightHome() {
        // launchApp returns the activity left on top once launching has finished, here the home
        // screen.
        Activity shown = app.host.launchApp();

        // The exact order proves that loading ran once, between hotel selection and home; any
        // extra or missing screen fails the comparison.
        assertEquals(Arrays.asList("SelectHotelActivity", "LoadHotelActivity", "HomeScreenActivity"), app.host.shown());
        assertTrue(AppTestSupport.texts(shown.getWindow().getDecorView()).containsAll(
                Arrays.asList("About the hotel", "Rooms", "Offers")));
        // Reading the saved info back from preferences shows the load was persisted and marked
        // done, with version 1 of the hotel data.
        HotelBasicInfo info = HotelBasicInfo.restoreFromPrefs(RuntimeEnvironment.getApplication());
        assertTrue(info.wasHotelDataLoaded());
        assertEquals(1, info.getVersion());

        // A second AppHost on the same application sees the preferences written by the first
        // launch, so its history has no LoadHotelActivity.
        AppHost next = new AppHost();
        next.launchApp();
        assertEquals(Arrays.asList("SelectHotelActivity", "HomeScreenActivity"), next.shown());
    }

    @Test
    public void refusedPinShowsTheErrorDialogWhoseCancelClosesTheApp() throws Exception {
        // The PIN data is edited before launching, so the server refuses it and loading stops on
        // LoadHotelActivity instead of reaching home.
        app.editData("pin.txt", "HOTEL_PIN_PLACEHOLDER", "1234");

        Activity shown = app.host.launchApp();

        assertTrue(shown instanceof LoadHotelActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button carries the "try again" title, which tells this error dialog apart
        // from other dialogs.
        assertEquals(shown.getString(R.string.btn_title_try_again), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After Cancel, settle returns null because no activity is left open; nothing is saved
        // (next line) and home was never shown.
        assertNull(app.host.settle());
        assertNull(HotelBasicInfo.restoreFromPrefs(RuntimeEnvironment.getApplication()));
        assertFalse(app.host.shown().contains("HomeScreenActivity"));
    }
}
