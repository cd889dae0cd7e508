/*
 * Shows the outcome of a choice and loads both users from the server in parallel. The other user's
 * details fill in the name and photo, and the current user's details are kept so the chat can be
 * opened. openChat needs both requests to have returned a body. Both the close button and Back
 * lead to the choice page of a fresh Main task.
 */
package love.waiter.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.User;
import love.waiter.android.fragments.MessagingFragment;
import love.waiter.android.services.WaiterService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * After a choice: "LIKE" says the choice was sent, "MATCH" that the two chose each other, with a
 * button to the chat. The other user is the extra "likeId".
 */
public class ChooseResult extends AppCompatActivity {

    /**
     * Set by the second request. It stays null if that request fails or returns no body, and
     * openChat then does nothing.
     */
    private User me;
    private User other;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_result);

        // Any type other than exactly "MATCH", a missing extra included, is treated as a like. The
        // like text shows and the chat button is hidden, so openChat can only be reached after a
        // match.
        boolean match = "MATCH".equals(getIntent().getStringExtra("type"));
        ((TextView) findViewById(R.id.resultTitle)).setText(match ? R.string.its_a_match : R.string.like_sent);
        findViewById(R.id.chatButton).setVisibility(match ? View.VISIBLE : View.GONE);
        findViewById(R.id.chatButton).setOnClickListener(v -> openChat());
        findViewById(R.id.closeButton).setOnClickListener(v -> onBackPressed());

        MyApplication application = (MyApplication) getApplication();
        WaiterService client = WaiterApi.getInstance().getClient();
        // The same filter, the JSON string {"include":["uploads"]}, goes with both requests.
        JsonArray include = new JsonArray();
        include.add("uploads");
        JsonObject filter = new JsonObject();
        filter.add("include", include);
        String language = LocaleUtils.getLanguageCode(getResources());
        client.userDetails(getIntent().getStringExtra("likeId"), filter.toString(), application.getAccessToken(), language)
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // A non-2xx answer gives a null body, and the result text and photo then
                        // keep their layout defaults.
                        other = response.body();
                        if (other == null) {
                            return;
                        }
                        String firstname = other.get_details().getFirstname();
                        ((TextView) findViewById(R.id.resultText)).setText(getString(match ? R.string.match_with : R.string.like_sent_to, firstname));
                        // The photo URL is PHOTO_HOST followed by the path getMainPhoto returns
                        // for size 180 and the "chat" kind, cut to a circle; the placeholder shows
                        // while it loads.
                        Glide.with(ChooseResult.this).load(MessagingFragment.PHOTO_HOST + other.getMainPhoto(180, "chat"))
                                .apply(RequestOptions.circleCropTransform())
                                .placeholder(R.drawable.profil_without_photo_woman_background).into((ImageView) findViewById(R.id.resultPhoto));
                    }

                    // Network failures are ignored, leaving the screen as laid out.
                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                    }
                });
        client.userDetails(application.getCurrentUserId(), filter.toString(), application.getAccessToken(), language)
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        me = response.body();
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                    }
                });
    }

    /** The chat with the match, once both users are loaded; ChatWindow knows it comes from here. */
    private void openChat() {
        // A tap before both requests have answered, or after either has failed, is ignored, and
        // the user may tap again later.
        if (me == null || other == null) {
            return;
        }
        Intent intent = MessagingFragment.chatIntent(this, me, other);
        // Tells the chat whether a message was already sent before the match; this is false when
        // the extra is absent.
        intent.putExtra("hasMessage", getIntent().getBooleanExtra("messageBeforeMatch", false));
        intent.putExtra("referer", "ChooseResultMatch");
        startActivity(intent);
        // Finishing keeps Back in the chat from returning to this result screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("fragment", Main.CHOICE_PAGE);
        // NEW_TASK with CLEAR_TASK drops this screen and everything below it, so none of them is
        // returned to from the new Main.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
