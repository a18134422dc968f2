/*
 * Posts the caller's JSON to the "EarningsList" endpoint through a Retrofit client built from the
 * application instance, and routes the asynchronous outcome to an EarningsView. The view shows
 * loading before the call, and both callbacks hide it again. A response body is converted from
 * Gson's JsonObject to org.json text. requestType decides whether that text goes to the view
 * directly or into a new MyEarningsFragment. A null body, a JSON conversion failure or a network
 * failure each end in showError.
 */
package com.ralvimex.drive.activity.earnings2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;
import com.ralvimex.drive.appcontroller.MyApplication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.fragment.MyEarningsFragment;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class EarningsPresenter {
    private final EarningsView view;

    public EarningsPresenter(EarningsView mView) {
        this.view = mView;
    }

    // requestType 0 hands the JSON to the view, any other value opens the earnings fragment
    public final void fetchEarnings(JSONObject jsonParam, final int requestType) {
        // Loading is shown before enqueue, and each callback hides it, so one request pairs one
        // show with one hide.
        view.showLoading();

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonParam.toString());

        ApiClientFactory.createClient(MyApplication.getInstance())
                .create(ApiService.class)
                .postRequest("EarningsList", requestBody)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        EarningsPresenter.this.view.hideLoading();
                        JsonObject body = response.body();
                        if (body != null) {
                            try {
                                // Gson serializes the Retrofit JsonObject back to text so org.json
                                // can parse it; only the resulting string is passed on.
                                JSONObject jsonObj = new JSONObject(new Gson().toJson(response.body()));
                                if (requestType == 0) {
                                    EarningsPresenter.this.view.showEarnings(jsonObj.toString());
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("EarningsData", jsonObj.toString());
                                    Fragment myEarningFragment = new MyEarningsFragment();
                                    myEarningFragment.setArguments(bundle);
                                    EarningsPresenter.this.view.showFragment(myEarningFragment);
                                }
                                // Returning here skips the generic error at the end of onResponse.
                                return;
                            } catch (JSONException e) {

                                EarningsPresenter.this.view.showError("Network Error.Pleasse Try Again...");
                                return;

                            }
                        }

                        // Reached only when the body is null, as Retrofit leaves it for a non-2xx
                        // status.
                        EarningsPresenter.this.view.showError("Network Error.Please Try Again...");
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        EarningsPresenter.this.view.hideLoading();
                        EarningsPresenter.this.view.showError("Network Error.Please Try Again...");
                    }
                });
    }
}
