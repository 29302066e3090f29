// Billing stand-in for Google Play's in-app billing client: the purchases that the store holds as owned.
package com.pgoogle.billingin.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    List<Purchase> mPurchases;

    Inventory(List<Purchase> purchases) {
        mPurchases = new ArrayList<>(purchases);
    }

    public Purchase getPurchase(String sku) {
        for (Purchase p : mPurchases) {
            if (p.getSku().equals(sku)) return p;
        }
        return null;
    }
}
