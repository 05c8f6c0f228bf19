/*
 * Drives the home screen against fresh hotel data in each test: the paged grid of module tiles,
 * the language dialog, updates started by the logo or at start, which modules get tiles, restoring
 * after process death, and the empty state. tile and find locate a tile by its label by paging the
 * ViewPager until the matching tile is on the current page, and tap clicks it through its
 * GridView. A later start is made with a new AppHost, and startLater first moves the last update
 * check back in shared preferences.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.callavio.hotelclient.adapter.HomescreenPageAdapter;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.LanguageItemBasic;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.widgets.ModuleItemViewEx;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.launcher.AppHost;

/** The home screen: the module grid, the language switch and the manual update. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private AppTestSupport app;
    /**
     * This is kept apart from app.host because some tests replace it with a new AppHost for a
     * fresh start, while app.host keeps the first one.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        host = app.host;
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The tile with this label on the home screen, its page shown first; null if there is none. */
    private ModuleItemViewEx tile(Activity home, String name) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_modules_pages);
        HomescreenPageAdapter adapter = (HomescreenPageAdapter) pager.getAdapter();
        for (int page = 0; page < adapter.getCount(); page++) {
            // Each page is selected without animation, and the host runs for 100 ms so that page
            // is laid out before it is searched.
            pager.setCurrentItem(page, false);
            host.runFor(100);
            ModuleItemViewEx found = find(pager, name);
            // A label match only counts when its grid's left edge equals the pager's scroll
            // offset, meaning the grid is the current page and not a neighbour the pager keeps
            // attached.
            if (found != null && ((View) found.getParent()).getLeft() == pager.getScrollX()) {
                return found;
            }
        }
        return null;
    }

    private static ModuleItemViewEx find(View v, String name) {
        // The search stops at any tile, matching or not, and does not descend into it. Only a tile
        // whose text equals the label is returned.
        if (v instanceof ModuleItemViewEx) {
            return name.equals(((ModuleItemViewEx) v).getText().getText().toString()) ? (ModuleItemViewEx) v : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ModuleItemViewEx t = find(((ViewGroup) v).getChildAt(i), name);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void tap(ModuleItemViewEx tile) {
        // The click goes through the parent GridView with the tile's position and adapter id, so
        // the grid's item click handling runs as it would for a tap on that cell.
        GridView grid = (GridView) tile.getParent();
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
    }

    /** The grid pages the tiles with the indicator and page transformer; each tile asks for its module's screen. */
    @Test
    public void gridPagesTheModulesAndEachTileOpensItsScreen() throws Exception {
        Activity home = host.launchApp();

        ViewPager pager = (ViewPager) home.findViewById(R.id.home_modules_pages);
        HomescreenPageAdapter adapter = (HomescreenPageAdapter) pager.getAdapter();
        // The ten expected tiles span two pages, and the page indicator must be visible.
        assertEquals(2, adapter.getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_pager_indicator).getVisibility());
        // Each row holds the tile label, the activity class the tap must start, the module id and
        // the module type id. Types 2 and 3 both open RoomsActivity, and types 13 and 16 both open
        // WebActivity.
        Object[][] expected = {
                {"About the hotel", InfoActivity.class, 101L, 1L},
                {"Rooms", RoomsActivity.class, 102L, 2L},
                {"Facilities", RoomsActivity.class, 103L, 3L},
                {"Useful numbers", UsefulPhoneNumbersActivity.class, 106L, 6L},
                {"Offers", OffersActivity.class, 107L, 7L},
                {"Gallery", GalleryActivity.class, 108L, 8L},
                {"Our website", WebActivity.class, 113L, 13L},
                {"Floor plan", ImageContainerActivity.class, 114L, 14L},
                {"FAQ", FaqActivity.class, 115L, 15L},
                {"Book a room", WebActivity.class, 116L, 16L}};
        for (Object[] e : expected) {
            ModuleItemViewEx t = tile(home, (String) e[0]);
            assertNotNull((String) e[0], t);
            assertEquals(64, t.getIcon().getDrawable().getIntrinsicWidth());
            tap(t);
            // getNextStartedActivity returns and removes the intent this tap recorded. No settle
            // runs, so the home screen is still the activity searched for the next tile.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(((Class<?>) e[1]).getName(), started.getComponent().getClassName());
            assertEquals(e[2], started.getLongExtra("module_id", -1));
            assertEquals(e[3], started.getLongExtra("module_type_id", -1));
            // module_languages carries one serialised entry per hotel language, two here. The
            // first entry, parsed by LanguageItemBasic, must hold the tile's English label.
            List<String> langs = started.getStringArrayListExtra("module_languages");
            assertEquals(2, langs.size());
            assertEquals(e[0], new LanguageItemBasic(langs.get(0)).getName());
        }
        // find ignores which page is current, so this reads the scale left on the grid holding the
        // first tile after the loop's paging, which must be 0.85 within 0.001.
        assertEquals(0.85f, ((View) find(pager, "About the hotel").getParent()).getScaleX(), 0.001f);
    }

    /** The language button lists the hotel's languages; the other one relabels the tiles and later screens. */
    @Test
    public void languageButtonSwitchesTheTilesAndLaterScreens() {
        Activity home = host.launchApp();

        home.findViewById(R.id.home_btn_languages).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // The dialog lists the hotel's two languages in order, with the current one, English at
        // position 0, checked.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("English", list.getAdapter().getItem(0).toString());
        assertEquals("Русский", list.getAdapter().getItem(1).toString());
        assertEquals(0, list.getCheckedItemPosition());
        // Picking the second entry switches the language; settle lets the home screen relabel its
        // tiles before its texts are read.
        shadowOf(dialog).clickOnItem(1);
        host.settle();

        List<String> texts = AppTestSupport.texts(home.getWindow().getDecorView());
        // The tiles must now carry their second-language labels, and no English label may remain.
        assertTrue(texts.containsAll(Arrays.asList("Об отеле", "Номера", "Бронирование")));
        assertFalse(texts.contains("Rooms"));
        // The tile is found by its second-language label. The screen it opens must use that
        // language too, so one of its entries in that language is expected.
        tap(tile(home, "Телефоны"));
        Activity phones = host.settle();
        assertTrue(phones instanceof UsefulPhoneNumbersActivity);
        assertTrue(AppTestSupport.texts(phones.getWindow().getDecorView()).contains("Ресепшн"));
    }

    /** Tapping the logo asks the server: a newer version is loaded and shown, none changes nothing. */
    @Test
    public void logoTapLoadsANewerVersionAndNothingWithoutOne() throws Exception {
        Activity home = host.launchApp();

        // The server still holds version 1, so the logo tap finds nothing newer. The same activity
        // stays on top and the stored version stays 1.
        home.findViewById(R.id.home_logo).performClick();
        assertSame(home, host.settle());
        assertEquals(1, HotelBasicInfo.restoreFromPrefs(home).getVersion());

        // Raising hotel_version and renaming the Rooms module give the server a newer package with
        // a visible change.
        app.editData("hotel.json", "\"hotel_version\":1", "\"hotel_version\":2");
        app.editData("hotel.json", "\"name\":\"Rooms\"", "\"name\":\"Guest rooms\"");
        home.findViewById(R.id.home_logo).performClick();
        // The update is applied in place: the home screen stays on top, version 2 is stored, and
        // the tile is relabelled with no Rooms label left.
        Activity top = host.settle();
        assertSame(home, top);
        assertEquals(2, HotelBasicInfo.restoreFromPrefs(home).getVersion());
        List<String> texts = AppTestSupport.texts(home.getWindow().getDecorView());
        assertTrue(texts.contains("Guest rooms"));
        assertFalse(texts.contains("Rooms"));
    }

    /** Minutes after the last check a new start offers a newer version: the dialog's No keeps, Yes loads it. */
    @Test
    public void laterStartOffersTheNewerVersionInTheUpdateDialog() throws Exception {
        // The first start stores the check time that startLater moves back. The server data is
        // raised to version 2 only afterwards.
        host.launchApp();
        app.editData("hotel.json", "\"hotel_version\":1", "\"hotel_version\":2");
        app.editData("hotel.json", "\"name\":\"Rooms\"", "\"name\":\"Guest rooms\"");

        Activity home = startLater();
        // The negative button declines the update. The app then goes on to the home screen with
        // version 1 and the old labels.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        home = host.settle();
        assertTrue(home instanceof HomeScreenActivity);
        assertEquals(1, HotelBasicInfo.restoreFromPrefs(home).getVersion());
        assertTrue(AppTestSupport.texts(home.getWindow().getDecorView()).contains("Rooms"));

        // The second later start moves the check time back again, so the dialog is offered again.
        // Its positive button, labelled from update_dialog_Y, loads version 2.
        startLater();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.update_dialog_Y),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home = host.settle();
        assertTrue(home instanceof HomeScreenActivity);
        assertEquals(2, HotelBasicInfo.restoreFromPrefs(home).getVersion());
        List<String> texts = AppTestSupport.texts(home.getWindow().getDecorView());
        assertTrue(texts.contains("Guest rooms"));
        assertFalse(texts.contains("Rooms"));
    }

    /** Four minutes pass (the last check is dated back), then the app is started anew and shows the update dialog. */
    private Activity startLater() {
        // The last check time in the AppSettings preferences moves back 240000 ms, four minutes. A
        // missing value is read as 0 and becomes -240000.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0);
        prefs.edit().putLong("time_update_last_checked", prefs.getLong("time_update_last_checked", 0) - 240000).commit();
        // A new AppHost stands for a fresh start. The top activity must be the update dialog
        // activity, with the update title on its dialog.
        host = new AppHost();
        Activity top = host.launchApp();
        assertTrue(top instanceof UpdateDialogActivity);
        assertEquals(top.getString(R.string.update_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        return top;
    }

    /** Unpublished, hidden and untranslated modules get no tile, and the page of the module last opened comes back. */
    @Test
    public void onlyPublishedHomeModulesInTheLanguageShowAndTheLastOpenedPageComesBack() throws Exception {
        // Module 101 is hidden from the home screen, and module 102 is unpublished. Both matches
        // rely on the exact key order in hotel.json.
        app.editData("hotel.json", "\"module_id\":101,\"module_visible_homescreen\":true",
                "\"module_id\":101,\"module_visible_homescreen\":false");
        app.editData("hotel.json", "\"module_id\":102,\"module_visible_homescreen\":true,\"module_published\":true",
                "\"module_id\":102,\"module_visible_homescreen\":true,\"module_published\":false");
        // Drops one module's name entry for language 2, the module the last asserts expect to
        // vanish after the switch to that language.
        app.editData("hotel.json", ",{\"language_id\":2,\"name\":\"Наш сайт\"}", "");
        Activity home = host.launchApp();

        List<String> texts = AppTestSupport.texts(home.getWindow().getDecorView());
        assertFalse(texts.contains("About the hotel"));
        assertFalse(texts.contains("Rooms"));
        assertTrue(texts.containsAll(Arrays.asList("Facilities", "Our website", "Book a room")));
        // The website tile is opened before the restart, which must then still show the first page
        // of the pager.
        tap(tile(home, "Our website"));
        host.settle();

        host = new AppHost();
        home = host.launchApp();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_modules_pages);
        assertEquals(0, pager.getCurrentItem());

        // After the switch, translated modules show in the second language, while the module
        // without a name in it shows under neither label.
        home.findViewById(R.id.home_btn_languages).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.settle();
        texts = AppTestSupport.texts(home.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("Услуги", "Бронирование")));
        assertFalse(texts.contains("Наш сайт"));
        assertFalse(texts.contains("Our website"));
    }

    /** The process dies while the settings are open; their changed result reaches the home screen made anew before its first layout. */
    @Test
    public void settingsResultAfterProcessDeathReachesTheNewHomeScreen() {
        Bundle saved = new Bundle();
        ((HomeScreenActivity) host.launchApp()).onSaveInstanceState(saved);

        host = new AppHost();
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        // The result is delivered after postCreate and before resume, so the rebuilt activity
        // handles it before it is visible or laid out.
        controller.get().onActivityResult(101, Activity.RESULT_OK,
                new Intent().putExtra("is_logged_in", true).putExtra("was_changed", true));
        Activity home = controller.resume().visible().get();
        host.settle();
        // The rebuilt screen must still show its tiles after handling the result.
        assertTrue(AppTestSupport.texts(home.getWindow().getDecorView()).contains("Rooms"));
    }

    /** A hotel without a logo and without a module to show still opens its home screen, saying there is no content. */
    @Test
    public void hotelWithoutLogoOrShownModulesShowsTheEmptyHomeScreen() throws Exception {
        // Removes the whole hotel_logo object with its trailing comma, so the remaining JSON still
        // parses. The ${base} text is matched literally, as written in the file.
        app.editData("hotel.json", "\"hotel_logo\":{\"media_meta\":{\"name\":\"logo.png\",\"size\":206,\"width\":120,"
                + "\"height\":80},\"url\":\"${base}/img/logo.png\",\"parent_type\":\"hotel\",\"asset_type\":\"logo\","
                + "\"time_loaded\":0},", "");
        // replace changes every module's flag, so no module is left to show on the home screen.
        app.editData("hotel.json", "\"module_visible_homescreen\":true", "\"module_visible_homescreen\":false");

        Activity home = host.launchApp();

        assertTrue(home instanceof HomeScreenActivity);
        // The empty-state view must be visible and its message shown, even though the hotel has
        // neither logo nor tiles.
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_modules_empty).getVisibility());
        assertTrue(AppTestSupport.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.home_modules_empty)));
    }
}
