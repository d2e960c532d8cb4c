/*
 * Events a payment flow reports: request, success with its purchase, status changes, and close.
 */
package com.jallatec.migecs.elgtsgs.a;

public interface PayCallback {
    void onPurchaseRequested();

    void onPaySuccess(Purchase purchase);

    void onStatusChanged(int status, String msg);

    void onClose();
}
