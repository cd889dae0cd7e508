/*
 * Shows the signed-in user's hobbies, sports, music styles and visited countries as rows of text
 * inside one vertical layout, each row under its section header, and opens edit screens for those
 * sections. onResume reads the user id and token from the application and runs a device check.
 * After that, either populate reloads three sections, or loadUserInfos loads all four, which it
 * does only once per fragment instance. Each populate method clears its section's tracked
 * TextViews, fetches the list through the shared Retrofit client, and hands the list to
 * populateList, which inserts one TextView per item right after the section header and records it
 * for the next clear. Edit screens report back through onActivityResult, where a DID_CHANGE result
 * reloads only the edited section.
 */
package love.waiter.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.activities.hobbies.MyHobbiesEdit;
import love.waiter.android.activities.hobbies.MyHobbiesEditCountries;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.ErrorHandlerUtils;
import love.waiter.android.dto.Country;
import love.waiter.android.dto.Hobby;
import love.waiter.android.dto.UserCountries;
import love.waiter.android.dto.UserCountry;
import love.waiter.android.dto.UserHobby;
import love.waiter.android.dto.UserMusicStyles;
import love.waiter.android.dto.UserSports;
import love.waiter.android.services.WaiterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoisirFragment extends Fragment {

    /**
     * Log tag, used for the debug line that prints each country's position.
     */
    private static final String TAG = LoisirFragment.class.getSimpleName();
    /**
     * Intent request codes.
     */
    private static final int EDIT_TRIPS = 1;
    /**
     * Request codes given to startActivityForResult; onActivityResult switches on them to pick
     * which section to reload.
     */
    private static final int EDIT_HOBBIES = 2;
    private static final int EDIT_MUSIC = 3;
    private static final int EDIT_SPORT = 4;
    /**
     * Intent result codes.
     */
    public static final int DID_CHANGE = 5;
    /**
     * Set in onAttach. It is cast to FragmentActivity to reach MyApplication for the user id and
     * token, and populateList uses its resources for the dp conversion.
     */
    private Context context;
    /**
     * One client shared by every request in this fragment.
     */
    final WaiterService client = WaiterApi.getInstance().getClient();
    /**
     * Root view kept from onCreateView, because the populate methods and their callbacks write
     * into it after onCreateView has returned.
     */
    private View view;
    /**
     * True until loadUserInfos runs for the first time. loadUserInfos checks it as a guard, and
     * onResume uses it to choose between a full load and populate.
     */
    private boolean needToBeUpdate = true;
    /**
     * Refreshed on every resume. populateHobbies, populateSport and populateMusic read these
     * fields rather than taking parameters.
     */
    private String userId;
    private String access_token;

    /**
     * Vertical layout that holds the section headers and the item rows inserted between them.
     */
    private LinearLayout ll;
    /**
     * The loading-error dialog currently on screen. It is reset to null by either dialog action,
     * so that a later failure can show a new one.
     */
    private Dialog dialog;

    /**
     * Rows added for each section, filled by populateList according to its key. The matching clear
     * method removes exactly these rows from ll and leaves the headers in place.
     */
    private final ArrayList<TextView> hobbiesTextViewList = new ArrayList<>();
    private final ArrayList<TextView> tripsTextViewList = new ArrayList<>();
    private final ArrayList<TextView> sportTextViewList = new ArrayList<>();
    private final ArrayList<TextView> musicTextViewList = new ArrayList<>();

    /**
     * Last lists received from the server. They stay null until the first successful response, and
     * until then the matching edit method does nothing. They are passed to the editor as the "val"
     * extra.
     */
    private ArrayList<UserHobby> userHobbies;
    private ArrayList<UserMusicStyles> userMusicStyles;
    private ArrayList<UserSports> userSports;

    public LoisirFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view.
        final View view = inflater.inflate(R.layout.fragment_loisirs, container, false);

        ll = view.findViewById(R.id.loisirLayout);

        //labelAddHooby
        //editHobbies
        view.findViewById(R.id.labelAddHooby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editHobbies();
            }
        });

        view.findViewById(R.id.editHobbies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editHobbies();
            }
        });

        //labelAddSport
        //editSport
        view.findViewById(R.id.labelAddSport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                editSport();
            }
        });

        view.findViewById(R.id.editSport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSport();
            }
        });

        //labelAddCountry
        //editTravels
        view.findViewById(R.id.labelAddCountry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editCountries();
            }
        });

        view.findViewById(R.id.editTravels).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editCountries();
            }
        });

        //labelAddMusic
        //editMusicSyles
        view.findViewById(R.id.labelAddMusic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMusicStyles();
            }
        });

        view.findViewById(R.id.editMusicSyles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMusicStyles();
            }
        });

        // Stored so that network callbacks that arrive later can find the section layouts.
        this.view = view;

        return view;
    }

    /**
     * Sends criteria "music" and the current styles twice: the objects as "val" and their ids as
     * "valNum". The rows themselves use the key "musicStyles", not "music".
     */
    private void editMusicStyles(){
        // Before the section has loaded there is no selection to edit.
        if (userMusicStyles == null) {
            return;
        }
        Intent musicIntent = new Intent(getActivity(), MyHobbiesEdit.class);
        musicIntent.putExtra("criteria", "music");
        ArrayList<Integer> valNum = new ArrayList<>();
        for (UserMusicStyles s : userMusicStyles) {
            valNum.add(s.getId());
        }
        musicIntent.putParcelableArrayListExtra("val", userMusicStyles);
        musicIntent.putIntegerArrayListExtra("valNum", valNum);
        startActivityForResult(musicIntent,EDIT_MUSIC);
    }
    /**
     * Passes only the criteria, so it works even before countries have loaded; the countries
     * editor receives no current selection.
     */
    private void editCountries(){
        Intent tripsIntent = new Intent(getActivity(), MyHobbiesEditCountries.class);
        tripsIntent.putExtra("criteria", "countries");
        startActivityForResult(tripsIntent,EDIT_TRIPS);
    }
    /**
     * Same extras as the music editor, with criteria "hobbies"; here the id list is stored through
     * putExtra as a Serializable ArrayList.
     */
    private void editHobbies(){
        if (userHobbies == null) {
            return;
        }
        Intent hobbiesIntent = new Intent(getActivity(), MyHobbiesEdit.class);
        hobbiesIntent.putExtra("criteria", "hobbies");
        ArrayList<Integer> valNum = new ArrayList<>();
        for (UserHobby hobby : userHobbies) {
            valNum.add(hobby.getId());
        }
        hobbiesIntent.putExtra("valNum", valNum);
        hobbiesIntent.putParcelableArrayListExtra("val", userHobbies);
        startActivityForResult(hobbiesIntent,EDIT_HOBBIES);
    }
    /**
     * Same pattern with criteria "sports"; it does nothing until userSports has loaded.
     */
    private void editSport(){
        if (userSports == null) {
            return;
        }
        Intent sportIntent = new Intent(getActivity(), MyHobbiesEdit.class);
        sportIntent.putExtra("criteria", "sports");
        ArrayList<Integer> valNum = new ArrayList<>();
        for (UserSports s : userSports) {
            valNum.add(s.getId());
        }
        sportIntent.putExtra("valNum", valNum);
        sportIntent.putParcelableArrayListExtra("val", userSports);
        startActivityForResult(sportIntent,EDIT_SPORT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on each resume, so a change of user or token is picked up before any request
        // is made.
        userId = ((MyApplication) ((FragmentActivity) context).getApplication()).getCurrentUserId();
        access_token = ((MyApplication) ((FragmentActivity) context).getApplication()).getAccessToken();

        // The first resume of this instance loads every section, countries included, through
        // loadUserInfos. Later ones reload hobbies, sports and music when the device check
        // succeeds; countries reload after a trips edit.
        if (getActivity() != null)
            ActivitiesHelper.checkAndUpdateUserDevice(getActivity(), userId, access_token, new ActivitiesHelper.CheckAndUpdateUserDeviceCallback() {
                @Override
                public void onCompletion(boolean success) {
                    // On a later resume after a failed device check, loadUserInfos returns at its
                    // guard, so no section is reloaded. On the first resume the full load runs
                    // whether or not the check succeeded.
                    if (success && !needToBeUpdate) {
                        populate();
                    }
                    else {
                        loadUserInfos(userId, access_token);
                    }
                }
            });
    }

    /**
     * Removes only the tracked music rows from ll and then empties the list, so the next
     * populateList starts from an empty section. Returns early when nothing is tracked.
     */
    private void clearMusic() {

        if (musicTextViewList.isEmpty())
            return;

        for(TextView v : musicTextViewList) {
            ll.removeView(v);
        }
        musicTextViewList.clear();
    }

    private void clearHobbies() {

        if (hobbiesTextViewList.isEmpty())
            return;

        for(TextView v : hobbiesTextViewList) {
            ll.removeView(v);
        }
        hobbiesTextViewList.clear();
    }

    private void clearSport() {

        if (sportTextViewList.isEmpty())
            return;

        for(TextView v : sportTextViewList) {
            ll.removeView(v);
        }
        sportTextViewList.clear();
    }

    private void clearCountries() {

        if (tripsTextViewList.isEmpty())
            return;

        for(TextView v : tripsTextViewList) {
            ll.removeView(v);
        }
        tripsTextViewList.clear();
    }

    /**
     * One-time full load. It starts the three populate requests, then fetches the countries with a
     * filter string.
     */
    private void loadUserInfos(String id, String token) {

        if (!needToBeUpdate) return;

        populate();
        // The flag is cleared as soon as the requests are sent, not when they answer, so a second
        // resume during the load cannot start another full load.
        needToBeUpdate = false;

        JsonObject filters = new JsonObject();
        // The filter is serialized as {"include":"country","where":{"myuserId":id}}. The include
        // makes each UserCountry carry the Country that populateCountries reads through
        // getCountry.
        filters.addProperty("include", "country");

        JsonObject where = new JsonObject();
        where.addProperty("myuserId", id);
        filters.add("where", where);

        client.getuserCountries(filters.toString(), token).enqueue(new Callback<List<UserCountry>>() {

            @Override
            public void onResponse(Call<List<UserCountry>> call, Response<List<UserCountry>> response) {
                // A non-2xx reply gives a null body, which clears the section. A network failure
                // leaves the current views untouched and shows the loading error.
                populateCountries(response.body());
            }

            @Override
            public void onFailure(Call<List<UserCountry>> call, Throwable t) {
                showLoadingError();
            }
        });
    }


    /**
     * Clears the travel rows, then sorts by position and converts each entry into a UserCountries
     * so that populateList, which takes Hobby items, can show it. A null body leaves the section
     * empty.
     */
    private void populateCountries (List<UserCountry> body) {

        clearCountries();

        if (body == null) {
            return;
        }

        Collections.sort(body, new Comparator<UserCountry>() {
            @Override
            public int compare(UserCountry lhs, UserCountry rhs) {
                // Ascending position: for positions 3 and 1 the result is 2, so the second entry
                // comes first.
                return lhs.getPosition() - rhs.getPosition();
            }
        });

        ArrayList<Hobby> alhobbies = new ArrayList<>();
        for (int i = 0; i < body.size(); i++) {
            Country c = body.get(i).getCountry();
            // The country id and name are copied from the nested Country.
            UserCountries userCountry = new UserCountries(c.getId(), c.getCountryName());
            userCountry.setCountryName(c.getCountryName());
            Log.d(TAG, "Position" + body.get(i).getPosition());
            alhobbies.add(userCountry);
        }

        // Each row shows the item's getValue text; the "countryName" argument is not read by
        // populateList.
        populateList(view, alhobbies, "countries", "countryName", R.id.relativeLayoutTravels);

        // Exactly five countries hides the add label; any other count shows it.
        if (alhobbies.size() == 5)
            view.findViewById(R.id.labelAddCountry).setVisibility(View.GONE);
        else
            view.findViewById(R.id.labelAddCountry).setVisibility(View.VISIBLE);

    }

    /**
     * Makes visible again the edit controls that the error dialog may have hidden, then starts
     * three independent requests. Countries are not included in this reload.
     */
    private void populate() {
        setHiddenEditButtons(false);
        populateHobbies();
        populateSport();
        populateMusic();
    }

    private void populateHobbies() {

        clearHobbies();

        // Clearing happens when the request is sent, so the section stays empty on failure, and
        // again when it answers, so two overlapping calls don't both append their views.
        client.getUserHobbies(userId, access_token).enqueue(new Callback<ArrayList<UserHobby>>() {
            @Override
            public void onResponse(Call<ArrayList<UserHobby>> call, Response<ArrayList<UserHobby>> response) {
                // On a non-2xx reply or an empty body it shows the dialog and reports the error,
                // then returns before userHobbies is changed, so the previous list stays in place.
                // On a first load that list is null, so editHobbies keeps doing nothing.
                if (!response.isSuccessful() || response.body() == null) {
                    showLoadingError();
                    String userErrorMessage = ErrorHandlerUtils.getErrorMessage(null, response);
                    sendErrorToFirebase(new Exception("Error getting hobbies"), userErrorMessage);
                    return;
                }

                // Stored before the rows are built, so editHobbies sends the same list that is on
                // screen.
                userHobbies = response.body();
                clearHobbies();
                // The copy is typed as a list of Hobby, which is what populateList takes.
                populateList(view, new ArrayList<>(response.body()), "hobbies", "nameFr", R.id.relativeLayoutHobbies);

                // A fifth hobby hides the add label.
                if (response.body().size() == 5)
                    view.findViewById(R.id.labelAddHooby).setVisibility(View.GONE);
                else
                    view.findViewById(R.id.labelAddHooby).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<ArrayList<UserHobby>> call, Throwable t) {
                showLoadingError();
                String userErrorMessage = ErrorHandlerUtils.getErrorMessage(t, null);
                sendErrorToFirebase(new Exception("Error getting hobbies"), userErrorMessage);
            }
        });

    }

    /**
     * Same flow as populateHobbies, using the sports endpoint and the sport rows.
     */
    private void populateSport() {

        clearSport();

        client.getUserSports(userId, access_token).enqueue(new Callback<ArrayList<UserSports>>() {
            @Override
            public void onResponse(Call<ArrayList<UserSports>> call, Response<ArrayList<UserSports>> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    showLoadingError();
                    String userErrorMessage = ErrorHandlerUtils.getErrorMessage(null, response);
                    sendErrorToFirebase(new Exception("Error getting sports"), userErrorMessage);
                    return;
                }

                userSports = response.body();
                clearSport();
                populateList(view, new ArrayList<>(response.body()), "sports", "nameFr", R.id.relativeLayoutSport);


                if (response.body().size() == 5)
                    view.findViewById(R.id.labelAddSport).setVisibility(View.GONE);
                else
                    view.findViewById(R.id.labelAddSport).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<ArrayList<UserSports>> call, Throwable t) {
                showLoadingError();
                String userErrorMessage = ErrorHandlerUtils.getErrorMessage(t, null);
                sendErrorToFirebase(new Exception("Error getting sports"), userErrorMessage);
            }
        });
    }

    /**
     * Same flow as populateHobbies, using the music endpoint. Here the add label is hidden at
     * three styles instead of five.
     */
    private void populateMusic() {

                clearMusic();

                client.getUserMusicStyles(userId, access_token).enqueue(new Callback<ArrayList<UserMusicStyles>>() {
                    @Override
                    public void onResponse(Call<ArrayList<UserMusicStyles>> call, Response<ArrayList<UserMusicStyles>> response) {
                        if (!response.isSuccessful() || response.body() == null) {
                            showLoadingError();
                            String userErrorMessage = ErrorHandlerUtils.getErrorMessage(null, response);
                            sendErrorToFirebase(new Exception("Error getting music styles"), userErrorMessage);
                            return;
                        }

                        userMusicStyles = response.body();
                        clearMusic();
                        populateList(view, new ArrayList<>(response.body()), "musicStyles", "nameFr", R.id.relativeLayoutMusicStyles);

                        if (response.body().size() == 3)
                            view.findViewById(R.id.labelAddMusic).setVisibility(View.GONE);
                        else
                            view.findViewById(R.id.labelAddMusic).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(Call<ArrayList<UserMusicStyles>> call, Throwable t) {
                        showLoadingError();
                        String userErrorMessage = ErrorHandlerUtils.getErrorMessage(t, null);
                        sendErrorToFirebase(new Exception("Error getting music styles"), userErrorMessage);
                    }
                });
    }

    /**
     * Builds one clickable, centered TextView per item and inserts the views in list order just
     * below the header layout found by layoutId.
     */
    private void populateList(View view, List<Hobby> hobbies, final String key,  String keyTitle,  int layoutId) {

        final RelativeLayout rel = view.findViewById(layoutId);

        // Looked up again from the given view; it is the same layout id as the field.
        LinearLayout ll = view.findViewById(R.id.loisirLayout);

        // Into which index to add the new views
        int addIndex = ll.indexOfChild(rel)+1;

        for (Hobby h : hobbies)
        {

            /* TextView definition */
            TextView tv = new TextView(view.getContext());
            tv.setText(h.getValue());

            /* LayoutParams */
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 10dp converted to pixels; at a density of 2.0 this gives 20px of margin above and
            // below each row.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10f,context.getResources().getDisplayMetrics());
            textLp.setMargins(0, Math.round(px), 0, Math.round(px));
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.waiter_black));
            tv.setLayoutParams(textLp);

            // Tapping a row opens the same editor as its section header, chosen by key.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(key) {
                        case "hobbies":
                            editHobbies();
                            break;
                        case "musicStyles":
                            editMusicStyles();
                            break;
                        case "sports":
                            editSport();
                            break;
                        case "countries":
                            editCountries();
                            break;
                    }
                }
            });

            // Only the four known keys are tracked. A row with any other key would still be added
            // to the layout but no clear method would remove it.
            switch(key) {
                case "hobbies":
                    this.hobbiesTextViewList.add(tv);
                    break;
                case "musicStyles":
                    this.musicTextViewList.add(tv);
                    break;
                case "sports":
                    this.sportTextViewList.add(tv);
                    break;
                case "countries":
                    this.tripsTextViewList.add(tv);
                    break;
            }

            /* Add in the layout */
            ll.addView(tv, addIndex);

            // Increase the index by one to keep the views in right order
            addIndex++;
        }
    }

    /**
     * Only a DID_CHANGE result triggers a reload, and only for the section whose request code came
     * back. Any other result code changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == DID_CHANGE) {
            // Read fresh here but used only for the countries filter; the other three sections use
            // the fields set in onResume.
            final String userId = ((MyApplication) ((FragmentActivity) context).getApplication()).getCurrentUserId();
            final String accessToken = ((MyApplication) ((FragmentActivity) context).getApplication()).getAccessToken();

                switch(requestCode) {
                    case EDIT_HOBBIES:
                        populateHobbies();
                        break;
                    case EDIT_MUSIC:
                        populateMusic();
                        break;
                    case EDIT_SPORT:
                        populateSport();
                        break;
                    case EDIT_TRIPS:
                        // Builds the same filter as loadUserInfos. A null body clears the travel
                        // rows.
                        JsonObject filters = new JsonObject();
                        filters.addProperty("include", "country");

                        JsonObject where = new JsonObject();
                        where.addProperty("myuserId", userId);
                        filters.add("where", where);

                        client.getuserCountries(filters.toString(), accessToken).enqueue(new Callback<List<UserCountry>>() {

                            @Override
                            public void onResponse(Call<List<UserCountry>> call, Response<List<UserCountry>> response) {
                                populateCountries(response.body());
                            }

                            @Override
                            public void onFailure(Call<List<UserCountry>> call, Throwable t) {

                            }
                        });
                        break;
                }
        }
    }


    /**
     * Records whether the user id and token were set, as booleans rather than their values,
     * together with the error message, then logs the exception to Crashlytics.
     */
    private void sendErrorToFirebase(Exception error, String userErrorMessage) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("isSetUserId", userId != null);
        crashlytics.setCustomKey("isSetAccessToken", access_token != null);
        crashlytics.setCustomKey("errorMessage", userErrorMessage);
        crashlytics.recordException(error);
    }

    /**
     * Covers the edit buttons and add labels of hobbies, sport and music, but not those of the
     * travel section. Does nothing when the view does not exist.
     */
    private void setHiddenEditButtons(boolean hidden) {
        if (getView() == null) return;
        int visibility = hidden ? View.GONE : View.VISIBLE;
        getView().findViewById(R.id.editHobbies).setVisibility(visibility);
        getView().findViewById(R.id.editSport).setVisibility(visibility);
        getView().findViewById(R.id.editMusicSyles).setVisibility(visibility);
        getView().findViewById(R.id.labelAddHooby).setVisibility(visibility);
        getView().findViewById(R.id.labelAddSport).setVisibility(visibility);
        getView().findViewById(R.id.labelAddMusic).setVisibility(visibility);
    }

    private void showLoadingError() {
        // Skips the dialog when the fragment is no longer attached, because getString and the
        // dialog both need an activity.
        if (getActivity() == null || getContext() == null || isDetached()) return;
        // Only one dialog at a time: if all three parallel requests fail, a single dialog appears.
        if (dialog != null && dialog.isShowing()) return;

        String message = getString(R.string.hobby_loading_error);
        // The first action retries the three sections through populate. The second hides their
        // edit buttons and add labels. Both actions clear the field.
        dialog = ErrorHandlerUtils.alert(getActivity(), message, v -> {
            populate();
            dialog = null;
        }, v -> {
            setHiddenEditButtons(true);
            dialog = null;
        });
    }
}
