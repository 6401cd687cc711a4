/*
 * Two ad video views in one feed under Robolectric, against the local ad server. The first ad
 * plays through, and then starting the second is expected to stop the first via onStopByOther.
 * Four seconds later the second is stopped and the server's requests are printed.
 */
package com.wellatro.newssdk.example;

import android.app.Activity;
import android.widget.LinearLayout;

import com.wellatro.ad.data.AdData;
import com.wellatro.newssdk.utils.AppUtils;
import com.wellatro.newssdk.widget.views.AdVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdVideoViewExample {

    /** An ad whose video plays for the given seconds after 300 ms; each event's URL carries one macro. */
    public static AdData ad(AdServer server, String name, int seconds, int... nodes) {
        AdData ad = new AdData();
        ad.videoUrl = server.url("/video/" + name);
        ad.coverImageUrl = server.url("/cover?w=64&h=36");
        ad.videoDuration = seconds;
        // Each node number becomes a TrackNode at that second; no nodes gives an empty list.
        ad.trackNodes = Arrays.stream(nodes).mapToObj(AdData.TrackNode::new).collect(Collectors.toList());
        // get ignores the map's contents and builds one URL for any event: sN carries __N__,
        // video_loading __LOADING_TIME__, the rest __PLAY_POSITION__, e.g.
        // /track/first/midpoint?__PLAY_POSITION__.
        ad.trackingUrls = new HashMap<String, List<String>>() {
            @Override
            public List<String> get(Object event) {
                return Arrays.asList(server.url("/track/" + name + "/" + event + "?" + (event.equals("sN") ? "__N__"
                        : event.equals("video_loading") ? "__LOADING_TIME__" : "__PLAY_POSITION__")));
            }
        };
        // Robolectric's fake MediaPlayer will report a duration of seconds*1000 ms, 20000 for 20
        // s, after a 300 ms preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.videoUrl),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 300));
        return ad;
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.init(activity);
        LinearLayout feed = new LinearLayout(activity);
        activity.setContentView(feed);
        AdVideoView[] items = new AdVideoView[2];
        for (int i = 0; i < 2; i++) {
            // An effectively final copy for the callback to capture.
            int position = i;
            items[i] = AdVideoView.create(activity, i);
            items[i].bindAd(i == 0 ? ad(server, "first", 20, 5, 12) : ad(server, "second", 10), i);
            items[i].setVideoCallback(new AdVideoView.VideoCallback() {
                public void onStopByOther() {
                    System.out.println("item " + position + ": onStopByOther");
                    // Reacts by stopping this item's own playback.
                    items[position].stopPlayback();
                }

                public void onPlayerEvent() {
                    System.out.println("item " + position + ": onPlayerEvent");
                }
            });
            feed.addView(items[i]);
        }

        items[0].playAndPauseOthers(true, 0);
        // 21 simulated seconds cover the 300 ms preparation plus the 20 s video.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        items[1].playAndPauseOthers(false, 1);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        items[1].stopPlayback();
        // Waits up to 5 s, since tracking requests go out from a background thread.
        server.awaitRequest("/track/second/video_end").forEach(hit -> System.out.println("ad server got " + hit));
        server.stop();
    }
}
