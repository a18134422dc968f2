/*
 * Fills the trip code, shift type and shift time views from the account, client and bank ids of
 * the planned trip that DriveDatabase returns, and leaves for PlannedEmsTripEnd when the finish
 * text is tapped. The database read is asynchronous, so the views are filled in its callback after
 * onCreate has returned, and the finish tap does not wait for it. Back does nothing, and
 * initSession records this screen as the last activity.
 */
package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.DriveDatabase;
import app.models.PaymentOrder;

/**
 * The running planned EMS trip, started by PlannedEmsDriveTripStart: the saved planned trip master
 * and the way to its end screen.
 */
public class PlannedEmsTripStart extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planned_ems_trip_start);
        new DriveDatabase(this).getPlannedTripAsync(new DriveDatabase.ResultCallback<PaymentOrder>() {
            @Override
            public void onResult(boolean success, PaymentOrder trip) {
                // A null trip leaves the three views as the layout sets them.
                if (trip != null) {
                    ((TextView) findViewById(R.id.txt_tripcode)).setText(trip.getAccountId());
                    ((TextView) findViewById(R.id.txt_shifttype)).setText(trip.getClientId());
                    ((TextView) findViewById(R.id.txt_shifttime)).setText(trip.getBankId());
                }
            }
        });
        findViewById(R.id.txt_tripfinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlannedEmsTripStart.this, PlannedEmsTripEnd.class));
                // finish() takes this screen off the back stack, so only the end screen remains.
                finish();
            }
        });
    }

    /** Back is ignored while the trip runs. */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onServerMessage(String message) {
    }

    @Override
    protected void initSession(PreferenceStore session) {
        session.putString("LASTACTIVITY", PlannedEmsTripStart.class.getName());
    }
}
