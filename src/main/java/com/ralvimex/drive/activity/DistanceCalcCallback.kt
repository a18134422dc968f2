/*
 * First stage of a distance lookup for a RACTripStart trip: a successful result is saved as the
 * raw trip fields RACCTODGOOGLE and RACCTODDURATION, and trip durations are then refreshed. If the
 * trip's map or distance provider is "Google", a second lookup runs from the pickup address to the
 * position held in LocationHolder, and GoogleDistanceCallback sends the RAC details. Otherwise
 * this callback sends them itself, with the from, to and extras it was built with.
 */
package com.ralvimex.drive.activity

import android.util.Log
import com.ralvimex.drive.network.LocationHelper
import app.models.LocationHolder

internal class DistanceCalcCallback(val start: RACTripStart, val from: String, val to: String,
                                    val extras: Array<String>) : LocationHelper.DistanceCallback {


    override fun onDistanceResult(success: Boolean, distance: Float, dur: Float) {
        // The values are stored only when the lookup succeeded.
        if (success) {
            start.getTripStore()!!.setRacFieldRaw("RACCTODGOOGLE", distance.toString(), start.getTripDetails().getTripId())
            start.getTripStore()!!.setRacFieldRaw("RACCTODDURATION", dur.toString(), start.getTripDetails().getTripId())
        }
        // Runs on failed lookups too, not only after new values are stored.
        start.updateTripDurations()

        // Only one branch calls sendRacDetails, so in the Google case the details go out only
        // after the second lookup answers.
        if (start.getTripDetails().getMapProvider() == "Google" || start.getTripDetails().getDistanceProvider() == "Google") {
            Log.e("calculateGoogleDistance", "Google--->" + start.getTripDetails().getMapProvider());
            // The destination is built as "latitude,longitude", for example 12.97 and 77.59 give
            // "12.97,77.59".
            LocationHelper(start,true, GoogleDistanceCallback(this))
                    .fetchDistance(start.getTripDetails().getPickupAddress(),
                            "" + LocationHolder.latitude + "," + LocationHolder.longitude)
        }else{
            Log.e("calGogleDstnce-->"+start.getTripDetails().getDistanceProvider(),"Google--->"+"else"+start.getTripDetails().getMapProvider());
            start.sendRacDetails(from, to, *extras);
        }
    }
}
