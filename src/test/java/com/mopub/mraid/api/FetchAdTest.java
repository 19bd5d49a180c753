/*
 * Calls Api.fetchAd directly, with positional arguments and no callback, and checks the returned
 * response against what AdServerStub builds. It expects msg "success" and a url made of the server
 * base, "ad/" and the ad_id the server read from the request, here ad-9.
 */
package com.mopub.mraid.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pub.stubs.AdServerStub;

import static org.junit.Assert.assertEquals;

/** Job: Api.fetchAd returns the server's ad on the calling thread. */
@RunWith(RobolectricTestRunner.class)
public class FetchAdTest {
    @Test
    public void fetchAdReturnsServersAd() throws Exception {
        try (AdServerStub server = new AdServerStub(RecordingCallback.KEY, RecordingCallback.IV)) {
            Api.AdResponse response = Api.fetchAd(RuntimeEnvironment.getApplication(), "pub-7", "store",
                    server.url(), "app-7", "banner", "ad-9", "320x50", RecordingCallback.KEY, RecordingCallback.IV);

            assertEquals("success", response.getMsg());
            assertEquals(server.url() + "ad/ad-9", response.getData().getUrl());
            assertEquals("ad-9", server.lastRequest().getString("ad_id"));
        }
    }
}
