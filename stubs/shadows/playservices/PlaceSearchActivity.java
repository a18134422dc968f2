package playservices;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Stand-in for the Play services app's place search screen, which answers PlaceAutocomplete's
 * PICK_PLACE intent (the device set-up registers it under Play services' package): the driver types
 * an address, the device's Geocoder looks it up, and the first match in the asked country comes
 * back as the place (PlaceAutocomplete's EXTRA_ADDRESS and EXTRA_LAT_LNG); with no match it says so
 * and stays; back cancels.
 */
public class PlaceSearchActivity extends Activity {

    /** The device's geocoder. */
    public Geocoder geocoder;
    private EditText query;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setHint("Search");
        Button search = new Button(this);
        search.setText("Search");
        search.setOnClickListener(view -> search());
        message = new TextView(this);
        screen.addView(query);
        screen.addView(search);
        screen.addView(message);
        setContentView(screen);
    }

    private void search() {
        String country = getIntent().getStringExtra(PlaceAutocomplete.EXTRA_COUNTRY);
        geocoder.getFromLocationName(query.getText().toString(), 5, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> found) {
                runOnUiThread(() -> {
                    for (Address place : found) {
                        if (country == null || country.equals(place.getCountryCode())) {
                            setResult(RESULT_OK, new Intent()
                                    .putExtra(PlaceAutocomplete.EXTRA_ADDRESS, place.getAddressLine(0))
                                    .putExtra(PlaceAutocomplete.EXTRA_LAT_LNG, new LatLng(place.getLatitude(), place.getLongitude())));
                            finish();
                            return;
                        }
                    }
                    message.setText("No place found");
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> message.setText(error));
            }
        });
    }
}
