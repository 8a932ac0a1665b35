/*
 * Declares four callbacks for the post-video screen's taps, hiding and forced destruction.
 */
package com.mivetro.video.postvideo;

public interface PostVideoControllerListener {
    void tapTarget();

    void tapClosePostVideo();

    void didHidePostVideo();

    void postActivityForceDestroyed();
}
