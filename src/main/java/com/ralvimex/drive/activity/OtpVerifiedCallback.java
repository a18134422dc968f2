/*
 * Runs once the address lookup finishes after OTP confirmation: it saves the mobile number and
 * pickup coordinates to the session, then starts the street job.
 */
package com.ralvimex.drive.activity;

import com.ralvimex.drive.network.LocationHelper;

import app.models.LocationHolder;

class OtpVerifiedCallback implements LocationHelper.AddressCallback {
    final OtpConfirmListener listener;


    OtpVerifiedCallback(OtpConfirmListener otpConfirmListener) {
        this.listener = otpConfirmListener;
    }

    @Override
    public void onAddressResult(String streetAddress) {
        listener.page.session.putTaxiString("TAXICUSMOBILENO", listener.mobileNumber);

        // Coordinates come from LocationHolder's static fields, so they hold whatever values are
        // stored there when this callback runs.
        listener.page.session.saveTaxiPickupLocation(LocationHolder.latitude, LocationHolder.longitude);
        // The job key joins the three selections with pipes, for example "A|B|C".
        listener.page.startStreetJob(listener.page.selectedCategory + "|"
                + listener.page.selectedTripType + "|"
                + listener.page.selectedPackage, streetAddress);
    }
}
