/*
 * Second stage of the Google distance lookup started by DistanceCalcCallback. On success it stores
 * the distance as RACCTODVALUE and overwrites RACCTODDURATION with this duration. It then sends
 * the RAC details in every case, using the outer callback's from, to and extras.
 */
package com.ralvimex.drive.activity

import com.ralvimex.drive.network.LocationHelper

internal class GoogleDistanceCallback(private val outer: DistanceCalcCallback) : LocationHelper.DistanceCallback {

    override fun onDistanceResult(success: Boolean, distance: Float, dur: Float) {
        // A failed lookup keeps what is stored.
        if (success) {
            outer.start.getTripStore()!!.setRacFieldRaw("RACCTODVALUE", distance.toString(), outer.start.getTripDetails().getTripId())
            outer.start.getTripStore()!!.setRacFieldRaw("RACCTODDURATION", dur.toString(), outer.start.getTripDetails().getTripId())
        }
        outer.start.sendRacDetails(outer.from, outer.to, *outer.extras)
    }
}
