package love.waiter.android.billing;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;
import java.util.Map;

import love.waiter.android.MyApplication;

/** What a tips screen needs from billing: the tips products, and a one-shot event per buy. */
public class BillingViewModel extends AndroidViewModel {

    /** The flow to launch for each buyTips, delivered once. */
    public final BillingClientLifecycle.SingleLiveEvent<BillingFlowParams> buyEvent = new BillingClientLifecycle.SingleLiveEvent<>();

    private final BillingClientLifecycle billingClientLifecycle;

    public BillingViewModel(@NonNull Application application) {
        super(application);
        billingClientLifecycle = ((MyApplication) application).getBillingClientLifecycle();
    }

    /** The in-app products already loaded, by product id (an empty map before any loaded). */
    public LiveData<Map<String, ProductDetailsWrapper>> getProductsWithProductDetailsForInapp() {
        Map<String, ProductDetailsWrapper> products = new HashMap<>();
        for (String id : BillingClientLifecycle.INAPP_PRODUCTS) {
            ProductDetails details = billingClientLifecycle.getProductDetails(id);
            if (details != null) {
                products.put(id, new ProductDetailsWrapper(details));
            }
        }
        return new MutableLiveData<>(products);
    }

    public void buyTips(String productId) {
        ProductDetails details = billingClientLifecycle.getProductDetails(productId);
        if (details != null) {
            buyEvent.setValue(BillingClientLifecycle.flowParams(details));
        }
    }
}
