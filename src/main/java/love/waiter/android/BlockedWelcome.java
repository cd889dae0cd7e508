/*
 * Shows the blocked-account layout under a black status bar, and sets up no listeners or server
 * calls of its own.
 */
package love.waiter.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import love.waiter.android.common.ActivitiesHelper;

/** Shown to a user whose account is blocked. */
public class BlockedWelcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_welcome);
    }
}
