package com.telsaria.jennieefjfbjhghgfv;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import contentserver.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: plays the part of the system for the app's services, as a device would. Bound
 * services are created for real and handed to bindService; started services get their intents;
 * IntentServices handle theirs. The content server runs on the port the sample data names.
 */
final class AppHost {
    private static ContentServer server;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();

    static synchronized void startContentServer() throws IOException {
        if (server == null) {
            try {
                server = ContentServer.start(ContentServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                // The README's command already runs it on that port.
                return;
            }
        }
    }

    /**
     * Creates the real service and answers bindService calls with its own binder: every call, or
     * with a bind intent given, the calls with an intent equal to it.
     */
    <T extends Service> T bindable(Class<T> type, Intent... bindIntent) {
        T service = type.cast(service(type));
        ShadowApplication shadow = shadowOf(app);
        ComponentName name = new ComponentName(app, type);
        if (bindIntent.length == 0) {
            shadow.setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, type)));
        } else {
            shadow.setComponentNameAndServiceForBindServiceForIntent(bindIntent[0], name, service.onBind(bindIntent[0]));
        }
        return service;
    }

    private Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Delivers every intent started so far (and those they start), as the system would. */
    void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                service(type).onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Ends the services this host created, so none of them hears a later test's broadcasts. */
    void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Lets the main thread and the started services run until done or the time is up. */
    void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
