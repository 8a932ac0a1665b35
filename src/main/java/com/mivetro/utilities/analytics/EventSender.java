/*
 * Queues analytics and error events and posts each one to the ad server on a single background
 * thread, so they go out one at a time in the order they were sent. sendWatchedAd builds a
 * watched-ad record from Configuration and the ad's ids. send wraps any payload under its event
 * name and hands it to HTTPRequest. Failures are logged and never reach the caller.
 */
package com.mivetro.utilities.analytics;

import com.mivetro.constants.AdType;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.net.HTTPRequest;
import com.mivetro.utilities.net.ResponceEntity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends events to the server one at a time, off the calling thread.
 */
public class EventSender {
    private static final EventSender instance = new EventSender();
    /**
     * With one worker thread, requests never overlap, and a slow server delays every later event.
     */
    private final ExecutorService service = Executors.newSingleThreadExecutor();

    public static EventSender getInstance() {
        return instance;
    }

    public void sendWatchedAd(String placementId, String adId, AdType adType) {
        try {
            JSONObject json = new JSONObject();
            json.put("appId", Configuration.getInstance().getAppID());
            json.put("randomUID", Configuration.getInstance().getRandomUID());
            json.put("appUserId", Configuration.getInstance().getAppUserId());
            json.put("placementId", placementId);
            json.put("adId", adId);
            // The enum's ordinal is sent, so reordering AdType changes what the server receives.
            json.put("adType", adType.ordinal());
            send("watchedAd", json);
        } catch (Exception e) {
            // Reported through Profiling, which itself sends through send.
            Profiling.sendEvent("Error", "EventSender", "sendWatchedAd", e.getMessage());
        }
    }

    /**
     * Sends {"event": json}.
     */
    public void send(final String event, final JSONObject json) {
        // Returns at once. The JSON is read later on the worker, so a caller must not change it
        // after handing it in.
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put(event, json);
                    ResponceEntity responce = HTTPRequest.sendRequest(body.toString());
                    // A null responce means the server couldn't be reached or its body wasn't
                    // JSON. Any status other than 200 also counts as failed, and nothing is
                    // retried.
                    if (responce == null || responce.code != 200) {
                        Log.log("[EventSender][send] Error sending " + event);
                    }
                } catch (Exception e) {
                    Log.log("[EventSender][send] Error! " + e.getMessage());
                }
            }
        });
    }
}
