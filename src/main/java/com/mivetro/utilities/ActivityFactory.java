package com.mivetro.utilities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities through the lifecycle callbacks that MiveTro.init registers: which
 * one is current, whether any is in the foreground, and who waits for the next resume.
 */
public class ActivityFactory implements Application.ActivityLifecycleCallbacks {
    private static final ActivityFactory instance = new ActivityFactory();
    private final HashSet<Activity> started = new HashSet<>();
    private final CopyOnWriteArrayList<ActivityResumeListener> resumeListeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public static ActivityFactory getInstance() {
        return instance;
    }

    /**
     * Starts following the app from the activity that is current now.
     */
    public synchronized void init(Activity activity) {
        started.clear();
        started.add(activity);
        resumeListeners.clear();
        currentActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public synchronized boolean isRunning() {
        return !started.isEmpty();
    }

    public synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addResumeListener(ActivityResumeListener listener) {
        resumeListeners.addIfAbsent(listener);
    }

    public void removeResumeListener(ActivityResumeListener listener) {
        resumeListeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        started.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (this) {
            currentActivity = activity;
        }
        // Iterates over a snapshot, so a listener can remove itself in resume().
        for (ActivityResumeListener listener : resumeListeners) {
            listener.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        started.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        started.remove(activity);
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
