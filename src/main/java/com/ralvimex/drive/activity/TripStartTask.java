/*
 * Runnable that passes its payment request to the page's trip service for an asynchronous save,
 * giving a TripStartCallback that can reach this page and request.
 */
package com.ralvimex.drive.activity;

import app.models.PaymentRequest;

class TripStartTask implements Runnable {
    final HomePage page;
    final PaymentRequest paymentRequest;

    TripStartTask(HomePage homePage, PaymentRequest paymentRequest) {
        this.page =  homePage;
        this.paymentRequest = paymentRequest;
    }

    @Override
    public void run() {
        page.tripService.saveEmsTripMasterAsync(paymentRequest, new TripStartCallback(this));
    }
}
