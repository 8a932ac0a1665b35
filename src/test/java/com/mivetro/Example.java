package com.mivetro;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * An app's use of the SDK, run under Robolectric: cache, show, the video played to the end, the
 * post image tapped, close. Each callback is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        MiveTro.cacheVideo("video");
        host.waitUntil(() -> MiveTro.isVideoReady("video"));
        MiveTro.showVideo("video");
        host.open();
        host.idleFor(10000);
        ActivityController<Activity> post = host.open();
        Host.click(post, "image");
        System.out.println("browser: " + host.next().getData());
        Host.click(post, "close");
        host.waitUntil(() -> host.calls.size() == 8);
        System.out.println("the ad server received:");
        host.server.received.forEach(System.out::println);
        host.server.stop();
    }
}
