/*
 * Click listener that forwards every click to the given DriverFuelMyEarnings activity's
 * onBackPressed, so any view it is set on acts as a back button.
 */
package com.ralvimex.drive.activity.fuelearnings;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

    final DriverFuelMyEarnings earnings;

    BackClickListener(DriverFuelMyEarnings activityDriverFuelMyEarnings) {
        this.earnings = activityDriverFuelMyEarnings;
    }

    @Override
    public final void onClick(View view) {
        this.earnings.onBackPressed();
    }

}
