/*
 * Each test builds one AndroidHost, which keeps a single service instance per class name, created
 * on demand. Intents the app starts are drained from Robolectric's started-service list and handed
 * to those instances with increasing start ids. Binds are answered in advance, in the constructor.
 * idle() repeats until nothing is started or queued, idling the main looper and each IntentService
 * worker looper, reached by reflection. runUntil polls a condition every 5 ms for at most 10 s.
 */
package com.valdedex.bestsongnissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, which only records the services that are
 * started and bound: it hands each started intent to the one real instance of its service
 * (onStartCommand; an IntentService's own worker thread then runs onHandleIntent), answers
 * bindService with the service's own onBind, and idles the loopers.
 */
final class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * LinkedHashMap keeps creation order; with one instance per class name, a test's service()
     * call and a started intent reach the same object.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * FilterComparison matches on action, data, type, component and categories, not extras, so any
     * later bind intent naming the same component matches these.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Incremented before each delivery, so the first start id is 1.
     */
    private int startId;

    AndroidHost() throws Exception {
        // each test is a new process: no receiver of an earlier one's LocalBroadcastManager is left
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        // Android points java.io.tmpdir at the app's cache folder
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // the host's stand-in for the media: every file plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // a bind is answered by the real service's binder, made here as Robolectric wants it first
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent intent = new Intent().setClassName(app, info.name);
            // Every service in the manifest is created here, before the test runs, and a bind then
            // shares that same instance.
            IBinder binder = service(info.name).onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(app, info.name), binder);
                bindIntents.add(new Intent.FilterComparison(intent));
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String name) {
        // The service is built and onCreate called only on the first request for its class.
        return services.computeIfAbsent(name, key -> {
            try {
                return Robolectric.buildService(Class.forName(key).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                // An unknown class name is a setup error and fails the test.
                throw new IllegalStateException(e);
            }
        });
    }

    // runs all that is started or queued, until nothing is left
    void idle() throws Exception {
        // One pass can cause more work, since a worker may post to the main looper or start a
        // service, so the loop re-checks both before stopping.
        do {
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Service service : services.values()) {
                if (service instanceof IntentService) shadowOf(workerLooper(service)).idle();
            }
        } while (shadowOf(app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    // runs the main thread and starts services until the condition holds, leaving the workers be
    void runUntil(BooleanSupplier condition) throws Exception {
        // The condition is checked after each main-looper pass; past ten seconds of wall time the
        // test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the binds among the started services
            if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
            // The component is read without a check, so started intents must be explicit; an
            // implicit one would throw NullPointerException here.
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    private static Looper workerLooper(Service service) throws Exception {
        // Reads IntentService's private looper field, the one its worker thread serves.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }
}
