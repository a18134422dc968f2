package com.paytm.pgsdk;

import android.os.Bundle;

/** Stand-in for the Paytm PG SDK's transaction callback (the SDK is not served): the members the app implements. */
public interface PaytmPaymentTransactionCallback {

    void onBackPressedCancelTransaction();

    void networkNotAvailable();

    void onErrorLoadingWebPage(int errorCode, String description, String failingUrl);

    void onTransactionCancel(String message, Bundle response);

    void onTransactionResponse(Bundle response);

    void clientAuthenticationFailed(String message);
}
