/*
 * Drives the in-app billing commands of the activity through helpers from the base class. It
 * checks the error replies when no product is known and the product table kept by
 * PayInfoController. It also covers the flow where a simulated store purchase update answers
 * pending buy and consume requests. An owned subscription makes a second buy show a dialog linking
 * to Google Play.
 */
package ru.quavinia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.List;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.AppTestBase;
import ru.quavinia.android.repository.PayInfoController;
import ru.quavinia.android.vo.AugmentedSkuDetails;

public class BillingTest extends AppTestBase {

    /**
     * Replaces the stored product rows on the disk I/O executor and blocks on get(), so the rows
     * are in place before the test goes on. With no rows it empties the table.
     */
    private void keep(AugmentedSkuDetails... rows) throws Exception {
        AppExecutors.getInstance().diskIO().submit(() -> PayInfoController.replaceSkuDetails(List.of(rows))).get();
    }

    /**
     * Builds a minimal purchase whose token is "t-" plus the product id, so "coins" gives
     * "t-coins", the text later checks look for. It hands the purchase to onPurchasesUpdated with
     * an OK result, as the store callback would.
     */
    private void purchase(String productId) throws Exception {
        String json = "{\"orderId\":\"o1\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"t-" + productId + "\"}";
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        activity.payInfoController.onPurchasesUpdated(ok, List.of(new Purchase(json, "sig")));
    }

    @Test
    public void storeAbsentAnswersErrorsAndReviewShowsNothing() {
        assertTrue(call("onInAppInit", "{\"productIds\":[\"gold\"]}").contains("\"error\""));
        assertTrue(call("onInAppQueryPurchases", "{}").contains("\"result\""));
        // No product is known here, so buying and consuming answer with the product named in the
        // error.
        assertTrue(call("onInAppBuy", "{\"productId\":\"coins\",\"userId\":\"u1\"}").contains("Unknown product: coins"));
        assertTrue(call("onInAppConsume", "{\"productId\":\"coins\"}").contains("No purchase of coins"));
        post("onInAppReview", "{}");
        idle();
        // A review request opens no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void keptSubscriptionTypeAndClearAllTables() throws Exception {
        // isSubscription follows the stored type: "subs" counts, "inapp" does not.
        keep(new AugmentedSkuDetails(true, "gold", "subs", "1 $", "Gold", "All"), new AugmentedSkuDetails(true, "coins", "inapp", "1 $", "Coins", "C"));
        assertTrue(PayInfoController.isSubscription("gold"));
        assertFalse(PayInfoController.isSubscription("coins"));
        keep();
        assertFalse(PayInfoController.isSubscription("gold"));
    }

    @Test
    public void activeSubscriptionShowsTheDialogAndPurchasesReachThePage() throws Exception {
        keep(new AugmentedSkuDetails(true, "gold", "subs", "1 $", "Gold", "All"), new AugmentedSkuDetails(true, "coins", "inapp", "1 $", "Coins", "C"));
        // The buy reply comes only after the purchase update below, and it carries that purchase's
        // token.
        String bought = post("onInAppBuy", "{\"productId\":\"coins\"}");
        purchase("coins");
        assertTrue(answer(bought).contains("t-coins"));
        String consumed = post("onInAppConsume", "{\"productId\":\"coins\"}");
        assertTrue(answer(consumed).contains("\"code\""));
        purchase("gold");
        // With gold already bought, a second buy of gold shows ActiveSubDialog under the tag
        // "new_album_tag" instead of a purchase flow.
        post("onInAppBuy", "{\"productId\":\"gold\"}");
        idle();
        ActiveSubDialog dialog = (ActiveSubDialog) activity.getSupportFragmentManager().findFragmentByTag("new_album_tag");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button opens a link whose host is play.google.com.
        idle();
        assertEquals("play.google.com", shadowOf(activity).getNextStartedActivity().getData().getHost());
    }
}
