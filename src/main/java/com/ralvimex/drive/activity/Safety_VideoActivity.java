package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.d_2;
import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

/**
 * Plays a fixed safety video full screen. Finishing playback returns result 104 and records
 * Video_watched as "finish".
 */
public class Safety_VideoActivity extends com.google.android.youtube.player.b implements
        d_2.b {

    PreferenceStore preferences;
    private YouTubePlayerView playerView;
    private int resultCode = 104;
    private VideoCompletionListener completionListener;
    private PlaybackStateListener stateListener;

    @Override
    public void a(d_2.f_2 provider,
                                        com.google.android.youtube.player.c errorReason) {
        // A recoverable player error shows the library's dialog with request code 1, and
        // onActivityResult then retries initialization. Any other error is only toasted.
        if (errorReason.f()) {
            errorReason.a(this, 1).show();
        } else {
            String errorMessage =
                    errorReason.toString();
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void b(d_2.f_2 provider, d_2 player,
                                      boolean wasRestored) {
        // The listeners are attached each time the player initializes. The video is loaded only on
        // a fresh start, so a restored player keeps its position.
        player.b(completionListener);
        player.d(stateListener);
        player.c(d_2.e_2.MINIMAL);
        if (!wasRestored) {
            player.a("sBPHxpyotmk");
        }
    }

    protected d_2.f_2 getPlayerView() {
        return playerView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the recovery dialog opened in the error callback.
        if (requestCode == 1) {
            // Retry initializing the player after the recovery dialog.
            getPlayerView().a("YOUR_YOUTUBE_API_KEY",
                    this);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_safety__video);
        // 0x6 hides the navigation and status bars, and 0x800 keeps them hidden while the user
        // interacts.
        getWindow().getDecorView().setSystemUiVisibility(
                0x6 | 0x800);
        preferences = new PreferenceStore(this);
        playerView = findViewById(R.id.youtube_player_view);
        playerView.a("YOUR_YOUTUBE_API_KEY", this);

        // These listeners are created after initialization starts, so they must exist before the
        // success callback runs. That callback comes asynchronously after onCreate.
        completionListener = new VideoCompletionListener();
        stateListener = new PlaybackStateListener();
    }

    private final class PlaybackStateListener implements
            d_2.c {
        @Override
        public void a() {
        }

        @Override
        public void b(boolean paused) {
        }

        @Override
        public void c() {
        }

        @Override
        public void d() {
        }

        @Override
        public void e(int position) {
        }

    }

    private final class VideoCompletionListener implements
            d_2.d_3 {
        @Override
        public void a() {
            Intent data=new Intent();
            // The result code comes from the field (104), not from onActivityResult's parameter of
            // the same name.
            setResult(resultCode,data);
            preferences.putString("Video_watched","finish");
            finish();
        }

        @Override
        public void b() {

        }

        @Override
        public void c() {

        }

        @Override
        public void d(d_2.a reason) {
            Toast.makeText(Safety_VideoActivity.this, reason.toString(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void e(String videoId) {
        }

        @Override
        public void f() {
        }
    }
}
