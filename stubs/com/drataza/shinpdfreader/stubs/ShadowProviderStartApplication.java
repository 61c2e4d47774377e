package com.drataza.shinpdfreader.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import androidx.room.RoomDatabase;
import com.drataza.shinpdfreader.core.database.AppDatabase;
import java.lang.reflect.Field;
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
 * app's manifest says. It also drops the database singleton an earlier test left, as a new
 * process would not have it.
 */
@Implements(Application.class)
public class ShadowProviderStartApplication extends ShadowApplication {
    @RealObject private Application realApplication;

    @Implementation
    protected void onCreate() throws Exception {
        // A new process has no open database either; Robolectric keeps the previous test's
        // instance (tied to that test's application and main looper), so it is closed and dropped.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object database = instance.get(null);
        if (database != null) ((RoomDatabase) database).close();
        instance.set(null, null);
        ProviderInfo[] providers = realApplication.getPackageManager()
                .getPackageInfo(realApplication.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            for (ProviderInfo provider : providers) {
                try {
                    ContentProviderClient client =
                            realApplication.getContentResolver().acquireContentProviderClient(provider.authority);
                    if (client != null) client.close();
                } catch (IllegalStateException alreadyStarted) {
                    // Robolectric keeps static state between the tests of one JVM, so a provider
                    // that set up process-wide state (ML Kit's) in an earlier test refuses to do it
                    // again; a real process starts once, and that state is already there.
                }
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
