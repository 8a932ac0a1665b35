/*
 * Builds the post-video screen in code. It shows the ad's image, which reports taps to its
 * PostVideoController, and a close button at the top end made with VideoActivity's helpers. It
 * takes the controller from the static field set by show and tells it when the screen is created
 * and when it is destroyed.
 */
package com.mivetro.video.postvideo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivetro.utilities.Configuration;
import com.mivetro.video.playvideo.VideoActivity;

/**
 * The full-screen post-video screen.
 */
public class PostVideoActivity extends Activity {
    // Handed over by PostVideoController.show() just before it starts this activity.
    static PostVideoController controller;
    private PostVideoController postVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so this screen keeps its controller even if the static field is set
        // again.
        postVideo = controller;
        FrameLayout layout = new FrameLayout(this);

        ImageView image = new ImageView(this);
        image.setTag("image");
        // The image must already be in the cache under the hash of its URL; otherwise nothing is
        // drawn.
        image.setImageBitmap(VideoActivity.image(postVideo.getImageURL()));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postVideo.tapImage();
            }
        });
        layout.addView(image);

        ImageView close = VideoActivity.button(layout, "close", Gravity.TOP | Gravity.END);
        // Unlike in VideoActivity, the close button here shows at once.
        close.setImageBitmap(VideoActivity.image(Configuration.getInstance().getCloseButtonURL()));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postVideo.tapClose();
            }
        });

        setContentView(layout);
        postVideo.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the controller tell a close it asked for from one made by the system.
        postVideo.detach();
    }
}
