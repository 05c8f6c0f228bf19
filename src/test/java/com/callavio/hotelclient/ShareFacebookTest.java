/*
 * Tests the share-to-Facebook screen reached from the share menu of a room's or an offer's
 * details. The tests check the prefilled editable message and whether a picture or a link is
 * shown, then read what was posted from the static Request.POSTED list of bundles. They also cover
 * logout, the empty-message dialog, and a screen rebuilt from saved state that must post only
 * once. Both Session and Request.POSTED are static, so setUp clears them before each test.
 * ShareTwitterTest's static helpers do the menu steps to reach the share screen.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.callavio.hotelclient.social.ShareActivityFacebook;
import com.callavio.hotelinpocket_megapolis.R;
import com.facebook.Request;
import com.facebook.Session;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Share to Facebook (#14): a room's or offer's share menu leads to the Facebook screen, which posts the message. */
@RunWith(RobolectricTestRunner.class)
public class ShareFacebookTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        // Clearing the active session and the posted list first keeps a login or post from another
        // test out of this test's checks.
        Session.setActiveSession(null);
        Request.POSTED.clear();
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Launch, Rooms, Standard (its one room, Double room, opens): the room's details. */
    private Activity openRoom() {
        app.host.launchApp();
        ListView types = (ListView) app.openModule(2).findViewById(R.id.room_types_list);
        for (int i = 0; i < types.getChildCount(); i++) {
            if (AppTestSupport.texts(types.getChildAt(i)).contains("Standard")) {
                types.performItemClick(types.getChildAt(i), i, types.getItemIdAtPosition(i));
            }
        }
        return app.host.settle();
    }

    // The job: the editable message with the picture, posted as edited, the success toast, then logout clears the session.
    @Test
    public void sharedRoomIsPostedWithItsPicture() {
        Activity details = openRoom();
        // ShareTwitterTest.shareFromDetails picks the given share target from the details screen
        // and returns the share activity left on top.
        Activity share = ShareTwitterTest.shareFromDetails(app, details, R.id.share_facebook);
        assertTrue(share instanceof ShareActivityFacebook);
        EditText editor = (EditText) share.findViewById(R.id.share_edit);
        // The prefill puts the hotel name, the item name and its short text on separate lines.
        assertEquals("Hotel Megapolis\nDouble room\n22 m2, city view", editor.getText().toString());
        assertTrue(share.findViewById(R.id.share_image).isShown());
        // A room with a picture shows the image and hides the link row; the offer test below
        // checks the reverse.
        assertFalse(share.findViewById(R.id.share_link_container).isShown());

        editor.setText(editor.getText() + " #megapolis");
        share.findViewById(R.id.share_button_share).performClick();
        // Posting closes the share screen, leaving the details on top, and exactly one post is
        // recorded.
        assertEquals(details, app.host.settle());
        assertEquals(1, Request.POSTED.size());
        Bundle post = Request.POSTED.get(0);
        // With a picture the post goes to me/photos with the edited message and a file path that
        // must exist on disk.
        assertEquals("me/photos", post.getString("graph_path"));
        assertEquals("Hotel Megapolis\nDouble room\n22 m2, city view #megapolis", post.getString("message"));
        assertTrue(new File(post.getString("file")).isFile());
        assertEquals("Shared on Facebook.", ShadowToast.getTextOfLatestToast());

        share = ShareTwitterTest.shareFromDetails(app, details, R.id.share_facebook);
        // Reopened while logged in, the title carries the account name; after logout and runFor
        // the session is null and the title is the plain one.
        assertEquals("Facebook: hotel.guest", share.getActionBar().getTitle());
        shadowOf(share).clickMenuItem(R.id.action_logout);
        app.host.runFor(600);
        assertNull(Session.getActiveSession());
        assertEquals("Share on Facebook", share.getActionBar().getTitle());
    }

    // An offer without icon opens with its link; an emptied message shows the "no text" dialog and posts nothing.
    @Test
    public void offerWithoutIconPostsItsLinkAndAnEmptyMessageIsRefused() throws Exception {
        // Removes the offer's small icon block from hotel.json, so the offer has no picture to
        // share.
        app.editData("hotel.json", "\"icon_small\":{\"media_meta\":{\"name\":\"offer1_ic.png\",\"size\":216,\"width\":48,"
                + "\"height\":48},\"url\":\"${base}/img/offer1_ic.png\",\"parent_type\":\"item\",\"asset_type\":\"icon_small\","
                + "\"time_loaded\":0},", "");
        Activity share = ShareTwitterTest.shareFromDetails(app, ShareTwitterTest.openOffer(app), R.id.share_facebook);
        assertTrue(share instanceof ShareActivityFacebook);
        // With no picture the link row is shown instead.
        assertTrue(share.findViewById(R.id.share_link_container).isShown());
        EditText editor = (EditText) share.findViewById(R.id.share_edit);

        // An empty message is refused with a "Nothing to share" dialog and nothing is posted; the
        // dialog is dismissed before retrying.
        editor.setText("");
        share.findViewById(R.id.share_button_share).performClick();
        app.host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nothing to share", shadowOf(dialog).getTitle().toString());
        assertTrue(Request.POSTED.isEmpty());
        dialog.dismiss();

        editor.setText("Weekend deal!");
        share.findViewById(R.id.share_button_share).performClick();
        app.host.settle();
        assertEquals(1, Request.POSTED.size());
        Bundle post = Request.POSTED.get(0);
        // Without a picture the post goes to me/feed with the message and a link ending in
        // /page.html, and carries no picture key.
        assertEquals("me/feed", post.getString("graph_path"));
        assertEquals("Weekend deal!", post.getString("message"));
        assertTrue(post.getString("link").endsWith("/page.html"));
        assertFalse(post.containsKey("picture"));
    }

    // Recreated after the process was killed: the item comes back, and a pause while it posts does not post it again.
    @Test
    public void screenRestoredAfterProcessDeathPostsOnce() {
        Activity share = ShareTwitterTest.shareFromDetails(app, openRoom(), R.id.share_facebook);
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        Bundle saved = new Bundle();
        // The state is saved and the session cleared, so the rebuilt screen starts as it would in
        // a new process.
        system.callActivityOnSaveInstanceState(share, saved);
        Session.setActiveSession(null);

        // A new activity is built from the same intent and the saved bundle; the editor must show
        // the room's message again.
        share = Robolectric.buildActivity(ShareActivityFacebook.class, share.getIntent()).setup(saved).get();
        EditText editor = (EditText) share.findViewById(R.id.share_edit);
        assertEquals("Hotel Megapolis\nDouble room\n22 m2, city view", editor.getText().toString());
        share.findViewById(R.id.share_button_share).performClick();
        // A pause and resume while the post is under way must not start a second post: after
        // runFor the screen is finishing and POSTED holds one bundle.
        system.callActivityOnPause(share);
        system.callActivityOnResume(share);
        app.host.runFor(2000);
        assertTrue(share.isFinishing());
        assertEquals(1, Request.POSTED.size());
    }
}
