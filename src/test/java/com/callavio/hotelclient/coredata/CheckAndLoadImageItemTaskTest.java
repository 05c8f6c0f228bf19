/*
 * Runs CheckAndLoadImageItemTask on AsyncTask's thread pool, cancels it while it runs, and records
 * the listener callbacks. Only onPreExecute and onCancelled may reach the main thread.
 */
package com.callavio.hotelclient.coredata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.callavio.hotelclient.coredata.task.CheckAndLoadImageItemTask;
import com.callavio.hotelclient.model.ModuleItemImage;
import com.callavio.imgloader.ImageAsset;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The check of an image item before it is shown. */
@RunWith(RobolectricTestRunner.class)
public class CheckAndLoadImageItemTaskTest {

    @Test
    public void aCancelledCheckReportsCancelledNotFinished() throws Exception {
        ModuleItemImage item = new ModuleItemImage(1);
        // The image has both a loopback URL and a local path set, so the task has a file to check.
        ImageAsset image = new ImageAsset(new URL("http://127.0.0.1/img/gal1.png"), "item", "image", "gal1.png", 1, 1, 1, 0L);
        image.setLocalPath("/data/gal1.png");
        item.setImage(image);
        List<String> calls = new ArrayList<>();
        CheckAndLoadImageItemTask task = new CheckAndLoadImageItemTask(null, new CheckAndLoadImageItemTask.OnCheckAndLoadImageItemListener() {
            public void onPreExecute() { calls.add("pre"); }
            public void onPostExecute(ModuleItemImage imageItem) { calls.add("post"); }
            public void onCancelled(ModuleItemImage imageItem) { calls.add("cancelled"); }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
        // The pause lets the background work start before cancel(true) interrupts it.
        Thread.sleep(50);
        task.cancel(true);
        // Polls up to 100 times at 20 ms, about two seconds, and idles the main looper so posted
        // callbacks run. It stops once two calls have arrived.
        for (int i = 0; i < 100 && calls.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The exact list also proves that onPostExecute never ran after the cancel.
        assertEquals(Arrays.asList("pre", "cancelled"), calls);
    }
}
