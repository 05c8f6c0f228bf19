/*
 * Robolectric tests, run with native graphics, that build the widgets in a bare activity and check
 * their drawing, measuring, visibility and text state. Tests with background work call settle(),
 * which advances the main looper until the AsyncTask pool has stayed idle for a while. Tests that
 * only wait for layout or animations call idle(), which advances the looper clock by a fixed time.
 * setUp gives each test a fresh activity, so no widget state carries over between tests.
 */
package com.callavio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/** The widgets on their own, in a plain activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private Activity activity;

    /**
     * JUnit runs this before every test, and setup() takes the activity through create, start,
     * resume and visible, so views can be attached and laid out at once.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until no AsyncTask has worked for a while. */
    private static void settle() throws InterruptedException {
        // Each round sleeps 10 ms of real time so the background threads can work, then runs 10 ms
        // of looper time so their posted results are delivered. quiet counts rounds in a row with
        // no busy pool thread and drops back to 0 whenever one is busy. The loop stops after 10
        // quiet rounds (about 100 ms) or, as a cap, after 1000 rounds (about 10 s), so a task that
        // never ends cannot hang the test.
        for (int quiet = 0, t = 0; quiet < 10 && t < 1000; t++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // getActiveCount is only approximate, so a single idle reading would not show that the
            // pool is done; that is why ten quiet rounds in a row are needed.
            quiet = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 ? 0 : quiet + 1;
        }
    }

    /**
     * Writes a fully transparent 8x6 ARGB bitmap as PNG into a new temp file, which is deleted
     * when the JVM exits, and returns it for the image-loading tests.
     */
    private File pngFile() throws Exception {
        File f = File.createTempFile("widget", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test // a quarter ring drawn with bounds away from 0,0 stays on its circle
    public void arcSegmentIsDrawnAroundTheBoundsCentre() {
        ArcShapeDrawable arc = new ArcShapeDrawable();
        arc.setColor(Color.BLACK);
        arc.setSweep(90);
        // With these bounds the circle's centre is 150,150 and not the canvas origin, so an arc
        // drawn around 0,0 would miss both pixels checked below.
        arc.setBounds(100, 100, 200, 200);
        // A new bitmap starts with every pixel 0 (transparent), which the second assertion relies
        // on for the area outside the quarter ring.
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        arc.draw(new Canvas(bmp));

        assertEquals(Color.BLACK, bmp.getPixel(181, 181)); // in the ring, below right of the centre 150,150
        assertEquals(0, bmp.getPixel(144, 100));           // above the centre, outside the quarter
    }

    @Test
    public void checkedImageViewKeepsItsCheckableState() throws Exception {
        // from a layout: checkable="false" hides the boxes
        CheckedImageView fromLayout = new CheckedImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.checkable, "false").build());
        assertEquals(View.GONE, fromLayout.findViewById(R.id.checked_image_view_cb_left).getVisibility());
        assertEquals(View.GONE, fromLayout.findViewById(R.id.checked_image_view_cb_right).getVisibility());

        // a second file set before the first has loaded
        CheckedImageView view = new CheckedImageView(activity);
        File png = pngFile();
        // The second call comes before the first load can finish. The assertions after settle()
        // check that the overlapping loads still leave the view checkable with its left box
        // visible.
        view.setImageFile(png);
        view.setImageFile(png);
        settle();
        assertTrue(view.isCheckable());
        assertEquals(View.VISIBLE, view.findViewById(R.id.checked_image_view_cb_left).getVisibility());
    }

    @Test
    public void expandableTextViewSettersAndHeights() {
        ExpandableTextView view = new ExpandableTextView(activity);
        // A fixed width of 300 px means line wrapping, and so every height compared below, depends
        // only on the text.
        activity.setContentView(view, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = (TextView) view.findViewById(R.id.exp_text_view_text);
        // medium is 30 copies of "word " (150 characters) and longText is 10 copies of medium
        // (1500 characters).
        StringBuilder medium = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            medium.append("word ");
        }
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            longText.append(medium);
        }

        view.setText("short");
        // Advancing the looper lets the layout pass, and any height animation, run before the
        // height is read.
        idle(300);
        int oneLine = text.getHeight();
        view.setText(medium);
        idle(300);
        int mediumHeight = text.getHeight();
        // More than twice the one-line height, so the medium text must wrap onto more than two
        // lines at this width.
        assertTrue(mediumHeight > 2 * oneLine);

        // header and footer setters after construction
        assertEquals(View.VISIBLE, view.findViewById(R.id.exp_text_view_footer).getVisibility());
        view.setHeaderVisible(false);
        view.setFooterVisible(false);
        assertEquals(View.GONE, view.findViewById(R.id.exp_text_view_header).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.exp_text_view_footer).getVisibility());

        // long text collapsed and expanded with animation, then the medium text again
        view.setText(longText);
        idle(300);
        // Each change gets 1000 ms of looper time so the collapse and expand animations can
        // finish; once expanded, the long text must end up taller than twice the medium height.
        view.setCollapsed(true);
        idle(1000);
        view.setCollapsed(false);
        idle(1000);
        assertTrue(text.getHeight() > 2 * mediumHeight);
        view.setText(medium);
        idle(300);
        // Going back to the medium text must restore exactly the earlier height, so nothing from
        // the collapsed or expanded state may stay in the text view's size.
        assertEquals(mediumHeight, text.getHeight());

        // collapsed, then text that fits
        view.setCollapsed(true);
        idle(1000);
        view.setText("short");
        idle(300);
        // Short text set while collapsed must come back to the one-line height measured at the
        // start.
        assertEquals(oneLine, text.getHeight());
    }

    /**
     * Unlike settle, this only moves the main looper's clock forward by ms and does not wait for
     * background threads. That suits layout and animations, but not AsyncTask work.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test // a decode cancelled by release or setData(null) leaves no placeholder behind
    public void galleryPageViewCancelledDecodeLeavesThePageAlone() throws Exception {
        GalleryPageView page = new GalleryPageView(activity);
        activity.setContentView(page);
        ImageAsset asset = new ImageAsset(new java.net.URL("http://localhost/a.png"), "item", "image", "a", 0, 8, 6, 0);
        asset.setLocalPath(pngFile().getAbsolutePath());

        page.setData(asset);
        // release comes straight after setData, before the decode can finish. No bitmap may
        // remain, and the loading flag must be cleared.
        page.release();
        settle();
        assertNull(page.getDecodedBitmap());
        assertTrue(!page.isImageLoading());

        page.setData(asset);
        // setData(null) replaces a pending decode; its result must be dropped and the image view
        // left gone.
        page.setData(null);
        settle();
        assertNull(page.getDecodedBitmap());
        assertEquals(View.GONE, page.findViewById(R.id.gallery_page_image).getVisibility());
    }

    @Test
    public void letterSpacingTextViewText() {
        LetterSpacingTextView view = new LetterSpacingTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "abc").build());
        assertEquals("abc", view.getText().toString());
        assertEquals(5, view.length()); // "a b c" with one no-break space in each gap

        // null must give an empty text rather than a null one, so the toString call below works.
        view.setText(null);
        assertEquals("", view.getText().toString());
    }

    @Test
    public void pinEditTextFromCode() {
        PinEditText pin = new PinEditText(activity);
        // A view built from code, with no attribute set, must record the pressed digit straight
        // away.
        pin.onKeyPressed(4);
        assertEquals("4", pin.getPinCode());
    }

    @Test // a scrolling parent measures with UNSPECIFIED and size 0
    public void multiDotesLineHasHeightInScrollingParent() {
        MultiDotesLine line = new MultiDotesLine(activity);
        line.setPadding(0, 2, 0, 2);
        line.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The view must take its own height, 5 px with 2 px of padding above and below, rather
        // than the 0 offered by the spec.
        assertEquals(5, line.getMeasuredHeight());
    }

    @Test // setText while an animated change still fades the view out
    public void crossFadeTextViewSetTextStopsTheFade() {
        CrossFadeTextView view = new CrossFadeTextView(activity);
        activity.setContentView(view);
        view.setTextAnimated("first");
        // setText comes while the animated change from setTextAnimated is still running.
        view.setText("second");
        idle(2000);
        TextView shown = (TextView) view.getChildAt(1);
        assertEquals("second", shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());
        // After 2000 ms the second child must show the plain text, visible and at full alpha 1, so
        // setText has to end the fade.
        assertEquals(1.0f, shown.getAlpha(), 0.0f);
    }

    @Test // the deprecated setter also keeps the rings over the caller's background
    public void ringProgressViewDeprecatedBackgroundKeepsTheRings() {
        RingProgressView view = new RingProgressView(activity);
        ColorDrawable red = new ColorDrawable(Color.RED);
        view.setBackgroundDrawable(red);
        LayerDrawable layers = (LayerDrawable) view.getBackground();
        // The background becomes a three-layer LayerDrawable. The == check below tests identity,
        // so the bottom layer must be the very ColorDrawable passed in, not a copy of it.
        assertEquals(3, layers.getNumberOfLayers());
        assertTrue(layers.getDrawable(0) == red);
    }
}
