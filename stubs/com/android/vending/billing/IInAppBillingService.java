package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing service interface, for this project's tests and
 * runs. It has only the two calls the app makes; see {@link StandInBillingService}.
 */
public interface IInAppBillingService {

    /**
     * Returns a bundle with RESPONSE_CODE and, when it is 0, INAPP_PURCHASE_DATA_LIST: the purchase
     * JSON of every owned item of the given type.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Returns a bundle with RESPONSE_CODE and, when it is 0, BUY_INTENT: a PendingIntent that runs
     * the store's purchase screen.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;
}
