/*
 * Click handler for an OTP dialog on HomePage that compares the typed code with the expected one.
 * On a match it dismisses the dialog and, if location updates can be started, fetches the current
 * address with an OtpVerifiedCallback that carries this listener's page and mobile number.
 */
package com.ralvimex.drive.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvimex.drive.network.LocationHelper;
import com.ralvimex.drive.utilities.NetworkErrorDialog;

class OtpConfirmListener implements View.OnClickListener {
    final HomePage page;
    final EditText text;
    final String expectedOtp;
    final AlertDialog dialog;
    final String mobileNumber;

    OtpConfirmListener(HomePage homePage, EditText editText, String otp,AlertDialog alertDialog, String mobileNo) {
        this.page =  homePage;
        this.text = editText;
        this.expectedOtp = otp;
        this.dialog = alertDialog;
        this.mobileNumber = mobileNo;
    }

    @Override
    public void onClick(View view) {
        // Input is trimmed and must be non-empty and equal the expected OTP exactly and
        // case-sensitively; for example " 1234 " matches "1234", but an empty entry shows the
        // toast.
        if (text.getText().toString().trim().length() > 0 && expectedOtp.equals(text.getText().toString().trim())) {
            dialog.dismiss();
            // When startLocationUpdates returns false, the dialog is already closed and only the
            // network error dialog appears.
            if (LocationHelper.startLocationUpdates(page)) {
                new LocationHelper(new OtpVerifiedCallback(this))
                .fetchCurrentAddress(page);
            } else {
                new NetworkErrorDialog(page);
            }
        } else {
            Toast.makeText(page.getApplicationContext(), "Please enter a valid OTP", Toast.LENGTH_LONG).show();
        }
    }

}
