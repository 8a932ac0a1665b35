package com.mivetro.video;

import com.mivetro.AdError;

public interface VideoViewControllerListener {
    /**
     * The controller has closed its screens and can't be used again.
     */
    void hide(VideoViewController controller);

    void error(VideoViewController controller, AdError error);
}
