/*
 * Runs the path from a saved referrer to a delivered ad. After Api.init runs with a Play Store
 * answering utm_source=load, Api.load sends RecordingCallback's params to AdServerStub. The test
 * checks both the response handed to onSuccess and the decrypted body the server recorded.
 */
package com.mopub.mraid.api;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pub.stubs.AdServerStub;
import pub.stubs.PlayStoreStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: Api.load sends the params and device facts to the ad server and hands its ad back on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class LoadAdTest {
    @Test
    public void loadDeliversServersAdOnMainThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PlayStoreStub("utm_source=load", 1L, 2L).install(app, 80837300);
        Api.init(app);
        shadowOf(Looper.getMainLooper()).idle();

        try (AdServerStub server = new AdServerStub(RecordingCallback.KEY, RecordingCallback.IV)) {
            RecordingCallback cb = new RecordingCallback();
            Api.load(app, RecordingCallback.params(server.url()), cb);
            cb.await();

            assertNull(cb.error);
            // RecordingCallback sets this from Looper.myLooper at callback time, so the test fails
            // if onSuccess runs on any other thread.
            assertTrue(cb.onMainThread);
            assertEquals("ok", cb.response.getStatus());
            // AdServerStub derives these values from the request: ad-42 was the params' ad_id, so
            // url and impression_url end in ad-42, and timeout is the stub's fixed 30000.
            assertEquals(server.url() + "ad/ad-42", cb.response.getData().getUrl());
            assertEquals(30000L, cb.response.getData().getTimeout());
            assertEquals(server.url() + "impression/ad-42", cb.response.getData().getImpression_url());

            JSONObject sent = server.lastRequest();
            assertEquals("pub-7", sent.getString("pubid"));
            assertEquals("store", sent.getString("channel"));
            // Two params are renamed on the wire: app_id goes out as ad_app_id, and type as
            // ad_type.
            assertEquals("app-7", sent.getString("ad_app_id"));
            assertEquals("interstitial", sent.getString("ad_type"));
            assertEquals("ad-42", sent.getString("ad_id"));
            assertEquals("300x250", sent.getString("ad_size"));
            assertEquals(app.getPackageName(), sent.getString("pkgname"));
            assertEquals("android", sent.getString("os"));
            assertEquals(3, sent.getInt("sdk_vercode"));
            // gp is expected to be the Play Store versionCode installed above, and both referrer
            // fields to hold the value init saved.
            assertEquals(80837300, sent.getInt("gp"));
            assertEquals("utm_source=load", sent.getString("install_referrer"));
            assertEquals("utm_source=load", sent.getString("referrer"));
        }
    }
}
