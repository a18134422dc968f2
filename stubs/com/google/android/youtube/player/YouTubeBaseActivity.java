package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity (the API is not served): the
 * activity that hosts YouTubePlayerViews. The stand-in player needs nothing from its host.
 */
public class YouTubeBaseActivity extends Activity {
}
