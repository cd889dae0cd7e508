/*
 * Reports bought purchases to the Waiter server one request at a time, then tells the caller
 * whether any of them failed. The chain runs through callbacks: each response or failure starts
 * the request for the next index and carries a failure flag forward. The callback fires once, when
 * the index reaches the list's size.
 */
package love.waiter.android.billing;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;

import java.util.List;

import love.waiter.android.MyApplication;
import love.waiter.android.api.WaiterApi;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillingUtilities {

    private static final String TAG = "BillingUtilities";

    public interface CallbackRegisterPurchase {
        void onCallbackSuccess(boolean registrationFailure);
    }

    /**
     * Registers each purchase with the server, which credits the tips bought or the subscription,
     * one after the other; the callback then hears whether any registration failed.
     */
    public static void registerPurchases(List<Purchase> purchases, MyApplication app, boolean isSubscription,
                                         CallbackRegisterPurchase callback) {
        register(purchases, 0, false, app, isSubscription, callback);
    }

    private static void register(List<Purchase> purchases, int index, boolean failed, MyApplication app,
                                 boolean isSubscription, CallbackRegisterPurchase callback) {
        // The end of the chain. An empty list reaches it at once, with failed false. Example: with
        // three purchases and the second answered with 500, failed becomes true and stays true, so
        // the callback gets true.
        if (index == purchases.size()) {
            callback.onCallbackSuccess(failed);
            return;
        }
        Purchase purchase = purchases.get(index);
        JsonObject body = new JsonObject();
        // Only the purchase's first product id is sent.
        body.addProperty("productId", purchase.getProducts().get(0));
        body.addProperty("purchaseToken", purchase.getPurchaseToken());
        body.addProperty("orderId", purchase.getOrderId());
        body.addProperty("type", isSubscription ? "subs" : "inapp");
        WaiterApi.getInstance().getClient().registerPurchase(app.getCurrentUserId(), body, app.getAccessToken())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Log.d(TAG, "registerPurchase " + response.code());
                        // A non-2xx status counts as a failure but does not stop the chain, so the
                        // later purchases are still sent.
                        register(purchases, index + 1, failed || !response.isSuccessful(), app, isSubscription, callback);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "registerPurchase", t);
                        register(purchases, index + 1, true, app, isSubscription, callback);
                    }
                });
    }
}
