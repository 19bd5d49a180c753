/*
 * Checks that Api.load reports bad input through onFailed with SERVER_ERROR. The first case is a
 * null map. Then each of the nine keys in RecordingCallback.params is set in turn to null and to
 * empty, making 18 loads in all, each on a fresh map with the other eight keys valid.
 */
package com.mopub.mraid.api;

import android.app.Application;

import com.mopub.mobileads.MoPubErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import pub.stubs.AdServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job: Api.load rejects a null map and each required param that is missing or empty, sending nothing. */
@RunWith(RobolectricTestRunner.class)
public class BadParamsTest {
    @Test
    public void nullParamsFail() throws Exception {
        RecordingCallback cb = new RecordingCallback();
        Api.load(RuntimeEnvironment.getApplication(), null, cb);
        assertEquals(MoPubErrorCode.SERVER_ERROR, cb.await().error);
    }

    @Test
    public void eachMissingOrEmptyParamFailsWithoutRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (AdServerStub server = new AdServerStub(RecordingCallback.KEY, RecordingCallback.IV)) {
            for (String name : RecordingCallback.params(server.url()).keySet()) {
                for (String value : new String[]{null, ""}) {
                    Map<String, String> params = RecordingCallback.params(server.url());
                    params.put(name, value);
                    RecordingCallback cb = new RecordingCallback();
                    Api.load(app, params, cb);
                    // The key name is the assertion message, so a failure says which param was let
                    // through.
                    assertEquals(name, MoPubErrorCode.SERVER_ERROR, cb.await().error);
                }
            }
            // A single check after all 18 loads: if the server had decoded any of them,
            // lastRequest would hold its body.
            assertNull(server.lastRequest());
        }
    }
}
