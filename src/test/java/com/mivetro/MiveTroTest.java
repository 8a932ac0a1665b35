/*
 * Drives MiveTro end to end. Each test gets a fresh Host, then calls cacheVideo or showVideo and
 * checks the recorded callbacks, the request bodies the server kept, the started activities and
 * the cache-dir files. The placement id picks the server's stubbed answer, and playback time is
 * advanced by hand through the main looper.
 */
package com.mivetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.mivetro.constants.Constants;
import com.mivetro.stub.AdServerStub;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MiveTroTest {
    /**
     * The video ad's link; clicking the post image must start an intent with this URL as its data.
     */
    private static final String TARGET = "https://advertiser.example/";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // Each Host starts its own server, so every test stops it.
        host.server.stop();
    }

    private static File cacheDir() {
        return RuntimeEnvironment.getApplication().getCacheDir();
    }

    private int count(String request, String placementId) {
        return host.server.received(request, placementId).size();
    }

    /**
     * 10000 ms is the duration Host gives every source, so the video ends and the SDK starts the
     * post screen, which this opens and returns.
     */
    private ActivityController<Activity> playToPostScreen() throws Exception {
        host.open();
        host.idleFor(10000);
        return host.open();
    }

    @Test
    public void cachesAdWithItsFilesAndKeepsTheUID() throws Exception {
        MiveTro.cacheVideo("video");
        host.waitFor("videoDidCache [video]");
        assertTrue(MiveTro.isVideoReady("video"));
        assertEquals(Arrays.asList("videoDidCache [video]"), host.calls);
        JSONObject request = host.server.received("getVideo", "video").get(0);
        String uid = Configuration.getInstance().getRandomUID();
        // Compared as one string, so a mismatch shows every field at once.
        assertEquals("app-1 " + uid + " video 1 true", request.getString("appId") + " " + request.getString("randomUID") + " "
                + request.getString("placementId") + " " + request.getInt("orientation") + " " + request.has("isMobileNetwork"));
        // Counts every entry in the cache dir, so any other file written there changes the
        // expected 5.
        assertEquals(5, cacheDir().list().length);

        // Re-initialising, even with a null listener, must keep the UID made by the first init.
        MiveTro.init(host.app.get(), "app-1", null);
        assertEquals(uid, Configuration.getInstance().getRandomUID());
    }

    @Test
    public void serverRefusalFailsWithoutRetry() throws Exception {
        MiveTro.cacheVideo("none");
        host.waitFor("videoDidFailToLoad [none, ErrorNoAdForPlacement]");
        // Sleeps past one retry delay; a single getVideo request shows that a server refusal is
        // not retried.
        Thread.sleep(Constants.DelayRepeatRequest + 500);
        assertEquals(1, count("getVideo", "none"));
    }

    @Test
    public void retriesUntilTheServerAnswers() throws Exception {
        host.server.stop();
        MiveTro.cacheVideo("video");
        Thread.sleep(500);
        // The first request fails against the stopped server; a new server comes up on the same
        // port and a retry reaches it.
        AdServerStub server = new AdServerStub(new URL(host.server.url).getPort());
        host.waitFor("videoDidCache [video]");
        server.stop();
    }

    @Test
    public void retryWaitsInTheBackgroundForResume() throws Exception {
        host.app.pause().stop();
        MiveTro.cacheVideo("badimage");
        // Two retry delays pass while the app is stopped, yet only one request arrives; the second
        // comes after resume.
        Thread.sleep(2 * Constants.DelayRepeatRequest + 500);
        assertEquals(1, count("getVideo", "badimage"));
        host.app.start().resume();
        host.waitUntil(() -> count("getVideo", "badimage") == 2);
    }

    @Test
    public void adWithoutImageIsReportedAndRetried() throws Exception {
        MiveTro.cacheVideo("noimage");
        host.waitUntil(() -> count("getVideo", "noimage") == 2);
        // An ad missing its image sends a profiling report naming loadAdResource and is retried
        // with no listener callback.
        assertTrue(host.server.received("profiling", null).toString().contains("\"loadAdResource\""));
        assertTrue(host.calls.isEmpty());
    }

    @Test
    public void showPlaysToTheEndAndClosesWithReward() throws Exception {
        // showVideo is called with no cacheVideo first and still starts the video screen.
        MiveTro.showVideo("video");
        ActivityController<Activity> video = host.open();
        View close = video.get().getWindow().getDecorView().findViewWithTag("close");
        assertEquals(View.GONE, close.getVisibility());
        // Turning the device keeps the video screen and its player.
        android.content.res.Configuration turned = new android.content.res.Configuration(close.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        video.configurationChange(turned);
        host.idleFor(2000);
        // The close button is hidden at first and shown by 2000 ms of playback.
        assertEquals(View.VISIBLE, close.getVisibility());
        // 2000 plus 8000 gives the 10000 ms duration, so the post screen opens next.
        host.idleFor(8000);
        Host.click(host.open(), "close");
        host.waitFor("videoReceiveReward [video]");
        assertEquals(Arrays.asList("videoWindowWillDisplay [video]", "videoWindowDidDisplay [video]", "videoDidDismiss [video]",
                "videoWindowWillClose [video]", "videoWindowDidClose [video]", "videoReceiveReward [video]"), host.calls);
        host.waitUntil(() -> count("watchedAd", "video") == 1);
        // Files that the ad shares with others stay while these reserve them.
        assertFalse(ResourceManager.getInstance().isLoaded(ResourceManager.convertURLToFileName(host.server.url + "/post.png")));

        MiveTro.cacheVideo("video");
        host.waitFor("videoDidCache [video]");
    }

    @Test
    public void skipClosesWithoutReward() throws Exception {
        MiveTro.showVideo("video");
        ActivityController<Activity> video = host.open();
        host.idleFor(2000);
        // Close is clicked at 2000 ms, once visible; closing the post screen then ends without
        // reward or watchedAd.
        Host.click(video, "close");
        Host.click(host.open(), "close");
        host.waitFor("videoWindowDidClose [video]");
        assertFalse(host.calls.contains("videoReceiveReward [video]"));
        assertEquals(0, count("watchedAd", "video"));
    }

    @Test
    public void clickIsSentBeforeTheTargetOpens() throws Exception {
        MiveTro.cacheVideo("video");
        host.waitFor("videoDidCache [video]");
        MiveTro.showVideo("video");
        ActivityController<Activity> post = playToPostScreen();
        Host.click(post, "image");
        assertEquals(TARGET, host.next().getDataString());
        JSONObject click = host.server.received("clickAd", "video").get(0);
        // The click carries the appUserId set in Configuration and the ad's id.
        assertEquals("user-1 ad-1", click.getString("appUserId") + " " + click.getString("adId"));
        assertTrue(host.calls.contains("videoPostViewDidClick [video]"));

        // A second click opens the target again but sends no second clickAd.
        Host.click(post, "image");
        assertEquals(TARGET, host.next().getDataString());
        assertEquals(1, count("clickAd", "video"));
    }

    @Test
    public void videoScreenDestroyedBySystemCloses() throws Exception {
        MiveTro.showVideo("video");
        // Destroyed without finishing; the SDK still closes with the usual callback order, but
        // with no reward.
        host.open().pause().stop().destroy();
        host.waitFor("videoWindowDidClose [video]");
        assertEquals(Arrays.asList("videoWindowWillDisplay [video]", "videoWindowDidDisplay [video]", "videoDidDismiss [video]",
                "videoWindowWillClose [video]", "videoWindowDidClose [video]"), host.calls);
    }

    @Test
    public void noFreeSpaceFailsAndReleasesTheController() throws Exception {
        ShadowStatFs.registerStats(cacheDir(), 1000, 0, 0);
        MiveTro.cacheVideo("video");
        // Zero free blocks fails the load; restoring space and caching again succeeds.
        host.waitFor("videoDidFailToLoad [video, ErrorNoFreeDiskSpace]");
        ShadowStatFs.registerStats(cacheDir(), 1000, 1000, 1000);
        MiveTro.cacheVideo("video");
        host.waitFor("videoDidCache [video]");
    }

    @Test
    public void callsWhileLoadingOrShowingRequestOnce() throws Exception {
        MiveTro.cacheVideo("video");
        MiveTro.cacheVideo("video");
        MiveTro.showVideo("video");
        host.open();
        MiveTro.showVideo("video");
        MiveTro.cacheVideo("video");
        host.idle();
        // open already took the first video intent, so null means the second showVideo started no
        // screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, count("getVideo", "video"));
        assertFalse(host.calls.contains("videoDidCache [video]"));
    }

    @Test
    public void fileNamesAreApartAndReservationsCounted() throws Exception {
        String name = ResourceManager.convertURLToFileName("http://a/1/video.mp4");
        // The same file name under different paths must map to different local names.
        assertNotEquals(name, ResourceManager.convertURLToFileName("http://a/2/video.mp4"));
        assertTrue(ResourceManager.getInstance().getFile(name).createNewFile());
        ReserveManager.getInstance().reserve(name);
        ReserveManager.getInstance().reserve(name);
        ReserveManager.getInstance().unReserve(name);
        // One of two reservations remains, so removeLink leaves the file; after the second
        // release, removeLink deletes it.
        ResourceManager.getInstance().removeLink(name);
        assertTrue(ResourceManager.getInstance().isLoaded(name));
        ReserveManager.getInstance().unReserve(name);
        ResourceManager.getInstance().removeLink(name);
        assertFalse(ResourceManager.getInstance().isLoaded(name));
    }
}
