/*
 * Installs a Play Store at versionCode 80837300 answering utm_source=first, runs Api.init and
 * idles the main looper so that the referrer connection completes. It then checks what was saved,
 * and that a second check does not query the store again.
 */
package com.mopub.mraid.api;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pub.stubs.PlayStoreStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job: Api.init captures the install referrer from the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    @Test
    public void initSavesReferrerAndKeepsOneAlreadySaved() {
        Application app = RuntimeEnvironment.getApplication();
        new PlayStoreStub("utm_source=first", 1700000000L, 1700000100L).install(app, 80837300);

        Api.init(app);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = app.getSharedPreferences("install_referrer_state", 0);
        assertEquals("utm_source=first", prefs.getString("install_referrer", null));
        // The stub gives seconds, yet the saved values are expected to be 1000 times larger:
        // 1700000000 becomes 1700000000000.
        assertEquals(1700000000000L, prefs.getLong("referrer_click_timestamp_seconds", 0));
        assertEquals(1700000100000L, prefs.getLong("install_begin_timestamp_seconds", 0));
        assertEquals("utm_source=first", Api.getReferrer(app));

        PlayStoreStub second = new PlayStoreStub("utm_source=second", 1L, 2L);
        second.install(app, 80837300);
        Api.checkInstallReferrer(app);
        shadowOf(Looper.getMainLooper()).idle();

        // The second stub replaces the binding but counts zero calls, so once a referrer is saved,
        // checkInstallReferrer is expected not to ask again, and the first referrer stays.
        assertEquals(0, second.calls);
        assertEquals("utm_source=first", Api.getInstallReferrer(app));
    }
}
