/*
 * Exercises the rooms module (module 2) and the facilities module (module 3), which share one
 * flow: a list of types, then the items of a type, then an item's details in RoomsDetailsActivity.
 * The helpers row and tap find and click a list row by its text, addSingleRoom edits hotel.json
 * before launch to give the "Standard" type a second room, and menu builds an activity's options
 * menu. Tests cover phone and tablet layouts, Back and Up navigation, a language change while
 * details are shown, and fragments returning from the back stack.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.widgets.ExpandableTextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rooms (type 2) and facilities (type 3): the types, the items of a type and an item's details. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    /**
     * A five-line description that replaces the double room's one-line text; its newlines are
     * written into hotel.json as JSON "\n" escapes, and the details must show it starting
     * collapsed.
     */
    private static final String LONG = "A bright room with a city view.\nThe windows face the old town.\nThe bed is wide."
            + "\nThe desk is by the window.\nThe bathroom has a shower.";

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
     * Searches only the rows currently laid out as children; when no row contains the text, fail
     * throws, so the null return is never reached.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        fail(text + " not in " + AppTestSupport.texts(list));
        return null;
    }

    private void tap(ListView list, String text) {
        View row = row(list, text);
        // The row's adapter position is looked up, not its child index, because the two differ
        // once the list has scrolled.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    /**
     * Finds the opening of the item with id 1 and replaces it with a new item, id 3, followed by
     * that same opening, so item 1 is kept. The new "Single room" also has type "Standard", which
     * gives that type two rooms, and its icon is 48 by 48.
     */
    private void addSingleRoom() throws Exception {
        app.editData("hotel.json", "{\"id\":1,\"rate\":4,", "{\"id\":3,\"rate\":3,\"icon_small\":{\"media_meta\":"
                + "{\"name\":\"room2_ic.png\",\"size\":217,\"width\":48,\"height\":48},\"url\":\"${base}/img/room2_ic.png\","
                + "\"parent_type\":\"item\",\"asset_type\":\"icon_small\",\"time_loaded\":0},\"images\":[],\"languages\":"
                + "[{\"language_id\":1,\"name\":\"Single room\",\"description\":\"Quiet.\",\"short_description\":"
                + "\"16 m2, courtyard\",\"room_type_name\":\"Standard\"}]},\n  {\"id\":1,\"rate\":4,");
    }

    private static Menu menu(Activity activity) {
        // Runs the activity's own menu creation into a fake menu so item visibility can be checked
        // without a real action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Rooms: a type's rooms with icon and short text, a room's details with its images and share, Up back to the list. */
    @Test
    public void typeListLeadsToTheRoomsOfTheTypeAndToARoomsDetails() throws Exception {
        addSingleRoom();
        app.editData("hotel.json", "A bright room with a city view.", LONG.replace("\n", "\\n"));
        app.host.launchApp();
        Activity rooms = app.openModule(2);

        ListView types = (ListView) rooms.findViewById(R.id.room_types_list);
        // Both rooms added by addSingleRoom are "Standard", so there are still only two types:
        // "Standard" and "Suite".
        assertEquals(2, types.getCount());
        assertTrue(AppTestSupport.texts(types).containsAll(Arrays.asList("Standard", "Suite")));
        tap(types, "Standard");
        app.host.settle();
        ListView list = (ListView) rooms.findViewById(R.id.rooms_list);
        // On a phone the rooms list takes the place of the types list in the same screen, so
        // exactly one of the two is shown.
        assertTrue(list.isShown());
        assertFalse(types.isShown());
        List<String> texts = AppTestSupport.texts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Double room", "22 m2, city view", "Single room", "16 m2, courtyard")));
        // The icon's intrinsic width of 48 matches the width given in the icon data of the room.
        assertEquals(48, ((ImageView) row(list, "Double room").findViewById(R.id.list_item_icon)).getDrawable().getIntrinsicWidth());

        tap(list, "Double room");
        Activity details = app.host.settle();
        assertTrue(details instanceof RoomsDetailsActivity);
        texts = AppTestSupport.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Double room", "Standard", "22 m2, city view", LONG)));
        // This room has neither an external nor an internal phone, so both phone containers stay
        // hidden.
        assertFalse(details.findViewById(R.id.room_phone_ext_container).isShown());
        assertFalse(details.findViewById(R.id.room_phone_int_container).isShown());
        ExpandableTextView description = (ExpandableTextView) details.findViewById(R.id.room_description);
        assertTrue(description.isCollapsed());
        // Clicking the footer expands the long description; settle lets the click's queued work
        // run before the state is checked.
        details.findViewById(R.id.exp_text_view_footer).performClick();
        app.host.settle();
        assertFalse(description.isCollapsed());
        ListView detailList = (ListView) details.findViewById(android.R.id.list);
        // The details list has two rows; the facility test below reads an image from row 1 of the
        // same kind of list.
        assertEquals(2, detailList.getCount());
        assertTrue(menu(details).findItem(R.id.action_share_fragment).isVisible());

        // Up returns to the same rooms activity with the rooms of the type still shown, not the
        // types list.
        details.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        assertSame(rooms, app.host.settle());
        assertTrue(list.isShown());
        assertTrue(AppTestSupport.texts(list).contains("Single room"));
    }

    /** Facilities: a type with one facility opens it; its phones show, the external one calls; no share item. */
    @Test
    public void facilityTypeOpensTheFacilityWhosePhoneCalls() {
        app.host.launchApp();
        Activity facilities = app.openModule(3);

        ListView types = (ListView) facilities.findViewById(R.id.room_types_list);
        assertTrue(AppTestSupport.texts(types).containsAll(Arrays.asList("Wellness", "Food")));
        // "Wellness" holds one facility, so the tap skips the items list and opens its details at
        // once.
        tap(types, "Wellness");
        Activity details = app.host.settle();
        assertTrue(details instanceof RoomsDetailsActivity);
        List<String> texts = AppTestSupport.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Spa", "Wellness", "Open daily", "Sauna and pool.", "+74951234568", "101")));
        assertTrue(details.findViewById(R.id.item_detail_phone_badge).isShown());
        ListView detailList = (ListView) details.findViewById(android.R.id.list);
        // Row 1 of the details list holds the facility's image, whose intrinsic width is 120.
        assertEquals(120, ((ImageView) detailList.getChildAt(1).findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
        // Facilities get no share item, unlike the rooms checked in the first test.
        assertFalse(menu(details).findItem(R.id.action_share_fragment).isVisible());

        details.findViewById(R.id.item_detail_phone).performClick();
        app.host.settle();
        Intent call = app.host.external().get(app.host.external().size() - 1);
        // Clicking the phone starts ACTION_CALL with a tel: URI of the external number, recorded
        // by the host as an external intent.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+74951234568", call.getDataString());
    }

    /** A language the shown room lacks sends the details up to the rooms list, which keeps its module. */
    @Test
    public void languageWithoutTheRoomSendsTheDetailsUpToTheKeptList() throws Exception {
        // Removes the suite's language_id 2 entry from hotel.json, so the suite has no text in the
        // second language.
        app.editData("hotel.json", ",{\"language_id\":2,\"name\":\"Люкс\",\"description\":\"Две комнаты, гостиная и ванна.\","
                + "\"short_description\":\"45 м2, две комнаты\",\"room_type_name\":\"Люкс\"}", "");
        app.host.launchApp();
        Activity rooms = app.openModule(2);
        tap((ListView) rooms.findViewById(R.id.room_types_list), "Suite");
        Activity details = app.host.settle();
        details.onMenuItemSelected(0, new RoboMenuItem(R.id.action_settings));
        Activity settings = app.host.settle();
        settings.findViewById(R.id.settings_select_language).performClick();
        // Choosing item 1 in the language dialog switches to the second language, which the shown
        // suite no longer has.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settings.onBackPressed();

        // Leaving settings sends the details up to the same rooms activity; it keeps module_id 102
        // on its intent and shows the rooms in the new language.
        assertSame(rooms, app.host.settle());
        assertEquals(102, rooms.getIntent().getLongExtra("module_id", -1));
        assertTrue(AppTestSupport.texts((ListView) rooms.findViewById(R.id.rooms_list)).contains("Двухместный номер"));
    }

    /** Back on a type's rooms slides back to the types; Back there leaves the screen. */
    @Test
    public void backOnTheRoomsOfATypeReturnsToTheTypesThenLeaves() throws Exception {
        addSingleRoom();
        app.host.launchApp();
        Activity rooms = app.openModule(2);
        ListView types = (ListView) rooms.findViewById(R.id.room_types_list);
        tap(types, "Standard");
        app.host.settle();

        // Back first slides from the rooms of a type back to the types on the same activity, and
        // only a second Back reaches home.
        app.host.pressBack();
        assertSame(rooms, app.host.settle());
        assertTrue(types.isShown());
        assertFalse(rooms.findViewById(R.id.rooms_list).isShown());
        app.host.pressBack();
        assertTrue(app.host.settle() instanceof HomeScreenActivity);
    }

    /** The types list and a room's details show again when their fragments come back from the back stack. */
    @Test
    public void typesAndDetailsShowAgainWhenBackFromTheBackStack() {
        app.host.launchApp();
        Activity rooms = app.openModule(2);
        // The types pane is covered and restored; the types fragment must come back shown from the
        // back stack.
        app.coverAndReturn(rooms, R.id.pane_list);
        ListView types = (ListView) rooms.findViewById(R.id.room_types_list);
        assertTrue(types.isShown());
        tap(types, "Suite");
        Activity details = app.host.settle();
        // After covering and restoring the details content, the suite's short text must show
        // again.
        app.coverAndReturn(details, android.R.id.content);
        assertTrue(AppTestSupport.texts(details.getWindow().getDecorView()).contains("45 m2, two rooms"));
    }

    /** On an upright tablet the rooms and a room's details are not held upright, so they may turn to two panes. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-port")
    public void tabletRoomDetailsMayTurn() {
        app.host.launchApp();
        Activity rooms = app.openModule(2);
        // In xlarge-port neither the rooms screen nor the details pin an orientation, so both may
        // turn to landscape and two panes.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rooms.getRequestedOrientation());
        tap((ListView) rooms.findViewById(R.id.room_types_list), "Suite");
        Activity details = app.host.settle();
        assertTrue(details instanceof RoomsDetailsActivity);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, details.getRequestedOrientation());
    }

    /** Two panes: a room chosen inside a type stays shown when the list refreshes, and the list shows again back from the back stack. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    public void tabletKeepsTheChosenRoomOnRefreshAndListBackFromTheBackStack() throws Exception {
        addSingleRoom();
        app.host.launchApp();
        Activity rooms = app.openModule(2);
        // In two panes the types and their rooms share one expandable list, so "Standard" and its
        // rooms are tapped in the same view.
        ListView list = (ListView) rooms.findViewById(R.id.rooms_list_expandable);
        tap(list, "Standard");
        app.host.settle();
        // Which room the details pane shows first after opening "Standard" is not fixed, so the
        // test picks whichever room is not shown; for example if "Double room" is shown, it taps
        // "Single room".
        String second = AppTestSupport.texts(rooms.findViewById(R.id.pane_details)).contains("Double room") ? "Single room" : "Double room";
        tap(list, second);
        app.host.settle();
        // Going to settings and back refreshes the list; the room chosen before must still be in
        // the details pane.
        rooms.onMenuItemSelected(0, new RoboMenuItem(R.id.action_settings));
        app.host.settle().onBackPressed();
        assertSame(rooms, app.host.settle());
        List<String> texts = AppTestSupport.texts(rooms.findViewById(R.id.pane_details));
        assertTrue(texts.toString(), texts.contains(second));

        // Afterwards the list pane is covered and restored, and it must show "Standard" again.
        app.coverAndReturn(rooms, R.id.pane_list);
        assertTrue(AppTestSupport.texts(rooms.findViewById(R.id.pane_list)).contains("Standard"));
    }
}
