/*
 * Holds one ad's JSON and drives the screen shown after its video. show opens PostVideoActivity,
 * which attaches itself, forwards taps on the image and the close button, and detaches when
 * destroyed. Taps reach the PostVideoControllerListener only when one is set. closeView finishes
 * the activity, and detach then reports a normal hide or a forced destroy, depending on whether
 * closeView came first.
 */
package com.mivetro.video.postvideo;

import android.app.Activity;
import android.content.Intent;

import com.mivetro.utilities.ActivityFactory;

import org.json.JSONObject;

/**
 * The screen after the video: the ad's image, which opens the target, and a close button.
 */
public class PostVideoController {
    private final JSONObject jsonAd;
    private PostVideoControllerListener listener;
    private Activity activity;
    private boolean closed;

    public PostVideoController(JSONObject jsonAd) {
        this.jsonAd = jsonAd;
    }

    public void setListener(PostVideoControllerListener listener) {
        this.listener = listener;
    }

    String getImageURL() {
        return jsonAd.optString("imageURL");
    }

    public void show() {
        // Must be set before startActivity, since PostVideoActivity reads it in onCreate.
        PostVideoActivity.controller = this;
        Activity current = ActivityFactory.getInstance().getCurrentActivity();
        current.startActivity(new Intent(current, PostVideoActivity.class));
    }

    void attach(Activity activity) {
        this.activity = activity;
    }

    void tapImage() {
        if (listener != null) {
            listener.tapTarget();
        }
    }

    void tapClose() {
        if (listener != null) {
            listener.tapClosePostVideo();
        }
    }

    /**
     * Called when PostVideoActivity is destroyed: after closeView it has hidden, else the system
     * closed it.
     */
    void detach() {
        activity = null;
        if (listener != null) {
            // closed was set by closeView, so this is a hide the listener asked for; otherwise the
            // system ended the screen.
            if (closed) {
                listener.didHidePostVideo();
            } else {
                listener.postActivityForceDestroyed();
            }
        }
    }

    public void closeView() {
        // Set even when no activity is attached, so a later detach reports didHidePostVideo.
        closed = true;
        if (activity != null) {
            activity.finish();
        }
    }
}
