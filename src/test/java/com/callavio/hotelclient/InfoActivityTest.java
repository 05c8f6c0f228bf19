/*
 * Opens the info module from its home tile and checks what it shows and which intents its views
 * send out of the app: call and browser, hidden rows for missing contacts, a module without an
 * item, mail, the expandable description and the options menu. openInfo launches the app and opens
 * type 1. tap clicks a view, settles the host, requires exactly one new intent sent out of the
 * app, and returns it.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavio.hotelinpocket_megapolis.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Info module (type 1): the hotel and its contacts. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Activity openInfo() {
        app.host.launchApp();
        return app.openModule(1);
    }

    /** Starts the tapped view's intent and returns the one intent the app sent out of itself. */
    private Intent tap(Activity info, int id) {
        int before = app.host.external().size();
        info.findViewById(id).performClick();
        app.host.settle();
        // Counting before and after keeps intents from earlier taps in the same test from being
        // taken for this one.
        assertEquals(before + 1, app.host.external().size());
        return app.host.external().get(before);
    }

    // The tile opens the hotel's info; phone and web taps start a call and the browser.
    @Test
    public void tileShowsTheHotelAndPhoneAndWebTapsStartTheirIntents() {
        Activity info = openInfo();

        assertTrue(info instanceof InfoActivity);
        assertEquals("About the hotel", info.getActionBar().getTitle());
        // The expected web address is built from the hotel.server.address system property plus
        // /page.html, so it follows whatever address that property holds during the test.
        String web = System.getProperty("hotel.server.address") + "/page.html";
        // The list is in layout order, so moving a row in the layout breaks it. The description is
        // in its short form here.
        assertEquals(Arrays.asList("HOTEL MEGAPOLIS", "City centre hotel...", web, "info@megapolis.example",
                "+74951234567", "Hotel Megapolis", "Hotel Megapolis", "Hotel Megapolis", "1 Tverskaya St, Moscow"),
                AppTestSupport.texts(info.findViewById(R.id.info_root)));
        assertNotNull(((ImageView) info.findViewById(R.id.info_logo)).getDrawable());
        assertNotNull(((ImageView) info.findViewById(R.id.info_image)).getDrawable());

        // The phone row must send ACTION_CALL with a tel: URI holding the stored number unchanged.
        Intent call = tap(info, R.id.info_phone);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+74951234567", call.getDataString());
        Intent view = tap(info, R.id.info_web_badge);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(web, view.getDataString());
    }

    // Rows without a value are hidden; a number that is not callable has no call badge and no call.
    @Test
    public void emptyContactsAreHiddenAndANonCallableNumberIsNotCalled() throws Exception {
        // One match both sets is_callable to 0 and removes the email key after it. The next edit
        // removes the facebook and twitter keys.
        app.editData("hotel.json", "\"is_callable\":1},\"email\":\"info@megapolis.example\"", "\"is_callable\":0}");
        app.editData("hotel.json", "\"facebook\":\"hotelmegapolis\",\"twitter\":\"hotelmegapolis\",", "");
        Activity info = openInfo();

        assertEquals(View.GONE, info.findViewById(R.id.info_email_container).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.info_facebook_container).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.info_twitter_container).getVisibility());
        // The advisor row stays. The phone number stays visible but without its call badge, and
        // tapping it sends nothing out of the app.
        assertTrue(info.findViewById(R.id.info_advisor_container).isShown());
        assertTrue(info.findViewById(R.id.info_phone).isShown());
        assertFalse(info.findViewById(R.id.info_call_badge).isShown());
        info.findViewById(R.id.info_phone).performClick();
        app.host.settle();
        assertTrue(app.host.external().isEmpty());
    }

    // An info module without an item opens with the logo alone instead of crashing.
    @Test
    public void moduleWithoutItemShowsTheLogoAlone() throws Exception {
        // If the item's text is not found, from is -1 and substring throws before the app is
        // opened.
        String json = new String(Files.readAllBytes(new File(app.data, "hotel.json").toPath()), StandardCharsets.UTF_8);
        int from = json.indexOf("{\"id\":1,\"phone\":{\"number\":\"+74951234567\",\"is_callable\":1},\"email\"");
        // The cut runs from the start of the info item to the first two characters of the next
        // ]}]}, after it, so the remaining ]}, still closes the enclosing structures.
        app.editData("hotel.json", json.substring(from, json.indexOf("]}]},", from) + 2), "");
        Activity info = openInfo();

        assertTrue(info instanceof InfoActivity);
        // No text row remains under info_root, yet the logo is still drawn.
        assertTrue(AppTestSupport.texts(info.findViewById(R.id.info_root)).isEmpty());
        assertNotNull(((ImageView) info.findViewById(R.id.info_logo)).getDrawable());
    }

    // The shown address and its badge both start writing a mail to it.
    @Test
    public void emailTextAndBadgeWriteAMail() {
        Activity info = openInfo();

        // The address text and its badge must each send the same SENDTO intent with a mailto: URI.
        for (int id : new int[] {R.id.info_email, R.id.info_email_badge}) {
            Intent mail = tap(info, id);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:info@megapolis.example", mail.getDataString());
        }
    }

    // A tap on the description switches between the short and the full text, the badge follows.
    @Test
    public void descriptionTapExpandsAndCollapses() {
        Activity info = openInfo();
        TextView description = info.findViewById(R.id.info_description);
        View badge = info.findViewById(R.id.info_description_expander_badge);

        description.performClick();
        description.performClick();
        app.host.settle();
        assertEquals("A quiet hotel in the city centre. Free Wi-Fi.", description.getText().toString());
        assertEquals(1, badge.getBackground().getLevel());
        // The expander view also toggles. It returns the description to its short text and sets
        // the badge background back from level 1 to level 0.
        info.findViewById(R.id.info_description_expander).performClick();
        app.host.settle();
        assertEquals("City centre hotel...", description.getText().toString());
        assertEquals(0, badge.getBackground().getLevel());
    }

    // The menu has update, settings and share (Facebook and Twitter are published); Up goes home.
    @Test
    public void menuSharesToFacebookAndTwitterAndUpGoesHome() {
        Activity info = openInfo();
        // The options menu is built on a RoboMenu, so each item's visibility can be read directly.
        Menu menu = new RoboMenu(info);
        info.onCreateOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.action_update).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        assertTrue(menu.findItem(R.id.action_share_activity).isVisible());
        // The share dialog must show both Facebook and Twitter entries. It is dismissed so that it
        // does not stay open over the Up step.
        shadowOf(info).clickMenuItem(R.id.action_share_activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.findViewById(R.id.share_facebook).isShown());
        assertTrue(dialog.findViewById(R.id.share_twitter).isShown());
        dialog.dismiss();

        // android.R.id.home is the Up item; after settling, the home screen must be on top.
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(app.host.settle() instanceof HomeScreenActivity);
    }
}
