/*
 * Holds one order's callback URL, product id, amount and order id; submitPurchase reads url
 * directly and the amount and order id through the getters.
 */
package com.jallatec.migecs.elgtsgs;

public class PayOrder {
    public PayOrder(String url, String productId, String orderId, String amount) {
        this.url = url;
        this.productId = productId;
        this.amount = amount;
        this.orderId = orderId;
    }

    String url;
    String productId;
    String amount;
    String orderId;

    public String getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }
}
