/*
 * Robolectric tests of AdVideoView, each against a fresh local ad server whose request log shows
 * the tracking events sent. Views are started as soon as they get an ad. Simulated main-looper
 * time then drives preparation and progress, and hits turns the log into ordered event?value
 * strings.
 */
package com.wellatro.newssdk.widget.views;

import static com.wellatro.newssdk.example.AdVideoViewExample.ad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;

import com.wellatro.ad.data.AdData;
import com.wellatro.newssdk.R;
import com.wellatro.newssdk.core.tracking.AdTracker;
import com.wellatro.newssdk.libraries.ydvd.YdVideoPlayerStandard;
import com.wellatro.newssdk.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdVideoViewTest {

    private final List<String> callbacks = new ArrayList<>();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        AppUtils.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdVideoView view(int position, AdData ad, boolean mute) {
        AdVideoView view = AdVideoView.create(RuntimeEnvironment.getApplication(), position);
        view.setVideoCallback(new AdVideoView.VideoCallback() {
            public void onStopByOther() {
                callbacks.add(position + " stopped");
            }

            public void onPlayerEvent() {
                callbacks.add(position + " event");
            }
        });
        // A null ad leaves the view unbound and not started.
        if (ad != null) {
            view.bindAd(ad, position);
            view.playAndPauseOthers(mute, position);
        }
        return view;
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms of simulated time, such as
        // preparation and progress ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static YdVideoPlayerStandard player(AdVideoView view) {
        return view.findViewById(R.id.jcps_video);
    }

    private static void assertMuted(boolean muted, AdVideoView view) {
        // A left volume of 0 means muted and 1 unmuted; child 2 is the mute button added by
        // initPlayer.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player(view), "mediaPlayer");
        assertEquals(muted ? 0f : 1f, shadowOf(mediaPlayer).getLeftVolume(), 0);
        ImageView icon = (ImageView) player(view).getChildAt(2);
        assertEquals(muted ? R.drawable.yd_ic_muted : R.drawable.yd_ic_unmuted,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    // the events that reached the ad server once all reported so far are sent
    private List<String> hits(AdData ad) throws InterruptedException {
        // Each GET finishes before the tracker's single thread sends the next, so once this marker
        // arrives, every earlier report has arrived too.
        AdTracker.report(ad, "sent", null);
        List<String> hits = server.awaitRequest("/sent?");
        hits.removeIf(hit -> !hit.startsWith("/track/") || hit.contains("/sent?"));
        // Drops the ad name and the variable loading time: /track/a/video_loading?312 becomes
        // video_loading?ms.
        hits.replaceAll(hit -> hit.replaceAll("/track/\\w+/", "").replaceAll("loading\\?\\d+", "loading?ms"));
        return hits;
    }

    @Test
    public void playingOneViewStopsTheOthersAndReportsEachEventInOrder() throws Exception {
        view(0, null, false);
        view(2, null, false);
        // Removing 2 leaves view 0 as the only other instance, so only it should be stopped.
        AdVideoView.removeInstance(2);
        AdData ad = ad(server, "a", 20, 5, 10);
        AdVideoView view = view(1, ad, false);
        idle(500);
        // Playing the already playing view again must add no callback or event.
        view.playAndPauseOthers(false, 1);
        // 500 + 20500 = 21000 ms covers the 300 ms preparation and the 20 s video.
        idle(20500);

        assertEquals(Arrays.asList("0 stopped"), callbacks);
        // For 20 s with nodes 5 and 10, the test expects quartiles at 5, 10 and 15, sN at each
        // node, s15 at 15 and finish at 20.
        assertEquals(Arrays.asList("video_loading?ms", "video_start?0", "first_quartile?5", "sN?5", "midpoint?10",
                "sN?10", "third_quartile?15", "s15?15", "video_finish?20"), hits(ad));
    }

    @Test
    public void bindAdLoadsTheCoverAndKeepsTheAdWithoutAVideo() throws Exception {
        AdVideoView view = view(0, null, false);
        view.bindAd(ad(server, "a", 20), 0);
        ImageView thumb = player(view).thumbImageView;
        // Polls up to 250 x 20 ms, about 5 s, idling the looper so the posted bitmap is applied.
        for (int i = 0; i < 250 && thumb.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        Bitmap cover = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // The server draws a 64 x 36 image for /cover?w=64&h=36.
        assertEquals(Arrays.asList(64, 36), Arrays.asList(cover.getWidth(), cover.getHeight()));
        assertEquals(ImageView.ScaleType.CENTER_CROP, thumb.getScaleType());

        AdData missingCover = ad(server, "b", 20);
        missingCover.coverImageUrl = server.url("/missing");
        view.bindAd(missingCover, 0);
        server.awaitRequest("/missing");
        // Gives the loader thread time to fail before the old cover is checked.
        Thread.sleep(200);
        idle(0);
        assertEquals(cover, ((BitmapDrawable) thumb.getDrawable()).getBitmap());

        AdData noVideo = new AdData();
        noVideo.videoUrl = "";
        // An empty video URL and then a null ad are expected to toast and leave the earlier ad
        // bound, so play still starts.
        view.bindAd(noVideo, 0);
        view.bindAd(null, 0);
        assertEquals("播放链接为空", ShadowToast.getTextOfLatestToast());
        view.playAndPauseOthers(false, 0);
        idle(500);
        assertEquals(2, player(view).currentState);
    }

    @Test
    public void pauseStopAndErrorsAreReported() throws Exception {
        AdData ad = ad(server, "a", 20);
        AdVideoView view = view(0, ad, false);
        idle(2500);
        player(view).performClick();
        player(view).performClick();
        assertEquals(2, player(view).currentState);
        view.stopPlayback();
        view.stopPlayback();

        AdData broken = ad(server, "b", 20);
        // The fake player fails 1000 ms into this video.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(broken.videoUrl))
                .scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        view.bindAd(broken, 0);
        view.playAndPauseOthers(false, 0);
        idle(2000);
        broken.videoUrl = server.url("/video/unknown");
        view.playAndPauseOthers(false, 0);

        // hits drops ad names, so both ads' events form one list; 2500 ms of idling minus 300 ms
        // of preparation leaves 2.2 s, reported as 2.
        assertEquals(Arrays.asList("video_loading?ms", "video_start?0", "video_pause?2", "video_end?2",
                "video_loading?ms", "video_start?0", "video_fail?0", "video_end?0", "video_fail?0"), hits(ad));
    }

    @Test
    public void muteFollowsThePlayerTheIconAndItsTap() {
        AdVideoView view = view(0, ad(server, "a", 20), true);
        idle(500);
        assertMuted(true, view);
        // Tapping the mute button unmutes and fires one event callback.
        player(view).getChildAt(2).performClick();
        assertMuted(false, view);
        assertEquals(Arrays.asList("0 event"), callbacks);
        view.setMuted(true);
        assertMuted(true, view);
    }

    @Test
    public void atMostThreeTrackNodesOnePerProgressAndAllQuartilesOfAShortVideo() throws Exception {
        // With nodes 2, 3, 3 and 4, the expected sN hits are 2, 3 and 3, keeping the duplicate and
        // dropping what exceeds three.
        AdData ad = ad(server, "a", 20, 2, 3, 3, 4);
        view(0, ad, false);
        idle(21000);
        // A 4 s ad whose quartiles fall at 1, 2 and 3 s, each expected despite one-second progress
        // ticks.
        view(0, ad(server, "short", 4), false);
        idle(5000);

        List<String> hits = hits(ad);
        assertTrue(hits.containsAll(Arrays.asList("first_quartile?1", "midpoint?2", "third_quartile?3")));
        hits.removeIf(hit -> !hit.startsWith("sN"));
        assertEquals(Arrays.asList("sN?2", "sN?3", "sN?3"), hits);
    }
}
