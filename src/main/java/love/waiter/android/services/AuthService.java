/*
 * Exchanges a sign-in provider's token for a Waiter access token in one asynchronous Retrofit
 * call. authenticate posts the provider token to auth/{provider}. On a 2xx answer with a body, it
 * stores the token id and user id in UserInfoStorage and the creation time in MyApplication, and
 * only then calls the listener. Any other answer is mapped to UNAUTHORIZED or ERROR.
 */
package love.waiter.android.services;

import android.app.Activity;

import com.google.gson.JsonObject;

import love.waiter.android.MyApplication;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.UserInfoStorage;
import love.waiter.android.common.utils.ErrorHandlerUtils;
import love.waiter.android.dto.AccessToken;
import love.waiter.android.listeners.AuthServiceResponseListener;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a sign-in provider's token into a Waiter access token: the server checks it, creates the
 * user on a first sign-in, and answers the token with its user. Both are stored for the next start.
 */
public class AuthService {

    /**
     * Each constant's provider string is the path segment sent to auth/{provider}.
     */
    public enum AuthType {
        FACEBOOK("facebook"),
        FIREBASE_PHONE("phone");

        private final String provider;

        AuthType(String provider) {
            this.provider = provider;
        }
    }

    public enum AuthResponse {
        AUTHENTICATED,
        /** The server refused the provider's token. */
        UNAUTHORIZED,
        ERROR
    }

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot each build an
     * instance.
     */
    private static AuthService instance;

    public static synchronized AuthService getInstance() {
        if (instance == null) {
            instance = new AuthService();
        }
        return instance;
    }

    public void authenticate(Activity activity, AuthType authType, String providerToken, AuthServiceResponseListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("token", providerToken);
        WaiterApi.getInstance().getClient().authenticate(authType.provider, body).enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                AccessToken token = response.body();
                // A 2xx answer with an empty body is treated as a failure, so no token field is
                // ever read from null.
                if (response.isSuccessful() && token != null) {
                    UserInfoStorage storage = UserInfoStorage.getInstance(activity);
                    storage.setAccessToken(token.getId());
                    storage.setUserId(token.getUser().getId());
                    ((MyApplication) activity.getApplication()).setAccessTokenCreated(token.getCreated());
                    listener.onResponse(AuthResponse.AUTHENTICATED, token.getId(), token.getUser(), null);
                } else {
                    // Only status 401 becomes UNAUTHORIZED; every other failing status, and a 2xx
                    // answer without a body, becomes ERROR.
                    listener.onResponse(response.code() == 401 ? AuthResponse.UNAUTHORIZED : AuthResponse.ERROR,
                            null, null, ErrorHandlerUtils.getErrorMessage(null, response));
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                // Network or conversion failure: there is no response, so the throwable is passed
                // through the listener's second method.
                listener.onFailure(t);
            }
        });
    }
}
