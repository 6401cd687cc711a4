/*
 * Shows one video ad in a list, plays its video and reports playback events and progress
 * milestones through AdTracker. Views made with create are held in a static map keyed by list
 * position; playAndPauseOthers calls onStopByOther on every other registered view and removes it
 * before starting this one. The player's status listener, set up in initView, drives the per-play
 * state: onPlay clears the flags, onProgress feeds reportProgress, and onRelease reports the end.
 * bindAd must succeed before playAndPauseOthers, because playback returns early without ad data.
 */
package com.wellatro.newssdk.widget.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.wellatro.ad.data.AdData;
import com.wellatro.newssdk.R;
import com.wellatro.newssdk.core.tracking.AdTracker;
import com.wellatro.newssdk.libraries.ydvd.YdVideoPlayerStandard;
import com.wellatro.newssdk.utils.ToastUtil;
import com.wellatro.newssdk.utils.AppUtils;
import com.wellatro.newssdk.utils.Logger;
import com.wellatro.newssdk.utils.media.ImageLoader;
import com.wellatro.newssdk.utils.media.VideoViewHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdVideoView extends FrameLayout {

    /**
     * Shared by all instances and holds each view until removeInstance or playAndPauseOthers drops
     * its entry.
     */
    private static final Map<Integer, AdVideoView> viewMap = new HashMap<>();

    private YdVideoPlayerStandard videoPlayer;
    private FrameLayout playerContainer;

    private AdData adData;
    /**
     * Set by onAutoComplete and cleared in onPlay; while true, onRelease skips the video_end
     * report.
     */
    boolean completed;
    /**
     * Each milestone flag lets its event go out at most once per play; resetState clears them all.
     */
    private boolean firstQuartileSent;
    private boolean midpointSent;
    private boolean thirdQuartileSent;
    /**
     * These three flags are also set to true in advance when a track node uses the same second, so
     * that second is reported only once, as sN, and not also as s5, s15 or s30.
     */
    private boolean fiveSecondSent;
    private boolean fifteenSecondSent;
    private boolean thirtySecondSent;
    private boolean muted;
    private VideoCallback callback;

    /**
     * Compared against whole seconds of play position.
     */
    int fiveSecondThreshold = 5;
    int fifteenSecondThreshold = 15;
    int thirtySecondThreshold = 30;

    /**
     * Built lazily from adData.trackNodes on the first progress update, with trackingSent kept
     * index-aligned.
     */
    int[] trackingSeconds;
    // 记录是否发送过
    private boolean[] trackingSent;
    // 发送次数
    private int trackingCount;
    // 上次发送的 trackNode 下标
    int currentTrackingIndex = -1;
    private boolean endReported;
    /**
     * Milliseconds taken from System.nanoTime in onPrepare; -1 means no prepare has happened yet,
     * so no loading time is reported.
     */
    private long prepareTimeMs = -1;

    public AdVideoView(@NonNull Context context) {
        super(context);
        initView();
    }

    /**
     * A second create with the same position replaces the earlier entry without notifying it.
     */
    public static AdVideoView create(Context context, int position){
        AdVideoView adVideoView = new AdVideoView(context);
        viewMap.put(position, adVideoView);
        return adVideoView;
    }

    public static void removeInstance(int position){
        viewMap.remove(position);
    }
    /**
     * 上报播放进度
     */
    private void reportProgress(long position, long duration){
        if (adData==null){
            return;
        }
        // Integer division truncates to whole seconds, e.g. 4999 ms gives 4, so the 5-second mark
        // fires only once 5000 ms is reached.
        long playPos = position / 1000;
        long totalDuration = duration / 1000;
        Logger.log("VideoPlayerView","position =" + playPos + ",durarion =" + totalDuration);
        adData.playPosition = (int) playPos;
        // Truncated points, e.g. a 30 s duration gives 7, 15 and 22; a duration under 1 s gives 0
        // for all three, so every quartile fires on the first update.
        int firstQuartile = (int) (totalDuration * 0.25);
        int midpoint = (int) (totalDuration * 0.5);
        int thirdQuartile = (int) (totalDuration * 0.75);

        if (!firstQuartileSent && firstQuartile <= playPos) {
            AdTracker.report(adData, "first_quartile", null);
            firstQuartileSent = true;
        }
        if (!midpointSent && midpoint <= playPos) {
            AdTracker.report(adData, "midpoint", null);
            midpointSent = true;
        }
        if (!thirdQuartileSent && thirdQuartile <= playPos) {
            AdTracker.report(adData, "third_quartile", null);
            thirdQuartileSent = true;
        }

        // 处理 trackNode
        if (trackingSeconds == null || trackingSent == null) {
            if (adData.trackNodes != null && !adData.trackNodes.isEmpty()) {
                final int nodeCount = adData.trackNodes.size();
                trackingSeconds = new int[nodeCount];
                trackingSent = new boolean[nodeCount];
                for (int i = 0; i < nodeCount; i++) {
                    int nodeSecond = adData.trackNodes.get(i).seconds;
                    trackingSeconds[i] = nodeSecond;
                    if (nodeSecond == fiveSecondThreshold) {
                        fiveSecondSent = true;
                    } else if (nodeSecond == fifteenSecondThreshold) {
                        fifteenSecondSent = true;
                    } else if (nodeSecond == thirtySecondThreshold) {
                        thirtySecondSent = true;
                    }
                }
            }
        }

        // Caps sN reports at three per play. The break sends at most one per progress update. A
        // node fires only while playPos is its second or one past it: for node 10, playPos 10 or
        // 11 reports and 12 never does, so seeking past a node skips it.
        if (trackingCount < 3 && trackingSent != null) {
            if (trackingSeconds != null) {
                for (int x = 0; x < trackingSeconds.length; x++) {
                    int trackingSecond = trackingSeconds[x];
                    if (!trackingSent[x] && trackingSecond <= playPos && playPos - trackingSecond <= 1) {
                        trackingSent[x] = true;
                        currentTrackingIndex = x;
                        trackingCount++;
                        HashMap<String, String> extraMap = new HashMap<>();
                        extraMap.put("N", String.valueOf(trackingSecond));
                        AdTracker.report(adData, "sN", extraMap);
                        break;
                    }
                }
            }
        }

        // 处理5秒,15秒,30秒
        if (!fiveSecondSent && fiveSecondThreshold <= playPos && playPos - fiveSecondThreshold <= 1) {
            // Same one-second window as track nodes: s5 fires only at playPos 5 or 6.
            AdTracker.report(adData, "s5", null);
            fiveSecondSent = true;
        }
        if (!fifteenSecondSent && fifteenSecondThreshold <= playPos && playPos - fifteenSecondThreshold <= 1) {
            AdTracker.report(adData, "s15", null);
            fifteenSecondSent = true;
        }
        if (!thirtySecondSent && thirtySecondThreshold <= playPos && playPos - thirtySecondThreshold <= 1) {
            AdTracker.report(adData, "s30", null);
            thirtySecondSent = true;
        }
    }

    /**
     * Called from onPlay, so adData must already be bound. Clearing trackingSent forces
     * reportProgress to rebuild both tracking arrays.
     */
    private void resetState() {
        // 数据复原
        completed = false;
        firstQuartileSent = false;
        midpointSent = false;
        thirdQuartileSent = false;
        fiveSecondSent = false;
        fifteenSecondSent = false;
        thirtySecondSent = false;
        trackingSent = null;
        trackingCount = 0;
        adData.playPosition = 0;
        endReported = false;
    }


    /**
     * Keeps the player's audio and its mute icon in step.
     */
    private void setMuteStatus(boolean mute) {
        if (mute) {
            videoPlayer.mute();
            videoPlayer.updateMuteIcon(true);
        } else {
            videoPlayer.unmute();
            videoPlayer.updateMuteIcon(false);
        }
    }

    /**
     * Called from the constructor. The inflated layout must contain jcps_video and fl_item_video,
     * or the lookups return null.
     */
    protected void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.yd_ad_item_video, this, true);
        videoPlayer = findViewById(R.id.jcps_video);
        videoPlayer.initPlayer();
        playerContainer = findViewById(R.id.fl_item_video);
        videoPlayer.setOnStatusChangeListener(new YdVideoPlayerStandard.StatusChangeListener() {
            @Override
            public void onExtraEvent() {
                if (callback!=null){
                    callback.onPlayerEvent();
                }
            }

            @Override
            public void onProgress(int progress, long position, long duration) {
                // 上报播放进度
                reportProgress(position, duration);
                Logger.log("VideoPlayerView","setProgressAndText progress = " + progress + " position = " + position + " duration =" + duration);
            }

            @Override
            public void onPlay() {
                // Mute is applied again at play time, not only at prepare time.
                setMuteStatus(muted);
                resetState();

                if (prepareTimeMs != -1) {
                    // Loading time is play minus prepare in ms, e.g. prepared at 1000 and played
                    // at 1350 gives 350.
                    adData.loadingTime = (System.nanoTime() / 1000000) - prepareTimeMs;
                    AdTracker.report(adData, "video_loading", null);
                }

                AdTracker.report(adData, "video_start", null);
                Logger.log("VideoPlayerView","onPlay");
            }

            @Override
            public void onError() {
                AdTracker.report(adData, "video_fail", null);
                Logger.log("VideoPlayerView","onError");
            }

            @Override
            public void onAutoComplete() {
                // Clearing muted means a later prepare or play starts with sound unless
                // playAndPauseOthers sets mute again.
                completed = true;
                muted = false;
                // 播放完成,播放位置置为总时长
                adData.playPosition = adData.videoDuration;
                AdTracker.report(adData, "video_finish", null);
                Logger.log("VideoPlayerView","onAutoComplete");
            }

            @Override
            public void onPause() {
                AdTracker.report(adData, "video_pause", null);
                Logger.log("VideoPlayerView","onPause");
            }

            @Override
            public void onPrepare() {
                setMuteStatus(muted);
                prepareTimeMs = System.nanoTime() / 1000000;
                Logger.log("VideoPlayerView","onPrepare");
            }

            @Override
            public void onRelease() {

                // Reports video_end once, and only for playback that was released before it
                // finished.
                if (!endReported && !completed) {
                    AdTracker.report(adData, "video_end", null);

                    endReported = true;
                }

                // 释放播放器回调
                Logger.log("VideoPlayerView","onRelease");
            }
        });
    }



    public void bindAd(AdData adData,int position) {
        // When the URL is empty, the toast is shown and any adData bound earlier is kept.
        if(adData!=null&&!TextUtils.isEmpty(adData.videoUrl)) {
            this.adData = adData;
            VideoViewHelper.configure(videoPlayer,1 ,position);
            videoPlayer.thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.load(videoPlayer.thumbImageView, adData.getCoverImageUrl());
        }else {
            ToastUtil.show(AppUtils.getContext(),"播放链接为空");
        }
    }


    /**
     * Only a true value reaches the player; false is ignored and the muted field is left
     * unchanged.
     */
    public void setMuted(boolean muted){
        if (muted) {
            videoPlayer.setMute(muted);
        }
    }

    /**
     * The list position identifies this view in the static map; its own entry is kept and every
     * other entry is removed.
     */
    public void playAndPauseOthers(boolean mute,int position) {
        if (!viewMap.isEmpty()) {
            Iterator<Map.Entry<Integer, AdVideoView>> iterator = viewMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, AdVideoView> data = iterator.next();
                // The Integer key is unboxed, so positions are compared by value.
                if (data.getKey() != position) {
                    AdVideoView adVideoView = data.getValue();
                    if (adVideoView != null && adVideoView.callback != null) {
                        adVideoView.callback.onStopByOther();
                    }
                    // Removing through the iterator lets entries go during iteration without a
                    // ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }

        if (adData==null||TextUtils.isEmpty(adData.videoUrl)){
            return;
        }
        // Stored before starting so that onPrepare and onPlay apply the requested mute state.
        this.muted = mute;
        // The player is set up and started only when it is not playing.
        if(videoPlayer.currentState != YdVideoPlayerStandard.CURRENT_STATE_PLAYING){
            // A player already in the playing state is left alone, so calling this again does not
            // restart the video.
            videoPlayer.setUp(adData.videoUrl,1,adData.playerExtra);
            videoPlayer.startVideo();
        }
    }

    public void stopPlayback(){
        try {
            // Any exception from stop is printed and swallowed, so callers never see a failure.
            videoPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setVideoCallback(VideoCallback callback){
        this.callback = callback;
    }

    /**
     * onStopByOther fires when another position starts playing through playAndPauseOthers;
     * onPlayerEvent forwards the player's extra event.
     */
    public interface VideoCallback{
        void onStopByOther();
        void onPlayerEvent();
    }
}
