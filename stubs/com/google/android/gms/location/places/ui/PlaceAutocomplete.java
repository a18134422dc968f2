package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the old Places API's PlaceAutocomplete (com.google.android.gms.location.places is
 * not served). The search screen itself belongs to Play services (its stand-in is
 * shadows/playservices/PlaceSearchActivity): the intent asks for it (where no screen answers it,
 * Play services count as not available), and the place it picks comes back in the result's extras (EXTRA_ADDRESS, EXTRA_LAT_LNG), an error as
 * EXTRA_STATUS_MESSAGE.
 */
public final class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = 2;
    public static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_COUNTRY = "country";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_LAT_LNG = "lat_lng";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    private PlaceAutocomplete() {
    }

    public static Place getPlace(Context context, Intent data) {
        return new Place(data.getCharSequenceExtra(EXTRA_ADDRESS), (LatLng) data.getParcelableExtra(EXTRA_LAT_LNG));
    }

    public static Status getStatus(Context context, Intent data) {
        // The code is always ERROR; the library returns the status the search screen stored in the
        // result.
        return new Status(CommonStatusCodes.ERROR, data == null ? null : data.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static class IntentBuilder {
        private final int mode;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION).putExtra(EXTRA_MODE, mode);
            if (filter != null) {
                intent.putExtra(EXTRA_COUNTRY, filter.country);
            }
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                throw new GooglePlayServicesNotAvailableException(1);
            }
            return intent;
        }
    }
}
