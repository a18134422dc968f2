package com.paytm.pgsdk;

/** Stand-in for the Paytm PG SDK's PaytmClientCertificate (the SDK is not served); callers pass null. */
public class PaytmClientCertificate {
}
