package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.DriveDatabase;
import app.fragment.MyJobsFragment;
import app.models.LocationHolder;
import app.models.TripRecord;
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
        if (message.startsWith("$SUNRACTRIP")) openRacJob(message);
        if (message.trim().startsWith("{")) {
            Class<?> viewer = message.contains("\"plannedtrip\"") || message.contains("\"PlannedTrip\"")
                    ? PlannedDriveTripDetails.class : DriveTripDetails.class;
            startActivity(new Intent(this, viewer).putExtra("TripDetails", message));
        }
    }

    /**
     * A RAC job command ("$SUNRACTRIP|" the ractripdetails columns 1-19 "|" job type "|" customer
     * OTP "|" cancel allowed "|" rating asked "|$"): keeps the packet, the trip row with where and
     * when the job reached the driver (the garage-out A values) and the RAC settings, then opens the
     * pickup screen, which a restart reopens while TRIPAVAILABLE holds.
     */
    private void openRacJob(String message) {
        String[] packet = message.split("\\|");
        session.putString("TRIPPACKET", message);
        session.putString("TRIPID", packet[1]);
        session.putInt("JOBTYPEVAL", Integer.parseInt(packet[20]));
        session.putString("RACCRNVAL", packet[21]);
        session.putBoolean("RACJOBCANCELSTATUS", Boolean.parseBoolean(packet[22]));
        session.putBoolean("RACRATINGSTATUS", Boolean.parseBoolean(packet[23]));
        session.putBoolean("OtpVerification", Boolean.parseBoolean(session.getValue("OtpVerification", "false")));
        session.putString("RACAVALUE", settingsStore.getGpsOdometer());
        session.putString("RACADURATION", settingsStore.getCurrentDateTime());
        session.putString("RACALATLON", LocationHolder.latitude + "," + LocationHolder.longitude);
        TripRecord trip = new TripRecord(packet);
        trip.setRacAValue(session.getString("RACAVALUE", "0"));
        trip.setRacADuration(session.getString("RACADURATION", ""));
        trip.setRacALatLon(session.getString("RACALATLON", ""));
        tripService.saveRacTripDetailsAsync(trip, (saved, none) -> {
            session.putBoolean("TRIPAVAILABLE", true);
            startActivity(new Intent(this, ReachedPickup.class));
        });
    }

    @Override
    protected void initSession(PreferenceStore session) {
        session.putString("LASTACTIVITY", HomePage.class.getName());
    }
}
