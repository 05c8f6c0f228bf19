/*
 * Opens the FAQ module from its home tile and checks its expandable list. Each question shows as
 * its number followed by its text. A tap on a question adds its answer and image below it, and a
 * second tap removes them. The same rows must come back after the list's fragment is covered and
 * popped from the back stack. Every test runs against a fresh copy of the server data, and the
 * server is stopped afterwards.
 */
package com.callavio.hotelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.callavio.hotelinpocket_megapolis.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FAQ (type 15): the numbered questions of the current language, each opening its answer. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The tile lists the numbered questions; a tap opens the answer with its image, a second tap closes it. */
    @Test
    public void tileListsTheQuestionsAndATapOpensTheAnswer() {
        app.host.launchApp();
        Activity faq = app.openModule(15);
        assertTrue(faq instanceof FaqActivity);
        ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.faqs_list);
        // Each question row yields two texts, its number and then its question, in layout order.
        List<String> questions = Arrays.asList("1", "When is breakfast?", "2", "Is there parking?");
        assertEquals(questions, AppTestSupport.texts(list));

        // Child 1 and position 1 are the second question. Its answer row is inserted after it as
        // child 2, which the image lookup below relies on.
        list.performItemClick(list.getChildAt(1), 1, 0);
        app.host.settle();
        assertEquals(Arrays.asList("1", "When is breakfast?", "2", "Is there parking?", "Yes, underground, for guests only."),
                AppTestSupport.texts(list));
        ImageView image = (ImageView) list.getChildAt(2).findViewById(R.id.faq_answer_image);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // The same row and position collapse the group again, so only the four question texts
        // remain.
        list.performItemClick(list.getChildAt(1), 1, 0);
        app.host.settle();
        assertEquals(questions, AppTestSupport.texts(list));
    }

    /** The questions show again when the list comes back from the back stack. */
    @Test
    public void questionsShowAgainWhenTheListIsBackFromTheBackStack() {
        app.host.launchApp();
        Activity faq = app.openModule(15);
        // Replacing the list's container with an empty fragment and popping it back makes the list
        // fragment build its view again.
        app.coverAndReturn(faq, R.id.pane_list);
        assertEquals(Arrays.asList("1", "When is breakfast?", "2", "Is there parking?"),
                AppTestSupport.texts(faq.findViewById(R.id.faqs_list)));
    }
}
