/*
 * Drives three ways for Api.load to fail, each expected to end in onFailed with SERVER_ERROR: a
 * server that cannot decrypt the request, a server that answers plain text, and a device with no
 * active network. The load helper waits through RecordingCallback.await, so a null error means no
 * callback came within about ten seconds.
 */
package com.mopub.mraid.api;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.mopub.mobileads.MoPubErrorCode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import pub.stubs.AdServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job: Api.load reports SERVER_ERROR when the fetch fails. */
@RunWith(RobolectricTestRunner.class)
public class LoadFailureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MoPubErrorCode load(String url) throws Exception {
        RecordingCallback cb = new RecordingCallback();
        Api.load(app, RecordingCallback.params(url), cb);
        return cb.await().error;
    }

    @Test
    public void httpErrorStatusFails() throws Exception {
        // The stub holds a different key from the params' KEY, so its decrypt fails, it answers
        // 400, and lastRequest stays null.
        try (AdServerStub server = new AdServerStub("ffeeddccbbaa99887766554433221100", RecordingCallback.IV)) {
            assertEquals(MoPubErrorCode.SERVER_ERROR, load(server.url()));
            assertNull(server.lastRequest());
        }
    }

    @Test
    public void replyNotEncryptedWithTheKeyFails() throws Exception {
        // A bare JDK server on a free port answers 200 with unencrypted text, so the failure must
        // come from reading the reply.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "not encrypted with the key".getBytes("utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(MoPubErrorCode.SERVER_ERROR, load("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noActiveNetworkFailsWithoutRequest() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the test expects the load to fail before any request
        // reaches the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        try (AdServerStub server = new AdServerStub(RecordingCallback.KEY, RecordingCallback.IV)) {
            assertEquals(MoPubErrorCode.SERVER_ERROR, load(server.url()));
            assertNull(server.lastRequest());
        }
    }
}
