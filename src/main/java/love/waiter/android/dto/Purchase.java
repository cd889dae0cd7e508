/*
 * Runs an in-app purchase through the Play Billing client. getSkuDetails connects and caches the
 * queried SkuDetails by product id, initPurchase launches the billing flow for a cached one and
 * remembers the caller's callback, and onPurchasesUpdated hands paid purchases to BillingUtilities
 * to register with the server before that callback runs. getSkuDetails must have succeeded for a
 * product before initPurchase can buy it. The instance is its own purchase listener, so the
 * results of every flow it launches arrive in onPurchasesUpdated.
 */
package love.waiter.android.dto;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.billing.BillingUtilities;

/**
 * Buying a tips pack from the older pack screens: loads the packs' details, launches the
 * purchase, registers it with the server once paid, then runs the screen's callback.
 */
public class Purchase implements BillingClient.PurchasesUpdatedListener {

    public interface SkuDetailsCallback {
        void onSuccess(List<SkuDetails> inventory);

        void onFailed(String desc);
    }

    public interface PurchaseCallback {
        void onPurchased();
    }

    private final Activity activity;
    private final BillingClient billingClient;
    private final IabHelper mHelper = new IabHelper();
    /**
     * Details from every successful query, keyed by product id; a later query for the same id
     * replaces the entry.
     */
    private final Map<String, SkuDetails> loaded = new HashMap<>();
    /**
     * Only one purchase is awaited at a time: a second initPurchase before the first completes
     * replaces this callback.
     */
    private PurchaseCallback pendingCallback;

    public Purchase(Activity activity, String choosenId) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    public void getSkuDetails(Activity activity, List<String> skus, SkuDetailsCallback callback, String itemType) {
        // Each call opens a new connection and queries only once setup reports OK; any other setup
        // code goes to onFailed with its number.
        billingClient.startConnection(new BillingClient.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onFailed("Billing setup failed: " + billingResult.getResponseCode());
                    return;
                }
                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(itemType).build(),
                        (result, skuDetailsList) -> {
                            // A null list counts as a failure even with an OK code, so onSuccess
                            // always receives a list.
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                                callback.onFailed("Product details failed: " + result.getResponseCode());
                                return;
                            }
                            for (SkuDetails details : skuDetailsList) {
                                loaded.put(details.getSku(), details);
                            }
                            callback.onSuccess(skuDetailsList);
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** Buys a pack whose details were loaded; the callback runs once the server has it. */
    public void initPurchase(String sku, PurchaseCallback onSuccess, String itemType) {
        SkuDetails details = loaded.get(sku);
        // An id not loaded by getSkuDetails is ignored silently: no flow starts and no callback
        // runs.
        if (details == null) {
            return;
        }
        pendingCallback = onSuccess;
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // Cancelled or failed flows end here, with neither the callback nor a message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        BillingUtilities.registerPurchases(purchases, (MyApplication) activity.getApplication(), false, registrationFailure -> {
            // The callback runs only after the server accepted the purchases; a registration
            // failure shows a toast instead.
            if (registrationFailure) {
                Toast.makeText(activity, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            } else if (pendingCallback != null) {
                pendingCallback.onPurchased();
            }
        });
    }

    public IabHelper getmHelper() {
        return mHelper;
    }

    /** Purchases end through the billing client's listener, so no activity result is theirs. */
    public static class IabHelper {
        /**
         * Always false, so callers forwarding activity results fall through to their own handling.
         */
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}
