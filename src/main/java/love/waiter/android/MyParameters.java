/*
 * Shows the settings layout under a toolbar whose Up arrow acts as Back. The selfie link is
 * revealed only when the opening intent asks for it.
 */
package love.waiter.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import love.waiter.android.activities.selfie.SelfieStep1;
import love.waiter.android.common.ActivitiesHelper;

/** The user's settings; with "shouldShowSelfieLink", a link to certify the profile with a selfie. */
public class MyParameters extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_parameters);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.parameters);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getBooleanExtra("shouldShowSelfieLink", false)) {
            View selfieLink = findViewById(R.id.selfieLink);
            selfieLink.setVisibility(View.VISIBLE);
            selfieLink.setOnClickListener(v -> {
                Intent intent = new Intent(this, SelfieStep1.class);
                // All extras of this screen's intent are passed on to SelfieStep1 unchanged, so
                // whatever the caller sent reaches the selfie flow.
                intent.putExtras(getIntent());
                startActivity(intent);
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed rather than finish, so it follows the same path as the
            // system Back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
