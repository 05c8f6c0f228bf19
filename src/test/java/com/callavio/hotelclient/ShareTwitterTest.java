/*
 * Drives the app under Robolectric from an offer's details screen, through the share dialog, to
 * the Twitter share screen and its sign-in web page, then checks the tweet recorded by
 * TwitterStub. A second test feeds ShareContentTwitter directly and checks how it fits text, links
 * and a picture into the character budget. The helpers must run in order: openOffer yields the
 * details activity that shareFromDetails needs. TwitterStub.TWEETS is static, so setUp clears it
 * before every test.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.callavio.hotelclient.social.ShareActivityTwitter;
import com.callavio.hotelclient.social.ShareContentTwitter;
import com.callavio.hotelclient.social.mstwitter.MSTwitter;
import com.callavio.hotelclient.social.mstwitter.MSTwitterAuthActivity;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.stubs.twitter.TwitterStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Share to Twitter (#13): an offer's share menu leads to the tweet screen, which signs in once and posts. */
@RunWith(RobolectricTestRunner.class)
public class ShareTwitterTest {

    /**
     * A fresh harness for each test; its host settles the activity stack and returns the top
     * activity, and tearDown stops it.
     */
    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        // The stub's tweet list is static and would keep the posts of an earlier test, which would
        // break the single-tweet count checked below.
        TwitterStub.start();
        TwitterStub.TWEETS.clear();
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** From an offer's details: share menu, then the network's row of the share_with dialog; the share screen. */
    static Activity shareFromDetails(AppTestSupport app, Activity details, int networkRowId) {
        // RoboMenu gives the activity a menu to fill without a real window, and onCreatePanelMenu
        // fills it the way the framework would.
        Menu menu = new RoboMenu(details);
        details.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.findItem(R.id.action_share_fragment).isVisible());
        // Selecting the share item opens the share_with dialog, which becomes Robolectric's latest
        // alert dialog.
        details.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_share_fragment));
        // The row id picks the network; the resulting share activity is whatever the host settles
        // on.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(networkRowId).performClick();
        return app.host.settle();
    }

    /** Launch, Offers, the first offer's details. */
    static Activity openOffer(AppTestSupport app) {
        app.host.launchApp();
        // Module 7 is the Offers tile; the list row at child index 0 is the first offer on screen.
        ListView list = (ListView) app.openModule(7).findViewById(R.id.offers_list);
        // Passes the row view, its position and the adapter's id, the same arguments a real tap
        // reports to the list.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        return app.host.settle();
    }

    // The job: the read-only tweet with its picture box, sign-in once, the tweet posted, the name in the title, logout.
    @Test
    public void sharedOfferIsTweetedAfterSigningInOnce() throws Exception {
        Activity details = openOffer(app);
        Activity share = shareFromDetails(app, details, R.id.share_twitter);
        assertTrue(share instanceof ShareActivityTwitter);
        EditText editor = (EditText) share.findViewById(R.id.share_edit);
        String tweet = editor.getText().toString();
        // The link's host is not fixed here, so only its scheme is matched between the leading
        // lines and the offer text at the end.
        assertTrue(tweet, tweet.startsWith("Hotel Megapolis\nWeekend deal\nhttp://") && tweet.endsWith("-50% on weekends"));
        // The editor is disabled, so the text reaches Twitter exactly as it was composed.
        assertFalse(editor.isEnabled());
        assertTrue(share.findViewById(R.id.share_image).isShown());
        assertEquals("Share on Twitter", share.getActionBar().getTitle());

        // Because no account is signed in yet, Share does not post at once but opens the sign-in
        // activity.
        share.findViewById(R.id.checked_image_view_cb_left).performClick();
        share.findViewById(R.id.share_button_share).performClick();
        Activity auth = app.host.settle();
        assertTrue(auth instanceof MSTwitterAuthActivity);
        WebView web = (WebView) auth.findViewById(R.id.mstwitter_webview);
        // TwitterStub.approve takes the authorize page the WebView loaded and returns a callback
        // URL; passing that URL to the WebViewClient plays the redirect a real browser would
        // follow.
        String callback = TwitterStub.approve(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);

        // After sign-in, the share and sign-in screens have both closed and the details screen is
        // back on top.
        assertEquals(details, app.host.settle());
        assertEquals(1, TwitterStub.TWEETS.size());
        assertEquals(tweet, TwitterStub.TWEETS.get(0).text);
        assertTrue(TwitterStub.TWEETS.get(0).hasMedia());
        assertEquals("Your tweet was posted.", ShadowToast.getTextOfLatestToast());

        // The second share finds the stored sign-in, so the title shows the account and no sign-in
        // screen opens.
        share = shareFromDetails(app, details, R.id.share_twitter);
        assertEquals("Twitter: @hotel_guest", share.getActionBar().getTitle());
        shadowOf(share).clickMenuItem(R.id.action_logout);
        // Gives the host 600 ticks of its clock so the logout's follow-up work runs before the
        // checks.
        app.host.runFor(600);
        assertFalse(MSTwitter.authorized(share));
        assertEquals("Share on Twitter", share.getActionBar().getTitle());
    }

    // The 140-symbol budget: links count 22/23, a picture 23; overflowing text is cut, a forced link cuts the tail.
    @Test
    public void tweetTextStaysWithinTheBudget() {
        // new char[200] is filled with '\0', so the replace yields 200 'x' characters.
        String longText = new String(new char[200]).replace('\0', 'x');
        ShareContentTwitter content = new ShareContentTwitter();
        content.addLine("Hotel");
        content.addText(longText);
        content.setPicture("/pic.png");
        // The picture costs 23 of the 140, leaving 117: "Hotel\n" takes 6 and the text is cut to
        // 111 x's.
        assertEquals(140 - 23, content.getMessage().length());
        assertTrue(content.getMessage().startsWith("Hotel\nxxx"));

        content = new ShareContentTwitter();
        content.addText(longText);
        // The forced link is counted as 23 but is kept in full. The text fills the other 117 and
        // is cut there, so the unforced link and "+7000" are dropped. With a 41-character link,
        // the message is 158 long.
        content.addLink("https://example.com/a-rather-long-address", true);
        content.addLink("http://example.com/more", false);
        content.addLine("+7000");
        assertEquals(140 - 23 + "https://example.com/a-rather-long-address".length(), content.getMessage().length());
        assertTrue(content.getMessage().endsWith("x" + "https://example.com/a-rather-long-address"));

        content = new ShareContentTwitter();
        content.addLine("Hotel");
        // A forced entry that is not a web address does not appear in the message, while the
        // unforced link and the picture path both survive.
        content.addLink("@hotel", true);
        content.addLink("http://example.com", false);
        content.setPicture("/pic.png");
        assertEquals("Hotel\nhttp://example.com", content.getMessage());
        assertEquals("/pic.png", content.getPicturePath());
    }
}
