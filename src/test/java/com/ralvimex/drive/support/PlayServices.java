package com.ralvimex.drive.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.RuntimeEnvironment;

/**
 * The Play services library's manifest entry (the version meta-data a merged manifest carries),
 * for the screens whose maps and location-settings clients check it. The test device has no Play
 * services, so they then see it missing, as such a device would. Play services keeps what it read
 * for the class loader's life: test classes using this run in their own sandbox, e.g. with
 * {@code @Config(instrumentedPackages = "com.google.android.gms.common")}.
 */
public final class PlayServices {

    private PlayServices() {
    }

    public static void declare() {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }
}
