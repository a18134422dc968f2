package com.ralvimex.drive.activity.earningsscreen;

import org.json.JSONObject;

import app.models.PaymentParams;

/** What TransactionRemote reports back to the month-wise earnings screen. */
public interface TransactionView {

    void showProgress();

    void hideProgress();

    void onError(String message);

    void showMessage(String message);

    void startPayment(PaymentParams params);

    /**
     * Receives postRequest's raw reply, whatever its Status.
     */
    void onTransactionUpdated(JSONObject response);
}
