/*
 * Exposes one shared instance, created at class load, whose getReferrer returns
 * Api.getInstallReferrer for the given context and keeps no state of its own.
 */
package pub.internal;

import android.content.Context;

import com.mopub.mraid.api.Api;

public class ReferrerProvider {
    private static final ReferrerProvider instance = new ReferrerProvider();

    public static ReferrerProvider getInstance() {
        return instance;
    }

    public String getReferrer(Context context) {
        return Api.getInstallReferrer(context);
    }
}
