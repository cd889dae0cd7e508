/*
 * Offers one discounted in-app tips pack. On creation it asks Purchase for the details of that
 * single SKU, shows its price, and wires three views to start buying it. When Purchase reports a
 * successful purchase, afterBillingSuccess opens Main on the profile home fragment. Billing
 * results that come back through onActivityResult go to Purchase's helper first.
 */
package love.waiter.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.List;

import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.dto.Purchase;

public class DiscountTips extends AppCompatActivity {

    private static final String TAG = DiscountTips.class.getSimpleName();

    private Purchase purchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discount_tips);
        ActivitiesHelper.setLightStatusBar(findViewById(android.R.id.content), this, android.R.color.white);
        // Puts onlyBuyTips into this activity's own launching intent, so any later getIntent()
        // read on this activity sees it as true.
        getIntent().putExtra("onlyBuyTips", true);

        findViewById(R.id.cancel).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.close).setOnClickListener(view -> onBackPressed());

        // The Purchase is created before the SKU query because both the query and the click
        // listeners below go through it, and onActivityResult reads its helper.
        purchase = new Purchase(this, null);
        purchase.getSkuDetails(this, Arrays.asList("sku_10_tips_discount"), new Purchase.SkuDetailsCallback() {
                    @Override
                    public void onSuccess(List<SkuDetails> inventory) {
                        // The price texts change only when exactly one SkuDetails comes back. With
                        // an empty, null or larger list, the layout's default text stays in place.
                        if(inventory!=null && inventory.size()==1) {
                            SkuDetails discountPack = inventory.get(0);
                            ((TextView) findViewById(R.id.price)).setText(discountPack.getPrice());
                            ((TextView) findViewById(R.id.textDetails)).setText(getString(R.string.tips_discount_details, discountPack.getPrice()));
                        }
                        // The three purchase listeners are attached even when the price texts were
                        // not filled in, because they sit outside the size check. They are not
                        // attached at all if the query calls onFailed.
                        findViewById(R.id.rectangle).setOnClickListener(view -> purchase.initPurchase("sku_10_tips_discount", () -> afterBillingSuccess(), "inapp"));
                        findViewById(R.id.imageIWant).setOnClickListener(view -> purchase.initPurchase("sku_10_tips_discount", () -> afterBillingSuccess(), "inapp"));
                        findViewById(R.id.macaronOffre).setOnClickListener(view -> purchase.initPurchase("sku_10_tips_discount", () -> afterBillingSuccess(), "inapp"));

                    }

                    @Override
                    public void onFailed(String desc) {
                        // On failure the offer stays on screen with no purchase listeners, so
                        // tapping the offer does nothing.
                        Toast.makeText(DiscountTips.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                    }
                }, "inapp"
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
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
     * The Purchase callback calls this once a purchase succeeds. It opens Main on the profile home
     * fragment and leaves this activity on the back stack.
     */
    private void afterBillingSuccess(){
        Log.d(TAG, "addPurchase OK");
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("fragment", "ProfilAccueilFragment");
        startActivity(intent);
    }

}
