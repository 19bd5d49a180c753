/*
 * Installs the Play Store at versionCode 80837299, one below the 80837300 used in the other tests,
 * then runs Api.init and idles the main looper. It expects the stub never to be called and both
 * referrer getters to return null, so nothing was saved.
 */
package com.mopub.mraid.api;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pub.stubs.PlayStoreStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Api.init asks no Play Store older than versionCode 80837300 for the referrer. */
@RunWith(RobolectricTestRunner.class)
public class OldPlayStoreTest {
    @Test
    public void olderPlayStoreSavesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreStub store = new PlayStoreStub("utm_source=old", 1L, 2L);
        store.install(app, 80837299);

        Api.init(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, store.calls);
        assertNull(Api.getInstallReferrer(app));
        assertNull(Api.getReferrer(app));
    }
}
