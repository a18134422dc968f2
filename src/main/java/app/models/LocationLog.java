/*
 * Serializable type with helpers that format the current time and round a value to three decimals;
 * the constructor reads fields of a location fix and the battery level.
 */
package app.models;

import android.location.Location;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationLog implements Serializable {


    /**
     * Makes a new formatter on each call; the English locale keeps the output independent of the
     * device's locale, while the time zone stays the default one.
     */
    public static String currentTimestamp(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(new Date());
    }

    /**
     * Math.round rounds halves toward positive infinity: 0.0625 scales to 62.5 and returns 0.063,
     * while -0.0625 scales to -62.5 and returns -0.062.
     */
    private static double roundTo3Decimals (double val){

        try{

            long temp = Math.round(val*1000);
            return (double) temp/1000;

        }
        catch (Exception e){
            e.printStackTrace();
        }


        return val;
    }

    public LocationLog(Location location, double batteryLevel, String status, String deviceStatus, String odometer, String charging, String interval, String shiftId, String appVersion, String deviceImei){

        // The values are computed but not stored
        String.valueOf(location.getLatitude());
        String.valueOf(location.getLongitude());
        String.valueOf(roundTo3Decimals(location.getSpeed()));
        currentTimestamp();
        String.valueOf(location.getBearing());
        String.valueOf(batteryLevel);
        // Calls equals on the provider name, so a location whose provider is null throws
        // NullPointerException here.
        location.getProvider().equals("gps");
        String.valueOf(roundTo3Decimals(location.getAccuracy()));
    }
}
