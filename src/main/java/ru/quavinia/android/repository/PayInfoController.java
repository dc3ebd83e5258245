/*
 * Connects to Play Billing when startConnection is called, and once setup succeeds loads the owned
 * subscriptions and in-app purchases into a map keyed by purchase token. Product details flow from
 * querySkuDetails through two chained queries into keepProductDetails, which fills the in-memory
 * map used to launch purchases and rewrites the sku_details table on the disk thread before
 * answering skusCallbackId. Purchases and consumption answer purchaseCallbackId and
 * consumeCallbackId, which the activity must set before each call. The static database reference
 * is set by the constructor, so isSubscription and replaceSkuDetails depend on a controller having
 * been built.
 */
package ru.quavinia.android.repository;

import android.database.Cursor;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.database.MyLoveDatabase;
import ru.quavinia.android.ui.AppWebActivity;
import ru.quavinia.android.vo.AugmentedSkuDetails;

/**
 * Play Billing for the page: product details (kept in MyLoveDatabase), purchases and consumption.
 * Answers go to the callback ids that AppWebActivity keeps for them.
 */
public class PayInfoController implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "PayInfoController";
    /**
     * Static so that isSubscription and replaceSkuDetails work without an instance; it holds the
     * database fetched by the last constructed controller and stays null until one is built.
     */
    private static MyLoveDatabase database;

    private final AppWebActivity activity;
    private final BillingClient billingClient;
    /**
     * Filled by keepProductDetails and read by the buy methods; keyed by product id, so a later
     * query replaces an earlier entry for the same product.
     */
    private final Map<String, ProductDetails> productDetails = new ConcurrentHashMap<>();
    /**
     * Keyed by purchase token, so a purchase seen both by queryPurchases and by onPurchasesUpdated
     * is kept once; consume removes entries by the same token.
     */
    private final Map<String, Purchase> purchases = new ConcurrentHashMap<>();

    public PayInfoController(AppWebActivity activity) {
        this.activity = activity;
        database = MyLoveDatabase.getInstance(activity);
        // Play calls onPurchasesUpdated on this object for every purchase flow; pending one-time
        // purchases are enabled, so a purchase can arrive in the PENDING state.
        billingClient = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
    }

    /**
     * Turns a failed BillingResult into the {code, message} payload sent with the billing errors.
     */
    private static Map<String, Object> error(BillingResult result) {
        return AppWebActivity.map("code", result.getResponseCode(), "message", result.getDebugMessage());
    }

    public void startConnection() {
        // Setup ends in onBillingSetupFinished or onBillingServiceDisconnected, with this object
        // as the state listener.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        Log.d(TAG, "onBillingSetupFinished: " + result.getResponseCode());
        // Owned purchases are loaded only after a successful setup; on any other code the map
        // stays empty until a purchase flow reports one.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logged; isBillingConnected reports false until a later startConnection succeeds.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    public boolean isBillingConnected() {
        return billingClient.isReady();
    }

    /** Whether the kept details name productId a subscription. */
    public static boolean isSubscription(String productId) {
        // No controller has been built yet, so nothing is kept and every product counts as not a
        // subscription.
        if (database == null) {
            return false;
        }
        try (Cursor cursor = database.getOpenHelper().getWritableDatabase().query("SELECT type FROM sku_details WHERE sku = ?", new Object[]{productId})) {
            // An unknown product gives an empty cursor, so moveToFirst is false and so is the
            // answer; otherwise the first row's type must equal SUBS. The try-with-resources
            // closes the cursor on every path.
            return cursor.moveToFirst() && BillingClient.ProductType.SUBS.equals(cursor.getString(0));
        }
    }

    /** Asks for the products as subscriptions, then as in-app products; keeps and answers what came. */
    public void querySkuDetails(List productIds) {
        // Shared by both queries, so the in-app results are appended after the subscription
        // results.
        List<ProductDetails> found = new ArrayList<>();
        // The in-app query starts only from the subscription query's success callback; if either
        // fails, the error goes to skusCallbackId and the chain stops, so no product list is sent.
        // Example: ids [a, b] with a a subscription and b an in-app product give a from the first
        // query and b from the second, and keepProductDetails receives both.
        queryProductDetails(productIds, BillingClient.ProductType.SUBS, found,
                () -> queryProductDetails(productIds, BillingClient.ProductType.INAPP, found, () -> keepProductDetails(found)));
    }

    private void queryProductDetails(List<String> productIds, String type, List<ProductDetails> found, Runnable next) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Every id is asked for with the given type; products not found with that type are left
        // out of details.
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                AppWebActivity.dispatchErrorAsync(activity, activity.skusCallbackId, error(result));
                return;
            }
            // Appended before next runs, so the last step of the chain sees the results of both
            // queries.
            found.addAll(details);
            next.run();
        });
    }

    private void keepProductDetails(List<ProductDetails> found) {
        List<Map<String, Object>> answer = new ArrayList<>();
        List<AugmentedSkuDetails> rows = new ArrayList<>();
        for (ProductDetails details : found) {
            // Kept for the buy methods, which need the ProductDetails object itself to launch a
            // flow.
            productDetails.put(details.getProductId(), details);
            // A one-time product has one-time offer details and uses their price; a subscription
            // has none, so its price comes from the first offer's first pricing phase.
            String price = details.getOneTimePurchaseOfferDetails() != null ? details.getOneTimePurchaseOfferDetails().getFormattedPrice()
                    : details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            // canPurchase is always true here, and the product type fills both sku_type and type
            // in replaceSkuDetails.
            rows.add(new AugmentedSkuDetails(true, details.getProductId(), details.getProductType(), price, details.getTitle(), details.getDescription()));
            answer.add(AppWebActivity.map("productId", details.getProductId(), "type", details.getProductType(), "price", price,
                    "title", details.getTitle(), "description", details.getDescription()));
        }
        // The table rewrite runs on the single disk thread and the page is answered only after it,
        // so an isSubscription call made after the answer sees the new rows.
        AppExecutors.getInstance().diskIO().execute(() -> {
            replaceSkuDetails(rows);
            AppWebActivity.sendResultMap(activity, activity.skusCallbackId, AppWebActivity.map("products", answer));
        });
    }

    /** Off the main thread: the kept details are replaced by rows. */
    public static void replaceSkuDetails(List<AugmentedSkuDetails> rows) {
        // RoomDatabase.clearAllTables empties every table of the database, not only sku_details,
        // before the new rows go in.
        database.clearAllTables();
        for (AugmentedSkuDetails row : rows) {
            // row.type is written to both the sku_type and type columns; isSubscription reads the
            // type column.
            database.getOpenHelper().getWritableDatabase().execSQL(
                    "INSERT OR REPLACE INTO sku_details (can_purchase, sku, sku_type, price, title, description, type) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{row.canPurchase ? 1 : 0, row.sku, row.type, row.price, row.title, row.description, row.type});
        }
    }

    public void queryPurchases() {
        // Both product types are queried in parallel, and each answer adds the purchases it lists
        // to the map as it arrives.
        for (String type : new String[]{BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP}) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (result, owned) -> {
                for (Purchase purchase : owned) {
                    purchases.put(purchase.getPurchaseToken(), purchase);
                }
            });
        }
    }

    public int getActiveSubscriptionCount() {
        int count = 0;
        for (Purchase purchase : purchases.values()) {
            // Only the first product of each purchase is checked; a pending purchase, or one whose
            // product is not kept as SUBS in sku_details, is not counted.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSubscription(purchase.getProducts().get(0))) {
                count++;
            }
        }
        return count;
    }

    public void buySubscription(String productId, String userId) {
        ProductDetails details = productDetails.get(productId);
        // The first subscription offer's token is used; an unknown product passes null details,
        // which launchBillingFlow reports as an error.
        String offerToken = details == null ? null : details.getSubscriptionOfferDetails().get(0).getOfferToken();
        launchBillingFlow(productId, details, offerToken, userId);
    }

    public void buyInApp(String productId, String userId) {
        // In-app products take no offer token.
        launchBillingFlow(productId, productDetails.get(productId), null, userId);
    }

    private void launchBillingFlow(String productId, ProductDetails details, String offerToken, String userId) {
        // The product must have been loaded by querySkuDetails first, or the page gets an Unknown
        // product error.
        if (details == null) {
            AppWebActivity.dispatchErrorAsync(activity, activity.purchaseCallbackId, AppWebActivity.map("message", "Unknown product: " + productId));
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        if (offerToken != null) {
            product.setOfferToken(offerToken);
        }
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(product.build()));
        if (userId != null) {
            params.setObfuscatedAccountId(userId);
        }
        BillingResult result = billingClient.launchBillingFlow(activity, params.build());
        // Only the launch is checked here; the purchase's outcome arrives later in
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            AppWebActivity.dispatchErrorAsync(activity, activity.purchaseCallbackId, error(result));
        }
    }

    /** Play's answer to a purchase: kept and sent to the page. */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> updated) {
        // A cancelled or failed flow arrives with a non-OK code and is sent as an error carrying
        // that code; OK with a null list is treated the same way.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || updated == null) {
            AppWebActivity.dispatchErrorAsync(activity, activity.purchaseCallbackId, error(result));
            return;
        }
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Purchase purchase : updated) {
            // Kept before answering, so getActiveSubscriptionCount and consume already see the new
            // purchase.
            purchases.put(purchase.getPurchaseToken(), purchase);
            // Only the first product is reported, and state is Play's numeric purchase state, sent
            // as is.
            answer.add(AppWebActivity.map("productId", purchase.getProducts().get(0), "purchaseToken", purchase.getPurchaseToken(),
                    "orderId", purchase.getOrderId(), "state", purchase.getPurchaseState()));
        }
        AppWebActivity.sendResultMap(activity, activity.purchaseCallbackId, AppWebActivity.map("purchases", answer));
    }

    /** Consumes the kept purchase of productId. */
    public void consume(String productId) {
        // The first kept purchase listing productId is consumed; the return below ends the search,
        // so one call consumes at most one purchase.
        for (Purchase purchase : purchases.values()) {
            if (purchase.getProducts().contains(productId)) {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        AppWebActivity.dispatchErrorAsync(activity, activity.consumeCallbackId, error(result));
                        return;
                    }
                    // The callback hands back the consumed token, which is the map's key.
                    purchases.remove(token);
                    AppWebActivity.sendResultMap(activity, activity.consumeCallbackId, AppWebActivity.map("productId", productId));
                });
                return;
            }
        }
        AppWebActivity.dispatchErrorAsync(activity, activity.consumeCallbackId, AppWebActivity.map("message", "No purchase of " + productId));
    }
}
