/*
 * Launches the app with server data whose hotel section can no longer be read, and checks that the
 * first load stops on the loading screen with an error dialog instead of reaching the home screen.
 * Each test gets its own copy of the data and its own server through AppTestSupport, made before
 * the test and stopped after it.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelinpocket_megapolis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first hotel load when the package's hotel section cannot be read. */
@RunWith(RobolectricTestRunner.class)
public class BrokenPackageTest {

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
    public void packageWhoseHotelSectionFailsIsReportedAndNotMarkedLoaded() throws Exception {
        // The first language's active flag becomes a string instead of a boolean, so reading the
        // hotel section fails. The match needs the exact key order and spacing in hotel.json; if
        // nothing matches, replace changes nothing and the app loads normally.
        app.editData("hotel.json", "\"iso_code\":\"en-us\",\"language_active\":true", "\"iso_code\":\"en-us\",\"language_active\":\"yes\"");

        Activity shown = app.host.launchApp();

        assertTrue(shown instanceof LoadHotelActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(shown.getString(R.string.err_build_package_json), shadowOf(dialog).getMessage().toString());
        // The loaded flag stored in preferences must stay false after the failure.
        assertFalse(HotelBasicInfo.restoreFromPrefs(RuntimeEnvironment.getApplication()).wasHotelDataLoaded());
        assertFalse(app.host.shown().contains("HomeScreenActivity"));
    }
}
