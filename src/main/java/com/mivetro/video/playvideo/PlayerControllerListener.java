/*
 * Stages and taps that PlayerController reports; errorPlayingVideo carries MediaPlayer error
 * codes.
 */
package com.mivetro.video.playvideo;

public interface PlayerControllerListener {
    void tapCloseView();

    void videoWindowWillDisplay();

    void didShowView();

    void finishedPlaying();

    void playerControllerPrepared();

    void finishLoadingFile();

    void videoActivityForceDestroyed();

    void errorPlayingVideo(int errorCode);
}
