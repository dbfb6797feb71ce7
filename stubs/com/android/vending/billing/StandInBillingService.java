package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's bound in-app billing service, for this project's tests and runs:
 * the store can't be had here. It answers as an unpaid store: no purchase is owned, and every
 * purchase flow ends without one (getBuyIntent answers RESPONSE_CODE 3, billing unavailable).
 * Only a test's own call to {@link #recordPurchase(Context, String)} records a purchase; it is
 * kept in the app's private storage, so it lasts for the app's data and no longer.
 */
public class StandInBillingService implements IInAppBillingService {
    private static final String PREFS_NAME = "stand_in_billing_purchases";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final SharedPreferences purchases;

    public StandInBillingService(Context context) {
        purchases = prefs(context);
    }

    /**
     * For tests only: records that the app bought the "inapp" item sku, so that later getPurchases
     * calls return its purchase JSON.
     */
    public static void recordPurchase(Context context, String sku) {
        try {
            JSONObject o = new JSONObject();
            o.put("packageName", context.getPackageName());
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("purchaseToken", "stand-in:" + context.getPackageName() + ":" + sku);
            prefs(context).edit().putString(sku, o.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns all recorded purchases at once (no continuation token); only "inapp" items are ever
     * recorded, so other types get an empty list.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> dataList = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (Object json : purchases.getAll().values()) {
                dataList.add((String) json);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
        return bundle;
    }

    /** There is no store to buy from, so no buy intent is ever given. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return bundle;
    }
}
