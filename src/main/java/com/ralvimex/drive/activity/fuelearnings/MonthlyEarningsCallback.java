/*
 * Handles the server reply to a monthly earnings request started from DriverFuelMyEarnings. On a
 * true status, it stores the MonthlyList array in the app's private shared preferences under
 * MonthlyEarnings. It then opens DriverFuelMonthlyEarnings with the trip count, earning, month and
 * year it was built with. Otherwise it shows a toast: the server's Response text for a false
 * status, or a generic retry message for errors and network failures.
 */
package com.ralvimex.drive.activity.fuelearnings;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import core.base.app.network.ResponseCallback;

public final class MonthlyEarningsCallback implements ResponseCallback {

    final DriverFuelMyEarnings earnings;
    final String totalTrips;
    final String totalEarning;
    final int month;
    final int year;

    MonthlyEarningsCallback(DriverFuelMyEarnings earnings, String totalTrips, String totalEarning, int month, int year) {
        this.earnings = earnings;
        this.totalTrips = totalTrips;
        this.totalEarning = totalEarning;
        this.month = month;
        this.year = year;
    }

    @Override
    public void onSuccess(org.json.JSONObject obj) {
        // A null reply is ignored, and no message is shown.
        if (obj != null) {
            try {
                org.json.JSONArray monthlyList = obj.getJSONArray("MonthlyList");
                // Only the first entry's boolean Status is checked. An empty array or a missing
                // Status throws, which leads to the generic toast.
                if (monthlyList.getJSONObject(0).getBoolean("Status")) {
                    // The preferences file is named after the package. apply updates the in-memory
                    // value at once and writes to disk in the background.
                    earnings.getSharedPreferences(earnings.getPackageName(), Context.MODE_PRIVATE).edit()
                            .putString("MonthlyEarnings", monthlyList.toString()).apply();
                    Intent intent = new Intent(earnings, DriverFuelMonthlyEarnings.class);
                    intent.putExtra("TotalTrips", totalTrips);
                    intent.putExtra("TotalEarning", totalEarning);
                    intent.putExtra("Month", month);
                    intent.putExtra("Year", year);
                    earnings.startActivity(intent);
                } else {
                    Toast.makeText(earnings, monthlyList.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(earnings, "Try Again Later", Toast.LENGTH_LONG).show();
                try {
                    e.printStackTrace();
                } catch (Exception inner) {
                    Toast.makeText(earnings, "Try Again Later", Toast.LENGTH_LONG).show();
                    inner.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFailure(@NonNull String errorString) {
        Toast.makeText(earnings, "Try Again Later", Toast.LENGTH_LONG).show();
    }
}
