/*
 * Sends each earnings-screen request as JSON to a named endpoint and reports back through
 * TransactionView. Every call shows progress first and hides it when the call ends, whether it
 * succeeds or fails. An empty body, an unparsable reply and a network failure all reach onError
 * with the same message. Only requestPayment checks Status; the update calls pass on the Response
 * text whatever the Status.
 */
package com.ralvimex.drive.activity.earningsscreen;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;
import com.ralvimex.drive.appcontroller.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import app.models.PaymentParams;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The server calls of the month-wise earnings screen: the month's days, the payment request
 * (answered with the Paytm order parameters) and the reports of a payment's outcome.
 */
public class TransactionRemote {

    /**
     * The screen that receives progress, errors and results for every call made through this
     * object.
     */
    private final TransactionView view;

    public TransactionRemote(TransactionView view) {
        this.view = view;
    }

    /** Asks the server for the order of the selected dues, then starts the payment with it. */
    public void requestPayment(JSONObject request) {
        post("RequestPayment", request, reply -> {
            if (reply.optBoolean("Status")) {
                // Gson maps the whole reply onto PaymentParams, ignoring keys that have no
                // matching field.
                view.startPayment(new Gson().fromJson(reply.toString(), PaymentParams.class));
            } else {
                view.onError(reply.optString("Response"));
            }
        });
    }

    /** Reports a payment that ended without a transaction response. */
    public void updateTransactionMaster(JSONObject request) {
        post("UpdateTransactionMaster", request, reply -> view.showMessage(reply.optString("Response")));
    }

    /** Reports the payment gateway's response for a transaction. */
    public void updateTransactionDetails(JSONObject request) {
        post("UpdateTransactionDetails", request, reply -> view.showMessage(reply.optString("Response")));
    }

    /**
     * Posts to any endpoint and hands the full reply, with Status unchecked, to
     * onTransactionUpdated.
     */
    public void postRequest(JSONObject request, String endpoint) {
        post(endpoint, request, view::onTransactionUpdated);
    }

    private interface Reply {
        void onReply(JSONObject reply);
    }

    private void post(String endpoint, JSONObject request, Reply reply) {
        view.showProgress();
        // String.valueOf turns a null request into the text "null" instead of throwing.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(request));
        // A new client is built for each request, so the base URL is read from settings at the
        // moment of the call.
        ApiClientFactory.createClient(MyApplication.getInstance()).create(ApiService.class)
                .postRequest(endpoint, body).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        view.hideProgress();
                        try {
                            // Retrofit leaves body() null for non-2xx replies, so server errors
                            // also take this branch.
                            if (response.body() == null) {
                                view.onError("Network Error.Please Try Again...");
                            } else {
                                // The Gson JsonObject is turned back into text and reparsed as an
                                // org.json object for the reply handlers.
                                reply.onReply(new JSONObject(response.body().toString()));
                            }
                        } catch (JSONException e) {
                            view.onError("Network Error.Please Try Again...");
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        view.hideProgress();
                        view.onError("Network Error.Please Try Again...");
                    }
                });
    }
}
