/*
 * Loads and plays one video ad for a placement, then shows a post-video screen and tears itself
 * down. cache() or show() queues requestAd() on a single-thread executor. The ad JSON from the
 * server drives the rest: loadAdResource() downloads the image and button assets, then
 * finishLoadingResources() starts video preparation, and playerControllerPrepared() either reports
 * the cache or starts playback. Finishing or closing the video leads to showPostVideoView(), and
 * closing that leads to didHidePostVideo(), which releases reservations and calls destroy(). State
 * is kept in boolean flags that are read and written by public calls, executor tasks, main-thread
 * posts and player or loader callbacks.
 */
package com.mivetro.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.mivetro.AdError;
import com.mivetro.MiveTro;
import com.mivetro.constants.AdType;
import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.ActivityResumeListener;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.analytics.EventSender;
import com.mivetro.utilities.net.HTTPRequest;
import com.mivetro.utilities.net.ResponceEntity;
import com.mivetro.utilities.resources.ArrayLoaderHelper;
import com.mivetro.utilities.resources.DownloadFileInfo;
import com.mivetro.utilities.resources.IArrayLoaderHelperListener;
import com.mivetro.utilities.resources.LoadError;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;
import com.mivetro.video.playvideo.PlayerController;
import com.mivetro.video.playvideo.PlayerControllerListener;
import com.mivetro.video.postvideo.PostVideoController;
import com.mivetro.video.postvideo.PostVideoControllerListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Acts as the listener for the asset loader, the player and the post-video screen, and as a resume
 * listener for retries that wait while the app is in the background.
 */
public class VideoViewController implements IArrayLoaderHelperListener, PlayerControllerListener, PostVideoControllerListener, ActivityResumeListener {
    /**
     * Told when the ad window hides and when a disk-space error ends the ad; destroy() sets it to
     * null.
     */
    public VideoViewControllerListener listener;
    private String placementId;
    private boolean soundEnable = true;
    /**
     * True once the asset batch is loaded and the player is prepared; showWindow() clears it when
     * playback starts.
     */
    private boolean ready;
    /**
     * Set when a request starts and cleared by isReadyAllResources() on success or by any error
     * path; it blocks a second concurrent request.
     */
    private boolean loading;
    private boolean requestShow;
    private boolean showing;
    /**
     * Marks an executor task that is queued but has not yet cleared the flag, so cache() and
     * show() do not queue a duplicate request.
     */
    private boolean hasWaitedProcess;
    /**
     * Seconds-or-units value passed straight to the player; -1 when the ad JSON has no skipVideo
     * key.
     */
    private int allowSkipAfter;
    /**
     * When true, preparation goes straight to playback and the videoDidCache callback is
     * suppressed.
     */
    private boolean showAfterCached;
    /**
     * Set once the post-video screen is closed, so a click response that arrives later does not
     * open the browser.
     */
    private boolean tapClose;
    /**
     * Keeps videoDidCache to at most one call for the life of this controller.
     */
    private boolean invokedCache;
    private PlayerController playerController;
    /**
     * A single thread, so network requests, retry delays and click reports run one at a time in
     * the order submitted.
     */
    private ExecutorService service;
    private Handler uiHandler;
    /**
     * Same object as this; used inside anonymous Runnables to register and remove the resume
     * listener.
     */
    private VideoViewController instance;
    /**
     * File names of the current ad's assets reserved in ReserveManager; null when nothing is
     * reserved.
     */
    private ArrayList<String> reservedNames;
    private ArrayLoaderHelper loaderHelper;
    private JSONObject jsonAd;
    private PostVideoController postVideoController;
    /**
     * These two flags make each force-destroy handler act only once, even though each can call the
     * other.
     */
    private boolean videoActivityDestroyed;
    private boolean postActivityDestroyed;
    /**
     * True while a retry is parked until the app resumes; resume() checks it.
     */
    private boolean waitResumeForRequest;
    /**
     * True after the server accepted one clickAd report; later taps open the target without
     * reporting again.
     */
    private boolean alreadySendTap;
    /**
     * True while a clickAd report is in flight, so repeated taps do not send duplicates.
     */
    private boolean tapAd;
    /**
     * Set by finishedPlaying() and read in didHidePostVideo() to decide whether the reward
     * callback is sent.
     */
    private boolean isSuccessfulWatchVideo;

    public VideoViewController() {
        playerController = new PlayerController();
        service = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so posted work runs on the main thread whatever thread calls
        // in.
        uiHandler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Each guard below returns after only a log line, so a rejected call does not tell the caller
     * it was ignored.
     */
    public void cache() {
        if (ready) {
            Log.log("[VideoViewController][cache] Warning: Invoke cache, when video is ready.");
            return;
        }
        if (loading) {
            Log.log("[VideoViewController][cache] Warning: Invoke cache twice, video now loading...");
            return;
        }
        if (showing) {
            Log.log("[VideoViewController][cache] Warning: Invoke cache, during video showing.");
            return;
        }
        if (hasWaitedProcess) {
            Log.log("[VideoViewController][cache] Warning: Has waiting process.");
            return;
        }

        // Set before submitting, so a second call made before the task starts is rejected; the
        // task clears it before requesting.
        hasWaitedProcess = true;
        service.submit(new Runnable() {
            @Override
            public void run() {
                hasWaitedProcess = false;
                requestAd();
            }
        });
    }

    public void show() {
        if (showing) {
            Log.log("[VideoViewController][show] Warning: Invoke cache, during video showing.");
            return;
        }

        // Set before the loading and waiting checks, so a load already in progress still starts
        // playback when the player reports it is prepared.
        showAfterCached = true;
        requestShow = true;
        if (loading) {
            Log.log("[VideoViewController][show] Warning: Invoke cache twice, video now loading...");
            return;
        }
        if (hasWaitedProcess) {
            Log.log("[VideoViewController][show] Warning: Has waiting process.");
            return;
        }
        // Nothing cached yet: queue a request; playback then starts from
        // playerControllerPrepared() because showAfterCached is true.
        if (!ready) {
            hasWaitedProcess = true;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    hasWaitedProcess = false;
                    requestAd();
                }
            });

            return;
        }

        showReadyVideo();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRequestShow() {
        return requestShow;
    }

    /**
     * Runs on the executor thread and blocks on the HTTP call; every failure path ends in
     * repeatRequestAfterError().
     */
    private void requestAd() {
        try {
            // A request is now happening, so any retry parked until resume is no longer needed.
            waitResumeForRequest = false;
            if (loading) {
                Log.log("[VideoViewController][requestAd] Cancel, loading...");
                return;
            }
            loading = true;
            Log.log("[VideoViewController][requestAd] Request Video Ad");

            JSONObject json = new JSONObject();
            json.put("appId", Configuration.getInstance().getAppID());
            json.put("randomUID", Configuration.getInstance().getRandomUID());
            json.put("placementId", placementId);
            json.put("orientation", Configuration.getInstance().getCurrentOrientation());
            json.put("isMobileNetwork", Configuration.getInstance().isMobileNetwork());

            JSONObject jsonVideo = new JSONObject();
            // The body sent is {"getVideo": {appId, randomUID, placementId, orientation,
            // isMobileNetwork}}.
            jsonVideo.put("getVideo", json);

            ResponceEntity responce = HTTPRequest.sendRequest(jsonVideo.toString());
            // A missing response, any status other than 200, or no data are all treated the same
            // and retried after a delay.
            if (responce == null || responce.code != 200 || responce.data == null) {
                Log.log("[VideoViewController][requestAd] Error request video ad.");
                repeatRequestAfterError();
                return;
            }

            loadAdResource(responce.data);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "requestAd", e.getMessage());
            Log.log("[VideoViewController][requestAd] Error! " + e.getMessage());
            repeatRequestAfterError();
        }
    }

    private void loadAdResource(JSONObject jsonAd) {
        try {
            if (jsonAd == null) {
                Profiling.sendEvent("Info", "VideoViewController", "loadAdResource", "Error! Json Ad can't equals nil.");
                Log.log("[VideoViewController][loadAdResource] Error! Json Ad can't equals nil.");
                repeatRequestAfterError();
                return;
            }

            // Reset per ad, so a reward is earned only by finishing the video loaded here.
            isSuccessfulWatchVideo = false;

            this.jsonAd = jsonAd;
            // A server-side error is final: all flags are cleared and the failure is reported,
            // with no retry.
            if (jsonAd.has("error")) {
                loading = false;
                ready = false;
                showing = false;
                showAfterCached = false;
                requestShow = false;
                int errorCode = jsonAd.getInt("error");
                // The code is used as an index into AdError's declared order; an index outside
                // that range throws and lands in the catch below, which retries.
                AdError error = AdError.values()[errorCode];
                MiveTro.getInvoker().videoDidFailToLoad(placementId, error);
                return;
            }

            if (jsonAd.has("skipVideo")) {
                allowSkipAfter = jsonAd.getInt("skipVideo");
            } else {
                allowSkipAfter = -1;
            }

            if (jsonAd.has("soundEnable")) {
                soundEnable = jsonAd.getBoolean("soundEnable");
            } else {
                soundEnable = true;
            }
            playerController.setSoundEnable(soundEnable);
            playerController.setAllowSkipAfter(allowSkipAfter);

            // Reserves the names of all five assets, the video included, before any download
            // starts.
            reserveAllResources(jsonAd);

            // A fresh helper per load, with this as listener, so finishLoadingResources() or
            // errorLoadingResourcesByHelper() follows.
            loaderHelper = new ArrayLoaderHelper();
            loaderHelper.setListener(this);

            // getString throws when imageURL is absent, which goes to the catch and retries.
            String postImageURL = jsonAd.getString("imageURL");
            loaderHelper.addNewForLoad(postImageURL, false);

            String closeURL = Configuration.getInstance().getCloseButtonURL();
            loaderHelper.addNewForLoad(closeURL, false);

            String soundOffURL = Configuration.getInstance().getSoundOffButtonURL();
            loaderHelper.addNewForLoad(soundOffURL, false);

            String soundOnURL = Configuration.getInstance().getSoundOnButtonURL();
            loaderHelper.addNewForLoad(soundOnURL, false);

            // The video is not in this batch; it is fetched only after the batch completes,
            // through finishLoadingResources().
            loaderHelper.startLoad();
        } catch (Exception exception) {
            Profiling.sendEvent("Error", "VideoViewController", "loadAdResource", exception.getMessage());
            Log.log("[VideoViewController][loadAdResource] Error loading = " + exception.getMessage());
            repeatRequestAfterError();
        }
    }

    private void loadVideoFile(JSONObject jsonAd) {
        try {
            // A missing videoURL key throws here and is retried through the catch.
            String videoURL = jsonAd.getString("videoURL");
            if (videoURL == null) {
                repeatRequestAfterError();
            } else {
                String fileName = ResourceManager.convertURLToFileName(videoURL);
                playerController.setListener(this);
                // Results come back through playerControllerPrepared(), finishLoadingFile() or
                // errorPlayingVideo().
                playerController.prepareFromURL(videoURL, fileName);
            }
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "loadVideoFile", e.getMessage());
            Log.log("[VideoViewController][loadVideoFile] Error load video file = " + e.getMessage());
            repeatRequestAfterError();
        }
    }

    // Internal functions
    private boolean isValid(JSONObject jsonAd) {
        // True only when both videoURL and imageURL keys exist; a null argument gives false.
        boolean result = false;

        if (jsonAd != null) {
            try {
                if (jsonAd.has("videoURL") && jsonAd.has("imageURL")) {
                    result = true;
                }
            } catch (Exception e) {
                Profiling.sendEvent("Error", "VideoViewController", "isValid", e.getMessage());
            }
        }
        return result;
    }

    private void reserveAllResources(JSONObject jsonAd) {
        // Releases the previous ad's names first, so loading again does not leave old names
        // reserved.
        if (reservedNames != null) {
            unreserveAllResources();
        }
        reservedNames = new ArrayList<>();

        //Image
        try {
            // The image and video names sit in their own try blocks, so a missing key only drops
            // that one name; the three button URLs come from Configuration.
            String postImageURL = jsonAd.getString("imageURL");
            reservedNames.add(ResourceManager.convertURLToFileName(postImageURL));
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "reserveAllResources", e.getMessage());
            Log.log("[VideoViewController][reserveAllResources] Hasn't post image");
        }

        //Close button
        String closeURL = Configuration.getInstance().getCloseButtonURL();
        reservedNames.add(ResourceManager.convertURLToFileName(closeURL));

        //Sound off
        String soundOffURL = Configuration.getInstance().getSoundOffButtonURL();
        reservedNames.add(ResourceManager.convertURLToFileName(soundOffURL));

        //Sound on
        String soundOnURL = Configuration.getInstance().getSoundOnButtonURL();
        reservedNames.add(ResourceManager.convertURLToFileName(soundOnURL));

        //Video
        try {
            String videoURL = jsonAd.getString("videoURL");
            reservedNames.add(ResourceManager.convertURLToFileName(videoURL));
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "reserveAllResources", "Hasn't video. Message = " + e.getMessage());
            Log.log("[VideoViewController][reserveAllResources] Hasn't video");
        }

        // Null or empty names are skipped; with both keys present the list holds five names.
        for (int i = 0; i < reservedNames.size(); i++) {
            String name = reservedNames.get(i);
            if (name != null && !name.isEmpty()) {
                ReserveManager.getInstance().reserve(name);
            }
        }
    }

    private void unreserveAllResources() {
        try {
            for (int i = 0; i < reservedNames.size(); i++) {
                String name = reservedNames.get(i);
                if (name != null && !name.isEmpty()) {
                    ReserveManager.getInstance().unReserve(name);
                    // Each name is also unlinked in ResourceManager, not only unreserved.
                    ResourceManager.getInstance().removeLink(name);
                }
            }

            if (reservedNames != null) {
                reservedNames.clear();
                reservedNames = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final teardown: listeners on the loader and post screen are cleared so their later callbacks
     * do not reach here, the executor is shut down and pending main-thread posts are dropped.
     */
    private void destroy() {
        try {
            listener = null;
            playerController = null;
            if (postVideoController != null) {
                postVideoController.setListener(null);
                postVideoController = null;
            }
            if (loaderHelper != null) {
                loaderHelper.setListener(null);
                loaderHelper = null;
            }
            jsonAd = null;
            if (service != null) {
                service.shutdown();
                service = null;
            }
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
                uiHandler = null;
            }
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showWindow() {
        // When the app is not running nothing plays and ready stays true, so a later show() can
        // play the cached ad.
        if (!ActivityFactory.getInstance().isRunning()) {
            Log.log("[VideoViewController][showWindow] App don't running");
            return;
        }

        // The flags change inside the post, together with play(), on the main thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerController.play();
                showing = true;
                showAfterCached = true;
                ready = false;
            }
        });
    }

    private void hideWindow() {
        // Flags clear at once while the views close later on the main thread; listener.hide() runs
        // before that posted close.
        showing = false;
        requestShow = false;

        MiveTro.getInvoker().videoWindowWillClose(placementId);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    playerController.closeView();
                    postVideoController.closeView();
                } catch (Exception e) {
                    Profiling.sendEvent("Error", "VideoViewController", "hideWindow", e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        if (listener != null) {
            listener.hide(this);
        }
    }

    private void showPostVideoView() {
        // Both finishedPlaying() and the close and error paths lead here, so the check runs before
        // posting and again inside the post.
        if (postVideoController != null) return;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again here, as a second call can come before this post runs.
                if (postVideoController != null) return;
                postVideoController = new PostVideoController(jsonAd);
                postVideoController.setListener(VideoViewController.this);
                postVideoController.show();

                // Reported when the post screen opens, meaning the video part has been dismissed.
                MiveTro.getInvoker().videoDidDismiss(placementId);
            }
        });
    }

    private boolean isReadyAllResources() {
        boolean result = false;
        // Requires both the asset batch and the player; on success it also clears loading as a
        // side effect.
        if (loaderHelper != null && loaderHelper.isLoaded() && playerController.isPrepared()) {
            loading = false;
            result = true;
        }

        return result;
    }

    private void repeatRequestAfterError() {
        // A failure during playback drops showAfterCached, so the retried ad is cached without
        // starting playback.
        if (showing) {
            showAfterCached = false;
        }

        loading = false;
        ready = false;
        showing = false;
        // Set before the delay, so cache() and show() do not queue another request while the retry
        // waits.
        hasWaitedProcess = true;
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep holds the single executor thread, so click reports submitted
                    // meanwhile wait behind it.
                    Thread.sleep(Constants.DelayRepeatRequest);
                    hasWaitedProcess = false;

                    // App in the background: park the retry; resume() comes back through this
                    // method, so another delay runs before the request.
                    if (!ActivityFactory.getInstance().isRunning()) {
                        waitResumeForRequest = true;
                        ActivityFactory.getInstance().addResumeListener(instance);
                    } else {
                        requestAd();
                    }
                } catch (Exception e) {
                    Profiling.sendEvent("Error", "VideoViewController", "repeatRequestAfterError", e.getMessage());
                    Log.log("[VideoViewController][repeatRequestAfterError] Exception: " + e.getMessage());
                }
            }
        });
    }

    private void showReadyVideo() {
        // Cleared for each showing, so clicks during this showing are honored.
        tapClose = false;

        showWindow();
    }

    //IArrayLoaderHelperListener
    @Override
    public void finishLoadingResources(ArrayList<DownloadFileInfo> arrDownloaded) {
        // The image and buttons are ready; only now is the video requested, so its preparation
        // always follows the asset batch.
        loadVideoFile(jsonAd);
    }

    @Override
    public void errorLoadingResourcesByHelper(LoadError error) {
        // Running out of disk space releases the reserved names and ends this controller. Every
        // other load error is retried.
        if (error == LoadError.ErrorNoFreeSpace) {
            unreserveAllResources();
            listener.error(this, AdError.ErrorNoFreeDiskSpace);
            destroy();
        } else {
            repeatRequestAfterError();
        }

    }

    //PlayerControllerListener
    @Override
    public void tapCloseView() {
        try {
            // Closing the video skips to the post screen rather than ending the ad; without
            // finishedPlaying() no reward is sent.
            playerController.stop();
            showPostVideoView();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "tapCloseView", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void videoWindowWillDisplay() {
        MiveTro.getInvoker().videoWindowWillDisplay(placementId);
    }

    @Override
    public void didShowView() {
        MiveTro.getInvoker().videoWindowDidDisplay(placementId);
    }

    @Override
    public void finishedPlaying() {
        // Marks the reward as earned; it is paid only at didHidePostVideo().
        isSuccessfulWatchVideo = true;
        String adId = null;
        try {
            // adId is optional; null is sent to analytics when the key is missing.
            if (jsonAd.has("adId")) {
                adId = jsonAd.getString("adId");
            }

            EventSender.getInstance().sendWatchedAd(placementId, adId, AdType.Video);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "finishedPlaying", e.getMessage());
            e.printStackTrace();
        }
        // The post screen opens even if the analytics call failed.
        showPostVideoView();
    }

    @Override
    public void playerControllerPrepared() {
        if (isReadyAllResources()) {
            ready = true;
        }

        // Reports a cache only when nobody asked to show, only once, and only when the video file
        // is fully on disk; otherwise finishLoadingFile() may report it later. Example: after
        // cache() alone, ready becomes true and videoDidCache fires; after show(), showAfterCached
        // is true, so no cache call and showWindow() runs.
        if (!showAfterCached && !invokedCache && isDownloadedFile()) {
            invokedCache = true;
            MiveTro.getInvoker().videoDidCache(placementId);
        }

        if (isReadyAllResources() && showAfterCached) {
            showWindow();
        }
    }

    @Override
    public void finishLoadingFile() {
        // Covers a video file that finishes downloading after the player was prepared; it needs
        // ready so a half-prepared ad is not reported.
        if (ready && !showAfterCached && !invokedCache && isDownloadedFile()) {
            invokedCache = true;

            MiveTro.getInvoker().videoDidCache(placementId);
        }
    }

    @Override
    public void videoActivityForceDestroyed() {
        // Acts only when no post screen exists; then it reports the dismiss and runs the post-side
        // teardown too. Because videoActivityDestroyed is set first, postActivityForceDestroyed()
        // does not call back here.
        if (!videoActivityDestroyed) {
            videoActivityDestroyed = true;
            if (postVideoController == null) {
                MiveTro.getInvoker().videoDidDismiss(placementId);

                postActivityForceDestroyed();
            }
        }
    }

    private boolean isDownloadedFile() {
        boolean result = false;

        try {
            // Any failure, such as no videoURL key or no ad JSON, gives false.
            String videoURL = jsonAd.getString("videoURL");
            String filename = ResourceManager.convertURLToFileName(videoURL);
            result = ResourceManager.getInstance().isLoaded(filename);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "reserveAllResources", "Hasn't video. Message = " + e.getMessage());
            Log.log("[VideoViewController][reserveAllResources] Hasn't video");
        }

        return result;
    }

    @Override
    public void errorPlayingVideo(int errorCode) {
        // A playback error while showing skips to the post screen; before showing it is handled as
        // a load failure and retried.
        if (showing) {
            showPostVideoView();
        } else {
            repeatRequestAfterError();
        }
    }

    // PostVideoControllerListener
    @Override
    public void tapClosePostVideo() {
        // Set before hiding, so a clickAd response still in flight does not open the browser.
        tapClose = true;
        hideWindow();
    }

    @Override
    public void postActivityForceDestroyed() {
        // Runs once: it makes sure the video side is marked destroyed, repeats hideWindow()'s
        // bookkeeping without posting view closes, then runs the final teardown.
        if (!postActivityDestroyed) {
            if (!videoActivityDestroyed) {
                videoActivityForceDestroyed();
            }

            postActivityDestroyed = true;
            showing = false;
            requestShow = false;
            MiveTro.getInvoker().videoWindowWillClose(placementId);
            if (listener != null) {
                listener.hide(this);
            }

            didHidePostVideo();
        }
    }

    @Override
    public void tapTarget() {
        // The first tap reports the click on the executor and opens the target only after the
        // server accepts it; a failed report clears tapAd so the next tap tries again.
        if (alreadySendTap) {
            click();
        } else {
            if (tapAd) {
                Log.log("Already sent clickAd to the server, wait response.");
            }else{
                tapAd = true;
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("appId", Configuration.getInstance().getAppID());
                            json.put("randomUID", Configuration.getInstance().getRandomUID());
                            json.put("appUserId", Configuration.getInstance().getAppUserId());
                            json.put("placementId", placementId);
                            // The ad type is sent as its ordinal, not its name.
                            json.put("adType", AdType.Video.ordinal());
                            if (jsonAd.has("adId")) {
                                json.put("adId", jsonAd.getString("adId"));
                            }

                            JSONObject jsonClick = new JSONObject();
                            jsonClick.put("clickAd", json);
                            Log.log("[VideoViewController][tapTarget] Send click to server");
                            ResponceEntity responce = HTTPRequest.sendRequest(jsonClick.toString());
                            if (responce == null || responce.code != 200) {
                                Log.log("[VideoViewController][tapTarget] Error request click ad.");

                                tapAd = false;
                                return;
                            }

                            alreadySendTap = true;
                            click();
                            tapAd = false;
                        } catch (Exception e) {
                            tapAd = false;
                            Profiling.sendEvent("Error", "VideoViewController", "tapTarget", e.getMessage());
                        }
                    }
                });
            }
        }
    }

    private void click(){
        // Can run on the executor thread after the click report succeeds, or directly from a tap
        // once a report has already succeeded.
        if (tapClose) {
            Log.log("[VideoViewController][click] Receive responce from server on clickAd request, but video already closed.");
            return;
        }

        if (!ActivityFactory.getInstance().isRunning()) {
            Log.log("[VideoViewController][click] App don't running");
            return;
        }

        MiveTro.getInvoker().videoPostViewDidClick(placementId);
        try {
            String targetURL = jsonAd.getString("targetURL");
            // A missing targetURL or an absent current activity throws and is only logged.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
            ActivityFactory.getInstance().getCurrentActivity().startActivity(browserIntent);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "tapTarget", e.getMessage());
            Log.log("[VideoViewController][tapTarget] Error open target URL: " + e.getMessage());
        }
    }

    @Override
    public void didHidePostVideo() {
        // Reservations are released before destroy(); placementId survives destroy(), so the
        // callbacks below still carry it.
        unreserveAllResources();
        destroy();

        MiveTro.getInvoker().videoWindowDidClose(placementId);
        if (isSuccessfulWatchVideo) {
            // Sent only when finishedPlaying() ran for this ad.
            MiveTro.getInvoker().videoReceiveReward(placementId);
        }
    }

    //ActivityResumeListener
    @Override
    public void resume() {
        // Removes itself first, so one resume triggers at most one retry; the retry goes through
        // repeatRequestAfterError() and so waits the delay again.
        ActivityFactory.getInstance().removeResumeListener(instance);
        if (waitResumeForRequest) {
            waitResumeForRequest = false;
            repeatRequestAfterError();
        }
    }
}
