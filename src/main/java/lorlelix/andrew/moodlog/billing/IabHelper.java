package lorlelix.andrew.moodlog.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Synchronous helper for in-app billing of "inapp" items: queries owned purchases and runs the
 * purchase flow through the store's billing service.
 */
public class IabHelper {
    // Store response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;

    // Codes for errors found by this helper rather than by the store
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;

    // Keys of the store's bundles and intents
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;

    Context mContext;
    IInAppBillingService mService;

    // The purchase flow waiting for its activity result, if any
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Called when a purchase flow ends. On success info is the new purchase, otherwise null.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase info);
    }

    /**
     * Connects to the store's billing service.
     */
    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
        mService = new StandInBillingService(mContext);
    }

    /**
     * Returns "code:description" for a store response code or one of this helper's own codes,
     * and "code:Unknown" for any other code.
     */
    public static String getResponseDesc(int code) {
        String desc;
        switch (code) {
            case 0: desc = "OK"; break;
            case 1: desc = "User Canceled"; break;
            case 2: desc = "Service Unavailable"; break;
            case 3: desc = "Billing Unavailable"; break;
            case 4: desc = "Item Unavailable"; break;
            case 5: desc = "Developer Error"; break;
            case 6: desc = "Error"; break;
            case 7: desc = "Item Already Owned"; break;
            case 8: desc = "Item Not Owned"; break;
            case IABHELPER_REMOTE_EXCEPTION: desc = "Remote Exception"; break;
            case IABHELPER_BAD_RESPONSE: desc = "Bad Response Received"; break;
            case IABHELPER_SEND_INTENT_FAILED: desc = "Send Intent Failed"; break;
            case IABHELPER_USER_CANCELLED: desc = "User Cancelled"; break;
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: desc = "Unknown Purchase Response"; break;
            case IABHELPER_UNKNOWN_ERROR: desc = "Unknown Error"; break;
            default: desc = "Unknown"; break;
        }
        return code + ":" + desc;
    }

    /**
     * Returns an Inventory of the owned "inapp" purchases. A store error or an unreadable answer
     * throws IabException.
     */
    public Inventory queryInventory() throws IabException {
        try {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            if (dataList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE,
                        "Bundle returned from getPurchases() lacks the purchase data list.");
            }
            Inventory inv = new Inventory();
            for (String purchaseData : dataList) {
                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData));
            }
            return inv;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE,
                    "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Starts the store's purchase screen for the "inapp" item sku; its result must be passed to
     * {@link #handleActivityResult(int, int, Intent)}. If the screen can't be started, listener
     * gets the failure at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new BillingResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new BillingResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Reports the purchase flow's outcome to its listener when requestCode is the pending flow's;
     * returns false, doing nothing, for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        BillingResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new BillingResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new BillingResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new BillingResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response.");
        } else if (data.getStringExtra(INAPP_PURCHASE_DATA) == null) {
            result = new BillingResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchase data");
        } else {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(INAPP_PURCHASE_DATA));
                result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new BillingResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }
}
