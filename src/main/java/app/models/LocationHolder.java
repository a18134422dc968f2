/*
 * Keeps the most recent location fix in static fields shared by the whole process; each update
 * call overwrites all of them, rounding speed, bearing and accuracy to three decimals.
 */
package app.models;

import android.location.Location;

public class LocationHolder {

    /**
     * Scales by 1000, rounds to the nearest long and scales back: 12.34567 becomes 12346 and then
     * 12.346.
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

    public static void update(Location location, String fixStatus){

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        speed = roundTo3Decimals(location.getSpeed());
        bearing  = (float)roundTo3Decimals(location.getBearing());

        accuracy = roundTo3Decimals(location.getAccuracy());

        time = location.getTime();
        status =fixStatus;
        // Maps the provider name "network" to 2 and any other name to 1.
        provider = (location.getProvider().equals("network"))? 2:1 ;
    }

    public static long time;
    /**
     * Holds "V" until update() first replaces it with the fix status ("A" or "V").
     */
    public static String  status = "V";
    public static double latitude, longitude, speed, accuracy;
    public static int provider;
    public static float bearing;
}
