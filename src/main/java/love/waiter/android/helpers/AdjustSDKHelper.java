/*
 * Reports attribution to the Adjust SDK through static calls. initialize starts the SDK in
 * production mode with the app token. Each send method tracks one event by its token, and the
 * purchase event also carries the product id and the tip count as callback parameters.
 */
package love.waiter.android.helpers;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

/** Attribution events sent through the Adjust SDK. */
public class AdjustSDKHelper {

    private static final String APP_TOKEN = "waiter_app_token";
    private static final String REGISTRATION_EVENT_TOKEN = "registration";
    private static final String PURCHASE_TIPS_EVENT_TOKEN = "purchase_tips";

    public static void initialize(Context context) {
        Adjust.onCreate(new AdjustConfig(context, APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION));
    }

    public static void sendRegistrationEvent() {
        Adjust.trackEvent(new AdjustEvent(REGISTRATION_EVENT_TOKEN));
    }

    public static void sendPurchaseTipsEvent(String productId, int tipsCount) {
        AdjustEvent event = new AdjustEvent(PURCHASE_TIPS_EVENT_TOKEN);
        event.addCallbackParameter("productId", productId);
        // Callback parameters are strings, so a count of 10 is sent as "10".
        event.addCallbackParameter("tips", String.valueOf(tipsCount));
        Adjust.trackEvent(event);
    }
}
