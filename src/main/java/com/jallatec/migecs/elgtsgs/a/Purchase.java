/*
 * Keeps a purchase's raw JSON and signature and parses productId into sku and purchaseToken into
 * token once, at construction. Malformed JSON makes the constructor throw JSONException, and a
 * missing field becomes an empty string through optString.
 */
package com.jallatec.migecs.elgtsgs.a;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String purchaseData;
    String signature;
    String sku;
    String token;

    Purchase(String purchaseData, String signature) throws JSONException {
        this.purchaseData = purchaseData;
        this.signature = signature;
        JSONObject json = new JSONObject(purchaseData);
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }
}
