/*
 * Lists the trips of one day from a reply stored earlier in the "Earnings" preferences, without a
 * server call of its own. Each element of the reply's data array becomes a row: the trip number is
 * the footer, the amount is the subtitle, and the distance and duration are the title on two
 * lines. A server message sends the driver to HomePage along with the message.
 */
package com.ralvimex.drive.activity.earningsscreen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.BaseActivity;
import com.ralvimex.drive.activity.HomePage;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.adapter.MonthlyEarningsAdapter;
import app.models.TextBlock;

/**
 * One day's trips from the month-wise earnings screen, read from the "Earnings" preferences:
 * the DayWiseEarnings reply under DAYWISEEARNINGS (its "data" array) and the date under
 * SELECTEDDATE.
 */
public class EarningsDayWise extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_daywise_earnings);
        SharedPreferences preferences = getSharedPreferences("Earnings", MODE_PRIVATE);
        ((TextView) findViewById(R.id.txt_header)).setText(preferences.getString("SELECTEDDATE", "N/A"));
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        // When AMOUNTHIDESTATUS is set, the amount view is made invisible but still takes its
        // space.
        if (session.getBoolean("AMOUNTHIDESTATUS", false)) {
            findViewById(R.id.txt_earning_Amount).setVisibility(View.INVISIBLE);
        }
        ArrayList<TextBlock> trips = new ArrayList<>();
        try {
            // A missing DAYWISEEARNINGS gives "", which is not valid JSON; the exception is logged
            // and the list stays empty. If a later element lacks a field, the rows parsed before
            // it are still shown.
            JSONArray data = new JSONObject(preferences.getString("DAYWISEEARNINGS", "")).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                TextBlock block = new TextBlock();
                block.setFooter(item.getString("TripNo"));
                block.setSubtitle(item.getString("Amount"));
                block.setTitle(item.getString("Distance") + "\n" + item.getString("Duration"));
                trips.add(block);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecyclerView list = findViewById(R.id.list_monthlyEarnings);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The month adapter is reused for the day rows, with no click listener given.
        list.setAdapter(new MonthlyEarningsAdapter(this, trips, null));
    }

    @Override
    protected void onServerMessage(String message) {
        // The message is passed to HomePage as ServerMsg and this screen closes.
        startActivity(new Intent(this, HomePage.class).putExtra("ServerMsg", message));
        finish();
    }

    @Override
    protected void initSession(PreferenceStore session) {
    }
}
