/*
 * Tests the settings screen opened from the home screen's settings button. They check the
 * defaults, the period and language dialogs, that edits are saved on Back and read back on the
 * next open, and the extras the screen returns to home. The reload test edits the served hotel
 * data after the first load, so only a fresh download can show the new name. The helpers open the
 * screen, read a TextView's text and list the items of an AlertDialog.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.callavio.hotelinpocket_megapolis.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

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
     * Clicks the home screen's settings button, settles and asserts that SettingsActivity is now
     * on top before returning it.
     */
    private Activity openSettings(Activity home) {
        home.findViewById(R.id.home_btn_settings).performClick();
        Activity settings = app.host.settle();
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Lists the dialog's choices by calling toString on each adapter item, in adapter order, so
     * the comparison checks both labels and their order.
     */
    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        String[] out = new String[list.getAdapter().getCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.getAdapter().getItem(i).toString();
        }
        return Arrays.asList(out);
    }

    /** Language, check on launch and the periodic check with its period are saved on leaving and read back. */
    @Test
    public void settingsAreSavedOnLeavingAndShownOnTheNextOpen() {
        Activity home = app.host.launchApp();
        Activity settings = openSettings(home);

        // Defaults: English, check on launch ticked, periodic check off, and its options hidden
        // (GONE).
        assertEquals("English", text(settings, R.id.settings_select_language));
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_check_on_launch)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_periodic_check)).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_check_periodic_extender).getVisibility());

        settings.findViewById(R.id.settings_check_on_launch).performClick();
        settings.findViewById(R.id.settings_periodic_check).performClick();
        // Turning the periodic check on reveals the period options, with "Once a day" preselected.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_check_periodic_extender).getVisibility());
        assertEquals("Once a day", text(settings, R.id.settings_check_period));
        settings.findViewById(R.id.settings_check_period_container).performClick();
        AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Once a day", "Every 3 days", "Once a week"), items(periods));
        // Item 2 is the third choice, "Once a week".
        shadowOf(periods).clickOnItem(2);
        assertEquals("Once a week", text(settings, R.id.settings_check_period));
        settings.findViewById(R.id.settings_select_language_container).performClick();
        AlertDialog langs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("English", "Русский"), items(langs));
        // Item 1 is "Русский"; the label updates at once, before anything is saved.
        shadowOf(langs).clickOnItem(1);
        assertEquals("Русский", text(settings, R.id.settings_select_language));

        // Back saves the settings; home, now in the chosen language, shows its Rooms button as
        // "Номера".
        app.host.pressBack();
        assertEquals(home, app.host.settle());
        assertTrue(AppTestSupport.texts(home.getWindow().getDecorView()).contains("Номера"));

        // A second opening reads back every saved value: the language, both check boxes and the
        // chosen period.
        Activity again = openSettings(home);
        assertEquals("Русский", text(again, R.id.settings_select_language));
        assertFalse(((CheckBox) again.findViewById(R.id.settings_check_on_launch)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.settings_periodic_check)).isChecked());
        assertEquals("Once a week", text(again, R.id.settings_check_period));
    }

    /** Leaving the settings untouched reports no change to the home screen; ticking a box does. */
    @Test
    public void onlyAnEditReportsAChange() {
        Activity home = app.host.launchApp();
        Activity settings = openSettings(home);
        app.host.pressBack();
        assertEquals(home, app.host.settle());
        // The default arguments make each check strict: logged-in defaults to false, so a missing
        // extra fails, and changed defaults to true, so it must be present and false.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra(SettingsActivity.RESULT_LOGGED_IN, false));
        assertFalse(shadowOf(settings).getResultIntent().getBooleanExtra(SettingsActivity.RESULT_SETTINGS_CHANGED, true));

        settings = openSettings(home);
        // Ticking one box is an edit, so this time the changed extra must be true; its default of
        // false makes a missing extra fail.
        settings.findViewById(R.id.settings_check_on_launch).performClick();
        app.host.pressBack();
        assertEquals(home, app.host.settle());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra(SettingsActivity.RESULT_SETTINGS_CHANGED, false));
    }

    /** "Reload" asks first, then wipes the hotel and loads it again from the server, ending on the home screen. */
    @Test
    public void reloadAsksThenLoadsTheHotelAgain() throws Exception {
        Activity home = app.host.launchApp();
        // The hotel data is edited after the first load, so the renamed "Guest rooms" can only
        // appear if reload fetches it again.
        app.editData("hotel.json", "\"name\":\"Rooms\"", "\"name\":\"Guest rooms\"");
        Activity settings = openSettings(home);

        settings.findViewById(R.id.settings_reload_standard).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.settings_reload_message), shadowOf(ask).getMessage().toString());
        // Confirming the dialog starts the reload, which wipes the hotel and runs the selection
        // and loading screens again.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity top = app.host.settle();

        assertTrue(top instanceof HomeScreenActivity);
        // Only the last three screens are compared, because the history also holds the first
        // launch and the settings screen.
        assertEquals(Arrays.asList("SelectHotelActivity", "LoadHotelActivity", "HomeScreenActivity"),
                app.host.shown().subList(app.host.shown().size() - 3, app.host.shown().size()));
        List<String> texts = AppTestSupport.texts(top.getWindow().getDecorView());
        assertTrue(texts.contains("Guest rooms"));
        // The old "Rooms" label is gone, so the home screen shows the freshly loaded data rather
        // than what was kept from before.
        assertFalse(texts.contains("Rooms"));
    }
}
