/*
 * Fills one button per plan from the product details already held by the app's
 * BillingClientLifecycle, and starts the purchase flow on a tap. It watches purchase updates while
 * this screen is active. Each update goes to BillingUtilities.registerPurchases: on success a
 * fresh Main task replaces this screen, and on failure a toast shows and the screen stays.
 */
package love.waiter.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;

import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.billing.BillingClientLifecycle;
import love.waiter.android.billing.BillingUtilities;
import love.waiter.android.common.ActivitiesHelper;

/**
 * The premium subscriptions with their prices. A subscription bought is registered with the
 * server, which makes the user VIP, and Main opens.
 */
public class SubscriptionPlan extends AppCompatActivity {

    /**
     * The buttons are paired by index with BillingClientLifecycle.SUBS_PRODUCTS, so that list must
     * hold at least three products, in the same order as these buttons.
     */
    private static final int[] PLAN_BUTTONS = {R.id.plan1, R.id.plan2, R.id.plan3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_plan);
        findViewById(R.id.cross_close).setOnClickListener(v -> onBackPressed());

        MyApplication application = (MyApplication) getApplication();
        BillingClientLifecycle billing = application.getBillingClientLifecycle();
        for (int i = 0; i < PLAN_BUTTONS.length; i++) {
            ProductDetails details = billing.getProductDetails(BillingClientLifecycle.SUBS_PRODUCTS.get(i));
            Button plan = findViewById(PLAN_BUTTONS[i]);
            // A product without details leaves its button disabled, with the layout's text and no
            // click listener.
            if (details == null) {
                plan.setEnabled(false);
                continue;
            }
            plan.setText(getString(R.string.plan_price, details.getDescription(),
                    details.getOneTimePurchaseOfferDetails().getFormattedPrice()));
            plan.setOnClickListener(v -> billing.launchBillingFlow(this, BillingClientLifecycle.flowParams(details)));
        }

        // Observing with this activity as owner means updates are handled only while the screen is
        // active.
        billing.purchaseUpdateEvent.observe(this, purchases ->
                BillingUtilities.registerPurchases(purchases, application, true, registrationFailure -> {
                    if (registrationFailure) {
                        Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }));
    }
}
