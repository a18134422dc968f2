package com.ralvimex.drive.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralvimex.drive.network.LocationHelper;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.ServerMessageBuilder;

/**
 * The base of the app's screens: the session store and packet builder, the screen's record of
 * itself (initSession), the server's commands (onServerMessage), and the common dialogs.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected PreferenceStore session;
    protected ServerMessageBuilder settingsStore;
    private ProgressDialog progressDialog;

    public interface LocationResultCallback {
        void onLocationError();

        void onLocationReceived(Location location);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new PreferenceStore(this);
        settingsStore = new ServerMessageBuilder(this);
        initSession(session);
    }

    /** The server's commands reach the screen in front; a command the screen was opened with too. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String serverMessage = getIntent().getStringExtra("ServerMsg");
        if (serverMessage != null) {
            onServerMessage(serverMessage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GPRSService.setCommandHandler(this::onServerMessage);
    }

    @Override
    protected void onPause() {
        GPRSService.setCommandHandler(null);
        super.onPause();
    }

    /** A command the server sent to the driver ("$..." packets). */
    protected abstract void onServerMessage(String message);

    /** Lets the screen record itself in the session (LASTACTIVITY ...). */
    protected abstract void initSession(PreferenceStore session);

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showResponseMessage(String message) {
        showToast(message);
    }

    public String getLocalizedString(int resId) {
        return getResources().getString(resId);
    }

    public void showAlertDialog(String title, String message, boolean cancelable, boolean showNegative,
                                DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, onPositive);
        if (showNegative || onNegative != null) {
            builder.setNegativeButton(android.R.string.cancel, onNegative);
        }
        builder.show();
    }

    public void showPleaseWait() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please Wait..");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The device's last known location, or an error when there is none. */
    public void requestLocation(LocationResultCallback callback) {
        Location location = LocationHelper.getLastLocation(this);
        if (location == null) {
            callback.onLocationError();
        } else {
            callback.onLocationReceived(location);
        }
    }
}
