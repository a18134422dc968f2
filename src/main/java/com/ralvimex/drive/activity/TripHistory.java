/*
 * Shows the trip history screen by inflating activity_trip_history; it has no other behavior.
 */
package com.ralvimex.drive.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvimex.drive.R;

public class TripHistory extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);
    }
}
