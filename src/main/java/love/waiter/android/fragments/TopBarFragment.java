/*
 * Builds the top bar: three buttons switch the host Main's section, a fourth opens the tutorial,
 * and onResume fetches the user's details and likes count to fill a badge. The fetched user is
 * kept for the tutorial button, which passes gender and lookingFor only once that answer has come.
 * The view reference is cleared in onDestroyView, so a late answer is dropped instead of touching
 * a destroyed layout.
 */
package love.waiter.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.activities.tuto.Tuto;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.User;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The bar above Main's sections: a button per section, the tutorial, and the count of likes
 * waiting to be discovered.
 */
public class TopBarFragment extends Fragment {

    private View view;
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.top_bar, container, false);
        // The cast requires the fragment to be hosted in Main.
        view.findViewById(R.id.choicePageButton).setOnClickListener(v -> ((Main) requireActivity()).showFragment(Main.CHOICE_PAGE));
        view.findViewById(R.id.messagingButton).setOnClickListener(v -> ((Main) requireActivity()).showFragment(Main.MESSAGING));
        view.findViewById(R.id.profileButton).setOnClickListener(v -> ((Main) requireActivity()).showFragment(Main.PROFILE_HOME));
        view.findViewById(R.id.tutoButton).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), Tuto.class);
            // Marks the tutorial as opened from this bar.
            intent.putExtra("referer", "TopBarFragment");
            if (user != null && user.get_details() != null) {
                intent.putExtra("gender", user.get_details().getGender());
                intent.putExtra("lookingFor", user.get_details().getLookingFor());
            }
            startActivity(intent);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication application = (MyApplication) requireActivity().getApplication();
        JsonArray fields = new JsonArray();
        // Only these two fields are requested, so the stored user has nothing else, such as
        // uploads or VIP state.
        fields.add("_details");
        fields.add("notificationsQty");
        JsonObject filter = new JsonObject();
        filter.add("fields", fields);
        WaiterApi.getInstance().getClient().userDetails(application.getCurrentUserId(), filter.toString(),
                application.getAccessToken(), LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.body() == null || view == null) {
                    return;
                }
                user = response.body();
                Integer qty = user.getNotificationsQty();
                // A null count is written as "null" but then hidden by the GONE branch below; only
                // a positive count shows the badge.
                getNotifsQty().setText(String.valueOf(qty));
                getNotifsQty().setVisibility(qty != null && qty > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Lets onResponse detect a destroyed view, since the request is not cancelled.
        view = null;
        super.onDestroyView();
    }

    /** The badge with the number of likes waiting to be discovered. */
    public TextView getNotifsQty() {
        // Call this only between onCreateView and onDestroyView, because view is null outside
        // them.
        return view.findViewById(R.id.notifsQty);
    }
}
