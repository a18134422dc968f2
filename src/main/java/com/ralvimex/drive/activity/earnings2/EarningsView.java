/*
 * Callbacks a screen implements so EarningsPresenter can report loading, errors and results.
 */
package com.ralvimex.drive.activity.earnings2;

import androidx.fragment.app.Fragment;

public interface EarningsView {
    public void showLoading();

    public void hideLoading();

    void showError(String msg);

    void showFragment(Fragment frag);

    void showEarnings(String json);

}
