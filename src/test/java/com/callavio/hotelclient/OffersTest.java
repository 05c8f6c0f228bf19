/*
 * Exercises the offers module, opened as module 7 from the home screen. It covers the offers list,
 * one offer's details with its contact badges, share menu and Up navigation, and details whose
 * optional contact fields were deleted from hotel.json. It also checks that the list and details
 * come back after their fragments are covered, and that on a landscape tablet an offer's details
 * go into a second pane. The helper openOffer launches, opens the module and taps a row;
 * lastExternal returns the newest intent the host recorded as leaving the app.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.callavio.hotelinpocket_megapolis.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** Offers (type 7): the list of the current language, an offer's details and its contacts; optional contacts of offers and facilities. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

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
     * Taps the row at the given adapter position, using it also as the child index, which holds
     * only while that row is laid out as a visible child; for example position 0 opens "Weekend
     * deal". Returns the details activity left on top.
     */
    private Activity openOffer(int position) {
        app.host.launchApp();
        ListView offers = (ListView) app.openModule(7).findViewById(R.id.offers_list);
        offers.performItemClick(offers.getChildAt(position), position, offers.getItemIdAtPosition(position));
        return app.host.settle();
    }

    /**
     * Returns the intent most recently started outside the app; if none was recorded, get(-1)
     * throws and the test fails.
     */
    private Intent lastExternal() {
        List<Intent> started = app.host.external();
        return started.get(started.size() - 1);
    }

    /** The list shows icon and short text; an offer's details show its texts, image and share; web opens the browser; Up returns. */
    @Test
    public void listOpensAnOfferWhoseWebBadgeOpensTheBrowser() {
        app.host.launchApp();
        Activity list = app.openModule(7);
        ListView offers = (ListView) list.findViewById(R.id.offers_list);
        // Each row contributes its title and then its short text, so the two offers give four
        // strings in list order.
        assertEquals(Arrays.asList("Weekend deal", "-50% on weekends", "Spa week", "Free massage"), AppTestSupport.texts(offers));
        ImageView icon = (ImageView) offers.getChildAt(1).findViewById(R.id.list_item_icon);
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

        // Row 1 is "Spa week"; the rest of this test checks its details.
        offers.performItemClick(offers.getChildAt(1), 1, offers.getItemIdAtPosition(1));
        Activity details = app.host.settle();
        assertTrue(details instanceof OffersDetailsActivity);
        ListView rows = (ListView) details.findViewById(android.R.id.list);
        List<String> texts = AppTestSupport.texts(rows);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Spa week", "Free massage",
                "A free massage for stays of 5+ nights.", "spa@megapolis.example", "+74951234568")));
        // The phone badge must be exactly INVISIBLE: a GONE badge would fail this check even
        // though it is not shown either.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.item_detail_phone_badge).getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) rows.getChildAt(1).findViewById(R.id.image)).getDrawable()).getBitmap());
        // The menu is filled through onCreatePanelMenu so the activity's own menu code runs and
        // decides the share item's visibility.
        Menu menu = new RoboMenu(details);
        details.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.findItem(R.id.action_share_fragment).isVisible());

        details.findViewById(R.id.item_detail_web_badge).performClick();
        app.host.settle();
        assertEquals(Intent.ACTION_VIEW, lastExternal().getAction());
        // The expected link is the value of the hotel.server.address system property plus
        // "/page.html", so this check depends on that property being set when the test runs.
        assertEquals(System.getProperty("hotel.server.address") + "/page.html", lastExternal().getDataString());

        // A menu item with android.R.id.home acts as Up; assertSame shows that the existing list
        // activity returns to the top rather than a new one.
        details.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        assertSame(list, app.host.settle());
    }

    /** The email badge writes a mail to the shown address. */
    @Test
    public void emailBadgeWritesAMailToTheShownAddress() {
        Activity details = openOffer(0);
        details.findViewById(R.id.item_detail_email_badge).performClick();
        app.host.settle();
        assertEquals(Intent.ACTION_VIEW, lastExternal().getAction());
        assertEquals("mailto:offers@megapolis.example", lastExternal().getDataString());
    }

    /** An offer without e-mail and a facility without internal number still open their details. */
    @Test
    public void itemsWithoutOptionalContactsOpenTheirDetails() throws Exception {
        // The trailing comma goes with each removed field so hotel.json stays valid JSON; the
        // offer then has no e-mail and the facility no internal number.
        app.editData("hotel.json", "\"email\":\"offers@megapolis.example\",", "");
        app.editData("hotel.json", "\"phone_int\":{\"number\":\"101\"},", "");
        List<String> texts = AppTestSupport.texts(openOffer(0).getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Weekend deal", "Two nights for the price of one.")));

        // Two Back presses leave the offer details and then the offers list, ending on the home
        // screen.
        app.host.pressBack();
        app.host.settle();
        app.host.pressBack();
        assertTrue(app.host.settle() instanceof HomeScreenActivity);
        ListView types = (ListView) app.openModule(3).findViewById(R.id.room_types_list);
        // The first facility type holds a single facility, so tapping it opens that facility's
        // details directly; the external phone must show while the removed internal number does
        // not.
        types.performItemClick(types.getChildAt(0), 0, types.getItemIdAtPosition(0));
        texts = AppTestSupport.texts(app.host.settle().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Spa", "+74951234568")));
        assertFalse(texts.contains("101"));
    }

    /** The list and an offer's details show again when their fragments come back from the back stack. */
    @Test
    public void listAndDetailsShowAgainWhenBackFromTheBackStack() {
        app.host.launchApp();
        Activity list = app.openModule(7);
        // The list pane is covered and then uncovered, so the list fragment comes back from the
        // back stack and must redraw the same four strings.
        app.coverAndReturn(list, R.id.pane_list);
        ListView offers = (ListView) list.findViewById(R.id.offers_list);
        assertEquals(Arrays.asList("Weekend deal", "-50% on weekends", "Spa week", "Free massage"), AppTestSupport.texts(offers));
        offers.performItemClick(offers.getChildAt(1), 1, offers.getItemIdAtPosition(1));
        Activity details = app.host.settle();
        // The details activity shows its fragment in android.R.id.content, so that container is
        // the one covered and restored.
        app.coverAndReturn(details, android.R.id.content);
        assertTrue(AppTestSupport.texts(details.getWindow().getDecorView()).contains("A free massage for stays of 5+ nights."));
    }

    /** On a tablet on its side the offers turn freely and an offer's details show beside the list. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    public void tabletShowsTheOfferBesideTheList() {
        app.host.launchApp();
        Activity list = app.openModule(7);
        // In xlarge-land the offers screen does not pin an orientation, so the device may rotate
        // freely.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, list.getRequestedOrientation());
        ListView offers = (ListView) list.findViewById(R.id.offers_list);
        offers.performItemClick(offers.getChildAt(1), 1, offers.getItemIdAtPosition(1));
        // In two panes the tap opens no new activity: the same list stays on top and the details
        // appear in pane_details.
        assertSame(list, app.host.settle());
        assertTrue(AppTestSupport.texts(list.findViewById(R.id.pane_details)).contains("A free massage for stays of 5+ nights."));
    }

    /** Two panes: an offer selected by id stays shown when the list refreshes. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    public void tabletKeepsTheOfferSelectedByIdOnRefresh() {
        app.host.launchApp();
        Activity list = app.openModule(7);
        ListView offers = (ListView) list.findViewById(R.id.offers_list);
        offers.performItemClick(offers.getChildAt(0), 0, offers.getItemIdAtPosition(0));
        app.host.settle();
        ((com.callavio.hotelclient.fragment.OffersListFragment) list.getFragmentManager().findFragmentById(R.id.pane_list))
                .selectOfferById(((com.callavio.hotelclient.model.ModuleItemBasic) offers.getItemAtPosition(1)).getId());
        app.host.settle();
        // Opening settings and coming back makes the list refresh; the details pane must still
        // show offer 1's text afterwards.
        list.onMenuItemSelected(0, new RoboMenuItem(R.id.action_settings));
        app.host.settle().onBackPressed();
        assertSame(list, app.host.settle());
        List<String> texts = AppTestSupport.texts(list.findViewById(R.id.pane_details));
        assertTrue(texts.toString(), texts.contains("A free massage for stays of 5+ nights."));
    }
}
