/*
 * Loads the "photoUrl" extra into a circle-cropped image, with a placeholder while it loads, and
 * sends the user on to the choice page when leaving.
 */
package love.waiter.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import love.waiter.android.common.ActivitiesHelper;

/** Says that the message written before a match was sent, with the photo of whom it went to. */
public class MessageBeforeMatchSent extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_before_match_sent);
        Glide.with(this).load(getIntent().getStringExtra("photoUrl")).apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.profil_without_photo_woman_background)
                .into((ImageView) findViewById(R.id.photo));
        // Close goes through onBackPressed, so both ways out open the choice page in a new task
        // that replaces this one.
        findViewById(R.id.closeButton).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("fragment", Main.CHOICE_PAGE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
