package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

/**
 * The driver's profile: the details the login stored about the driver, the vehicle and the
 * vendor, the driver's base address, and the entries to set that address (SetDriverLocation) and
 * to view the vehicle and audit documents (VmsDocument). Those screens come back here.
 */
public class DriverProfile extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_profile);
        ((TextView) findViewById(R.id.txt_drivername)).setText(session.getValue("DriverName", ""));
        ((TextView) findViewById(R.id.txt_driverid)).setText(session.getString("DRIVERID", ""));
        ((TextView) findViewById(R.id.txt_mobileno)).setText(session.getValue("DRIVERMOBILE", ""));
        ((TextView) findViewById(R.id.txt_vehicleno)).setText(session.getValue("VEHICLENO", ""));
        ((TextView) findViewById(R.id.txt_vendorname)).setText(session.getValue("VENDORNAME", ""));
        ((TextView) findViewById(R.id.txt_driverrating)).setText(session.getValue("Rating", ""));
        ((TextView) findViewById(R.id.txt_driverscore)).setText(session.getValue("DriverScore", ""));
        ((TextView) findViewById(R.id.txt_vehiclescore)).setText(session.getValue("VehicleScore", ""));
        ((TextView) findViewById(R.id.txt_address)).setText(session.getValue("DriverAddress", ""));
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.txt_setlocation).setOnClickListener(this);
        findViewById(R.id.vehicle_doc).setOnClickListener(this);
        findViewById(R.id.audit_doc).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.txt_setlocation:
                startActivity(new Intent(this, SetDriverLocation.class));
                finish();
                break;
            case R.id.vehicle_doc:
                startActivity(new Intent(this, VmsDocument.class).putExtra("Url", "1"));
                finish();
                break;
            case R.id.audit_doc:
                startActivity(new Intent(this, VmsDocument.class).putExtra("Url", "2"));
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomePage.class));
        finish();
    }

    @Override
    protected void onServerMessage(String message) {
        startActivity(new Intent(this, HomePage.class).putExtra("ServerMsg", message));
        finish();
    }

    @Override
    protected void initSession(PreferenceStore session) {
    }
}
