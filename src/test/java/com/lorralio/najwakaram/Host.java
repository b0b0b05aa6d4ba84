package com.lorralio.najwakaram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric, which records started and bound services without running
 * them: one instance per service class is created on first use, started services get their
 * intents through onStartCommand, bind requests for the intents registered here get that
 * instance's binder, and the loopers are run until the app has nothing left to do.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /**
     * LocalBroadcastManager keeps its instance in a static field, which would outlive the test's
     * application: each host starts with a new one.
     */
    Host() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The running instance of the service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Destroys the services created here, which would otherwise stay registered as receivers.
     */
    void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /**
     * Answers bindService calls with an intent equal to this one (extras aside) with the binder
     * of the intent's service.
     */
    Host bindable(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = service(serviceClass(component));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                service.onBind(intent));
        return this;
    }

    /**
     * Answers the binds that Audio584399 makes when it starts: the playback and the cache service.
     */
    Host bindScreenServices() {
        bindable(new Intent("com.lorralio.najwakaram.audio.action.START", null, app, AudioService.class));
        return bindable(new Intent("com.lorralio.najwakaram.AudioCache.action.START", null, app,
                AudioCacheService.class));
    }

    /**
     * Delivers every started service intent and runs the loopers until nothing is pending.
     */
    Host run() {
        for (int round = 0; round < 100; round++) {
            boolean worked = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(serviceClass(intent.getComponent())).onStartCommand(intent, 0, ++startId);
                worked = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            worked |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (!worked && shadowOf(app).peekNextStartedService() == null) {
                return this;
            }
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
