/*
 * Shows a confirmation page after tips are bought, with one of two layouts chosen by the launching
 * intent's "previousActivity" extra. Each time the page resumes, it fetches the current user. It
 * then sets up the discover button for as many matches as both pending notifications and tips
 * allow. Pressing that button posts a discover request and, on success, opens the messaging
 * screen. Going back at any point restarts Main on the choice page in a fresh task.
 */
package love.waiter.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonObject;

import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.DiscoverMatchResponse;
import love.waiter.android.dto.User;
import love.waiter.android.services.WaiterService;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BravoPageForTipsPurchase extends AppCompatActivity {
	private static final String TAG = "BravoPageForTipsPurchase";
	private TextView doNotDiscoverButton, nextButton, discoverMatchButton, availableTips2TextView, availableTips1TextView;
	private Integer discoverQty;
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        rootView = getLayoutInflater().inflate(R.layout.tips_bravo_page, null);

		discoverMatchButton=rootView.findViewById(R.id.buttonDiscover);
		availableTips1TextView = rootView.findViewById(R.id.available_tips_text_view);
		availableTips2TextView = rootView.findViewById(R.id.available_tips_text_view2);
		nextButton = rootView.findViewById(R.id.nextButton);
		doNotDiscoverButton = rootView.findViewById(R.id.doNotDiscoverButton);


		// Coming from DISCOVER_MATCH shows the discover section and its tip count, and hides the
		// plain "next" path.
		if((getIntent().getStringExtra("previousActivity") != null) && (getIntent().getStringExtra("previousActivity").equals("DISCOVER_MATCH"))) {
			rootView.findViewById(R.id.discover_match_layout).setVisibility(View.VISIBLE);
			availableTips2TextView.setVisibility(View.VISIBLE);
			availableTips1TextView.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			rootView.findViewById(R.id.explication).setVisibility(View.VISIBLE);
		} else {
			View layout = rootView.findViewById(R.id.constraintLayout1);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layout.getLayoutParams();
			// Without the discover section, the remaining block is placed a little above the
			// vertical centre; 0.5 would centre it.
			params.verticalBias = 0.4f;
			layout.setLayoutParams(params);
		}

		doNotDiscoverButton.setOnClickListener(view -> onBackPressed());
		nextButton.setOnClickListener(view -> onBackPressed());


		// Both text views get the same count from the intent, which defaults to 0 when the extra
		// is missing.
		availableTips1TextView.setText(getString(R.string.available_tips, getIntent().getIntExtra("availableTips", 0)));
		availableTips2TextView.setText(getString(R.string.available_tips, getIntent().getIntExtra("availableTips", 0)));

		setContentView(rootView);

	}

	@Override
	public void onBackPressed() {
		// super finishes this activity; Main is then started with NEW_TASK and CLEAR_TASK, so it
		// becomes the only activity in the task.
		super.onBackPressed();
		Intent intent = new Intent(this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("fragment", "ChoicePageFragment");
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the button's label and click handler are rebuilt from fresh
		// user data each time.
		loadUserInfos(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken());
	}

	private void loadUserInfos(String userId, final String access_token) {

		WaiterService client = WaiterApi.getInstance().getClient();


		Call<User> call = client.userDetails(userId, null, access_token, LocaleUtils.getLanguageCode(getResources()));


		call.enqueue(new Callback<User>() {
			@Override
			public void onResponse(Call<User> call, Response<User> response) {
				User user = response.body();
				if (user == null) return;

				// each discovered match costs two tips
				final int min = Math.min(user.getNotificationsQty(), user.getTips() / 2);

				// Example: with 5 notifications and 7 tips, 7 / 2 = 3, so min is 3 and the label
				// reads for three matches.
				discoverMatchButton.setText(getResources().getQuantityString(R.plurals.match_to_discover, min, min));
				// Replaces any earlier listener; the captured min is the value from this response,
				// not a later one.
				discoverMatchButton.setOnClickListener(view -> {

				    JsonObject properties = new JsonObject();
				    properties.addProperty("qty", min);

					// The request body has the shape {"data":{"qty":min}}.
					JsonObject body = new JsonObject();
					body.add("data", properties);

					Call<DiscoverMatchResponse> discoverCall = client.discoverMatch(userId,body, access_token);

					discoverCall.enqueue(new Callback<DiscoverMatchResponse>() {
						@Override
						public void onResponse(Call<DiscoverMatchResponse> call, Response<DiscoverMatchResponse> response) {
							if (response.isSuccessful()) {
								Log.d(TAG, response.body().toString());
								Intent intent = new Intent(BravoPageForTipsPurchase.this, Main.class);
								// CLEAR_TOP removes any activities stacked above an existing Main
								// before it shows the messaging fragment.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("fragment", "MessagingFragment");
								startActivity(intent);
							} else {
								try {
									Log.d(TAG, "discoverMatch Error");
									// The error body is parsed as JSON only for logging; any read
									// or parse exception is printed and otherwise ignored.
									JSONObject jsonObject = new JSONObject(response.errorBody().string());

									Log.d(TAG, jsonObject.toString());
								} catch (Exception e) {
									e.printStackTrace();

								}
							}
						}

						@Override
						public void onFailure(Call<DiscoverMatchResponse> call, Throwable t) {
							Log.d(TAG, "discoverMatch Failure");
						}
					});
				});



			}

			// On a failed user fetch the button keeps the label and handler from the last
			// successful load, or the layout's defaults on the first load.
			@Override
			public void onFailure(Call<User> call, Throwable t) {
			}
		});


	}
}
