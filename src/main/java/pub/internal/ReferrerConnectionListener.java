/*
 * Handles the Install Referrer setup result for one ReferrerClient. On OK it reads the details,
 * hands them to Api.saveInstallReferrerInfo with the stored context, and closes the connection.
 */
package pub.internal;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.mopub.mraid.api.Api;

public class ReferrerConnectionListener implements InstallReferrerStateListener {
    private final ReferrerClient client;
    private final Context context;

    public ReferrerConnectionListener(ReferrerClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        if (responseCode != InstallReferrerResponse.OK) {
            return;
        }
        // Read and save failures are swallowed, and the finally still ends the connection either
        // way.
        try {
            Api.saveInstallReferrerInfo(context, client.getInstallReferrer());
        } catch (Exception e) {
            // Ignore
        } finally {
            client.endConnection();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
