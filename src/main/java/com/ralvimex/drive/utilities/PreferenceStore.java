/*
 * Wraps four SharedPreferences stores (driver, startup, taxi trip and the app's default store) and
 * maps each accessor to one of them. getValue and putValue use the driver store, getStoredString
 * and putStartupString use the startup store, and the Taxi-named methods use the trip store. The
 * plain typed getters and putters use the default store. saveLoginResponse spreads a login JSON
 * object across the driver, startup and default stores, and the taxi save methods record each
 * trip's pickup, drop and distance. Each putBoolean on any instance notifies the one static
 * listener, if one is set.
 */
package com.ralvimex.drive.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.core.shared.ids.ApiConstants;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PreferenceStore {
    private SharedPreferences driverPrefs;
    private SharedPreferences startupPrefs;
    private SharedPreferences taxiPrefs;
    private SharedPreferences defaultPrefs;

    private Context context;
    /**
     * Static, so it is shared by all instances and replaced by each call to the listener-taking
     * constructor.
     */
    private static PreferenceListener changeListener;
    public PreferenceStore(Context context) {
        this.context = context;
        driverPrefs = this.context.getSharedPreferences("DRIVERDETAILS", Context.MODE_PRIVATE);
        startupPrefs = this.context.getSharedPreferences("DEVICEDSTARTUPETAILS", Context.MODE_PRIVATE);
        taxiPrefs = this.context.getSharedPreferences("TAXITRIPDETAILS", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);

    }


    /**
     * Only registers the listener; this instance's stores and context stay null, so do not use it
     * for anything else.
     */
    public PreferenceStore(Context context, PreferenceListener listener) {
        changeListener = listener;
    }

    public void saveTaxiPickup(String[] values) {
        SharedPreferences.Editor taxiEditor = taxiPrefs.edit();
        // TRIPID goes to the default store at once, while the taxi keys are batched in one editor
        // and applied together at the end.
        putString("TRIPID", values[4]);
        taxiEditor.putString("TAXIJOBNO", values[4]);
        // Array fields used: 4 is the job number, 5 the pickup time, 7 and 8 the latitude and
        // longitude, and 13 the odometer. Longitude loses its first character before conversion,
        // so 07730.1234 becomes 7730.1234 and converts to 77 + 30.1234 / 60 = 77.50206.
        String time = values[5];
        String isoTime = DateUtils.formatTimestamp( time );
        taxiEditor.putString( "TAXIPICKUPTIME", isoTime );
        taxiEditor.putString( "TAXIPICKUPLAT", convertCoordinate( values[7] ) ); // Latitude
        taxiEditor.putString( "TAXIPICKUPLON", convertCoordinate( values[8].substring( 1 ) ) ); // Longitude
        taxiEditor.putString("TAXIPICKUPODOMETER", values[13]);
        taxiEditor.apply();
    }

    public void saveTaxiDrop(String[] values) {
        SharedPreferences.Editor taxiEditor = taxiPrefs.edit();
        taxiEditor.putString("TAXIDROPODOMETER", values[20]);
        taxiEditor.putString( "TAXIDROPLAT",  convertCoordinate( values[14] ) );  // Latitude
        taxiEditor.putString( "TAXIDROPLON", convertCoordinate( values[15].substring( 1 ) )  ); // Longitude
        String time = values[6];
        String isoTime = DateUtils.formatTimestamp( time );
        taxiEditor.putString( "TAXIDROPTIME", isoTime );
        // Distance is the drop odometer (field 20) minus the pickup odometer stored by an earlier
        // pickup save, or 0 if there is none. Example: 1212.75 − 1200.5 = 12.25, stored as "12.25"
        // through formatFloat. A non-numeric odometer throws NumberFormatException out of this
        // method before apply, so nothing is saved.
        double totalKm = Double.parseDouble(values[20]) - Double.parseDouble(taxiPrefs.getString("TAXIPICKUPODOMETER", "0"));
        taxiEditor.putString("TAXITOTALKM", formatFloat((float)totalKm));
        taxiEditor.apply();
    }

    // Converts degrees followed by decimal minutes into decimal degrees
    private String convertCoordinate(String s) {
        // Takes exactly two leading characters as degrees: 1234.5678 gives 12 + 34.5678 / 60 =
        // 12.57613. A string shorter than two characters throws.
        double degrees = Double.parseDouble( s.substring( 0, 2 ) );
        double fraction = Double.parseDouble( s.substring( 2 ) ) / 60;
        double coordinate = degrees + fraction;

        return String.valueOf( coordinate );
    }

    private int nextJobId() {
        // Increments the counter and stores it in the default store, so ids run 1, 2, 3 across
        // calls. If reading or writing throws, the id reached so far (0 or the incremented value)
        // is returned.
        int id = 0;
        try {
            id = getInt("TAXIJOBUID", 0);
            id = id + 1;
            putInt("TAXIJOBUID", id);
        } catch (Exception e) {e.printStackTrace();}
        return id;
    }

    private String buildShiftKey() {
        // The key has the shape ShiftId_timestamp_counter. It uses the startup store's ShiftId
        // ("0" if unset), the yyyy-MM-dd HH:mm:ss time stripped of dashes, colons and spaces to
        // leave 14 digits, and the next job id. Each call uses up one counter value.
        String shiftIdPrefix=getStoredString("ShiftId", "0");
        String DateString=currentTimestamp();

        DateString = DateString.replace("-", "");
        DateString = DateString.replace(":", "");
        DateString = DateString.replace(" ", "");

        int counter=nextJobId();

        return shiftIdPrefix+"_"+DateString+"_"+counter;
    }



    public void saveTripJobNumber() {
        SharedPreferences.Editor taxiEditor = taxiPrefs.edit();
        // The same generated number is kept as TRIPID in the default store and as TAXIJOBNO in the
        // trip store.
        String jobno = buildShiftKey();
        putString("TRIPID", jobno);
        taxiEditor.putString("TAXIJOBNO", jobno);
        taxiEditor.apply();

    }

    public void saveTaxiPickupLocation(double latitude, double longitude) {
        SharedPreferences.Editor taxiEditor = taxiPrefs.edit();
        // The pickup odometer comes from GpsOdometer in the driver store, "0" if unset; the drop
        // saves later subtract it.
        taxiEditor.putString("TAXIPICKUPODOMETER", getValue("GpsOdometer"));
        taxiEditor.putString( "TAXIPICKUPLAT", String.valueOf(latitude));  // Latitude
        taxiEditor.putString( "TAXIPICKUPLON", String.valueOf(longitude) ); // Longitude
        taxiEditor.putString( "TAXIPICKUPTIME", currentTimestamp() );

        taxiEditor.apply();
    }

    public void saveTaxiDropLocation(String latitude, String longitude) {
        SharedPreferences.Editor taxiEditor = taxiPrefs.edit();
        taxiEditor.putString("TAXIDROPODOMETER", getValue("GpsOdometer"));
        taxiEditor.putString( "TAXIDROPLAT",  latitude);  // Latitude
        taxiEditor.putString( "TAXIDROPLON", longitude ); // Longitude
        taxiEditor.putString( "TAXIDROPTIME", currentTimestamp() );
        // Unlike saveTaxiDrop, the difference is stored unformatted as a float string. A
        // non-numeric odometer throws NumberFormatException out of this method before anything is
        // applied.
        taxiEditor.putString("TAXITOTALKM", String.valueOf(Float.parseFloat(getValue("GpsOdometer")) - Float.parseFloat(taxiPrefs.getString("TAXIPICKUPODOMETER", "0"))) );
        taxiEditor.apply();
    }


    public void saveLoginResponse(JSONObject value)
    {
        try {
            Log.e("_____", "Firsttttttt_test");
            // Required keys are read with getString or getInt, which throw JSONException when a
            // key is missing. The outer catch then skips every later write, while keys already
            // applied stay saved.
            driverPrefs.edit().putString("CancelReasons", value.getString( "CancelReasons")).apply();
            driverPrefs.edit().putString("CreateWallet", value.getString( "CreateWallet")).apply();
            driverPrefs.edit().putString("DriverAddress", value.getString( "DriverAddress")).apply();
            driverPrefs.edit().putString("DriverImage", value.getString( "DriverImage")).apply();
            driverPrefs.edit().putString("DriverName", value.getString( "DriverName")).apply();
            driverPrefs.edit().putString("FacilityDetails", value.getString( "FacilityDetails")).apply();
            // The stored odometer only moves up: a stored 1500.2 with a server value of 1499 keeps
            // 1500.2.
            float odometer = Float.parseFloat(driverPrefs.getString("GpsOdometer", "0"));
            float newOdometer = Float.parseFloat(value.getString( "GpsOdometer"));
            if (odometer < newOdometer) {
                driverPrefs.edit().putString("GpsOdometer", value.getString( "GpsOdometer")).apply();
            }
            driverPrefs.edit().putString("PollingStatus", value.getString( "PollingStatus")).apply();
            driverPrefs.edit().putString("Rating", value.getString( "Rating")).apply();
            driverPrefs.edit().putString("SSOToken", value.getString( "SSOToken")).apply();
            driverPrefs.edit().putString("VendorId", String.valueOf(value.getInt( "VendorId"))).apply();
            driverPrefs.edit().putString("DefaultLanguage", value.getString( "DefaultLanguage")).apply();
            driverPrefs.edit().putString("PoweredBy", value.getString( "PoweredBy")).apply();
            driverPrefs.edit().putString("OtpVerification", value.getString( "OtpVerification")).apply();



            // These four keys are optional; a missing one ends only this inner block, and the rest
            // of the response is still saved.
            try {
                driverPrefs.edit().putString("DriverScore", value.getString( "DriverScore")).apply();
                driverPrefs.edit().putString("VehicleScore", value.getString( "VehicleScore")).apply();
                driverPrefs.edit().putString("Auditdocuments", value.getString( "Auditdocuments")).apply();
                driverPrefs.edit().putString("Driverdocuments", value.getString( "Driverdocuments")).apply();

                Log.e("_____","second last");
            }
            catch (Exception e)
            {
                Log.e("_____","second trylast");
                e.printStackTrace();
            }


            driverPrefs.edit().putString("RACSTREETTRIPPARAMS", value.getJSONArray("Categories").toString()).apply();
            boolean value_MDT;
            String key_MDT = "MDTIntegration";
            // MDTIntegration is kept twice: as text in the driver store and as a boolean in the
            // default store, false when absent. getBoolean accepts true, false or their string
            // forms.
            if (value.has(key_MDT)) {
                driverPrefs.edit().putString(key_MDT, value.getString(key_MDT)).apply();
                value_MDT = value.getBoolean(key_MDT);
            } else {
                driverPrefs.edit().putString(key_MDT, "false").apply();
                value_MDT = false;
            }
            putBoolean("MDTIntegration", value_MDT);
            // The receipt's server settings (print button; fare details and payment check), absent meaning false.
            putBoolean("SHOWPRINTER", value.optBoolean("SHOWPRINTER"));
            putBoolean("ADDPAYMENTBUTTON", value.optBoolean("ADDPAYMENTBUTTON"));

            // Session values are copied to the startup store only when a non-empty ShiftId comes
            // back, so clearDriverPrefs does not remove them.
            if(value.optString("ShiftId").length() > 0) {
                driverPrefs.edit().putString("ShiftId", value.getString("ShiftId")).apply();
                putStartupString("SSOToken", value.getString("SSOToken"));
                putStartupString("VendorId", driverPrefs.getString("VendorId", ""));
                putStartupString("ShiftId", value.getString("ShiftId"));
                putStartupString("PollingStatus", value.getString("PollingStatus"));
                putStartupString("PoweredBy", value.getString("PoweredBy"));
            }

            // Optional: a missing key ends this block without failing the rest, and
            // ApiConstants.discBaseUrl is set only when all five keys are present.
            try{
                putStartupString("DiscVisibleStatus", value.getString("DiscVisibleStatus"));
                putStartupString("DiscBaseURL", value.getString("DiscBaseURL"));
                putStartupString("DiscClientToken", value.getString("DiscClientToken"));
                putStartupString("SaltKey", value.getString("SaltKey"));
                putStartupString("LatestVersion", value.getString("LatestVersion"));
                ApiConstants.discBaseUrl=value.getString("DiscBaseURL");
                Log.e("_____","thirddddddd Successssssss");

            }
            catch (Exception e)
            {Log.e("_____","thirddddddd "+e.getMessage());
                e.printStackTrace();}


            if(value.optString("StartUpDetails").length() > 0){
                saveStartupDetails(value.getString("StartUpDetails"));
            }
            Log.e("_____","Firsttttttt_last");
        }
        catch (Exception e)
        {e.printStackTrace();
            Log.e("_____","Firsttttttt_"+e.getMessage());}
    }

    private void saveStartupDetails(String value) {
        Log.e("_____","fourthhh finally___");
        // Fields are pipe-separated, and field 0 is not used. At least 15 fields are needed, and
        // because split drops trailing empty fields, empty values at the end also shorten the
        // array. An ArrayIndexOutOfBoundsException then propagates to the outer catch in
        // saveLoginResponse, leaving the fields already written in place.
        String[] payload = value.split("\\|");

        startupPrefs.edit().putString("CALLCONTACT", payload[1]).apply();
        startupPrefs.edit().putString("OVERSPEEDLIMIT", payload[2]).apply();
        startupPrefs.edit().putString("POLLINGINTERVAL", payload[3]).apply();
        startupPrefs.edit().putString("JOBCHECKCOUNTER", payload[4]).apply();
        startupPrefs.edit().putString("SHOWADHOC", payload[5]).apply();
        startupPrefs.edit().putString("MINGPSFAILURE", payload[6]).apply();
        startupPrefs.edit().putString("LOCATIONPROVIDER", payload[7]).apply();
        startupPrefs.edit().putString("LOCATIONREQUEST", payload[8]).apply();
        // This GpsOdometer lives in the startup store, separate from the driver store's copy, and
        // is raised only by a positive value larger than the stored one.
        float odometer = Float.parseFloat(startupPrefs.getString("GpsOdometer", "0.0"));
        if (Float.parseFloat( payload[9]) > 0.0 && Float.parseFloat( payload[9]) > odometer) {
            startupPrefs.edit().putString("GpsOdometer", payload[9]).apply();
        }
        startupPrefs.edit().putString("HIDELANGUAGE", payload[10]).apply();
        startupPrefs.edit().putString("SHOWODOMETER", payload[11]).apply();
        startupPrefs.edit().putString("SHOWWAITINGTIME", payload[12]).apply();
        startupPrefs.edit().putString("GPSKMMULTIPLY", payload[13]).apply();
        startupPrefs.edit().putString("GOOGLECALL", payload[14]).apply();
        Log.e("_____","fourthhh last__");
    }

    public void clearDefaultPrefs() {
        defaultPrefs.edit().clear().apply();
    }
    public void clearDriverPrefs() {
        driverPrefs.edit().clear().apply();
    }

    public void putStartupString(String key, String value) {
        startupPrefs.edit().putString(key, value).apply();
    }

    public String getStoredString(String key, String defValue) {
        return startupPrefs.getString(key, defValue);
    }
    public void clearStartupPrefs() {
        startupPrefs.edit().clear().apply();
    }

    public void clearRacValues() {
        // Removes eight RAC trip values from the default store, each with its own apply.
        defaultPrefs.edit().remove("RACAVALUE").apply();
        defaultPrefs.edit().remove("RACBVALUE").apply();
        defaultPrefs.edit().remove("RACCVALUE").apply();
        defaultPrefs.edit().remove("RACADURATION").apply();
        defaultPrefs.edit().remove("RACBDURATION").apply();
        defaultPrefs.edit().remove("RACCDURATION").apply();
        defaultPrefs.edit().remove("RACPICKUPODOMETER").apply();
        defaultPrefs.edit().remove("RACDROPODOMETER").apply();

    }

    public String getValue(String key) {
        return driverPrefs.getString(key, "0");
    }


    public String getValue(String key, String defValue) {
        return driverPrefs.getString(key, defValue);
    }

    public void putValue(String key, String value) {
        driverPrefs.edit().putString(key, value).apply();
    }

    public void clearTaxiDetails() {
        taxiPrefs.edit().clear().apply();
    }

    public void putTaxiBoolean(String key, boolean value) {
        taxiPrefs.edit().putBoolean(key, value).apply();
    }
    public void putTaxiString(String key, String value) {
        taxiPrefs.edit().putString(key, value).apply();
    }

    public boolean getTaxiBoolean(String key, boolean value) {
        return taxiPrefs.getBoolean(key, value);
    }

    public boolean getBoolean(String key, boolean value) {
        // Re-reads the default store from the context first; it is the same default store the
        // constructor loaded.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPrefs.getBoolean(key, value);
    }

    public String currentTimestamp() {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return simpleDateFormat.format(new Date());
    }

    public String getTaxiString(String key, String value) {
        return taxiPrefs.getString(key, value);
    }
    private String formatFloat(float f) {
        String output = String.valueOf(f);
        // Locale.ENGLISH keeps a dot as the decimal separator, so 12.3456 becomes "12.35". If
        // formatting throws, the plain String.valueOf form is kept.
        try {
           output = String.format(Locale.ENGLISH, "%.2f" , f);
        } catch (Exception e) {}
        return output;
    }

    public float getFloat(String key, float value) {
        return defaultPrefs.getFloat(key, value);
    }

    public int getInt(String key, int value) {
        return defaultPrefs.getInt(key, value);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String value) {
        return defaultPrefs.getString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        defaultPrefs.edit().putBoolean(key, value).apply();
        // Every boolean write, whatever its key, is reported to the static listener when one is
        // registered.
        if (changeListener != null) {
            changeListener.onTripStatusChanged(key);
        }

    }

    /** The URL on the host that the setting key names, when it is set; else the URL itself. */
    public String serverUrl(String key, String url) {
        String base = getString(key, "");
        if (base.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return (base.endsWith("/") ? base : base + "/") + (path < 0 ? "" : url.substring(path + 1));
    }

    public void putLong(String key, long value) {
        defaultPrefs.edit().putLong(key, value).apply();
    }

    public void setDefaultFloat(String key, float value) {
        defaultPrefs.edit().putFloat(key, value).apply();
    }

    public void putInt(String key, int value) {
        defaultPrefs.edit().putInt(key, value).apply();
    }

    /** Writes the default store's pending changes to disk now. */
    public void save() {
        defaultPrefs.edit().commit();
    }

    public void putString(String key, String value) {
        defaultPrefs.edit().putString(key, value).apply();
    }


    public interface PreferenceListener {
        void onTripStatusChanged(String key);
    }

}
