/*
 * Logs an error report, then queues it through EventSender as a "profiling" event carrying the app
 * id and this install's UID.
 */
package com.mivetro.profiling;

import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.analytics.EventSender;

import org.json.JSONObject;

/**
 * Error reports: logged, and sent to the server as {"profiling": {...}}.
 */
public class Profiling {
    public static void sendEvent(String type, String className, String method, String message) {
        Log.log("[Profiling][" + type + "][" + className + "][" + method + "] " + message);
        // Anything thrown while reading Configuration or building the JSON is caught and only
        // logged, so reporting an error never throws into the code that reports it.
        try {
            JSONObject json = new JSONObject();
            json.put("appId", Configuration.getInstance().getAppID());
            json.put("randomUID", Configuration.getInstance().getRandomUID());
            json.put("type", type);
            json.put("className", className);
            json.put("method", method);
            json.put("message", message);
            EventSender.getInstance().send("profiling", json);
        } catch (Exception e) {
            Log.log("[Profiling][sendEvent] Error! " + e.getMessage());
        }
    }
}
