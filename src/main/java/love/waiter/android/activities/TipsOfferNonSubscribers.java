/*
 * Offers a non-subscriber a single 10-tip pack, records that the offer has been shown, and buys it
 * through the same billing path as the subscriber screen: a tap calls buyTips, buyEvent launches
 * the store flow, and purchaseUpdateEvent leads to registration and afterBillingSuccess. onResume
 * fetches the user's current tip count into a field, so the bravo page can show that balance plus
 * 10. Closing by the cross, "no thanks" or back sends the user to Main's choice page in a new
 * task.
 */
package love.waiter.android.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.Map;

import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.billing.BillingClientLifecycle;
import love.waiter.android.billing.BillingUtilities;
import love.waiter.android.billing.BillingViewModel;
import love.waiter.android.billing.ProductDetailsWrapper;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.User;
import love.waiter.android.helpers.AdjustSDKHelper;
import love.waiter.android.services.WaiterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TipsOfferNonSubscribers extends AppCompatActivity {

    private static final String TAG = "TipsOfferNonSubscribers";
    private View v;
    private TextView price;
    private TextView offerName;
    private TextView noThanks;
    private ImageView cross;
    /**
     * Retrofit service used by onResume to fetch the user's details.
     */
    private WaiterService client = WaiterApi.getInstance().getClient();
    /**
     * Last tip balance received from the server; it stays 0 until a userDetails call succeeds, and
     * afterBillingSuccess adds 10 to it.
     */
    private int tips;
    private ConstraintLayout offerLayout;
    private BillingViewModel billingViewModel;
    private BillingClientLifecycle billingClientLifecycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        v = getLayoutInflater().inflate(R.layout.tips_purchase_dialog, null);
        this.billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
        billingClientLifecycle = ((MyApplication) getApplication()).getBillingClientLifecycle();
        SettingsStorage settingsStorage = SettingsStorage.getInstance(this);
        // The offer is marked as shown, and as not to be shown again, before any check below, so
        // it counts as shown even if setup then stops early.
        settingsStorage.setDidAlreadyShowTipsOffer(true);
        settingsStorage.setShouldShowTipsOffer(false);
        this.billingViewModel.buyEvent.observe(TipsOfferNonSubscribers.this, new Observer<BillingFlowParams>() {
            @Override
            public void onChanged(BillingFlowParams billingFlowParams) {
                if (billingFlowParams != null) {
                    billingClientLifecycle.launchBillingFlow(TipsOfferNonSubscribers.this, billingFlowParams);
                }
            }
        });
        billingClientLifecycle.purchaseUpdateEvent.observe(TipsOfferNonSubscribers.this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                if (purchases != null) {
                    BillingUtilities.registerPurchases(purchases, ((MyApplication) getApplication()), false, new BillingUtilities.CallbackRegisterPurchase() {
                        @Override
                        public void onCallbackSuccess(boolean registrationFailure) {
                            if (!purchases.isEmpty() && !purchases.get(0).getProducts().isEmpty()) {
                                if (!registrationFailure) {
                                    // The attribution event always reports 10 tips, since the only
                                    // product this screen buys is sku_v2_10_tips.
                                    AdjustSDKHelper.sendPurchaseTipsEvent(purchases.get(0).getProducts().get(0), 10);
                                }
                            }
                            afterBillingSuccess(registrationFailure);
                        }
                    });
                }
            }
        });
        ActivitiesHelper.setLightStatusBar(v, this, R.color.waiter_white);
        price = v.findViewById(R.id.price);
        offerName = v.findViewById(R.id.name_of_the_offer);
        noThanks = v.findViewById(R.id.no_thanks);
        offerLayout = v.findViewById(R.id.offer_layout);
        cross = v.findViewById(R.id.cross_close);

        // If products are not loaded yet, the screen closes with an error toast; a missing 10-tip
        // product shows the toast and returns before the click handlers and setContentView are
        // reached.
        Map<String, ProductDetailsWrapper> mapOfProducts = billingViewModel.getProductsWithProductDetailsForInapp().getValue();
        if (mapOfProducts == null) {
            finish();
            Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            return;
        }
        ProductDetailsWrapper product10Tips = mapOfProducts.get("sku_v2_10_tips");
        if (product10Tips == null) {
            Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Same emphasis as on the subscriber screen: 15 and 20 are the lengths of the French and
        // English phrases.
        SpannableString spannable = new SpannableString(getString(R.string.tips_offer_explications));
        int startBold;
        int endBold;
        if (getString(R.string.tips_offer_explications).contains("sans abonnement")) {
            startBold = getString(R.string.tips_offer_explications).indexOf("sans abonnement");
            endBold = startBold + 15;
        } else {
            startBold = getString(R.string.tips_offer_explications).indexOf("without subscription");
            endBold = startBold + 20;
        }
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColor(R.color.waiter_black));

        spannable.setSpan(colorSpan, startBold, endBold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
        spannable.setSpan(boldStyleSpan, startBold, endBold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView expl = v.findViewById(R.id.explications);
        expl.setText(spannable);

        try {
            price.setText(product10Tips.getFormattedPrice());
            // A null description makes concat throw, which the catch below turns into the error
            // toast and an early return.
            offerName.setText(product10Tips.getDescription().concat(" = "));


        } catch (NullPointerException e) {
            Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            return;
        }
        offerLayout.setOnClickListener(view -> {
            // The offer is disabled at tap time, so a second tap cannot issue another buy request
            // while the store flow is open.
            offerLayout.setEnabled(false);
            billingViewModel.buyTips("sku_v2_10_tips");
        });
        cross.setOnClickListener(view -> onBackPressed());
        noThanks.setOnClickListener(view -> onBackPressed());
        setContentView(v);
    }

    /**
     * Refreshes the tip balance on every resume, including the return from the store sheet; an
     * unsuccessful response or a failure keeps the previous value.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String userId = ((MyApplication) getApplication()).getCurrentUserId();
        String accessToken = ((MyApplication) getApplication()).getAccessToken();
        client.userDetails(userId, null, accessToken, LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                User user = response.body();
                if (user != null) {
                    tips = user.getTips();
                }
            }

            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
            }
        });
    }

    /**
     * After successful registration, opens the bravo page with balance + 10 (e.g. 3 fetched tips
     * give 13) in a fresh task; on failure it only finishes this screen.
     */
    private void afterBillingSuccess(boolean registrationFailure) {
        if (!registrationFailure) {
            Log.d(TAG, "addPurchase OK");
            Intent intent = new Intent(TipsOfferNonSubscribers.this, BravoPageForTipsPurchase.class);
            intent.putExtra("availableTips", tips + 10);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Back, the cross and "no thanks" all restart Main on ChoicePageFragment with the task
     * cleared, so this offer is not left in the back stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("fragment", "ChoicePageFragment");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
