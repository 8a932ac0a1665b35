/*
 * Holds the SDK's settings in one shared instance: the application context and app id given to
 * init, the user id and server URL the app sets, and a per-install random UID read lazily from
 * SharedPreferences. The button image URLs are built from the server URL, so setServerURL must
 * come before anyone asks for them. Orientation and network type are read from the system on each
 * call.
 */
package com.mivetro.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/**
 * The SDK's settings: the app's id and user, this install's random UID, the device's state and the
 * ad server's URL, which the app sets.
 */
public class Configuration {
    private static final Configuration instance = new Configuration();
    private Context context;
    private String appId;
    private String appUserId;
    private String randomUID;
    private String serverURL;

    public static Configuration getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        // Keeps the application context rather than the activity, so the settings don't hold on to
        // an activity that may be destroyed.
        this.context = context.getApplicationContext();
        this.appId = appId;
        // Cleared so that the next getRandomUID reads the value again through the new context.
        randomUID = null;
    }

    public Context getContext() {
        return context;
    }

    public String getAppID() {
        return appId;
    }

    /**
     * Made once and kept in SharedPreferences, so it stays the same across starts.
     */
    public synchronized String getRandomUID() {
        if (randomUID == null) {
            SharedPreferences preferences = context.getSharedPreferences("mivetro", Context.MODE_PRIVATE);
            randomUID = preferences.getString("randomUID", null);
            if (randomUID == null) {
                randomUID = UUID.randomUUID().toString();
                // apply writes in the background; the value is already in the field, so this call
                // returns it at once.
                preferences.edit().putString("randomUID", randomUID).apply();
            }
        }
        return randomUID;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    /**
     * The current activity's orientation, as android.content.res.Configuration.ORIENTATION_*.
     */
    public int getCurrentOrientation() {
        Activity activity = ActivityFactory.getInstance().getCurrentActivity();
        // Falls back to the application context when no activity is current, for example after the
        // current one was destroyed.
        Context current = activity != null ? activity : context;
        return current.getResources().getConfiguration().orientation;
    }

    public boolean isMobileNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns false when there is no active network, as well as on Wi-Fi or any other
        // non-mobile type.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getCloseButtonURL() {
        // VideoActivity finds this image in the cache under the hash of this exact string, so it
        // must match the URL the image was downloaded from character for character.
        return serverURL + "/close.png";
    }

    public String getSoundOffButtonURL() {
        return serverURL + "/sound_off.png";
    }

    public String getSoundOnButtonURL() {
        return serverURL + "/sound_on.png";
    }
}
