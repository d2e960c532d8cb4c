package com.android.vending.billing;

import android.os.Bundle;

/** Play's in-app billing service v3: the called methods, with Play's transaction codes. */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) = 0;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) = 3;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) = 4;
}
