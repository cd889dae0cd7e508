/*
 * Shows the user's matches in a RecyclerView and opens a ChatWindow when a row is tapped. Each
 * onResume sends two independent requests: one loads the user's own details with uploads included
 * into me, the other replaces matches and refreshes the adapter. The two answers can arrive in
 * either order, so a tap before me is set does nothing. chatIntent builds the chat's extras from
 * both users and is public and static, needing only a Context and the two users.
 */
package love.waiter.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.activities.chat.ChatWindow;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.User;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The user's matches, one row each; a tap opens the chat with that match. */
public class MessagingFragment extends Fragment {

    /**
     * Photo paths from User.getMainPhoto are relative, and this host is put in front of them.
     */
    public static final String PHOTO_HOST = "https://media.app.example";

    /**
     * Backing list of the adapter, replaced as a whole only when a matches response has a body.
     */
    private final List<User> matches = new ArrayList<>();
    private final MatchAdapter adapter = new MatchAdapter();
    /**
     * Null until the details request answers; an answer without a body sets it back to null, and a
     * failure leaves it unchanged.
     */
    private User me;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messaging, container, false);
        RecyclerView list = view.findViewById(R.id.matchesList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication application = (MyApplication) requireActivity().getApplication();
        String userId = application.getCurrentUserId();
        String accessToken = application.getAccessToken();
        JsonArray include = new JsonArray();
        // Uploads must be included because chatIntent reads the user's main photo and pending
        // uploads from them.
        include.add("uploads");
        JsonObject filter = new JsonObject();
        filter.add("include", include);
        WaiterApi.getInstance().getClient().userDetails(userId, filter.toString(), accessToken,
                LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                me = response.body();
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
            }
        });
        WaiterApi.getInstance().getClient().getMatches(userId, accessToken).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                // An error response leaves the previous rows in place.
                if (response.body() != null) {
                    matches.clear();
                    matches.addAll(response.body());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
            }
        });
    }

    private void openChat(User match) {
        // Before the user's own details arrive there is nothing to open the chat with.
        if (me != null) {
            startActivity(chatIntent(requireContext(), me, match));
        }
    }

    /** The chat with a match, with the extras ChatWindow reads about both users. */
    public static Intent chatIntent(Context context, User me, User match) {
        Intent intent = new Intent(context, ChatWindow.class);
        intent.putExtra("userId", match.getId());
        intent.putExtra("firstname", match.get_details().getFirstname());
        // Only validated photos count; an upload at /u/a.jpg becomes /u/a_180x180.jpg, and with
        // none the path is the chat placeholder, e.g.
        // /images/chat_profil_without_photo_woman_180x180.png for a woman.
        intent.putExtra("dstPhoto", PHOTO_HOST + match.getMainPhoto(180, "chat"));
        intent.putExtra("email", match.getEmail());
        intent.putExtra("geoloc", Boolean.TRUE.equals(match.getGeoloc()));
        intent.putExtra("hasMessage", Boolean.TRUE.equals(match.getHasMessage()));
        // Counts a pending upload as well, since this is the user's own photo.
        intent.putExtra("myPhoto", me.getMainPhoto(true, 180));
        intent.putExtra("myFirstname", me.get_details().getFirstname());
        // getVip falls back to the subscription end date when vip was not sent, so it never
        // returns null and the unboxing cast is not handed null.
        intent.putExtra("isVip", (boolean) me.getVip());
        // A missing tips count is passed as 0.
        intent.putExtra("availableTips", me.getTips() != null ? me.getTips() : 0);
        // The link to the selfie is offered to users not verified (or refused) who have a photo.
        boolean canCertify = Objects.equals(me.getVerified(), ProfilAccueilFragment.VERIFICATION_BADGE_NON_VERIFIED)
                || Objects.equals(me.getVerified(), ProfilAccueilFragment.VERIFICATION_BADGE_REFUSED);
        // Objects.equals keeps a null verification state from matching either constant; the link
        // also needs at least one validated or pending upload.
        intent.putExtra("shouldShowSelfieLink", canCertify && me.hasValidOrPendingUpload());
        return intent;
    }

    private class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.Row> {

        class Row extends RecyclerView.ViewHolder {
            final ImageView photo;
            final TextView firstname;

            Row(View itemView) {
                super(itemView);
                photo = itemView.findViewById(R.id.matchPhoto);
                firstname = itemView.findViewById(R.id.matchFirstname);
            }
        }

        @NonNull
        @Override
        public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.match_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Row row, int position) {
            // get_details() is dereferenced without a check, so every match must carry its
            // details.
            User match = matches.get(position);
            row.firstname.setText(match.get_details().getFirstname());
            Glide.with(row.itemView).load(PHOTO_HOST + match.getMainPhoto(180, "chat"))
                    .apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.profil_without_photo_woman_background).into(row.photo);
            // The listener captures this row's match; rebinding the row replaces it.
            row.itemView.setOnClickListener(v -> openChat(match));
        }

        @Override
        public int getItemCount() {
            return matches.size();
        }
    }
}
