/*
 * A Runnable that keeps one ad request's ten arguments and its callback. When run, it calls
 * Api.fetchAd synchronously on whatever thread runs it, then reports the outcome through
 * Api.notifySuccess or Api.notifyFailed. Any Throwable from the fetch, errors included, becomes
 * the single code SERVER_ERROR.
 */
package pub.internal;

import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mraid.api.Api;

public class AdLoadTask implements Runnable {
    private final Context context;
    private final String pubId;
    private final String channel;
    private final String url;
    private final String appId;
    private final String adType;
    private final String adId;
    private final String adSize;
    private final String aesKey;
    private final String aesIv;
    private final Api.Callback cb;

    public AdLoadTask(Context context, String pubId, String channel, String url, String appId, String adType,
                      String adId, String adSize, String aesKey, String aesIv, Api.Callback cb) {
        this.context = context;
        this.pubId = pubId;
        this.channel = channel;
        this.url = url;
        this.appId = appId;
        this.adType = adType;
        this.adId = adId;
        this.adSize = adSize;
        this.aesKey = aesKey;
        this.aesIv = aesIv;
        this.cb = cb;
    }

    @Override
    public void run() {
        Api.AdResponse response;
        try {
            response = Api.fetchAd(context, pubId, channel, url, appId, adType, adId, adSize, aesKey, aesIv);
        } catch (Throwable t) {
            Api.notifyFailed(cb, MoPubErrorCode.SERVER_ERROR);
            return;
        }
        // notifySuccess sits outside the try, so anything it throws propagates out of run instead
        // of being reported as a failure.
        Api.notifySuccess(cb, response);
    }
}
