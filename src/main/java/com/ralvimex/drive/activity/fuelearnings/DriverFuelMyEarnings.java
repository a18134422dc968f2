/*
 * Lists the driver's fuel earnings per month from FuelEarningsList and keeps the returned array so
 * a tapped row can be matched back to its month. A row tap arrives as onClick with the month name.
 * The matching entry's Month and Year are added to the same driver request and sent to
 * FuelMonthlyEarnings, whose reply goes to MonthlyEarningsCallback along with that month's trip
 * count and amount. Server messages return to HomePage.
 */
package com.ralvimex.drive.activity.fuelearnings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.BaseActivity;
import com.ralvimex.drive.activity.HomePage;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.adapter.MonthlyEarningsAdapter;
import app.models.TextBlock;
import core.base.app.network.ResponseCallback;

/**
 * The driver's fuel earnings month by month. Tapping a month asks for its days, and
 * MonthlyEarningsCallback opens DriverFuelMonthlyEarnings with them.
 */
public class DriverFuelMyEarnings extends BaseActivity implements MonthlyEarningsAdapter.OnMonthClickListener {

    private RecyclerView monthList;
    private TextView noRequestText;
    /**
     * Starts empty, so a tap before the list loads matches nothing; it is replaced only when the
     * first entry of the reply has a true Status.
     */
    private JSONArray months = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_fuel_myearnings);
        findViewById(R.id.img_back).setOnClickListener(new BackClickListener(this));
        monthList = findViewById(R.id.list_myEarnings);
        noRequestText = findViewById(R.id.txt_noRequest);
        monthList.setLayoutManager(new LinearLayoutManager(this));
        loadMonths();
    }

    /**
     * The unit number is the DEVICEIMEI session value, else the device id; with the driver mobile
     * and shift id it forms the base of both requests.
     */
    private JSONObject driverRequest() throws Exception {
        JSONObject request = new JSONObject();
        request.put("Unitno", session.getString("DEVICEIMEI", settingsStore.getDeviceId()));
        request.put("DriverId", session.getValue("DRIVERMOBILE"));
        request.put("ShiftID", session.getValue("ShiftId"));
        return request;
    }

    /** Posts FuelEarningsList; its FuelEarnings rows are the months listed. */
    private void loadMonths() {
        try {
            new ApiRequester(this, true, "Please Wait", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONArray list = response.getJSONArray("FuelEarnings");
                        // The first element's Status decides for the whole list; an empty array
                        // throws here and ends in the "Try Again Later" toast.
                        if (list.getJSONObject(0).getBoolean("Status")) {
                            months = list;
                            ArrayList<TextBlock> rows = new ArrayList<>();
                            for (int i = 0; i < list.length(); i++) {
                                TextBlock row = new TextBlock();
                                row.setFooter(list.getJSONObject(i).getString("MonthName"));
                                row.setSubtitle(list.getJSONObject(i).getString("Amount"));
                                // The title holds the trip count, which the adapter shows beside
                                // the month name and amount.
                                row.setTitle(list.getJSONObject(i).getString("NoofTrips"));
                                rows.add(row);
                            }
                            // This activity is the adapter's listener, so a row tap comes back as
                            // onClick.
                            monthList.setAdapter(new MonthlyEarningsAdapter(DriverFuelMyEarnings.this, rows, DriverFuelMyEarnings.this));
                            noRequestText.setVisibility(View.GONE);
                        } else {
                            // With a false Status, the first entry's Response text is shown, and
                            // any adapter set earlier is left in place.
                            noRequestText.setText(list.getJSONObject(0).getString("Response"));
                            noRequestText.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Toast.makeText(DriverFuelMyEarnings.this, "Try Again Later", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Toast.makeText(DriverFuelMyEarnings.this, "Try Again Later", Toast.LENGTH_LONG).show();
                }
            }).postJson("FuelEarningsList", driverRequest());
        } catch (Exception e) {
            // A failure while building the request is only logged, and no call is sent.
            e.printStackTrace();
        }
    }

    /** The month row named monthName: its days are asked for with FuelMonthlyEarnings. */
    @Override
    public void onClick(String monthName) {
        try {
            // Months are matched by name and the loop does not stop at the first match, so two
            // entries with the same name each send a request.
            for (int i = 0; i < months.length(); i++) {
                JSONObject month = months.getJSONObject(i);
                if (month.getString("MonthName").equals(monthName)) {
                    JSONObject request = driverRequest();
                    request.put("Month", month.getInt("Month"));
                    request.put("Year", month.getInt("Year"));
                    // Besides the reply, the callback receives the row's trip count and amount and
                    // the numeric month and year.
                    new ApiRequester(this, true, "Please Wait", new MonthlyEarningsCallback(this, month.getString("NoofTrips"),
                            month.getString("Amount"), month.getInt("Month"), month.getInt("Year"))).postJson("FuelMonthlyEarnings", request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initSession(PreferenceStore session) {
    }

    @Override
    protected void onServerMessage(String message) {
        // The server message is passed to HomePage as ServerMsg and this screen closes.
        startActivity(new Intent(this, HomePage.class).putExtra("ServerMsg", message));
        finish();
    }
}
