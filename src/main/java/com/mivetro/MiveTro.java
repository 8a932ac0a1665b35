/*
 * Keeps the app's Invoker and one VideoViewController for each placement id, made lazily by
 * controller() the first time the app caches or shows that placement. init must run first, because
 * every static call goes through the instance it creates. Each controller reports back through
 * hide and error. Both drop the controller from the map, so the next call for that placement
 * builds a new one. error also passes the failure on to the Invoker.
 */
package com.mivetro;

import android.app.Activity;

import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;
import com.mivetro.video.VideoViewController;
import com.mivetro.video.VideoViewControllerListener;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's start and its face to the app: one VideoViewController a placement, made on the first
 * cache or show and forgotten once it has closed or failed.
 */
public class MiveTro implements VideoViewControllerListener {
    private static MiveTro instance;
    private static Invoker invoker;
    /**
     * Concurrent so that isVideoReady can read it without taking the lock that controller() holds
     * for its check-then-put.
     */
    private final ConcurrentHashMap<String, VideoViewController> controllers = new ConcurrentHashMap<>();

    /**
     * Called once, from the app's current activity. The ad server's URL is
     * Configuration.getInstance().setServerURL.
     */
    public static void init(Activity activity, String appId, Invoker invoker) {
        Log.log("[MiveTro][init] appId = " + appId);
        MiveTro.invoker = invoker;
        Configuration.getInstance().init(activity, appId);
        ActivityFactory.getInstance().init(activity);
        instance = new MiveTro();
    }

    public static Invoker getInvoker() {
        return invoker;
    }

    public static void cacheVideo(String placementId) {
        instance.controller(placementId).cache();
    }

    public static void showVideo(String placementId) {
        instance.controller(placementId).show();
    }

    public static boolean isVideoReady(String placementId) {
        VideoViewController controller = instance.controllers.get(placementId);
        return controller != null && controller.isReady();
    }

    /**
     * Synchronized so that two threads asking for the same new placement at once get one shared
     * controller, not two.
     */
    private synchronized VideoViewController controller(String placementId) {
        VideoViewController controller = controllers.get(placementId);
        if (controller == null) {
            controller = new VideoViewController();
            controller.setPlacementId(placementId);
            controller.listener = this;
            controllers.put(placementId, controller);
        }
        return controller;
    }

    @Override
    public void hide(VideoViewController controller) {
        // The two-argument remove drops the entry only while it still maps to this controller, so
        // a late callback from a discarded controller can't remove its replacement.
        controllers.remove(controller.getPlacementId(), controller);
    }

    @Override
    public void error(VideoViewController controller, AdError error) {
        controllers.remove(controller.getPlacementId(), controller);
        // The entry is removed before the app hears of the failure, so a cacheVideo call made
        // inside this callback builds a new controller.
        invoker.videoDidFailToLoad(controller.getPlacementId(), error);
    }
}
