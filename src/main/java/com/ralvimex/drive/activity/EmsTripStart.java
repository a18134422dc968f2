package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.adapter.EmployeeAdapter;
import app.aldetec.DriveDatabase;
import app.aldetec.ServerMessageBuilder;
import app.models.OrderRecord;
import app.models.PaymentRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The running EMS trip: the stored trip master and its employees, and the way to its end screen.
 */
public final class EmsTripStart extends BaseActivity implements EmployeeAdapter.OnEmployeeClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    static ServerMessageBuilder messageBuilder;
    final List<OrderRecord> employeeDetailsList;
    private PaymentRequest tripInfo;
    private DriveDatabase tripManager;
    private EmployeeAdapter employeeAdapter;

    public EmsTripStart() {
        employeeDetailsList = new ArrayList<OrderRecord>();
    }

    /** The stored trip (null when there is none), shown in the header. */
    void setTripData(PaymentRequest trip) {
        tripInfo = trip;
        if (trip != null) {
            ((TextView) findViewById(R.id.txt_tripcode)).setText(trip.getAccountId());
            ((TextView) findViewById(R.id.txt_shifttype)).setText(trip.getClientId());
            ((TextView) findViewById(R.id.txt_shifttime)).setText(trip.getBankId());
        }
    }

    PaymentRequest getTripInfo() {
        return tripInfo;
    }

    DriveDatabase getTripManager() {
        return tripManager;
    }

    /** While loading the employee list is hidden; once loaded it shows them. */
    void setLoading(boolean loading) {
        RecyclerView employees = findViewById(R.id.recycler_view_empdetails);
        employees.setVisibility(loading ? View.GONE : View.VISIBLE);
        employeeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // back button disabled
    }

    @Override
    protected void onServerMessage(String message) {
    }

    @Override
    protected void initSession(PreferenceStore preference) {
        preference.putString("LASTACTIVITY", EmsTripStart.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ems_trip_start);
        messageBuilder = settingsStore;
        tripManager = new DriveDatabase(this);
        employeeAdapter = new EmployeeAdapter(employeeDetailsList, this);
        RecyclerView employees = findViewById(R.id.recycler_view_empdetails);
        employees.setLayoutManager(new LinearLayoutManager(this));
        employees.setAdapter(employeeAdapter);
        findViewById(R.id.txt_tripfinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EmsTripStart.this, EmsTripEnd.class));
                finish();
            }
        });
        setLoading(true);
        tripManager.readEmsTripMasterAsync(new TripLoadCallback(this));

    }

    @Override
    public void onEmployeeClick(View view, OrderRecord item) {
        // nothing to do: the trip runs without these
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // nothing to do: the trip runs without these
    }

    @Override
    public void onConnected(Bundle bundle) {
        // nothing to do: the trip runs without these
    }

    @Override
    public void onConnectionSuspended(int i) {
        // nothing to do: the trip runs without these
    }

}
