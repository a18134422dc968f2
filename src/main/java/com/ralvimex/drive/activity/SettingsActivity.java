package com.ralvimex.drive.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import androidx.preference.g_2;

import com.ralvimex.drive.R;

import java.util.List;

/**
 * Preference screen that loads headers from R.xml.pref_headers and shows them in two panes on
 * extra-large screens.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Compares the masked screen size bits, so both XLARGE and any larger size bucket count as
     * large.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupActionBar() {
        androidx.appcompat.app.a actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.s(true);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return g_2.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    public static class GeneralPreferenceFragment extends g_2 {
        @Override
        public boolean B0(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                D1(new Intent(r(), SettingsActivity.class));
                return true;
            }
            return super.B0(item);
        }

        @Override
        public void O1(Bundle bundle, String s) {
            W1(R.xml.pref_general, s);
        }


        @Override
        public void n0(Bundle savedInstanceState) {
            super.n0(savedInstanceState);
            // Both calls load the same pref_general resource, passing a different root key each
            // time.
            O1(savedInstanceState, "example_text");
            O1(savedInstanceState, "example_list");
            // Enables this fragment's options menu, so that B0 receives the home item.
            t1(true);
        }

    }

    public static class NotificationPreferenceFragment extends g_2 {

        @Override
        public boolean B0(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                D1(new Intent(r(), SettingsActivity.class));
                return true;
            }
            return super.B0(item);
        }

        @Override
        public void O1(Bundle bundle, String rootKey) {
            W1(R.xml.pref_notification, rootKey);
        }

        @Override
        public void n0(Bundle savedInstanceState) {
            super.n0(savedInstanceState);
            O1(savedInstanceState, "notifications_new_message_ringtone");
            t1(true);
        }
    }

    public static class DataSyncPreferenceFragment extends g_2 {

        @Override
        public boolean B0(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                D1(new Intent(r(), SettingsActivity.class));
                return true;
            }
            return super.B0(item);
        }

        @Override
        public void O1(Bundle bundle, String rootKey) {
            W1(R.xml.pref_data_sync, rootKey);
        }

        @Override
        public void n0(Bundle savedInstanceState) {
            super.n0(savedInstanceState);
            O1(savedInstanceState, "sync_frequency");
            t1(true);
        }

    }
}
