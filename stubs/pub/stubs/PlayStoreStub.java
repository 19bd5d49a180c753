// Stand-in for the Play Store app on a Robolectric device: it installs com.android.vending at a given
// versionCode and answers the install referrer service (GetInstallReferrerService) with the referrer
// and times it was given for this install. Test code only; the real Play Store cannot be had here.
package pub.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreStub extends IGetInstallReferrerService.Stub {
    public static final String PACKAGE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private final String referrer;
    private final long clickSeconds;
    private final long installBeginSeconds;
    public int calls;

    public PlayStoreStub(String referrer, long clickSeconds, long installBeginSeconds) {
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.installBeginSeconds = installBeginSeconds;
    }

    @Override
    public Bundle c(Bundle request) {
        calls++;
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
        answer.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        return answer;
    }

    /** Installs the Play Store at versionCode on the device and binds its referrer service to this stand-in. */
    public void install(Application app, int versionCode) {
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        pm.installPackage(info);

        ComponentName component = new ComponentName(PACKAGE, SERVICE);
        pm.addServiceIfNotPresent(component);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = PACKAGE;
        resolve.serviceInfo.name = SERVICE;
        resolve.serviceInfo.enabled = true;
        pm.addResolveInfoForIntent(new Intent(ACTION).setComponent(component), resolve);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(component, this);
    }
}
