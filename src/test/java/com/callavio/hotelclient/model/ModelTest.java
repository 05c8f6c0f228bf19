/*
 * Checks two model rules: equal language descriptors collapse in a HashSet, and the notification
 * logo loader returns null when the served bytes are not an image. Native graphics mode makes
 * bitmap decoding really parse the bytes, so the null case is meaningful.
 */
package com.callavio.hotelclient.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.callavio.hotelclient.transfer.ServerBridge;
import com.callavio.stubs.HotelServer;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Rules of the model classes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelTest {

    private static ContentLanguageDescriptor language(int id, String name) {
        ContentLanguageDescriptor ld = new ContentLanguageDescriptor();
        ld.setLanguageId(id);
        ld.setLanguageName(name);
        return ld;
    }

    @Test
    public void equalLanguageDescriptorsCountOnceInASet() {
        // Of three descriptors, two share id and name; a size of 2 needs both equals and hashCode
        // to agree on them.
        HashSet<ContentLanguageDescriptor> set = new HashSet<>(Arrays.asList(language(1, "English"), language(1, "English"), language(2, "Deutsch")));

        assertEquals(2, set.size());
    }

    /** The notification logo is the hotel logo scaled to 64 dp, or null when the server's answer is not an image. */
    @Test
    public void notificationLogoIsNullForBytesThatAreNoImage() throws Exception {
        // The server serves the files under stubs/hotel-server/data; start(0) takes a free port
        // and returns the base URL.
        HotelServer server = new HotelServer(new File("stubs/hotel-server/data"), "YOUR_SECRET_KEY");
        String base = server.start(0);
        // The finally block stops the server even when an assertion fails.
        try {
            ServerBridge bridge = new ServerBridge(RuntimeEnvironment.getApplication(), base);
            HotelBasicInfo info = new HotelBasicInfo();

            info.setHotelLogo(new URL(base + "/img/logo.png"));
            assertNotNull(info.loadAndDecodeHotelLogoForNotification(bridge));

            // An HTML page downloads fine but does not decode as an image, so the loader returns
            // null.
            info.setHotelLogo(new URL(base + "/page.html"));
            assertNull(info.loadAndDecodeHotelLogoForNotification(bridge));
        } finally {
            server.stop();
        }
    }
}
