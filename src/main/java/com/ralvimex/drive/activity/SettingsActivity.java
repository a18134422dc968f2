/*
 * Shows the settings headers with an up arrow in the action bar. Each of the three nested
 * fragments inflates one preference XML and handles the home item by opening SettingsActivity
 * again.
 */
package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import androidx.preference.PreferenceFragmentCompat;

import com.ralvimex.drive.R;

import java.util.List;

/**
 * Preference screen that loads headers from R.xml.pref_headers, in one pane on every screen: its
 * fragments are androidx ones, which the platform's second pane cannot hold.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    private void setupActionBar() {
        // The action bar can be null, depending on the window theme, so the up arrow is set only
        // when it exists.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity rejects any fragment name this returns false for. A new preference
        // fragment class must be added here, or its header fails to open.
        return PreferenceFragmentCompat.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // The headers in pref_headers must name fragments accepted by isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    @Override
    public boolean onIsMultiPane() {
        return false;
    }

    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Starts a new SettingsActivity rather than finishing this one, so each up press
                // adds another instance to the back stack.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // rootKey lets the library open a nested screen of pref_general when one is requested.
            setPreferencesFromResource(R.xml.pref_general, rootKey);
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Enables this fragment's options menu, so that onOptionsItemSelected receives the home item.
            setHasOptionsMenu(true);
        }

    }

    public static class NotificationPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Same home handling as GeneralPreferenceFragment: a new SettingsActivity is started.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.pref_notification, rootKey);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this, the fragment gets no menu callbacks and the home item is never seen
            // here.
            setHasOptionsMenu(true);
        }
    }

    public static class DataSyncPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Same home handling as the other fragments.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.pref_data_sync, rootKey);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Needed so onOptionsItemSelected above receives the home item.
            setHasOptionsMenu(true);
        }

    }
}
