/*
 * Opens the useful phone numbers module (tile type 6) from the home screen and checks the listed
 * rows and the call icon. The host records intents for other apps in its external list, which is
 * how a placed call is seen.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.ListView;

import com.callavio.hotelinpocket_megapolis.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Useful phone numbers (type 6). */
@RunWith(RobolectricTestRunner.class)
public class UsefulPhoneNumbersTest {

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
     * getChildAt counts the row views laid out on screen, not adapter positions, so row must be a
     * visible row.
     */
    private View callIcon(Activity phones, int row) {
        return ((ListView) phones.findViewById(R.id.phones_list)).getChildAt(row).findViewById(R.id.phones_icon);
    }

    // The tile lists the phones; the call icon of a callable number places the call.
    @Test
    public void tileListsThePhonesAndTheCallIconCalls() {
        app.host.launchApp();
        Activity phones = app.openModule(6);

        assertTrue(phones instanceof UsefulPhoneNumbersActivity);
        assertEquals("Useful numbers", phones.getActionBar().getTitle());
        // Each phone gives three texts in row order: its name, its number and its note.
        assertEquals(Arrays.asList("Reception", "+74951234567", "24 h", "Room service", "105", "Internal"),
                AppTestSupport.texts(phones.findViewById(R.id.phones_list)));
        callIcon(phones, 0).performClick();
        app.host.settle();
        assertEquals(1, app.host.external().size());
        // The call uses ACTION_CALL with a tel: URI built from the row's number.
        assertEquals(Intent.ACTION_CALL, app.host.external().get(0).getAction());
        assertEquals("tel:+74951234567", app.host.external().get(0).getDataString());
    }

    // A number that is not callable shows no call icon and a tap on its place calls nothing.
    @Test
    public void nonCallableNumberHasNoCallAction() {
        app.host.launchApp();
        Activity phones = app.openModule(6);

        // getCurrent picks the background drawable for the icon's present state. A transparent one
        // is how "no call icon" shows on the non-callable row.
        assertNotEquals(PixelFormat.TRANSPARENT, callIcon(phones, 0).getBackground().getCurrent().getOpacity());
        assertEquals(PixelFormat.TRANSPARENT, callIcon(phones, 1).getBackground().getCurrent().getOpacity());
        callIcon(phones, 1).performClick();
        app.host.settle();
        // The tap on the non-callable row must produce no outside intent at all.
        assertTrue(app.host.external().isEmpty());
    }
}
