/*
 * Test support that stands in for Android's service plumbing under Robolectric, so activities and
 * tests share one live instance of each service. service() builds a service the first time it is
 * asked for and caches it in a static map. install() resets that map, gives every
 * ShadowMediaPlayer source a 10 s length, and registers the running AudioService and
 * AudioCacheService as the binder answer to the screens' bind intents. pump() then drains the
 * intents that startService queued, alternating with main-looper idling. Call freshBroadcasts()
 * before install(), and install() before anything that opens a screen.
 */
package com.mivorio.dev601399.app650281;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric: one running instance per
 * service class, bound services handed to bindService, started intents delivered, and
 * IntentServices run on the calling thread.
 */
final class Host {
    /**
     * Keyed by service class, so every bind, start and test lookup reaches the same object;
     * install() clears it, so each test gets new services.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Counter for onStartCommand start ids; it is static and never reset, so the ids keep rising
     * across tests.
     */
    private static int startId;

    private Host() { }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Every MediaPlayer data source gets a length of 10 s and is prepared after 100 ms. */
    static void install() {
        // Clearing first makes the service() calls below create new instances, so the binders
        // registered next belong to this test's services.
        running.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        bindable(AudioService.class, "com.mivorio.dev601399.app650281.audio.action.START");
        // AudioService is registered twice: under a fixed start action and under whatever play
        // action the just-created instance reports.
        bindable(AudioService.class, service(AudioService.class).getPlayAction());
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    /** The screens bind with these actions; bindService hands them the running instance. */
    private static void bindable(Class<? extends Service> cls, String action) {
        // The same action, component and app context must be used when a screen calls bindService
        // for this registration to answer it with the running instance's onBind binder.
        Intent intent = new Intent(action, null, app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), cls), service(cls).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service service = running.get(cls);
        // A missing entry means the class has not run yet in this test: create() runs onCreate
        // once and the instance is kept.
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return (T) service;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Delivers every started-service intent, idling the main looper before each. */
    @SuppressWarnings("unchecked")
    static void pump() {
        while (true) {
            // Idling before each fetch lets work posted by earlier deliveries run, and that work
            // may queue further startService calls that this loop then also drains.
            idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null)
                return;
            Class<? extends Service> cls;
            try {
                // The queued intents are expected to be explicit, since the service class is taken
                // from the component name.
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // A new IntentService is built for each intent, handled synchronously and destroyed;
            // other services reuse the cached instance with an increasing start id.
            if (IntentService.class.isAssignableFrom(cls))
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            else
                service(cls).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Drops the app-wide LocalBroadcastManager, so receivers that earlier tests left registered
     * (screens never stopped) hear nothing of this test. Call before install().
     */
    static void freshBroadcasts() {
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Nulling the static singleton makes the next getInstance build a new manager with no
            // receivers; a missing field surfaces as IllegalStateException.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
