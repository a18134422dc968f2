package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayerView (the API is not served). It
 * initializes for any non-empty developer key and plays the videos a run publishes in VIDEOS
 * (video id to length in milliseconds) on the main looper's clock: loading, loaded, started and,
 * after the video's length, ended. A video it does not know is reported as not playable.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /** The videos the stand-in can play: id to length in milliseconds. */
    public static final Map<String, Long> VIDEOS = new ConcurrentHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        handler.post(() -> {
            if (developerKey == null || developerKey.isEmpty()) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_API_KEY);
            } else {
                listener.onInitializationSuccess(this, new Player(), false);
            }
        });
    }

    private final class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;

        @Override
        public void loadVideo(String videoId) {
            handler.removeCallbacksAndMessages(null);
            if (stateListener != null) {
                stateListener.onLoading();
            }
            Long length = VIDEOS.get(videoId);
            if (length == null) {
                if (stateListener != null) {
                    stateListener.onError(ErrorReason.NOT_PLAYABLE);
                }
                return;
            }
            // The stub reports loaded, started and playing at once here; the library reports them
            // as playback progresses.
            if (stateListener != null) {
                stateListener.onLoaded(videoId);
                stateListener.onVideoStarted();
            }
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
            handler.postDelayed(() -> {
                if (playbackListener != null) {
                    playbackListener.onStopped();
                }
                if (stateListener != null) {
                    stateListener.onVideoEnded();
                }
            }, length);
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        /**
         * Ignored, since the stub draws nothing; the library changes the player's controls.
         */
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }
    }
}
