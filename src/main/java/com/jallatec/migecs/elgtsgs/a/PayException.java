/*
 * Checked exception that carries a PurchaseResult. Every constructor funnels into the last one,
 * which uses the result's message as the exception message and keeps an optional cause.
 */
package com.jallatec.migecs.elgtsgs.a;

public class PayException extends Exception {
    PurchaseResult result;

    public PayException(int response, String message) {
        this(new PurchaseResult(response, message));
    }

    public PayException(int response, String message, Exception cause) {
        this(new PurchaseResult(response, message), cause);
    }

    public PayException(PurchaseResult result) {
        this(result, null);
    }

    public PayException(PurchaseResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public PurchaseResult getResult() {
        return result;
    }
}
