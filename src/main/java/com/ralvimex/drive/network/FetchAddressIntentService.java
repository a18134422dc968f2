package com.ralvimex.drive.network;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver object and a
 * location through an intent. Tries to fetch the address for the location using a Geocoder, and
 * sends the result to the ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "FetchAddressIS";

    /**
     * The receiver where results are forwarded from this service.
     */
    private ResultReceiver receiver;

    /**
     * Calls the super IntentService(String) constructor with the name for a worker thread.
     */
    public FetchAddressIntentService() {
        // The name only labels the worker thread. Intents are handled one at a time on that
        // thread.
        super(TAG);
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.ralvimex.drive.activity.locationaddress.RESULT_DATA_KEY", message);
        // Result code 0 means an address was found and 1 means failure. The key under which the
        // caller reads the text is the same either way.
        receiver.send(resultCode, bundle);
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead.
     * <p>
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        // Without a receiver there is nowhere to report, so the intent is dropped silently.
        receiver = intent.getParcelableExtra("com.ralvimex.drive.activity.locationaddress.RECEIVER");

        // Check if receiver was properly registered.
        if (receiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        Location location = intent.getParcelableExtra("com.ralvimex.drive.activity.locationaddress.LOCATION_DATA_EXTRA");
        if (location == null) {
            String errorMessage = "no_location_data_provided";
            Log.wtf(TAG, errorMessage);
            deliverResult(1, errorMessage);
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;

        try {
            // Only one result is asked for. An IOException when the network or geocoder backend is
            // unavailable is swallowed and then reported as "Unable to Fetch Current Location".
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            deliverResult(1, "Unable to Fetch Current Location");
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine,
            // join them, and send them to the thread.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            deliverResult(0,
                    TextUtils.join(System.getProperty("line.separator"), addressFragments));
        }
    }
}
