package com.ralvimex.drive.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralvimex.drive.activity.earnings2.EarningsView;
import com.ralvimex.drive.activity.earningsscreen.Earnings;

/**
 * The host EarningsPresenter reports to, doing what HomePage's EarningsView part must do: show
 * the earnings fragment in its content, open the month-wise earnings screen with the list.
 */
public class EarningsHost extends AppCompatActivity implements EarningsView {

    public final int containerId = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        setContentView(container);
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showFragment(Fragment frag) {
        getSupportFragmentManager().beginTransaction().replace(containerId, frag).commitNow();
    }

    @Override
    public void showEarnings(String json) {
        startActivity(new Intent(this, Earnings.class).putExtra("EarningsData", json));
    }
}
