/*
 * Defers one onFailed call: it holds a callback and a code, and each run calls onFailed with that
 * code on the running thread.
 */
package pub.internal;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mraid.api.Api;

public class FailureCallbackRunnable implements Runnable {
    private final Api.Callback cb;
    private final MoPubErrorCode code;

    public FailureCallbackRunnable(Api.Callback cb, MoPubErrorCode code) {
        this.cb = cb;
        this.code = code;
    }

    @Override
    public void run() {
        cb.onFailed(code);
    }
}
