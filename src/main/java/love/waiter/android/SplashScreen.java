package love.waiter.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.UserInfoStorage;

/**
 * The launcher: a user already signed in on this device goes on through the sign-in steps with
 * the stored token; anyone else gets the welcome screen.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        UserInfoStorage storage = UserInfoStorage.getInstance(this);
        String accessToken = storage.getAccessToken();
        String userId = storage.getUserId();
        if (accessToken != null && userId != null) {
            LoginActivity.authenticated(accessToken, userId, this);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }
}
