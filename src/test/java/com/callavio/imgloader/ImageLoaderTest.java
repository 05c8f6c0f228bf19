/*
 * Checks that ImageAsset survives a JSON round trip with a null meta name, and that ImageFetcher
 * gives up on a server that stalls mid-body. The second test plays the server on a raw loopback
 * socket, so it decides exactly which bytes are sent.
 */
package com.callavio.imgloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image descriptor's JSON form and the image download. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void assetWithoutMetaNameSurvivesTheJsonRoundTrip() throws Exception {
        ImageAsset asset = new ImageAsset(new URL("http://127.0.0.1/img/a.png"), "item", "image", null, 206, 120, 80, 0L);

        ImageAsset back = new ImageAsset(new JSONObject(asset.toJson()));

        // The meta name must come back as null, not as text; toString then compares the remaining
        // fields.
        assertNull(back.getMetaName());
        assertEquals(asset.toString(), back.toString());
    }

    /** A server that sends the headers and a little of the body, then stalls, does not hold the worker forever. */
    @Test(timeout = 60000)
    public void downloadFromAStalledServerGivesUp() throws Exception {
        // Port 0 takes a free port; the socket is bound to loopback with a backlog of one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ImageAsset asset = new ImageAsset(
                    new URL("http://127.0.0.1:" + server.getLocalPort() + "/img/a.png"), null, null, null, 0, 0, 0, 0L);
            ImageFetcher fetcher = new ImageFetcher(RuntimeEnvironment.getApplication(), null, null);
            // The download blocks, so it runs on a worker while the test thread serves the socket.
            Thread worker = new Thread(() -> fetcher.loadAndDecodeBitmapToRealSize(asset));
            worker.start();
            try (Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                // The headers promise 1000 bytes but only 10 follow. The connection then stays
                // open with nothing more sent.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes("US-ASCII"));
                out.flush();
                // The worker must return within 45 seconds, so the fetcher has to give up on the
                // stalled read before then. The 60-second test timeout covers a hang.
                worker.join(45000);
                assertFalse(worker.isAlive());
            }
        }
    }
}
