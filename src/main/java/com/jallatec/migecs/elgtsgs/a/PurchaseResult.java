/*
 * Pairs a Play or local response code with a message; only RESULT_OK counts as success, so every
 * other code, RESULT_USER_CANCELED included, is a failure.
 */
package com.jallatec.migecs.elgtsgs.a;

public class PurchaseResult {
    int response;
    String message;

    public PurchaseResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingClient.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "response " + response + " : " + message;
    }
}
