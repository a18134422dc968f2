package com.ralvimex.drive.activity.earnings2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;
import com.ralvimex.drive.appcontroller.MyApplication;

import f.c.e.f_2;
import f.c.e.o_2;

import app.fragment.MyEarningsFragment;

import l.b0;
import l.v;

import n.b.b;
import n.b.c;

import o.d_2;
import o.l_2;

/**
 * Passes results to the view it was built with; every callback ends in exactly one of
 * showEarnings, showFragment or showError, each after hideLoading.
 */
public final class EarningsPresenter {
    private final EarningsView view;

    public EarningsPresenter(EarningsView mView) {
        this.view = mView;
    }

    // requestType 0 hands the JSON to the view, any other value opens the earnings fragment
    public final void fetchEarnings(c jsonParam, final int requestType) {
        view.showLoading();

        // The JSON object is sent as a string body with a JSON media type, so any key order or
        // formatting comes from its toString.
        b0 requestBody = b0.c(
                v.c("application/json; charset=utf-8"),
                jsonParam.toString());

        ApiClientFactory.createClient(MyApplication.getInstance())
                .d(ApiService.class)
                .postData("EarningsList", requestBody)
                .o1(new d_2<o_2>() {
                    @Override
                    public void a(o.b<o_2> call, l_2<o_2> response) {
                        // Loading is hidden before the body is checked, so the spinner goes away
                        // on both the success and the error paths.
                        EarningsPresenter.this.view.hideLoading();
                        o_2 body = response.a();
                        if (body != null) {
                            try {
                                // The body is serialized back to text and parsed again into a JSON
                                // object; a parse failure lands in the catch below.
                                c jsonObj = new c(new f_2().q(response.a()));
                                if (requestType == 0) {
                                    EarningsView earningsView = EarningsPresenter.this.view;
                                    String jsonString = jsonObj.toString();
                                    earningsView.showEarnings(jsonString);
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("EarningsData", jsonObj.toString());
                                    // The earnings data travels to the fragment as a string under
                                    // the "EarningsData" key, so the reader must parse it again.
                                    Fragment myEarningFragment = (Fragment) new MyEarningsFragment();
                                    myEarningFragment.s1(bundle);
                                    EarningsPresenter.this.view.showFragment(myEarningFragment);
                                }
                                // Returning here keeps the generic error below from also showing
                                // after a success.
                                return;
                            } catch (b e) {

                                EarningsView earningsView2 = EarningsPresenter.this.view;
                                earningsView2.showError("Network Error.Pleasse Try Again...");
                                return;

                            }
                        }

                        // Reached only when the response body is null.
                        EarningsView earningsView2 = EarningsPresenter.this.view;
                        earningsView2.showError("Network Error.Please Try Again...");
                    }

                    @Override
                    public void b(o.b<o_2> call, Throwable t) {
                        EarningsPresenter.this.view.hideLoading();
                        EarningsPresenter.this.view.showError("Network Error.Please Try Again...");
                    }
                });
    }
}
