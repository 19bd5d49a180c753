/*
 * Defers one onSuccess call: it holds a callback and a response, and each run delivers that
 * response on the running thread.
 */
package pub.internal;

import com.mopub.mraid.api.Api;

public class SuccessCallbackRunnable implements Runnable {
    private final Api.Callback cb;
    private final Api.AdResponse resp;

    public SuccessCallbackRunnable(Api.Callback cb, Api.AdResponse resp) {
        this.cb = cb;
        this.resp = resp;
    }

    @Override
    public void run() {
        cb.onSuccess(resp);
    }
}
