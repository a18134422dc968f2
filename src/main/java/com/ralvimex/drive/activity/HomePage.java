package com.ralvimex.drive.activity;

import android.os.Bundle;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

/** The driver's home: the screen the app opens on after login and returns to after each job. */
public class HomePage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
    }

    @Override
    protected void showMessage2(String message) {
    }

    @Override
    protected void initSession(PreferenceStore session) {
        session.putString("LASTACTIVITY", HomePage.class.getName());
    }
}
