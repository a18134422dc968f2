/*
 * Plays a safety video full screen in a YouTube player; when it ends, records that it was watched
 * and closes with a result. onCreate hides the system bars, starts player initialization and
 * creates the two listeners, and onInitializationSuccess attaches them, sets the minimal style and
 * loads the video. A recoverable initialization error shows the library's dialog, and returning
 * from it with request code 1 initializes the player again. Other initialization errors are shown
 * as a toast.
 */
package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubePlayer;
import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

public class Safety_VideoActivity extends com.google.android.youtube.player.YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    PreferenceStore preferences;
    private YouTubePlayerView playerView;
    /**
     * Result code handed to the caller through setResult when the video ends.
     */
    private int resultCode = 104;
    private VideoCompletionListener completionListener;
    private PlaybackStateListener stateListener;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        com.google.android.youtube.player.YouTubeInitializationResult errorReason) {
        // Opens the dialog with request code 1, which onActivityResult matches to retry
        // initialization.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, 1).show();
        } else {
            String errorMessage =
                    errorReason.toString();
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                      boolean wasRestored) {
        player.setPlayerStateChangeListener(completionListener);
        player.setPlaybackEventListener(stateListener);
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
        // A restored player keeps its current video and position, so the video is loaded only on a
        // fresh initialization.
        if (!wasRestored) {
            player.loadVideo("sBPHxpyotmk");
        }
    }

    /**
     * Returns the player view as a Provider, so onActivityResult can initialize it again.
     */
    protected YouTubePlayer.Provider getPlayerView() {
        return playerView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Retry initializing the player after the recovery dialog.
            getPlayerView().initialize("YOUR_YOUTUBE_API_KEY",
                    this);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_safety__video);
        // Hides the navigation and status bars and keeps them hidden while the user interacts.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        preferences = new PreferenceStore(this);
        playerView = findViewById(R.id.youtube_player_view);
        playerView.initialize("YOUR_YOUTUBE_API_KEY", this);

        // These listeners are attached to the player in onInitializationSuccess, not here.
        completionListener = new VideoCompletionListener();
        stateListener = new PlaybackStateListener();
    }

    /**
     * Every playback callback is empty: the listener is registered with the player but reacts to
     * nothing.
     */
    private final class PlaybackStateListener implements
            YouTubePlayer.PlaybackEventListener {
        @Override
        public void onPaused() {
        }

        @Override
        public void onBuffering(boolean paused) {
        }

        @Override
        public void onPlaying() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onSeekTo(int position) {
        }

    }

    /**
     * Only onVideoEnded and onError act; the other state callbacks are empty.
     */
    private final class VideoCompletionListener implements
            YouTubePlayer.PlayerStateChangeListener {
        @Override
        public void onVideoEnded() {
            // Returns resultCode with an empty Intent, stores Video_watched as finish and closes
            // the screen.
            Intent data=new Intent();
            setResult(resultCode,data);
            preferences.putString("Video_watched","finish");
            finish();
        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onLoading() {

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            // Playback errors only show a short toast; the screen stays open and no result is set.
            Toast.makeText(Safety_VideoActivity.this, reason.toString(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoaded(String videoId) {
        }

        @Override
        public void onVideoStarted() {
        }
    }
}
