/*
 * Thin wrapper over the Install Referrer library's InstallReferrerClient, built through its own
 * Builder. It forwards connect and disconnect and wraps each ReferrerDetails in a ReferrerInfo. In
 * that library, getInstallReferrer works once the listener given to startConnection reports OK,
 * and endConnection then releases the service; ReferrerConnectionListener follows this order.
 */
package pub.internal;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class ReferrerClient {
    private final InstallReferrerClient client;

    private ReferrerClient(InstallReferrerClient client) {
        this.client = client;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(InstallReferrerStateListener listener) {
        client.startConnection(listener);
    }

    public ReferrerInfo getInstallReferrer() throws RemoteException {
        return new ReferrerInfo(client.getInstallReferrer());
    }

    public void endConnection() {
        client.endConnection();
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public ReferrerClient build() {
            return new ReferrerClient(InstallReferrerClient.newBuilder(context).build());
        }
    }
}
