/*
 * Drives one ad load end to end on a Robolectric device. It installs PlayStoreStub with a referrer
 * and lets Api.init read it, then sends Api.load to a local AdServerStub and prints the request
 * body the server decoded and the answer that came back. Robolectric runs main-looper work only
 * when the looper is idled, so the code idles it after init and on every poll, letting queued
 * callbacks run. The one-slot result array is the only link between the callback and the printing
 * code.
 */
import android.app.Application;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mraid.api.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import pub.stubs.AdServerStub;
import pub.stubs.PlayStoreStub;

import static org.robolectric.Shadows.shadowOf;

// The start: plays the host app under Robolectric, with the Play Store and ad server stand-ins from stubs/.
// Run it with: mvn -q test -Dtest=LoadAdExample [-Dpubid=...] [-Dad_id=...] [-Dreferrer=...]
@RunWith(RobolectricTestRunner.class)
public class LoadAdExample {
    @Test
    public void loadAd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The referrer can be overridden with -Dreferrer, and the two longs are the click and
        // install-begin seconds the stub answers. The tests show versionCode 80837300 being asked
        // for the referrer, while 80837299 is not.
        new PlayStoreStub(System.getProperty("referrer", "utm_source=example&utm_medium=banner"),
                1700000000L, 1700000100L).install(app, 80837300);

        // The server decrypts and encrypts with this hex key and iv, which are copied into the
        // params below so that both ends use the same cipher.
        try (AdServerStub server = new AdServerStub("000102030405060708090a0b0c0d0e0f", "0fcbe43a4a730a4ac6326f793beae681")) {
            Api.init(app);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("referrer saved: " + Api.getInstallReferrer(app));

            Map<String, String> params = new HashMap<>();
            for (String[] param : new String[][]{{"pubid", "pub-1"}, {"channel", "example"}, {"app_id", "app-1"},
                    {"type", "banner"}, {"ad_id", "ad-1"}, {"ad_size", "320x50"}}) {
                params.put(param[0], System.getProperty(param[0], param[1]));
            }
            params.put("url", server.url());
            params.put("key", server.key);
            params.put("iv", server.iv);

            // An anonymous callback can only write through an effectively final local, hence the
            // one-slot array. It ends holding an AdResponse, a MoPubErrorCode, or null if nothing
            // came.
            final Object[] result = new Object[1];
            Api.load(app, params, new Api.Callback() {
                @Override
                public void onSuccess(Api.AdResponse ad) {
                    result[0] = ad;
                }

                @Override
                public void onFailed(MoPubErrorCode errorCode) {
                    result[0] = errorCode;
                }
            });
            // Polls at most 300 times with 50 ms sleeps, about 15 seconds, idling the main looper
            // each time so that a callback posted there can run.
            for (int i = 0; i < 300 && result[0] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("request at the ad server: " + server.lastRequest());
            Object answer = result[0] instanceof Api.AdResponse ? ((Api.AdResponse) result[0]).toJson() : result[0];
            System.out.println("response: " + answer);
        }
    }
}
