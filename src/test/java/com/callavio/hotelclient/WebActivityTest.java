/*
 * Opens the web link module (type 13) and the booking module (type 16) from their home tiles. Type
 * 13 loads its page in the app's WebView, while type 16 sends the link to the browser and closes
 * when the browser returns. Expected URLs are built from the "hotel.server.address" system
 * property.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.callavio.hotelinpocket_megapolis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web link (type 13) and booking (type 16) modules opened from their home tiles. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test // type 13: the inner link loads in the WebView, the title shows "module - page"
    public void innerLinkLoadsInTheWebView() {
        app.host.launchApp();

        Activity web = app.openModule(13);

        WebView view = (WebView) web.findViewById(R.id.web_view);
        assertEquals(System.getProperty("hotel.server.address") + "/page.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
        // Plays the WebChromeClient title callback; the action bar then joins the module name and
        // the page title with " - ".
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Welcome");
        assertEquals("Our website - Welcome", web.getActionBar().getTitle().toString());
    }

    @Test // type 16: the external link opens the browser with the language argument; its return closes the screen
    public void bookingOpensTheBrowserWithTheLanguageAndClosesOnReturn() {
        app.host.launchApp();

        Activity web = app.openModule(16);

        // The browser intent is the first outside intent; its query carries the hotel id and the
        // language code.
        Intent browser = app.host.external().get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(System.getProperty("hotel.server.address") + "/book.html?hotel=42&lang=en", browser.getDataString());
        // Drives the activity by hand through pause, stop, restart and start, as when the browser
        // covers it and then leaves. The result is delivered before resume, in the order the
        // framework uses.
        Instrumentation system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        system.callActivityOnPause(web);
        system.callActivityOnStop(web);
        system.callActivityOnRestart(web);
        system.callActivityOnStart(web);
        shadowOf(web).receiveResult(browser, Activity.RESULT_CANCELED, null);
        system.callActivityOnResume(web);
        // Returning from the browser closes the booking screen, leaving home on top. The count of
        // one shows that resume did not open the browser again.
        assertTrue(app.host.settle() instanceof HomeScreenActivity);
        assertEquals(1, app.host.external().size());
    }
}
