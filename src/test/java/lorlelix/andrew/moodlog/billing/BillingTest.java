package lorlelix.andrew.moodlog.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String SKU = "upgrade";

    @Test
    public void responseDescriptionsAndResultMessages() {
        assertEquals("7:Item Already Owned", IabHelper.getResponseDesc(7));
        assertEquals("-1005:User Cancelled", IabHelper.getResponseDesc(-1005));
        // A code with no known description still keeps its number, as in "42:Unknown".
        assertEquals("42:Unknown", IabHelper.getResponseDesc(42));

        assertEquals("Unable to buy item (response: 3:Billing Unavailable)",
                new BillingResult(3, "Unable to buy item").getMessage());
        // A blank message leaves just the description, without the "(response: ...)" wrapper that
        // the line above shows.
        assertEquals("0:OK", new BillingResult(0, " ").getMessage());
    }

    @Test
    public void purchaseParsedFromJsonIsKeyedBySku() throws Exception {
        // The SKU comes from the JSON's productId field, and the item type from the first
        // argument.
        Purchase p = new Purchase("inapp", "{\"orderId\":\"1\",\"productId\":\"" + SKU
                + "\",\"purchaseState\":0}");
        assertEquals(SKU, p.getSku());
        assertEquals("inapp", p.getItemType());

        Inventory inv = new Inventory();
        inv.addPurchase(p);
        assertTrue(inv.hasPurchase(SKU));
        assertFalse(inv.hasPurchase("other"));
    }

    @Test
    public void queryInventoryOwnsOnlyRecordedPurchases() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(new IabHelper(app).queryInventory().hasPurchase(SKU));

        StandInBillingService.recordPurchase(app, SKU);
        Inventory inv = new IabHelper(app).queryInventory();
        assertTrue(inv.hasPurchase(SKU));
        assertFalse(inv.hasPurchase("other"));
    }

    @Test
    public void purchaseFlowOnUnpaidStoreFailsWithoutPurchase() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper helper = new IabHelper(activity);
        // Slots hold the result, the purchase and a flag that the listener ran at all.
        final Object[] outcome = new Object[3];
        helper.launchPurchaseFlow(activity, SKU, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(BillingResult result, Purchase info) {
                outcome[0] = result;
                outcome[1] = info;
                outcome[2] = Boolean.TRUE;
            }
        });
        // The flag is already set here, so the listener ran before launchPurchaseFlow returned.
        assertEquals(Boolean.TRUE, outcome[2]);
        assertTrue(((BillingResult) outcome[0]).isFailure());
        assertNull(outcome[1]);
        // Nothing is pending, so the request code's result is not the helper's.
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, null));
    }
}
