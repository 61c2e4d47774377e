package com.drataza.shinpdfreader.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android creates the manifest's content providers when the process starts, before
 * Application.onCreate; Robolectric creates them only on first use. This stand-in creates them at
 * the same point, so androidx.startup's InitializationProvider initialises WorkManager as the
 * app's manifest says.
 */
@Implements(Application.class)
public class ShadowProviderStartApplication extends ShadowApplication {
    @RealObject private Application realApplication;

    @Implementation
    protected void onCreate() throws PackageManager.NameNotFoundException {
        ProviderInfo[] providers = realApplication.getPackageManager()
                .getPackageInfo(realApplication.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            for (ProviderInfo provider : providers) {
                ContentProviderClient client =
                        realApplication.getContentResolver().acquireContentProviderClient(provider.authority);
                if (client != null) client.close();
            }
        }
        reflector(ApplicationReflector.class, realApplication).onCreate();
    }

    @ForType(Application.class)
    interface ApplicationReflector {
        @Direct
        void onCreate();
    }
}
