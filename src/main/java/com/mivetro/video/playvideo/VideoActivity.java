/*
 * Builds the full-screen video screen in code: a SurfaceView for the video, a sound toggle at the
 * top start and a close button at the top end. It takes its PlayerController from the static field
 * set by play, hands it the surface in attach, and tells it about taps and about its own
 * destruction. Button images are decoded from files already in the cache, found by the hash of
 * their URL.
 */
package com.mivetro.video.playvideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.resources.ResourceManager;

/**
 * The full-screen video with its sound button and, after the skip time, its close button.
 */
public class VideoActivity extends Activity {
    // Handed over by PlayerController.play() just before it starts this activity.
    static PlayerController controller;
    /**
     * Copied from the static field in onCreate, so this activity keeps its own controller even if
     * the field is later set for another ad.
     */
    private PlayerController player;
    private ImageView sound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = controller;
        FrameLayout layout = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        layout.addView(surface);

        sound = button(layout, "sound", Gravity.TOP | Gravity.START);
        showSound();
        sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.toggleSound();
                // Redrawn after the toggle so the icon matches the new sound state.
                showSound();
            }
        });

        final ImageView close = button(layout, "close", Gravity.TOP | Gravity.END);
        close.setImageBitmap(image(Configuration.getInstance().getCloseButtonURL()));
        // Hidden until the skip delay has passed.
        close.setVisibility(View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.tapClose();
            }
        });
        // A negative skip time means the close button never appears; 0 shows it on the next pass
        // of the message queue.
        if (player.getAllowSkipAfter() >= 0) {
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    close.setVisibility(View.VISIBLE);
                }
            }, player.getAllowSkipAfter() * 1000L);
        }

        setContentView(layout);
        // attach comes after setContentView, so the surface already belongs to the shown layout
        // when its callback is added.
        player.attach(this, surface.getHolder());
    }

    /**
     * An image button, its tag and content description the given word, 120 px square at the gravity's place.
     */
    public static ImageView button(FrameLayout layout, String tag, int gravity) {
        ImageView button = new ImageView(layout.getContext());
        button.setTag(tag);
        button.setContentDescription(tag);
        // The size is in pixels, not dp, so the buttons look smaller on denser screens.
        layout.addView(button, new FrameLayout.LayoutParams(120, 120, gravity));
        return button;
    }

    private void showSound() {
        Configuration configuration = Configuration.getInstance();
        sound.setImageBitmap(image(player.isSoundEnable() ? configuration.getSoundOnButtonURL() : configuration.getSoundOffButtonURL()));
    }

    /**
     * The downloaded image of the URL.
     */
    public static Bitmap image(String url) {
        // decodeFile returns null when the file isn't cached or can't be decoded, and the
        // ImageView then shows nothing.
        return BitmapFactory.decodeFile(ResourceManager.getInstance().getFile(ResourceManager.convertURLToFileName(url)).getPath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the controller release its player and learn whether this close was requested.
        player.detach();
    }
}
