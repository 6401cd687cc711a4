/*
 * Drives one MediaPlayer at a time on a SurfaceView, with a cover image and a corner mute button
 * on top, and reports each life-cycle step to one StatusChangeListener. The listener must be set
 * and initPlayer called before startVideo. Preparing is asynchronous, so playback begins in the
 * prepared callback, and while playing a main-thread Handler polls progress once a second.
 * Completion, errors and stop all release the player and show the cover again, while the mute flag
 * outlives each player.
 */
package com.wellatro.newssdk.libraries.ydvd;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.wellatro.newssdk.R;

/**
 * Plays with MediaPlayer on a SurfaceView under the cover. A tap on the video pauses or resumes it.
 */
public class YdVideoPlayerStandard extends FrameLayout implements SurfaceHolder.Callback {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;

    private static final long PROGRESS_INTERVAL_MS = 1000;

    public ImageView thumbImageView;
    /**
     * NORMAL whenever no MediaPlayer exists; stop resets it.
     */
    public int currentState = CURRENT_STATE_NORMAL;
    public int currentScreen;
    public int positionInList;

    private ImageView muteImageView;
    private MediaPlayer mediaPlayer;
    // 在 surface 存在时不为 null
    private SurfaceHolder holder;
    private String url;
    private boolean muted;
    private StatusChangeListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reports percent, position and duration in milliseconds, then reschedules itself; only play
     * posts it and togglePause and stop remove it, so it ticks only while playing.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            long position = mediaPlayer.getCurrentPosition();
            long duration = mediaPlayer.getDuration();
            // Long math happens before dividing: 5000 of 20000 ms gives 25; a non-positive
            // duration gives 0.
            listener.onProgress(duration > 0 ? (int) (position * 100 / duration) : 0, position, duration);
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public YdVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run once before startVideo, stop or updateMuteIcon, which use the views made here.
     * Child order sets drawing order: surface 0, cover 1 above it, mute button 2.
     */
    public void initPlayer() {
        SurfaceView surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
        thumbImageView = new ImageView(getContext());
        addView(thumbImageView);
        muteImageView = new ImageView(getContext());
        addView(muteImageView, new LayoutParams(96, 96, Gravity.END | Gravity.BOTTOM));
        muteImageView.setOnClickListener(v -> {
            setMute(!muted);
            listener.onExtraEvent();
        });
        // Taps anywhere else pause or resume; in NORMAL they do nothing.
        setOnClickListener(v -> togglePause());
        updateMuteIcon(false);
    }

    public void setOnStatusChangeListener(StatusChangeListener listener) {
        this.listener = listener;
    }

    public void setUp(String url, int screen, Object... objects) {
        this.url = url;
    }

    /**
     * Releases any previous player first, so that player's onRelease comes before this onPrepare.
     * Success then gives onPlay; failure gives onError followed by onRelease.
     */
    public void startVideo() {
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            thumbImageView.setVisibility(GONE);
            play();
            listener.onPlay();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            listener.onAutoComplete();
            stop();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            listener.onError();
            stop();
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        // holder is null until the surface exists; surfaceCreated attaches it later.
        mediaPlayer.setDisplay(holder);
        applyVolume();
        listener.onPrepare();
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            listener.onError();
            stop();
        }
    }

    // 释放播放器, 显示封面
    public void stop() {
        // Repeat calls do nothing, so onRelease fires once per player.
        if (mediaPlayer == null) {
            return;
        }
        // Ticks must stop before release, because the task reads the player.
        handler.removeCallbacks(progressTask);
        mediaPlayer.release();
        mediaPlayer = null;
        currentState = CURRENT_STATE_NORMAL;
        thumbImageView.setVisibility(VISIBLE);
        listener.onRelease();
    }

    private void play() {
        mediaPlayer.start();
        currentState = CURRENT_STATE_PLAYING;
        handler.postDelayed(progressTask, PROGRESS_INTERVAL_MS);
    }

    private void togglePause() {
        if (currentState == CURRENT_STATE_PLAYING) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTask);
            currentState = CURRENT_STATE_PAUSE;
            listener.onPause();
        } else if (currentState == CURRENT_STATE_PAUSE) {
            play();
        }
    }

    public void mute() {
        muted = true;
        applyVolume();
    }

    public void unmute() {
        muted = false;
        applyVolume();
    }

    private void applyVolume() {
        // Without a player only the flag changes; startVideo applies it later.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        }
    }

    /**
     * Unlike mute and unmute, this also updates the icon.
     */
    public void setMute(boolean mute) {
        if (mute) {
            mute();
        } else {
            unmute();
        }
        updateMuteIcon(mute);
    }

    public void updateMuteIcon(boolean mute) {
        muteImageView.setImageResource(mute ? R.drawable.yd_ic_muted : R.drawable.yd_ic_unmuted);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the display so the player stops drawing to the destroyed surface.
        this.holder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public interface StatusChangeListener {
        void onPrepare();
        void onPlay();
        void onProgress(int progress, long position, long duration);
        void onPause();
        void onAutoComplete();
        void onError();
        void onRelease();
        void onExtraEvent();
    }
}
