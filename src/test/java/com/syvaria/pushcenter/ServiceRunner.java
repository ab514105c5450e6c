/*
 * Each pump drains the start and stop requests that Robolectric recorded. Each start is sent to
 * one controller per service class, which is built and created on the first start. A stop destroys
 * that controller and forgets it. Only services whose class name has the push package prefix are
 * handled; other requests are consumed and dropped.
 */
package com.syvaria.pushcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the push services that the program starts and stops, as Android does (Robolectric only
 * records them): one instance a class, onStartCommand for each start, onDestroy on a stop.
 */
final class ServiceRunner {
    private final Application app;
    /**
     * Keyed by class name; an entry lives from a service's first start until its stop.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services, so start ids keep rising over the runner's life, beginning at 1.
     */
    private int startId;

    ServiceRunner(Application app) {
        this.app = app;
    }

    /** Delivers the starts and stops asked for since the last call. */
    void pump() {
        Intent intent;
        // Starts are handled before stops, so a start and a stop queued in the same pump create,
        // start and then destroy the service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = serviceName(intent);
            if (name == null) {
                continue;
            }
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // create runs onCreate once; later starts reuse this instance.
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a service that is not running does nothing; a later start builds a new
            // instance.
            ServiceController<? extends Service> controller = running.remove(serviceName(intent));
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    private String serviceName(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            // An implicit intent is resolved through the package manager; if nothing matches, the
            // name stays null.
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            name = info == null ? null : info.serviceInfo.name;
        }
        return name != null && name.startsWith("com.syvaria.push.") ? name : null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A service class that cannot be loaded fails the test.
            throw new IllegalStateException(e);
        }
    }
}
