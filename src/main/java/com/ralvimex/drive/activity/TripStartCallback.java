/*
 * Receives the result of the asynchronous trip save. On failure it shows a toast and leaves
 * HomePage open; on success it stores the trip id and flag, then opens EmsTripStart and closes
 * HomePage.
 */
package com.ralvimex.drive.activity;

import android.content.Intent;

import app.aldetec.DriveDatabase;

class TripStartCallback implements DriveDatabase.ResultCallback<Void> {
    final TripStartTask task;

    TripStartCallback(TripStartTask tripStartTask) {
        this.task =  tripStartTask;
    }

    @Override
    public void onResult(boolean success, Void result) {
        if (!success) {
            task.page.showToast("The trip could not be saved");
            return;
        }
        // The trip id comes from the payment request's account id and is written before the new
        // activity starts.
        task.page.session.putString("TRIPID", task.paymentRequest.getAccountId());
        task.page.session.putBoolean("TRIPAVAILABLE", true);
        task.page.startActivity(new Intent(task.page, EmsTripStart.class));
        task.page.finish();
    }
}
