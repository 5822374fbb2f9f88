package com.mivorio.dev455392.app959679;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that a device does and Robolectric leaves to the test: services the app starts
 * are created once and given their start commands; shared storage is mounted.
 */
final class Host {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> delivered = new ArrayList<>();
    private final List<Class<?>> bindable = new ArrayList<>();
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // What a device reports for every track: 10 s long, ready 50 ms after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 50));
    }

    /** Creates the services that screens bind, so that binding them hands over the real service. */
    @SafeVarargs
    final Host bindable(Class<? extends Service>... types) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : types) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            bindable.add(type);
            ComponentName component = new ComponentName(app, type);
            // The screens bind with these actions; Robolectric matches a bind by action and component.
            for (String action : new String[]{null, "com.mivorio.dev455392.app959679.audio.action.START", "com.mivorio.dev455392.app959679.audio.action.PLAY"})
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(component), component,
                        controller.get().onBind(new Intent()));
        }
        return this;
    }

    /** Runs the app (started services, main looper) for a while, as time passes on a device. */
    void run(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Delivers the start commands the app has sent since the last call. */
    void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric lists bind requests among the started services; a bind starts nothing.
            if (bindable.contains(type) && (intent.getAction() == null || intent.getAction().endsWith(".audio.action.START")))
                continue;
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            delivered.add(intent);
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the app (its started services and main looper) until a broadcast of the action arrives. */
    Intent await(Broadcasts broadcasts, String action) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Intent found = broadcasts.find(action);
            if (found != null)
                return found;
        }
        throw new AssertionError("no " + action + " among " + broadcasts.received);
    }

    boolean wasStarted(String action) {
        for (Intent intent : delivered)
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    /** Ends the services, as the system does when the app's process goes. */
    void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
    }

    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }
}
