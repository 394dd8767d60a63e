/*
 * Keeps the components of every test in one JVM. Static collections hold one ServiceController per
 * service class and every started activity controller. service and start compare
 * RuntimeEnvironment's application with the stored one, and when a new test has begun, reset
 * destroys everything left from the previous test first. runServices turns Robolectric's queue of
 * recorded starts into onStartCommand calls. idleUntil alternates that with main-looper idling
 * until a condition holds, and albumUrl serves a local HTTP album to the code under test.
 */
package com.telnoria.happy_asmara_full_album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the launcher runs: Robolectric only records startService,
 * startForegroundService and bindService, so this runs what was started, one instance per service
 * class, as the system would.
 */
final class Host {
    /**
     * Keyed by service class, at most one live controller each; an entry is replaced only when an
     * IntentService has stopped itself.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Classes set up through bindable; runServices skips an action-less intent to one of these as
     * a bind.
     */
    private static final Set<Class<?>> bound = new HashSet<>();
    /**
     * Every activity started through start, kept so reset can pause, stop and destroy it.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The application the stored controllers belong to; a different one from RuntimeEnvironment
     * marks a new test.
     */
    private static Application application;
    /**
     * Counts up across every delivery, so each startCommand gets a distinct start id.
     */
    private static int startId;
    /**
     * Created on first use and never stopped, so later calls reuse the same port.
     */
    private static HttpServer album;

    private Host() {
    }

    /** The running instance of the service class, created on first use. */
    static synchronized <T extends Service> T service(Class<T> cls) {
        Application current = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new application, so a mismatch means the stored
        // controllers belong to an earlier test and must be dropped before use.
        if (current != application) {
            reset(current);
        }
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            // create() runs only onCreate; intents reach onStartCommand later, through
            // runServices.
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    /**
     * A new test: what the last one left running is stopped, so that its receivers hear nothing
     * more, and what it started on the way out is not run.
     */
    private static void reset(Application current) {
        for (ComponentController<?, ?> controller : running.values()) {
            destroy(controller);
        }
        for (ComponentController<?, ?> controller : screens) {
            destroy(controller);
        }
        running.clear();
        screens.clear();
        bound.clear();
        application = current;
        // Empties the start queue of the new application, so runServices does not deliver anything
        // recorded before this reset.
        shadowOf(current).clearStartedServices();
    }

    private static void destroy(ComponentController<?, ?> controller) {
        // Failures are swallowed so that one broken controller does not stop the others from being
        // destroyed or the collections from being cleared.
        try {
            if (controller instanceof ActivityController) {
                ((ActivityController<?>) controller).pause().stop().destroy();
            } else {
                ((ServiceController<?>) controller).destroy();
            }
        } catch (RuntimeException e) {
            // it belonged to the last test's application
        }
    }

    /** Starts the activity as the launcher does. */
    static synchronized <T extends Activity> T start(Class<T> cls) {
        if (RuntimeEnvironment.getApplication() != application) {
            reset(RuntimeEnvironment.getApplication());
        }
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Creates the service and makes it the answer to every bindService call. */
    static <T extends Service> T bindable(Class<T> cls) {
        // Goes through service, so a new test resets first and the bound instance is the same one
        // runServices would start.
        T service = service(cls);
        bound.add(cls);
        // Registers the binder from onBind for this component, so a bindService to it connects to
        // this very instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, cls), service.onBind(new Intent(application, cls)));
        return service;
    }

    /**
     * Delivers every recorded start; an IntentService that stopped itself is replaced by a new one.
     * Robolectric records a bindService among the starts too: a plain intent to a bound service is
     * a bind, not a start.
     */
    static synchronized void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                // Every recorded intent is expected to name its component; one without a component
                // would throw a NullPointerException here.
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // For example, a bindService to a bindable class is recorded with no action and
            // skipped, while a start of it with an action still runs.
            if (bound.contains(cls) && intent.getAction() == null) {
                continue;
            }
            Service service = service(cls);
            // An IntentService that stopped itself is destroyed and created again, as the system
            // would start a new instance for the next intent.
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                running.remove(cls).destroy();
                service(cls);
            }
            // A start delivered here may record more starts; the while loop picks those up in the
            // same call.
            running.get(cls).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Idles the main looper and runs started services until the condition holds or time is up. */
    static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline uses wall-clock time because work on background threads needs real time to
        // finish, hence the short sleep between rounds.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idling both before and after runServices lets main-thread work post starts, and lets
            // work posted by the services run, within one round.
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // A round always runs before the deadline is checked, so even a zero timeout gets at
            // least one.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout would.
                return false;
            }
        }
    }

    /** Serves the album on this machine: a path ending in .wav answers audio, any other text/html. */
    static synchronized String albumUrl() throws IOException {
        if (album == null) {
            // Port 0 lets the system pick a free port; the returned URL reads the chosen one back.
            album = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            album.createContext("/", exchange -> {
                boolean audio = exchange.getRequestURI().getPath().endsWith(".wav");
                // Audio answers carry 64 KiB of zero bytes; any other path gets a minimal HTML
                // page.
                byte[] body = audio ? new byte[64 * 1024] : "<html></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", audio ? "audio/x-wav" : "text/html");
                // The exact body length is sent, so the response carries a Content-Length and not
                // a chunked body.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            album.start();
        }
        return "http://localhost:" + album.getAddress().getPort() + "/";
    }
}
