package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.adapter.EmployeeAdapter;
import app.models.OrderRecord;

import java.util.ArrayList;

import kotlin.NotImplementedError;

public final class EmsTripStartKt extends BaseActivity implements EmployeeAdapter.OnEmployeeClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public EmsTripStartKt() {
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<OrderRecord>();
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
    protected void showMessage2(String message) {
    }

    @Override
    protected void initSession(PreferenceStore preference) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ems_trip_start);


    }

    @Override
    public void onEmployeeClick(View view, OrderRecord item) {
        throw new NotImplementedError("An operation is not implemented: not implemented");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        throw new NotImplementedError("An operation is not implemented: not implemented");
    }

    @Override
    public void onConnected(Bundle bundle) {
        throw new NotImplementedError("An operation is not implemented: not implemented");
    }

    @Override
    public void onConnectionSuspended(int i) {
        throw new NotImplementedError("An operation is not implemented: not implemented");
    }

}
