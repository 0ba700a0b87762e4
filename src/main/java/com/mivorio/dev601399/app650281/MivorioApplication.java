/*
 * The application object sets up multidex and static access to its resources and context. It
 * tracks foreground state and loads a consent form for personalized ads. Lifecycle callbacks keep
 * activeActivityCount and notify the static foregroundListener when the count goes from 0 to 1 and
 * from 1 to 0. The consent form is created on the first activity creation and reports through
 * MivorioConsentListener into adsPersonalized. appContext stays null until onCreate runs, so
 * getAppContext and updateAdsState depend on being called after it.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    public static ForegroundListener foregroundListener;
    private final String placeholder = "null";
    /**
     * Holds started minus stopped activities. Example: A starts (1, foreground), B starts (2), A
     * stops (1), B stops (0, background).
     */
    public int activeActivityCount = 0;

    ConsentForm consentForm;
    boolean adsPersonalized;

    /**
     * A true argument stops AdManager and a false one starts it with the stored application
     * context.
     */
    static void updateAdsState(boolean enabled) {
        if (enabled) {
            AdManager.stop();
        } else {
            AdManager.start(appContext);
        }
    }

    public static Context getAppContext() {
        return MivorioApplication.appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, which runs before onCreate, so classes from secondary
        // dex files can load by the time onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Counts started activities to report when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The consent form asks once per process whether ads may be personalized. Its
                // dialog needs a window, so it is built with the first screen.
                if (consentForm == null) {
                    consentForm = new ConsentForm(activity, new MivorioConsentListener(MivorioApplication.this));
                    consentForm.load();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                MivorioApplication.this.activeActivityCount++;
                // With no listener set, the change is not reported, and it is not replayed when a
                // listener is set later.
                if ((MivorioApplication.this.activeActivityCount == 1) && (foregroundListener != null))
                    foregroundListener.onForegroundChanged(true);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                MivorioApplication.this.activeActivityCount--;
                if ((MivorioApplication.this.activeActivityCount == 0) && (foregroundListener != null))
                    foregroundListener.onForegroundChanged(false);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // These statics are filled only here, before the Initializer and AdHelper calls.
        resources = this.getResources();
        appContext = getApplicationContext();
        Initializer.init();
        AdHelper.init(this);
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean aIsForeground);
    }


}
