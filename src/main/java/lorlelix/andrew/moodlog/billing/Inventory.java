/*
 * Holds in-memory billing state keyed by SKU: product listing details and owned purchases, where
 * adding an entry replaces any earlier one with the same key. Package-private add methods fill the
 * maps and public lookups read them. The list getters return new ArrayLists, so callers can change
 * the lists without touching the maps.
 */
package lorlelix.andrew.moodlog.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    Inventory() { }
    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getProductId(), d);
    }
    
    /**
     * Removing a SKU that is not present leaves the map unchanged.
     */
    public void removePurchase(String sku) {
    	if (purchases.containsKey(sku)) {
    		purchases.remove(sku);
    	}
	}
    List<String> getPurchasedSkus() {
        return new ArrayList<String>(purchases.keySet());
    }
    List<String> getPurchasedSkusByType(String type) {
        List<String> result =  new ArrayList<String>();
        for (Purchase p : purchases.values()) {
        	// Example: with one "inapp" and one "subs" purchase, asking for "subs" returns only
        	// the second SKU; the order follows HashMap iteration, not insertion.
        	if (p.getItemType().equals(type)) {
        		result.add(p.getSku());
        	}
        }
        return result;
    }
    List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases.values());
    }
    public Purchase getPurchase(String sku) { return purchases.get(sku); }
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
    public boolean hasSkuDetails(String sku) {
        return skuDetails.containsKey(sku);
    }
    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }   
}
