/*
 * Shows one day's trip earnings read from the "Earnings" shared preferences. onCreate sets the
 * layout and then calls initViews, which binds the views, puts the stored date in the header and
 * hides the amount when the hide flag is set. It then calls loadEarnings, which parses the stored
 * JSON into TextBlock rows for a MonthlyEarningsAdapter. Both steps catch every exception and only
 * print it, so bad or missing data leaves an empty list instead of a crash. The back arrow and
 * server messages both close the screen.
 */
package com.ralvimex.drive.activity.earnings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MonthlyEarningsAdapter;

import app.models.TextBlock;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.BaseActivity;
import com.ralvimex.drive.activity.HomePage;
import com.ralvimex.drive.utilities.PreferenceStore;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class DriveDayWiseEarnings extends BaseActivity {
    private ArrayList<TextBlock> earningsList;
    private MonthlyEarningsAdapter adapter;
    private RecyclerView recyclerView;
    private TextView headerText;
    private ImageView backButton;
    private SharedPreferences preferences;


    /**
     * Expects a JSON object whose "DayWiseEarnings" array holds one object per trip, with TripNo,
     * Amount, Distance and Duration values. Only the first element's Status is read, and it
     * decides whether any rows are shown. An empty stored string, a missing key or an empty array
     * throws before the adapter is set, so the list stays blank.
     */
    private final void loadEarnings() {
        try {
            ArrayList<TextBlock> list = this.earningsList;
            Intrinsics.checkNotNull(list);
            // Cleared first so that a reload does not add the same trips twice.
            list.clear();
            SharedPreferences prefs = this.preferences;
            Intrinsics.checkNotNull(prefs);
            String json = prefs.getString("DAYWISEEARNINGS", "");

            org.json.JSONArray earnings = (new JSONObject(json)).getJSONArray("DayWiseEarnings");
            boolean status = earnings.getJSONObject(0).getBoolean("Status");
            if (status) {
                int size=earnings.length();
                // If any item lacks a key, the exception leaves the loop after earlier items are
                // already in the list but before the adapter is attached, so nothing appears.
                for(int i = 0; i<size; ++i) {
                    JSONObject item = earnings.getJSONObject(i);
                    TextBlock block = new TextBlock();
                    block.setFooter(item.getString("TripNo"));
                    block.setSubtitle(item.getString("Amount"));
                    // For example, Distance "12 km" and Duration "25 min" give the two-line title
                    // "12 km\n25 min". TripNo goes to the footer and Amount to the subtitle.
                    String title = item.getString("Distance") + "\n" + item.getString("Duration");
                    block.setTitle(title);
                    ArrayList<TextBlock> target = this.earningsList;
                    Intrinsics.checkNotNull(target);
                    target.add(block);
                }
                // The RecyclerView is set up only after the whole array has parsed.
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                RecyclerView view = this.recyclerView;
                Intrinsics.checkNotNull(view);
                view.setLayoutManager(layoutManager);
                view = this.recyclerView;
                Intrinsics.checkNotNull(view);
                // Each call to loadEarnings adds another divider, so calling it again would stack
                // dividers.
                view.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
                view = this.recyclerView;
                Intrinsics.checkNotNull(view);
                view.setItemAnimator(new DefaultItemAnimator());
                ArrayList<TextBlock> items = this.earningsList;
                // The adapter gets the same list object that the loop filled.
                this.adapter = new MonthlyEarningsAdapter(this, items, null);
                view = this.recyclerView;
                Intrinsics.checkNotNull(view);
                view.setAdapter(this.adapter);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run before loadEarnings, which relies on the preferences, earningsList and recyclerView
     * set here; without it, those not-null checks throw and the catch leaves the screen empty.
     */
    private final void initViews() {
        try {
            this.preferences = this.getSharedPreferences("Earnings", MODE_PRIVATE);
            this.earningsList = new ArrayList<>();
            this.recyclerView = (RecyclerView)this.findViewById(R.id.list_monthlyEarnings);
            this.headerText = (TextView)this.findViewById(R.id.txt_header);
            TextView header = this.headerText;
            Intrinsics.checkNotNull(header);
            SharedPreferences prefs = this.preferences;
            Intrinsics.checkNotNull(prefs);
            // Shows "N/A" when no date is stored.
            header.setText(prefs.getString("SELECTEDDATE", "N/A"));
            this.backButton = (ImageView)this.findViewById(R.id.img_back);
            ImageView back = this.backButton;
            Intrinsics.checkNotNull(back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    DriveDayWiseEarnings.this.onBackPressed();
                }
            });
            SharedPreferences hidePrefs = this.preferences;
            Intrinsics.checkNotNull(hidePrefs);
            // Reads AMOUNTHIDESTATUS through session with a default of false. The boolean is
            // turned into text and compared without regard to case, so only a stored true hides
            // the amount.
            String hideStatus = String.valueOf(session.getBoolean("AMOUNTHIDESTATUS", false));
            Intrinsics.checkNotNull(hideStatus);
            if (StringsKt.equals(hideStatus, "true", true)) {
                View amountView = this.findViewById(R.id.txt_earning_Amount);
                Intrinsics.checkNotNullExpressionValue(amountView, "findViewById<View>(R.id.txt_earning_Amount)");
                // Invisible rather than gone, so the layout keeps the amount's space.
                amountView.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finishes explicitly after the default back handling, and the back arrow also routes here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_drive_daywise_earnings);
        this.initViews();
        this.loadEarnings();
    }

    /**
     * No session setup is done here beyond the null check.
     */
    @Override
    protected void initSession(PreferenceStore preference) {
        Intrinsics.checkNotNullParameter(preference, "preference");
    }

    /**
     * Any server message sends the user to HomePage with the text in the ServerMsg extra and
     * closes this screen.
     */
    @Override
    protected void onServerMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.startActivity((new Intent(this, HomePage.class)).putExtra("ServerMsg", message));
        this.finish();
    }
}
