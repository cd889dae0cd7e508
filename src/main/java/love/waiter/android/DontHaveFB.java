/*
 * Takes a phone number and has FirebaseAuth sign it in. The resulting ID token goes to
 * LoginActivity.authenticate as a FIREBASE_PHONE sign-in, and errors show in the text under the
 * field.
 */
package love.waiter.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.services.AuthService;

/** Sign-in with a phone number, for users without Facebook. */
public class DontHaveFB extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dont_have_fb);

        EditText phoneNumber = findViewById(R.id.phoneNumber);
        TextView phoneError = findViewById(R.id.phoneError);
        findViewById(R.id.validatePhone).setOnClickListener(v -> {
            // Spaces around the number are trimmed. A blank field stops here with the
            // missing-number error, and no sign-in call is made.
            String number = phoneNumber.getText().toString().trim();
            if (number.isEmpty()) {
                showError(phoneError, R.string.phone_number_missing);
                return;
            }
            FirebaseAuth.getInstance().signInWithPhoneNumber(number, new FirebaseAuth.PhoneSignInCallback() {
                @Override
                public void onSignedIn(String idToken) {
                    phoneError.setVisibility(View.GONE);
                    // The token, its type and this activity as context are handed over together
                    // for the sign-in to go on.
                    LoginActivity.authenticate(idToken, AuthService.AuthType.FIREBASE_PHONE, DontHaveFB.this);
                }

                @Override
                public void onError(String message) {
                    // The callback's message is not shown; every sign-in error gives the same
                    // invalid-number text.
                    showError(phoneError, R.string.phone_number_invalid);
                }
            });
        });
    }

    private void showError(TextView phoneError, int message) {
        phoneError.setText(message);
        phoneError.setVisibility(View.VISIBLE);
    }
}
