/*
 * Parses a product listing JSON string into fields and keeps the raw text for toString. The
 * one-argument constructor assumes the item type "inapp".
 */
package lorlelix.andrew.moodlog.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
	 /**
	  * itemType is supplied by the caller, while type is whatever the JSON "type" key holds, so
	  * the two can differ.
	  */
	 String itemType;
     String productId;
     String type;
     String price;
     String title;
     String description;
     String json;

     public SkuDetails(String jsonSkuDetails) throws JSONException {
         this("inapp", jsonSkuDetails);
     }
     
    public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getProductId() {
		return productId;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		json = jsonSkuDetails;
		// optString returns "" for a missing key, so only malformed JSON throws JSONException, and
		// absent fields become empty strings.
		JSONObject o = new JSONObject(json);
		productId = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}

}
