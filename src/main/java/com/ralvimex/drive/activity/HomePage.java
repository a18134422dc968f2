package com.ralvimex.drive.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.ralvimex.drive.R;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.DriveDatabase;
import app.fragment.MyJobsFragment;
import app.listeners.MessageListener;
import app.models.LocationHolder;
import app.models.PaymentRequest;

/**
 * The driver's home: the shifts list (MyJobsFragment), the screen the app opens on after login and
 * returns to after each job, and the place where the server's job commands arrive.
 */
public class HomePage extends BaseActivity implements MessageListener {

    DriveDatabase tripService;
    /** The street job's tariff as the driver picked it: category, trip type and package. */
    String selectedCategory = "", selectedTripType = "", selectedPackage = "";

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
        if (message.contains("$SUNEMSJOB")) startEmsJob(message);
    }

    /** "$SUNEMSJOB|uid|tripCode|shiftType/facility|shiftTime/...|...|$": the EMS trip is saved and started. */
    private void startEmsJob(String message) {
        String[] fields = message.split("\\|");
        new Handler(Looper.getMainLooper()).post(new TripStartTask(this, new PaymentRequest(fields[2],
                fields[4].split("/")[0], fields[3].split("/")[0], settingsStore.getCurrentDateTime(),
                settingsStore.getGpsOdometer(), LocationHolder.latitude, LocationHolder.longitude)));
    }

    /** The street job's customer OTP: the job starts once the driver types the code sent to mobileNo. */
    void showCustomerOtpDialog(String mobileNo, String otp) {
        EditText otpField = new EditText(this);
        otpField.setId(R.id.edt_otp);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(mobileNo).setView(otpField)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OtpConfirmListener(this, otpField, otp, dialog, mobileNo));
    }

    /** A street job picked up here: a new job number, the pickup address, then the job screen. */
    void startStreetJob(String params, String address) {
        session.saveTripJobNumber();
        session.putTaxiString("TAXIPICKUPLOCATION", address);
        session.putInt("JOBTYPEVAL", 4);
        session.putBoolean("TRIPAVAILABLE", true);
        new GPRSService().sendToServer(settingsStore.buildCustomMessage(session.getTaxiString("TAXIJOBNO", "N/A"), "SUNSTTRIPSTART",
                LocationHolder.latitude + "," + LocationHolder.longitude, "0", settingsStore.getGpsOdometer(), address, params));
        startActivity(new Intent(this, StreetJob.class));
        finish();
    }

    @Override
    protected void initSession(PreferenceStore session) {
        session.putString("LASTACTIVITY", HomePage.class.getName());
    }
}
