/*
 * Runs ServerBridge calls against a local HotelServer, started on a free port before each test and
 * stopped after it. The package test chains its calls. It first asks from version 0. It then asks
 * again with the version it got back. Finally it downloads the zip with loadAsset and unpacks it,
 * checking sizes and content against the first response.
 */
package com.callavio.hotelclient.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callavio.hotelclient.transfer.json.CheckHotelPinResponse;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.transfer.json.LoadAssetResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.imgloader.ImageAsset;
import com.callavio.stubs.HotelServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ServerBridge against the hotel server stand-in (stubs/hotel-server) on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerBridgeTest {

    /**
     * The PIN and hotel id must match the hotel in the server's data directory.
     */
    private static final String PIN = "HOTEL_PIN_PLACEHOLDER";
    private static final long HOTEL_ID = 42;

    private HotelServer server;
    private ServerBridge bridge;

    @Before
    public void setUp() throws Exception {
        server = new HotelServer(new File("stubs/hotel-server/data"), "YOUR_SECRET_KEY");
        bridge = new ServerBridge(RuntimeEnvironment.getApplication(), server.start(0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checkHotelPin() {
        CheckHotelPinResponse good = bridge.apiCheckHotelPin(PIN);
        assertTrue(good.wasSucceeded());
        assertEquals(HOTEL_ID, good.getHotelBasicInfo().getHotelId());
        assertEquals("Hotel Megapolis", good.getHotelBasicInfo().getHotelName());
        assertNotNull(good.getHotelLogo());

        CheckHotelPinResponse wrong = bridge.apiCheckHotelPin("0000");
        assertFalse(wrong.wasSucceeded());
        // A wrong PIN fails with result code 3014, the value the test pins.
        assertEquals(3014, wrong.getResultCode());
    }

    @Test
    public void getCompressedPackageAndUnpackIt() throws Exception {
        GetCompressedPackageResponse first = bridge.apiGetCompressedPackage(HOTEL_ID, PIN, 0);
        assertTrue(first.wasSucceeded());
        assertNotNull(first.getZipLink());

        // Asking with the version already held is not a success; it gives code 3017 and no link.
        GetCompressedPackageResponse current = bridge.apiGetCompressedPackage(HOTEL_ID, PIN, first.getContentVersion());
        assertFalse(current.wasSucceeded());
        assertEquals(3017, current.getResultCode());
        assertNull(current.getZipLink());

        // A descriptor with only the URL set is enough for loadAsset to fetch the zip.
        LoadAssetResponse zip = bridge.loadAsset(new ImageAsset(first.getZipLink(), null, null, null, 0, 0, 0, 0L), false, null);
        assertTrue(zip.wasSucceeded());
        // The downloaded byte count must equal the compressed size the server announced.
        assertEquals(first.getCompressSize(), zip.getRawAsset().length);

        String json = AppUtils.unpackZippedPackage(zip.getRawAsset(), first.getContentSize());
        // The content size counts UTF-8 bytes, not characters, so the string is encoded before
        // comparing.
        assertEquals(first.getContentSize(), json.getBytes("UTF-8").length);
        JSONObject hotel = new JSONObject(json).getJSONObject("hotel");
        assertEquals(HOTEL_ID, hotel.getLong("hotel_id"));
        // The unpacked JSON must hold the same hotel id and version the server announced.
        assertEquals(first.getContentVersion(), hotel.getLong("hotel_version"));
    }
}
