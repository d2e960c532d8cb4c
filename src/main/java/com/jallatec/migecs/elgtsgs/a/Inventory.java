/*
 * Holds the owned purchases keyed by sku; queryInventoryAsync fills the map in place, so a
 * repeated sku keeps only its last purchase.
 */
package com.jallatec.migecs.elgtsgs.a;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
