/*
 * Holds one Play Billing connection per Application. create() builds the client and starts
 * connecting; once setup succeeds, both product lists are queried and their details are merged
 * into productsWithProductDetails by product id. Screens read a product's details, build flow
 * params from them and launch the purchase through this object. The billing client reports each
 * finished flow to onPurchasesUpdated, which publishes paid purchases through purchaseUpdateEvent
 * so that each batch reaches an observer once. create() has to run before queryProducts or
 * launchBillingFlow, because billingClient stays null until then.
 */
package love.waiter.android.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's one billing connection: connects at start, loads the details of the products the app
 * sells, launches purchases, and hands each batch of bought purchases to purchaseUpdateEvent once.
 */
public class BillingClientLifecycle implements BillingClient.PurchasesUpdatedListener {

    private static final String TAG = "BillingLifecycle";
    /**
     * These ids are queried as one-time products once setup succeeds. Only ids the store returns
     * details for get an entry in the map.
     */
    public static final List<String> INAPP_PRODUCTS = Arrays.asList("sku_v2_10_tips", "sku_20_tips", "sku_v2_30_tips",
            "sku_v3_30_tips", "sku_v2_60_tips", "sku_10_tips_discount", "sku_20_tips_subscribers",
            "sku_45_tips_subscribers", "sku_100_tips_subscribers");
    public static final List<String> SUBS_PRODUCTS = Arrays.asList("sku_vip_1_month", "sku_vip_3_months", "sku_vip_12_months");

    /**
     * volatile, so that the double-checked locking in getInstance gives other threads a fully
     * built instance.
     */
    private static volatile BillingClientLifecycle instance;

    /** The purchases of each flow that ended paid, delivered once. */
    public final SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();
    /** The loaded product details, by product id. */
    final MutableLiveData<Map<String, ProductDetails>> productsWithProductDetails = new MutableLiveData<>(new HashMap<>());

    private final Application app;
    private BillingClient billingClient;

    private BillingClientLifecycle(Application app) {
        this.app = app;
    }

    public static BillingClientLifecycle getInstance(Application app) {
        // A different Application replaces the instance, so each application object gets its own
        // connection. The second check inside the lock stops two threads from both creating one.
        if (instance == null || instance.app != app) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null || instance.app != app) {
                    instance = new BillingClientLifecycle(app);
                }
            }
        }
        return instance;
    }

    /** Connects to the billing service, then loads the products. */
    public void create() {
        // The listener is this object, so every purchase result arrives at onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClient.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Products load only after a successful setup. The two queries run independently,
                // and each callback merges only its own results.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts(INAPP_PRODUCTS, BillingClient.ProductType.INAPP);
                    queryProducts(SUBS_PRODUCTS, BillingClient.ProductType.SUBS);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    private void queryProducts(List<String> productIds, String productType) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(productType).build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, productDetailsList) -> {
                    // Adds to a copy of the current map, so the other query's entries stay and
                    // observers get a new map. Example: INAPP answers first with 9 entries and
                    // SUBS then adds 3, so the map ends with 12.
                    Map<String, ProductDetails> loaded = new HashMap<>(productsWithProductDetails.getValue());
                    for (ProductDetails details : productDetailsList) {
                        loaded.put(details.getProductId(), details);
                    }
                    productsWithProductDetails.setValue(loaded);
                });
    }

    /** The loaded details of one product, or null. */
    public ProductDetails getProductDetails(String productId) {
        // Null for an unknown id, and also for a product whose details have not arrived yet, such
        // as before setup finishes.
        return productsWithProductDetails.getValue().get(productId);
    }

    /** The flow for one loaded product. */
    public static BillingFlowParams flowParams(ProductDetails details) {
        List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
        // The builder takes a list, so the single product goes into a one-item list.
        params.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(params).build();
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // This is only the response code for starting the flow; the purchase's outcome arrives
        // later in onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, params).getResponseCode();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result with a non-null list is published. Cancels and errors, meaning any
        // other code, are only logged, so observers get no event for them.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchaseUpdateEvent.setValue(purchases);
        } else {
            Log.d(TAG, "Purchase flow ended without a purchase: " + billingResult.getResponseCode());
        }
    }

    /** A LiveData whose value reaches one observer once; a new observer does not get an old value. */
    public static class SingleLiveEvent<T> extends MutableLiveData<T> {
        /**
         * Each setValue sets this to true, and the first observer wrapper that sees it sets it
         * back to false. That is what limits delivery to one observer.
         */
        private final AtomicBoolean pending = new AtomicBoolean(false);

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
            // Each observer is wrapped. LiveData calls every wrapper, but compareAndSet lets only
            // the first through. A late subscriber gets the stored value replayed, but pending is
            // already false by then, so the value is dropped. A value set while no observer is
            // active stays pending for the first one to subscribe.
            super.observe(owner, value -> {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(value);
                }
            });
        }

        @Override
        public void setValue(T value) {
            // The flag goes up before super.setValue, because super delivers to active observers
            // during the call itself, and their wrappers check the flag then.
            pending.set(true);
            super.setValue(value);
        }
    }
}
