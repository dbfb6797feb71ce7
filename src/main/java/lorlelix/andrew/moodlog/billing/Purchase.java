package lorlelix.andrew.moodlog.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase as the store reports it in its purchase JSON.
 */
public class Purchase {
    String itemType;
    String sku;

    /**
     * Malformed JSON throws JSONException. The SKU is the "productId" field, "" when it is missing.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
    }

    /** Returns the item type, e.g. "inapp". */
    public String getItemType() { return itemType; }

    /** Returns the SKU (product id) that was bought. */
    public String getSku() { return sku; }
}
