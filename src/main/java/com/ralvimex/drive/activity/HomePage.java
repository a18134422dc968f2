package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.DriveDatabase;
import app.fragment.MyJobsFragment;
import app.listeners.MessageListener;

/**
 * The driver's home: the shifts list (MyJobsFragment), the screen the app opens on after login and
 * returns to after each job, and the place where the server's job commands arrive.
 */
public class HomePage extends BaseActivity implements MessageListener {

    DriveDatabase tripService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        tripService = new DriveDatabase(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.homepage, new MyJobsFragment()).commit();
        }
    }

    /** A command the shifts list received for the host (GetTripDetails' Response). */
    @Override
    public void onMessage(String message) {
        showMessage2(message);
    }

    /** A trip's details (JSON) open in its viewer. */
    @Override
    protected void showMessage2(String message) {
        if (message.trim().startsWith("{")) {
            Class<?> viewer = message.contains("\"plannedtrip\"") || message.contains("\"PlannedTrip\"")
                    ? PlannedDriveTripDetails.class : DriveTripDetails.class;
            startActivity(new Intent(this, viewer).putExtra("TripDetails", message));
        }
    }

    @Override
    protected void initSession(PreferenceStore session) {
        session.putString("LASTACTIVITY", HomePage.class.getName());
    }
}
