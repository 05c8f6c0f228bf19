/*
 * Opens the single-image module and the gallery from their home tiles and checks what they show.
 * For the image, that is the decoded bitmap, the title and description, and the share action. For
 * the gallery, a swipe and a thumbnail tap must each move the pager and update the title.
 * swipeLeft feeds made-up touch events to the pager, and primaryPage picks the page view flagged
 * as primary.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.widgets.GalleryPageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The single image (type 14) and the gallery (type 8) opened from their home tiles. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test // type 14: the image, its title and description, and the share action (module 114 is shared by 11/12)
    public void imageTileShowsTheImageAndItsTitle() {
        app.host.launchApp();

        Activity shown = app.openModule(14);

        GalleryPageView image = (GalleryPageView) shown.findViewById(R.id.gallery_big_image);
        assertEquals(120, image.getDecodedBitmap().getWidth());
        assertEquals("Ground floor", ((TextView) shown.findViewById(R.id.gallery_title)).getText().toString());
        assertTrue(AppTestSupport.texts(shown.getWindow().getDecorView()).contains("Lobby, bar and restaurant."));
        // A RoboMenu lets the test build the options menu itself and read an item's visibility
        // without an action bar.
        Menu menu = new RoboMenu(shown);
        shown.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_share_activity).isVisible());
    }

    @Test // type 8: the first image, then a swipe and a thumbnail tap change the page and its title
    public void galleryShowsTheFirstImageAndSwipeAndThumbnailChangeIt() {
        app.host.launchApp();
        Activity gallery = app.openModule(8);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
        TextView title = (TextView) gallery.findViewById(R.id.gallery_title);
        assertEquals("Lobby", title.getText().toString());
        // The pager keeps neighbouring pages as children, so the current page is picked by its
        // primary flag, not by child index.
        assertEquals(120, primaryPage(pager).getDecodedBitmap().getWidth());

        swipeLeft(pager);
        app.host.settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Terrace", title.getText().toString());
        assertEquals(120, primaryPage(pager).getDecodedBitmap().getWidth());

        AdapterView<?> thumbs = (AdapterView<?>) gallery.findViewById(R.id.gallery_previews);
        // A tap on thumbnail 0 must bring the pager back to the first image and its title.
        thumbs.performItemClick(thumbs.getChildAt(0), 0, 0);
        app.host.settle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Lobby", title.getText().toString());
    }

    private static GalleryPageView primaryPage(ViewPager pager) {
        // Every child is cast to GalleryPageView, so the pager must hold only those. If no child
        // is primary, null is returned and the caller's width check throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((GalleryPageView) pager.getChildAt(i)).isPrimary()) {
                return (GalleryPageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    private static void swipeLeft(View view) {
        // The gesture starts at 90% of the width at mid-height and moves left 8% of the width
        // every 10 ms for ten steps, then lifts at 10% after 110 ms. On a pager 1000 px wide, for
        // example, it goes down at 900, moves through 820, 740 and on to 100, and lifts at 100.
        // The asserts then expect page 1.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float x = view.getWidth() * 0.9f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * view.getWidth() * 0.08f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - view.getWidth() * 0.8f, y, 0));
    }
}
