package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Paytm PG SDK's PaytmOrder (the SDK is not served): the order's parameters. */
public class PaytmOrder {

    final Map<String, String> params;

    public PaytmOrder(HashMap<String, String> params) {
        this.params = new HashMap<>(params);
    }
}
