/*
 * Sells three in-app tips packs and then carries out the action the launching intent asked for.
 * Each onResume fetches the current user from WaiterService. That response builds a fresh
 * Purchase, queries the SKU details, fills three TipsPackButton views and the header texts in the
 * pre-inflated view v, and only then shows v as content. After a successful purchase,
 * afterBillingSuccess checks the intent extras in a fixed order: send a message before a match, go
 * back to Main, discover matches, or save the chosen profile. The purchase field stays null until
 * the first user-details response arrives.
 */
package love.waiter.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonObject;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.customView.TipsPackButton;
import love.waiter.android.dto.ChooseResponse;
import love.waiter.android.dto.DiscoverMatchResponse;
import love.waiter.android.dto.Purchase;
import love.waiter.android.dto.User;
import love.waiter.android.services.WaiterService;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PackList extends AppCompatActivity {

    private static final String TAG = PackList.class.getSimpleName();

    /**
     * Inflated once in onCreate and edited by every callback through v.findViewById. It becomes
     * the content view only after all three SKUs are found.
     */
    View v;
    /**
     * Profile id taken from the launching intent. It is passed to Purchase, and it picks the
     * header mode in setTopTexts and the target in saveChoosenProfile.
     */
    private String choosenId;

    String currency;

    /**
     * Used by saveChoosenProfile. loadUserInfos makes its own local client and passes that one on
     * to afterBillingSuccess.
     */
    WaiterService client = WaiterApi.getInstance().getClient();

    Purchase purchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent so that setContentView(v) can attach it later inside the SKU
        // callback. Until then the activity shows no layout from this class.
        v = getLayoutInflater().inflate(R.layout.pack_list, null, false);
        ActivitiesHelper.setLightStatusBar(findViewById(android.R.id.content), this, android.R.color.white);
        choosenId = getIntent().getStringExtra("choosenId");

        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackList.super.onBackPressed();
            }
        });


        ((TextView)v.findViewById(R.id.textTitle)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DroidSans_Bold.ttf"));
        ((TextView)v.findViewById(R.id.TextSubtitle)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DroidSans_Bold.ttf"));
        ((TextView)v.findViewById(R.id.tipsNeeded)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DroidSans_Bold.ttf"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from another screen reloads the tips count and
        // prices and replaces purchase with a new Purchase.
        loadUserInfos(((MyApplication)getApplication()).getCurrentUserId(), ((MyApplication)getApplication()).getAccessToken());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!purchase.getmHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Scans every locale that NumberFormat offers and returns the first one whose default currency
     * code equals iso, or null if none matches.
     */
    private Locale getLocalFromISO(String iso)
    {
        Locale[] locales = NumberFormat.getAvailableLocales();
        for(Locale l: locales)
            if(iso.equals(NumberFormat.getCurrencyInstance(l).getCurrency().getCurrencyCode()))
                return l;
        return null;
    }

    private void loadUserInfos(String userId, String accessToken){
        WaiterService client = WaiterApi.getInstance().getClient();
        client.userDetails(userId, null, accessToken, getResources().getConfiguration().locale.getISO3Language()).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                User user = response.body();
                // A null body, which includes any error response, returns early, so the screen
                // stays without content.
                if(user == null){
                    return;
                }

                // A null or non-positive tips count is shown as 0.
                if(user.getTips()!=null && user.getTips()>0)
                    ((TextView)v.findViewById(R.id.tipsQty)).setText(getString(R.string.available_tips, user.getTips()));
                else
                    ((TextView)v.findViewById(R.id.tipsQty)).setText(getString(R.string.available_tips, 0));

                // The extras are read here so that setTopTexts can choose its header mode once the
                // prices are known.
                Bundle data = getIntent().getExtras();


                purchase = new Purchase(PackList.this, choosenId);
                // The small pack depends on gender: "F" gets sku_v2_10_tips and everyone else gets
                // sku_20_tips. The same ternary is repeated at the lookup and at the click
                // listener, so the three must stay in step.
                purchase.getSkuDetails(PackList.this, Arrays.asList(user.get_details().getGender().equals("F")?"sku_v2_10_tips":"sku_20_tips", "sku_v2_30_tips", "sku_v3_30_tips", "sku_v2_60_tips"), new Purchase.SkuDetailsCallback() {
                    @Override
                    public void onSuccess(List<SkuDetails> inventory) {
                        SkuDetails small, medium, big;

                        small = findUsingIterator(user.get_details().getGender().equals("F")?"sku_v2_10_tips":"sku_20_tips", inventory);
                        medium = findUsingIterator("sku_v3_30_tips", inventory);
                        big = findUsingIterator("sku_v2_60_tips", inventory);

                        // All three packs must be present in the result. Otherwise a toast is
                        // shown and v is never set as content.
                        if(small !=null && medium!=null && big!=null) {

                            // Uses the default locale's currency layout with the small pack's
                            // currency code, so the per-tip price below is written in the store's
                            // currency.
                            NumberFormat nf = NumberFormat.getCurrencyInstance();
                            nf.setCurrency(Currency.getInstance(small.getPriceCurrencyCode()));

                            TipsPackButton buyPack1 = v.findViewById(R.id.buyPack1);
                            buyPack1.setPrice(small.getPrice());
                            buyPack1.setProduct(small.getDescription());
                            buyPack1.setOnClickListener((view) -> purchase.initPurchase(user.get_details().getGender().equals("F") ? "sku_v2_10_tips" : "sku_20_tips", () -> afterBillingSuccess(client), "inapp"));

                            TipsPackButton buyPack2 = v.findViewById(R.id.buyPack2);
                            buyPack2.setPrice(medium.getPrice());
                            buyPack2.setProduct(medium.getDescription());
                            buyPack2.setOnClickListener((view) -> purchase.initPurchase("sku_v3_30_tips", () -> afterBillingSuccess(client), "inapp"));

                            TipsPackButton buyPack3 = v.findViewById(R.id.buyPack3);
                            buyPack3.setPrice(big.getPrice());
                            buyPack3.setProduct(big.getDescription());
                            buyPack3.setOnClickListener((view) -> purchase.initPurchase("sku_v2_60_tips", () -> afterBillingSuccess(client), "inapp"));

                            // Gives the price of one tip in the 60 pack. Micros are millionths of
                            // a unit, so dividing by 60,000,000 gives the price per tip, which is
                            // then rounded to two decimals. For example, 29.99 is 29,990,000
                            // micros; divided by 60,000,000 that is 0.49983, times 100 is 49.983,
                            // rounded to 50, and divided by 100 gives 0.50.
                            double priceChar = Math.round(((big.getPriceAmountMicros() / 60000000d) * 100d)) / 100d;
                            buyPack3.setStartTextLine1(nf.format(priceChar));

                            setTopTexts(user, data, nf.format(priceChar));

                            // The content is set only here, after the buttons and texts are
                            // filled, so the user never sees the pack buttons without prices.
                            setContentView(v);

                        }else{
                            Toast.makeText(PackList.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailed(String desc) {
                        Toast.makeText(PackList.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                    }
                }, "inapp");

            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
                Log.e(TAG, "ERROR GETTING UserDetails");
            }
        });
    }

    /**
     * Picks one of three headers. A matchQtyToDiscover extra shows how many tips are needed to
     * discover that many matches. Otherwise a chosen profile id shows the tips needed for that one
     * profile. Otherwise the generic title, subtitle and info lines are shown.
     */
    private void setTopTexts(User user, Bundle data, String priceChar) {
        if (data!=null && data.containsKey("matchQtyToDiscover")){
            // getInt gives 0 when the key is there but does not hold an int.
            Integer qty = data.getInt("matchQtyToDiscover");

            v.findViewById(R.id.textTitle).setVisibility(View.GONE);
            v.findViewById(R.id.TextSubtitle).setVisibility(View.GONE);
            v.findViewById(R.id.info1tip).setVisibility(View.GONE);
            v.findViewById(R.id.info5tips).setVisibility(View.GONE);
            Integer hasTips = (user.getTips() != null && user.getTips() > 0) ? user.getTips() : 0;
            // Each match to discover costs two tips, minus what the user already holds. For
            // example, qty 3 with 4 tips held gives 6 - 4 = 2 needed; never below zero.
            Integer needTips = (qty * 2) - hasTips;
            needTips = needTips<0?0:needTips;
            // The plural form is chosen by needTips, so a clamped 0 uses the zero or other form of
            // the tipsNeeded plural.
            String tipsNeeded = getResources().getQuantityString(R.plurals.tipsNeeded, needTips, needTips);
            ((TextView) v.findViewById(R.id.tipsNeeded)).setText(tipsNeeded);
            v.findViewById(R.id.tipsNeeded).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tipsNeededText)).setText(getString(R.string.sixty_tips_packs, priceChar));
            v.findViewById(R.id.tipsNeededText).setVisibility(View.VISIBLE);
        }else if (choosenId!=null){
            v.findViewById(R.id.textTitle).setVisibility(View.GONE);
            v.findViewById(R.id.TextSubtitle).setVisibility(View.GONE);
            v.findViewById(R.id.info1tip).setVisibility(View.GONE);
            v.findViewById(R.id.info5tips).setVisibility(View.GONE);
            Integer hasTips = (user.getTips() != null && user.getTips() > 0) ? user.getTips() : 0;
            // One chosen profile costs one tip. With 0 tips held the header shows 1 needed, and
            // with any positive balance it shows 0.
            Integer needTips = 1 - hasTips;
            needTips = needTips<0?0:needTips;
            String tipsNeeded = getResources().getQuantityString(R.plurals.tipsNeeded, needTips, needTips);
            ((TextView) v.findViewById(R.id.tipsNeeded)).setText(tipsNeeded);
            v.findViewById(R.id.tipsNeeded).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tipsNeededText)).setText(getString(R.string.sixty_tips_packs, priceChar));
            v.findViewById(R.id.tipsNeededText).setVisibility(View.VISIBLE);
        }else{
            // Generic mode, used when there is neither a discover count nor a chosen profile. The
            // tips-needed lines are hidden.
            v.findViewById(R.id.textTitle).setVisibility(View.VISIBLE);
            v.findViewById(R.id.TextSubtitle).setVisibility(View.VISIBLE);
            v.findViewById(R.id.info1tip).setVisibility(View.VISIBLE);
            v.findViewById(R.id.info5tips).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tipsNeeded).setVisibility(View.GONE);
            v.findViewById(R.id.tipsNeededText).setVisibility(View.GONE);
        }
    }


    /**
     * Runs after a successful purchase. The sendMessageBeforeMatch extra is checked first, then
     * onlyBuyTips, then matchQtyToDiscover, and the remaining case saves the chosen profile, so an
     * intent carrying several flags follows only the first one that matches.
     */
    private void afterBillingSuccess(WaiterService client){
        Log.d(TAG, "addPurchase OK");
        if (getIntent().getBooleanExtra("sendMessageBeforeMatch", false)) {
            // Sends the message with the likeId and message extras from the launching intent. The
            // confirmation screen below reuses likeId together with photoUrl.
            client.sendMessageBeforeMatch(((MyApplication) getApplication()).getCurrentUserId(),
                    getIntent().getStringExtra("likeId"), getIntent().getStringExtra("message"), ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A refused message stays here, as a failed one does.
                    if (!response.isSuccessful()) {
                        Toast.makeText(PackList.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent confirmation = new Intent(PackList.this, MessageBeforeMatchSent.class);
                    confirmation.putExtra("photoUrl",getIntent().getStringExtra("photoUrl"));
                    confirmation.putExtra("likeId", getIntent().getStringExtra("likeId"));
                    startActivity(confirmation);
                    // finish() removes the pack list, so pressing back from the confirmation does
                    // not return to the purchase screen.
                    finish();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    Toast.makeText(PackList.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                }
            });
        }else if(getIntent().getBooleanExtra("onlyBuyTips", false)){
            // This branch does not finish the activity, so the pack list stays below Main on the
            // back stack.
            Intent intent = new Intent(this, Main.class);
            intent.putExtra("fragment", "ProfilAccueilFragment");
            startActivity(intent);
        }else {
            Bundle data = getIntent().getExtras();

            if (data != null && data.containsKey("matchQtyToDiscover")) {
                // The request body has the form {"data":{"qty":n}}, where n is the number of
                // matches the caller asked to discover.
                JsonObject jsonData = new JsonObject();
                jsonData.addProperty("qty", data.getInt("matchQtyToDiscover"));
                JsonObject dataWraper = new JsonObject();
                dataWraper.add("data", jsonData);
                client.discoverMatch(((MyApplication) getApplication()).getCurrentUserId(), dataWraper, ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback<DiscoverMatchResponse>() {
                    @Override
                    public void onResponse(Call<DiscoverMatchResponse> call, Response<DiscoverMatchResponse> response) {
                        if (response.isSuccessful()) {
                            DiscoverMatchResponse matches = response.body();
                            // Only the status "OK" navigates away. Any other status, or a null
                            // body, leaves the user here with no message.
                            if (matches != null && matches.getStatus().equals("OK")) {
                                Intent i = new Intent(PackList.this, Main.class);
                                i.putExtra("fragment", "MessagingFragment");
                                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing Main, clearing
                                // the activities above it, instead of stacking a new one.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        } else {
                            try {
                                Log.d(TAG, response.errorBody().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // On a failed call the error body is only logged, and the toast is the
                            // user's only feedback.
                            Toast.makeText(PackList.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DiscoverMatchResponse> call, Throwable t) {
                        Log.d(TAG, "error");
                        t.printStackTrace();
                    }
                });
            } else {
                // The price of 1 matches the single tip that setTopTexts counts as needed for a
                // chosen profile.
                saveChoosenProfile(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken(), choosenId, 1);
            }
        }
    }

    public void setCurrency(String currency){
        this.currency = currency;
    }

    /**
     * Posts a body of the form {"msg":{"choosenId":id,"price":price,"secondChance":true}} and
     * routes on the returned status. "LIKE" and "MATCH!" open ChooseResult, and any other status
     * does nothing.
     */
    private void saveChoosenProfile(String userId, String accessToken, String choosenId, int price){
        JsonObject msg = new JsonObject();
        msg.addProperty("choosenId", choosenId);
        msg.addProperty("price", price);
        msg.addProperty("secondChance", true);
        JsonObject data = new JsonObject();
        data.add("msg", msg);

        client.choose(userId, data, accessToken).enqueue(new Callback<ChooseResponse>() {
            @Override
            public void onResponse(Call<ChooseResponse> call, Response<ChooseResponse> response) {

                if(response.isSuccessful() && response.body()!=null) {
                    Log.d(TAG, "Add like OK");
                    Log.d(TAG, "response.body().string()->" + response.body().getStatus());
                    String type = response.body().getStatus();

                    if(type.equals("LIKE")){
                        Intent i = new Intent(PackList.this, ChooseResult.class);
                        // NEW_TASK together with CLEAR_TASK empties the task, so back from
                        // ChooseResult cannot return to the pack list or to earlier screens.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("likeId", choosenId);
                        i.putExtra("type", "LIKE");
                        startActivity(i);
                    } else if(type.equals("MATCH!")) {
                        Bundle data = getIntent().getExtras();
                        // The only caller shown here runs only when matchQtyToDiscover is absent,
                        // so on that path this check passes.
                        if (data == null || !data.containsKey("matchQtyToDiscover")) {
                            Intent i = new Intent(PackList.this, ChooseResult.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("likeId", choosenId);
                            i.putExtra("type", "MATCH");
                            startActivity(i);
                        }
                    }
                }else{
                    try {
                        // The error body is parsed as JSON only so it can be logged. A body that
                        // is not JSON, or a read error, ends in the catch.
                        JSONObject errorJSON = new JSONObject(response.errorBody().string());
                        Log.d(TAG, errorJSON.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ChooseResponse> call, Throwable t) {
                // A network failure shows a toast. The purchase already went through at this
                // point, and nothing here retries the choose call.
                Toast.makeText(PackList.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Walks the list in order and returns the first SkuDetails whose SKU equals id, or null if
     * none does. The list itself must not be null.
     */
    public SkuDetails findUsingIterator( String id, List<SkuDetails> skuDetailsList ){
        for ( SkuDetails skuDetails : skuDetailsList ){
            if( skuDetails.getSku().equals(id) ) {
                return skuDetails;
            }
        }
        return null;
    }
}
