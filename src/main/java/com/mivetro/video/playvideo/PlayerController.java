/*
 * Drives one video ad from file to screen. prepareFromURL makes sure the file is cached and
 * prepares a MediaPlayer on it, and play opens VideoActivity. The activity then calls attach,
 * toggleSound, tapClose and detach. Each stage is reported to the PlayerControllerListener, which
 * decides when to call closeView. The closed flag tells detach whether the activity ended through
 * closeView or was destroyed by the system.
 */
package com.mivetro.video.playvideo;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.resources.ResourceManager;

/**
 * The video: downloads and prepares it, then plays it on VideoActivity.
 */
public class PlayerController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private PlayerControllerListener listener;
    private boolean soundEnable = true;
    /**
     * -1 means VideoActivity never shows the close button; 5 shows it after 5 seconds.
     */
    private int allowSkipAfter = -1;
    private MediaPlayer player;
    /**
     * Volatile so that a thread other than the one that ran prepareFromURL sees it become true.
     */
    private volatile boolean prepared;
    /**
     * Set by closeView and cleared by play. detach reads it to tell a requested close from a
     * forced one.
     */
    private boolean closed;
    private Activity activity;

    public void setListener(PlayerControllerListener listener) {
        this.listener = listener;
    }

    public void setSoundEnable(boolean soundEnable) {
        this.soundEnable = soundEnable;
    }

    public boolean isSoundEnable() {
        return soundEnable;
    }

    /**
     * Seconds before the close button shows; -1 shows none.
     */
    public void setAllowSkipAfter(int allowSkipAfter) {
        this.allowSkipAfter = allowSkipAfter;
    }

    public int getAllowSkipAfter() {
        return allowSkipAfter;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Blocks while it downloads the file, then prepares the player on it.
     */
    public void prepareFromURL(String url, String fileName) {
        try {
            ResourceManager resources = ResourceManager.getInstance();
            // A cached file is used as is. Otherwise a failed download ends with MEDIA_ERROR_IO,
            // and no player is made.
            if (!resources.isLoaded(fileName) && resources.download(url) != null) {
                listener.errorPlayingVideo(MediaPlayer.MEDIA_ERROR_IO);
                return;
            }
            // Reported before the player is prepared, so the listener learns the file is on disk
            // even if preparing then fails.
            listener.finishLoadingFile();

            // Releases the player from an earlier prepare so its native resources aren't held
            // twice.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setDataSource(resources.getFile(fileName).getPath());
            // A synchronous prepare that blocks this thread just like the download above; prepared
            // is set only after it returns.
            player.prepare();
            prepared = true;
            listener.playerControllerPrepared();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "PlayerController", "prepareFromURL", e.getMessage());
            // Failures of setDataSource or prepare land here and are reported as
            // MEDIA_ERROR_UNKNOWN.
            listener.errorPlayingVideo(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    public void play() {
        listener.videoWindowWillDisplay();
        // Cleared before the activity starts, so detach for this showing reports a forced destroy
        // unless closeView runs first.
        closed = false;
        // VideoActivity gets this controller through the static field, so it must be set before
        // startActivity.
        VideoActivity.controller = this;
        Activity current = ActivityFactory.getInstance().getCurrentActivity();
        // Starts from the activity that ActivityFactory last saw resume.
        current.startActivity(new Intent(current, VideoActivity.class));
    }

    void attach(Activity activity, SurfaceHolder holder) {
        this.activity = activity;
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface is created after attach has added this callback, so the display is
                // set here rather than in attach.
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // The volume is applied before start, so a muted ad makes no sound at all.
        setVolume();
        player.start();
        listener.didShowView();
    }

    void toggleSound() {
        soundEnable = !soundEnable;
        setVolume();
    }

    private void setVolume() {
        // 0 mutes both channels; 1 is the player's full level, and the device volume still applies
        // on top.
        float volume = soundEnable ? 1 : 0;
        player.setVolume(volume, volume);
    }

    void tapClose() {
        listener.tapCloseView();
    }

    /**
     * Called when VideoActivity is destroyed: without closeView first, the system closed it.
     */
    void detach() {
        activity = null;
        if (player != null) {
            // Once released, the field is set to null, so a later stop does nothing, and showing
            // the video again needs a new prepare.
            player.release();
            player = null;
        }
        if (!closed) {
            // Without closeView first, the listener is told that the system destroyed the
            // activity.
            listener.videoActivityForceDestroyed();
        }
    }

    public void stop() {
        // Does nothing when no player is left or when it isn't playing.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public void closeView() {
        closed = true;
        if (activity != null) {
            // With no activity attached, only the flag is set, for detach to read later.
            activity.finish();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        listener.finishedPlaying();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        listener.errorPlayingVideo(what);
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }
}
