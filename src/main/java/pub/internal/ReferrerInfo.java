/*
 * Forwards each getter to one ReferrerDetails from the Install Referrer library: the referrer
 * string, and the click and install-begin times, which that library gives in seconds.
 */
package pub.internal;

import com.android.installreferrer.api.ReferrerDetails;

public class ReferrerInfo {
    private final ReferrerDetails details;

    public ReferrerInfo(ReferrerDetails details) {
        this.details = details;
    }

    public String getInstallReferrer() {
        return details.getInstallReferrer();
    }

    public long getReferrerClickTimestampSeconds() {
        return details.getReferrerClickTimestampSeconds();
    }

    public long getInstallBeginTimestampSeconds() {
        return details.getInstallBeginTimestampSeconds();
    }
}
