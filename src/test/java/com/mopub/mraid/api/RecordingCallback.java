package com.mopub.mraid.api;

import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Records what Api hands back, and whether it came on the main thread. */
class RecordingCallback implements Api.Callback {
    static final String KEY = "000102030405060708090a0b0c0d0e0f";
    static final String IV = "0f0e0d0c0b0a09080706050403020100";

    Api.AdResponse response;
    MoPubErrorCode error;
    boolean onMainThread;

    @Override
    public void onSuccess(Api.AdResponse ad) {
        response = ad;
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void onFailed(MoPubErrorCode errorCode) {
        error = errorCode;
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    /** Idles the main looper until a callback came, for at most ten seconds. */
    RecordingCallback await() throws InterruptedException {
        for (int i = 0; i < 200 && response == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return this;
    }

    /** A full set of valid load params aimed at url. */
    static Map<String, String> params(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("pubid", "pub-7");
        params.put("channel", "store");
        params.put("url", url);
        params.put("app_id", "app-7");
        params.put("type", "interstitial");
        params.put("ad_id", "ad-42");
        params.put("ad_size", "300x250");
        params.put("key", KEY);
        params.put("iv", IV);
        return params;
    }
}
