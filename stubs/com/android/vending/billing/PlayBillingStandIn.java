/*
 * Answers BillingClient's bind in Play's place, keeping owned purchases in two public lists that
 * share an index; tests fill them, and consumePurchase removes from both.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service (v3), bound in Play's place under Robolectric.
 * It supports in-app billing, holds the owned purchases put in its lists (none of its own) and consumes them,
 * and answers every buy flow unpaid: the buy intent carries a canceled answer (RESPONSE_CODE 1).
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public final ArrayList<String> purchaseData = new ArrayList<>();
    public final ArrayList<String> signatures = new ArrayList<>();
    private final Context context;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 1);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        try {
            for (int i = 0; i < purchaseData.size(); i++) {
                if (new JSONObject(purchaseData.get(i)).optString("purchaseToken").equals(purchaseToken)) {
                    purchaseData.remove(i);
                    signatures.remove(i);
                    return 0;
                }
            }
            return 8;
        } catch (JSONException e) {
            return 6;
        }
    }
}
