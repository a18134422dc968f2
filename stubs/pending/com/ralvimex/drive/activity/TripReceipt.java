package com.ralvimex.drive.activity;

import android.app.Activity;

/**
 * Temporary: stands in for the app's TripReceipt (issue 7 joins the real one) so that StreetJob
 * builds on this branch. Delete this file when the real TripReceipt is in the build.
 */
public class TripReceipt extends Activity {
}
