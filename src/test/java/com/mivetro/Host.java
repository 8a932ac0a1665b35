/*
 * Sets up the app side for the SDK under Robolectric. It starts AdServerStub on a free port, gives
 * the cache dir free space and every media source a 10000 ms duration, and points Configuration at
 * the server. It then calls MiveTro.init with a proxy listener that records each callback in
 * calls. Tests drive the main looper with idle, idleFor or waitUntil and take started activities
 * with next or open.
 */
package com.mivetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mivetro.stub.AdServerStub;
import com.mivetro.utilities.Configuration;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host app's part under Robolectric: its activity, the ad-server stand-in, the disk and the
 * video decoder stood in for, the activities the SDK starts opened and, once finished, destroyed.
 */
public class Host {
    /**
     * The listener proxy appends here, possibly from another thread, while waitUntil conditions
     * read it.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final AdServerStub server;
    public final ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
    private final List<ActivityController<Activity>> opened = new ArrayList<>();

    public Host() throws Exception {
        server = new AdServerStub(0);
        // Total, free and available blocks are all 1000; a test sets free and available to 0 to
        // make the disk look full.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 1000, 1000, 1000);
        // Every source reports a 10000 ms duration with no preparation delay, so advancing the
        // looper 10000 ms plays a video to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Configuration.getInstance().setServerURL(server.url);
        Configuration.getInstance().setAppUserId("user-1");
        MiveTro.init(app.get(), "app-1", (Invoker) Proxy.newProxyInstance(Invoker.class.getClassLoader(),
                new Class<?>[]{Invoker.class}, (proxy, method, args) -> {
                    // For example, videoDidCache("video") is recorded as "videoDidCache [video]";
                    // a no-argument callback gets null args and is recorded as "name null".
                    String call = method.getName() + " " + Arrays.toString(args);
                    System.out.println(call);
                    calls.add(call);
                    return null;
                }));
    }

    /**
     * Runs the main looper's due posts, and destroys the activities that have finished.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates over a copy because finished controllers are removed from opened inside the
        // loop.
        for (ActivityController<Activity> controller : new ArrayList<>(opened)) {
            if (controller.get().isFinishing()) {
                opened.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    public void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s of wall time, calling idle each round so work posted to
        // the main looper meanwhile runs before the check.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        assertTrue("timed out; calls: " + calls, false);
    }

    public void waitFor(String call) throws InterruptedException {
        waitUntil(() -> calls.contains(call));
    }

    public Intent next() throws InterruptedException {
        // Peeks first so that a missing intent is waited for, then takes the intent, so each
        // started activity is returned once.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public ActivityController<Activity> open() throws Exception {
        Intent intent = next();
        // Needs an explicit intent: without a component, getComponent returns null and this
        // throws, so implicit intents such as a browser view are read with next.
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    public static void click(ActivityController<Activity> screen, String tag) {
        screen.get().getWindow().getDecorView().findViewWithTag(tag).performClick();
    }
}
