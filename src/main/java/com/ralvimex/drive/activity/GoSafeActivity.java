package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

/**
 * The GoSafe checklist shown at login: the safety items the server lists ("$GOSAFEDATA|name~0|..."
 * with 1 for done), then on to HomePage. The time it was shown (gosafe_time) decides when the
 * splash screen shows it again.
 */
public class GoSafeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gosafe);
        StringBuilder items = new StringBuilder();
        String data = getIntent().getStringExtra("Gosafedata_login");
        if (data != null) {
            for (String field : data.split("\\|")) {
                String[] item = field.split("~");
                if (item.length == 2) {
                    items.append(item[0].replace('_', ' ')).append(": ")
                            .append("1".equals(item[1]) ? getString(R.string.gosafe_done) : getString(R.string.gosafe_pending)).append('\n');
                }
            }
        }
        ((TextView) findViewById(R.id.txt_gosafe)).setText(items.toString().trim());
        findViewById(R.id.btn_submit).setOnClickListener(v -> {
            session.setDefaultFloat("gosafe_time", System.currentTimeMillis());
            Intent home = new Intent(this, HomePage.class);
            home.putExtra("DriverId_login", getIntent().getStringExtra("DriverId_login"));
            home.putExtra("VehicleId_login", getIntent().getStringExtra("VehicleId_login"));
            if (getIntent().hasExtra("ServerMsg")) {
                home.putExtra("ServerMsg", getIntent().getStringExtra("ServerMsg"));
            }
            startActivity(home);
            finish();
        });
    }

    @Override
    protected void onServerMessage(String message) {
    }

    @Override
    protected void initSession(PreferenceStore session) {
    }
}
