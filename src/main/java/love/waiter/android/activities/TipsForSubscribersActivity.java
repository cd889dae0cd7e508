/*
 * Shows a subscriber three tip packs (20, 45 and 100) priced from the billing view model's in-app
 * product map, starts a purchase on tap, and routes the user on once the purchase is registered. A
 * tap calls buyTips, the view model emits BillingFlowParams on buyEvent, and the observer here
 * hands them to the shared BillingClientLifecycle to open the store flow. Results return through
 * purchaseUpdateEvent, are registered via BillingUtilities, and afterBillingSuccess then either
 * sends a second-chance like through the API or opens the bravo page. Intent extras read in
 * onCreate decide which of the two happens.
 */
package love.waiter.android.activities;

import android.app.Activity;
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
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import love.waiter.android.ChooseResult;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.billing.BillingClientLifecycle;
import love.waiter.android.billing.BillingUtilities;
import love.waiter.android.billing.BillingViewModel;
import love.waiter.android.billing.ProductDetailsWrapper;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.ChooseResponse;
import love.waiter.android.helpers.AdjustSDKHelper;
import love.waiter.android.services.WaiterService;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TipsForSubscribersActivity extends AppCompatActivity {

    public static final String KEY_DISCOVER_MATCH = "DISCOVER_MATCH";
    private static final String TAG = "TipsForSubscribersActivity";
    /**
     * Retrofit service used in this class only by saveChoosenProfile to post the second-chance
     * choice.
     */
    private WaiterService client = WaiterApi.getInstance().getClient();
    /**
     * Overwritten from the intent in onCreate and becomes null when that extra is absent, which is
     * why afterBillingSuccess checks for null before comparing it with "secondChance".
     */
    private String previousActivity = "";
    private TextView firstOffer;
    private TextView secondOffer;
    private TextView thirdOffer;
    private View v;
    /**
     * Tip balance passed in by the caller (0 when the extra is missing), added to the bought
     * amount to show the new balance on the bravo page.
     */
    private int alreadyOwnedTips;
    private TextView firstOfferPrice;
    private TextView secondOfferPrice;
    private TextView thirdOfferPrice;
    private TextView bonus1;
    private TextView bonus2;
    private TextView fifty_percent;
    private TextView hundred_fifty_percent;
    private ImageView cross;
    private BillingViewModel billingViewModel;
    /**
     * Application-wide billing client; its purchaseUpdateEvent is observed with this activity as
     * lifecycle owner, so delivery stops once the activity is destroyed.
     */
    private BillingClientLifecycle billingClientLifecycle;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into a field rather than set directly so views can be looked up
        // and constraints changed before setContentView at the end of onCreate.
        v = getLayoutInflater().inflate(R.layout.premium_tips_purchase_dialog, null);
        ActivitiesHelper.setLightStatusBar(v, this, R.color.waiter_white);
        firstOffer = v.findViewById(R.id.first_offer);
        secondOffer = v.findViewById(R.id.second_offer);
        thirdOffer = v.findViewById(R.id.third_offer);
        alreadyOwnedTips = getIntent().getIntExtra("availableTips", 0);
        firstOfferPrice = v.findViewById(R.id.price_first_offer);
        secondOfferPrice = v.findViewById(R.id.price_second_offer);
        thirdOfferPrice = v.findViewById(R.id.price_third_offer);
        bonus1 = v.findViewById(R.id.bonus1);
        bonus2 = v.findViewById(R.id.bonus2);
        fifty_percent = v.findViewById(R.id.fifty_percent);
        hundred_fifty_percent = v.findViewById(R.id.hunder_fifty_percent);
        cross = v.findViewById(R.id.cross_close);
        previousActivity = getIntent().getStringExtra("previousActivity");

        cross.setOnClickListener(view -> {
            onBackPressed();
        });
        // Bolds and darkens the "no subscription" phrase in the explanation, using the French
        // phrase when it is present and the English one otherwise; the added 15 and 20 are the
        // character counts of "sans abonnement" and "without subscription".
        SpannableString spannable = new SpannableString(getString(R.string.premium_tips_purchase_explication));
        int startBold;
        int endBold;
        if (getString(R.string.premium_tips_purchase_explication).contains("sans abonnement")) {
            startBold = getString(R.string.premium_tips_purchase_explication).indexOf("sans abonnement");
            endBold = startBold + 15;
        } else {
            startBold = getString(R.string.premium_tips_purchase_explication).indexOf("without subscription");
            endBold = startBold + 20;
        }
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColor(R.color.waiter_black));

        spannable.setSpan(colorSpan, startBold, endBold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
        spannable.setSpan(boldStyleSpan, startBold, endBold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView expl = v.findViewById(R.id.explications);
        expl.setText(spannable);

        // The view model is scoped to this activity, while the billing client is the single
        // instance held by MyApplication.
        this.billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
        billingClientLifecycle = ((MyApplication) getApplication()).getBillingClientLifecycle();

        // A non-null BillingFlowParams, emitted after a buyTips call, opens the store purchase
        // sheet hosted by this activity.
        this.billingViewModel.buyEvent.observe(TipsForSubscribersActivity.this, new Observer<BillingFlowParams>() {
            @Override
            public void onChanged(BillingFlowParams billingFlowParams) {
                if (billingFlowParams != null) {
                    billingClientLifecycle.launchBillingFlow(TipsForSubscribersActivity.this, billingFlowParams);
                }
            }
        });
        billingClientLifecycle.purchaseUpdateEvent.observe(TipsForSubscribersActivity.this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                if (purchases != null) {
                    // Purchases are registered through BillingUtilities before anything else
                    // happens; the callback reports whether that registration failed.
                    BillingUtilities.registerPurchases(purchases, ((MyApplication) getApplication()), false,
                            new BillingUtilities.CallbackRegisterPurchase() {
                                @Override
                                public void onCallbackSuccess(boolean registrationFailure) {
                                    int numberOfTipsBought;
                                    // The tip count comes from the first product id: "100" is
                                    // tested before "45" and anything else counts as 20, so
                                    // sku_45_tips_subscribers gives 45 and sku_20_tips_subscribers
                                    // gives 20.
                                    if (purchases.get(0).getProducts().get(0).contains("100"))
                                        numberOfTipsBought = 100;
                                    else if (purchases.get(0).getProducts().get(0).contains("45"))
                                        numberOfTipsBought = 45;
                                    else numberOfTipsBought = 20;

                                    if (!purchases.isEmpty() && !purchases.get(0).getProducts().isEmpty()) {
                                        // The attribution event is sent only when registration
                                        // succeeded, whereas afterBillingSuccess runs in both
                                        // cases.
                                        if (!registrationFailure) {
                                            AdjustSDKHelper.sendPurchaseTipsEvent(purchases.get(0).getProducts().get(0), numberOfTipsBought);
                                        }
                                    }
                                    afterBillingSuccess(numberOfTipsBought, registrationFailure);
                                }
                            });
                }
            }
        });

        // Reads the cached product map synchronously; if it has not been loaded yet, the screen
        // closes with an error toast instead of waiting for it.
        Map<String, ProductDetailsWrapper> mapOfProducts = this.billingViewModel.getProductsWithProductDetailsForInapp().getValue();
        if (mapOfProducts == null) {
            finish();
            Toast.makeText(TipsForSubscribersActivity.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // All three subscriber packs must be present; if any is missing, the method shows a toast
        // and returns before prices, click handlers, the layout change and setContentView are
        // reached.
        ProductDetailsWrapper product20Tips = mapOfProducts.get("sku_20_tips_subscribers");
        ProductDetailsWrapper product45Tips = mapOfProducts.get("sku_45_tips_subscribers");
        ProductDetailsWrapper product100Tips = mapOfProducts.get("sku_100_tips_subscribers");
        if (product20Tips == null || product45Tips == null || product100Tips == null) {
            Toast.makeText(TipsForSubscribersActivity.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // A null inside a wrapper while reading price or description ends setup the same way as a
        // missing product.
        try {
            firstOfferPrice.setText(product20Tips.getFormattedPrice());
            secondOfferPrice.setText(product45Tips.getFormattedPrice());
            thirdOfferPrice.setText(product100Tips.getFormattedPrice());
            firstOffer.setText(product20Tips.getDescription());
            secondOffer.setText(product45Tips.getDescription());
            thirdOffer.setText(product100Tips.getDescription());
        } catch (NullPointerException e) {
            Toast.makeText(TipsForSubscribersActivity.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Each offer tap only asks the view model to buy; the store flow itself is launched by the
        // buyEvent observer above.
        v.findViewById(R.id.first_offer_layout).setOnClickListener(view -> {
            billingViewModel.buyTips("sku_20_tips_subscribers");
        });

        v.findViewById(R.id.second_offer_layout).setOnClickListener(view -> {
            billingViewModel.buyTips("sku_45_tips_subscribers");
        });

        v.findViewById(R.id.third_offer_layout).setOnClickListener(view -> {
            billingViewModel.buyTips("sku_100_tips_subscribers");
        });

        // For any language other than French, the bonus labels are re-anchored so the percentage
        // sits at the top of its container and the bonus text fills the space beneath it down to
        // the bottom.
        if (!LocaleUtils.getLanguageCode(getResources()).equals("fra")) {
            ConstraintLayout cl_second = v.findViewById(R.id.second_offer_bonus_cl);
            ConstraintSet set2 = new ConstraintSet();
            set2.clone(cl_second);
            set2.connect(bonus1.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set2.connect(bonus1.getId(), ConstraintSet.TOP, fifty_percent.getId(), ConstraintSet.BOTTOM);
            set2.connect(fifty_percent.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set2.applyTo(cl_second);

            ConstraintLayout cl_third = v.findViewById(R.id.third_offer_bonus_cl);
            ConstraintSet set3 = new ConstraintSet();
            set3.clone(cl_third);
            set3.connect(bonus2.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set3.connect(bonus2.getId(), ConstraintSet.TOP, hundred_fifty_percent.getId(), ConstraintSet.BOTTOM);
            set3.connect(hundred_fifty_percent.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set3.applyTo(cl_third);
        }
        // Setting the content last means the view appears only after every lookup and constraint
        // change above.
        setContentView(v);
    }

    /**
     * Closes the screen with RESULT_CANCELED and an empty intent; the close cross routes here as
     * well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Runs after purchase registration: the three offer layouts are re-enabled, then a successful
     * registration continues either to the second-chance like, when previousActivity is
     * "secondChance", or to the bravo page, while a failed one only closes this screen.
     */
    private void afterBillingSuccess(int numberOfTipsBought, boolean registrationFailure) {
        v.findViewById(R.id.first_offer_layout).setEnabled(true);
        v.findViewById(R.id.second_offer_layout).setEnabled(true);
        v.findViewById(R.id.third_offer_layout).setEnabled(true);
        Log.d(TAG, "addPurchase OK");
        if (!registrationFailure) {

            if (previousActivity != null && previousActivity.equals("secondChance")) {
                String choosenId = getIntent().getStringExtra("choosenId");
                boolean showLikeurPopup = getIntent().getBooleanExtra("showLikeurPopup", false);
                boolean isLikeur = getIntent().getBooleanExtra("isLikeur", false);
                // The like is sent with a price of 1 tip, together with the choosenId and likeur
                // flags received from the calling screen.
                saveChoosenProfile(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken(), choosenId, 1, showLikeurPopup, isLikeur);
            } else {
                Intent intent = new Intent(TipsForSubscribersActivity.this, BravoPageForTipsPurchase.class);
                intent.putExtra("previousActivity", previousActivity);
                // The total shown is the prior balance plus the pack, e.g. 5 owned + 45 bought =
                // 50; the flags clear the task so that going back does not return to this purchase
                // screen.
                intent.putExtra("availableTips", alreadyOwnedTips + numberOfTipsBought);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            finish();
        }
    }

    /**
     * Posts the second-chance choice as {"msg":{"choosenId", "price", "secondChance": true}} and
     * opens ChooseResult according to the status in the response.
     */
    private void saveChoosenProfile(String userId, String accessToken, String choosenId, int price, boolean showLikeurPopup, boolean isLikeur) {
        JsonObject msgJson = new JsonObject();

        msgJson.addProperty("choosenId", choosenId);
        msgJson.addProperty("price", price);
        msgJson.addProperty("secondChance", true);

        JsonObject likeJson = new JsonObject();
        likeJson.add("msg", msgJson);
        Log.d(TAG, likeJson.toString());

        client.choose(userId, likeJson, accessToken).enqueue(new Callback<ChooseResponse>() {
            @Override
            public void onResponse(@NonNull Call<ChooseResponse> call, @NonNull Response<ChooseResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Add like OK");
                    Log.d(TAG, "response.body().string()->" + response.body().getStatus());
                    String status = response.body().getStatus();
                    // LIKE opens ChooseResult as a plain like in second-chance mode; a status
                    // other than LIKE, MATCH! or MATCH_WITH_MESSAGE leaves this screen open with
                    // no feedback.
                    if (status.equals("LIKE")) {
                        Intent intent = new Intent(TipsForSubscribersActivity.this, ChooseResult.class);
                        intent.putExtra("likeId", choosenId);
                        intent.putExtra("type", "LIKE");
                        intent.putExtra("secondChance", true);
                        intent.putExtra("tips", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (status.equals("MATCH!") || status.equals("MATCH_WITH_MESSAGE")) {
                        Intent intent = new Intent(TipsForSubscribersActivity.this, ChooseResult.class);
                        intent.putExtra("likeId", choosenId);
                        intent.putExtra("type", "MATCH");
                        // The likeur popup is requested when either the caller asked for it or the
                        // chosen user is a likeur.
                        if (showLikeurPopup || isLikeur) {
                            intent.putExtra("showLikeurPopup", true);
                        } else {
                            intent.putExtra("showLikeurPopup", false);
                        }

                        if (status.equals("MATCH_WITH_MESSAGE")) {
                            intent.putExtra("messageBeforeMatch", true);
                        }
                        intent.putExtra("tips", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }
                } else if (!response.isSuccessful() && response.errorBody() != null) {
                    try {
                        // The error body is parsed only to log it; a parse failure is swallowed
                        // and the same toast follows either way.
                        String responseJsonString = response.errorBody().string();
                        JSONObject jsonDataErrorResponse = new JSONObject(responseJsonString);
                        Log.d(TAG, jsonDataErrorResponse.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(TipsForSubscribersActivity.this, getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TipsForSubscribersActivity.this, getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure leaves the screen as it is, with a message.
            @Override
            public void onFailure(@NonNull Call<ChooseResponse> call, @NonNull Throwable t) {
                Toast.makeText(TipsForSubscribersActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
