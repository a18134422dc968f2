package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Paytm PG SDK's PaytmPGService (the SDK is not served). A transaction answers
 * the app's callback with a response for the order it was given; its STATUS is TXN_FAILURE
 * unless a test's own call to setNextStatus chose another for the next transaction.
 */
public class PaytmPGService {

    private static String nextStatus;
    private PaytmOrder order;

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    /** The STATUS the next transaction reports (for example TXN_SUCCESS); used once. */
    public static synchronized void setNextStatus(String status) {
        nextStatus = status;
    }

    private static synchronized String takeStatus() {
        String status = nextStatus == null ? "TXN_FAILURE" : nextStatus;
        nextStatus = null;
        return status;
    }

    public synchronized void initialize(PaytmOrder order, PaytmClientCertificate certificate) {
        this.order = order;
    }

    public synchronized void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG,
                                                     final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        String status = takeStatus();
        if (order != null) {
            response.putString("ORDERID", order.params.get("ORDER_ID"));
            response.putString("MID", order.params.get("MID"));
            response.putString("TXNAMOUNT", order.params.get("TXN_AMOUNT"));
        }
        response.putString("STATUS", status);
        response.putString("RESPCODE", "TXN_SUCCESS".equals(status) ? "01" : "227");
        response.putString("RESPMSG", "TXN_SUCCESS".equals(status) ? "Txn Success" : "Transaction not successful");
        // No payment screen opens; the callback gets the response on the main thread straight
        // away.
        new Handler(Looper.getMainLooper()).post(() -> callback.onTransactionResponse(response));
    }
}
