/*
 * Results of AuthService.authenticate: onResponse for any HTTP answer, and onFailure when no
 * answer arrived.
 */
package love.waiter.android.listeners;

import love.waiter.android.dto.User;
import love.waiter.android.services.AuthService;

public interface AuthServiceResponseListener {
    void onResponse(AuthService.AuthResponse responseType, String token, User user, String errorMessage);

    void onFailure(Throwable t);
}
