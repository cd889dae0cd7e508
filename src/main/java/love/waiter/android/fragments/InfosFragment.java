/*
 * Shows the signed-in user's profile fields and sends taps on them to edit activities, one per
 * field. Each onResume fetches the user through WaiterApi using the stored id, token and language
 * code. A successful response goes to populate, which fills the profile rows, rebuilds the extra
 * rows of the multi-value sections and only then wires the click listeners, so every handler reads
 * a user that has already loaded. Edit activities are started without waiting for a result, and
 * the next onResume fetch is what shows the new values. A failed load shows at most one retry
 * dialog at a time and, for an HTTP error response, also reports to Crashlytics.
 */
package love.waiter.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.activities.hobbies.MyHobbiesEdit;
import love.waiter.android.activities.infos.MyInfosEditCity;
import love.waiter.android.activities.infos.MyInfosEditDate;
import love.waiter.android.activities.infos.MyInfosEditGender;
import love.waiter.android.activities.infos.MyInfosEditRadio;
import love.waiter.android.activities.infos.MyInfosEditSeekBar;
import love.waiter.android.activities.infos.MyInfosEditText;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.DateUtils;
import love.waiter.android.common.utils.ErrorHandlerUtils;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.GenericElement;
import love.waiter.android.dto.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Casts its host activity's application to MyApplication and looks up a TabLayout with id
 * tablayout in the host activity, so it can only live inside a host that provides both.
 */
public class InfosFragment extends Fragment {
    /**
     * Log tag shared by the error and debug messages written below.
     */
    private static final String TAG = "InfosFragment";

    /**
     * Stored in onAttach, before onCreate and onResume run. Used for string lookups, the language
     * code sent with each request and the views built in addMoreLine.
     */
    private Context context;
    /**
     * The retry alert now on screen, or null. showLoadingError checks it so that repeated failures
     * do not stack dialogs, and both alert callbacks reset it.
     */
    private Dialog dialog;
    /**
     * Root view from onCreateView. loadUserInfos, populate and the dialog callbacks find every
     * child view through it.
     */
    private View view;
    /**
     * Parent group handed to onCreateView. It is passed to every edit method, which takes the
     * context for its Intent from it, and populate hands it to setListener.
     */
    private ViewGroup container;

    /**
     * Read once in onCreate and reused for every reload, every retry and the presence flags sent
     * to Crashlytics.
     */
    private String userId;
    private String access_token;

    /**
     * Last user returned by a successful load. It stays null until the first populate, and the
     * edit methods read it at click time, so an editor is pre-filled with the most recently loaded
     * data.
     */
    private User user;

    /**
     * Keeping the context here lets the first loadUserInfos call from onResume build its language
     * code and strings before any view callback exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Reads the session data from the application object. The fragment is attached during
     * onCreate, so getActivity() returns the host here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are copied once; a session change inside the application is not seen until
        // the fragment is created again.
        userId = ((MyApplication) getActivity().getApplication()).getCurrentUserId();
        access_token = ((MyApplication) getActivity().getApplication()).getAccessToken();
    }

    /**
     * Only inflates the layout. Nothing is filled and no listener is set until the first
     * successful load, so taps on rows before then do nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_infos, container, false);

        // Both references are kept so that populate, which runs later from a network callback, can
        // reach the views and pass the parent on to the handlers.
        this.container = container;
        this.view = view;

        return view;
    }

    /**
     * For each field, binds one handler to three views: the edit icon, the value text and the
     * label (ids starting with edit, text and label). A tap anywhere on the row therefore opens
     * the same editor. This runs after every successful load, and setOnClickListener replaces the
     * earlier listener on each view, so handlers do not pile up across reloads.
     */
    private void setListener(final ViewGroup container, View view) {
        //firstname
        view.findViewById(R.id.editText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFirstname(container);
            }
        });
        view.findViewById(R.id.textFirstName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFirstname(container);
            }
        });
        view.findViewById(R.id.labelFirstName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFirstname(container);
            }
        });
        //lookingfor
        view.findViewById(R.id.editLookingForGender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLookingForGender(container);
            }
        });
        view.findViewById(R.id.textLookingFor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLookingForGender(container);
            }
        });
        view.findViewById(R.id.labelLookingFor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLookingForGender(container);
            }
        });
        //age
        view.findViewById(R.id.editAge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAge(container);
            }
        });
        view.findViewById(R.id.textAge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAge(container);
            }
        });
        view.findViewById(R.id.labelAge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAge(container);
            }
        });
        //height
        view.findViewById(R.id.editHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editHeight(container);
            }
        });
        view.findViewById(R.id.labelHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editHeight(container);
            }
        });
        view.findViewById(R.id.textHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editHeight(container);
            }
        });
        //weight
        view.findViewById(R.id.editWeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editWeight(container);
            }
        });
        view.findViewById(R.id.labelWeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editWeight(container);
            }
        });
        view.findViewById(R.id.textWeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editWeight(container);
            }
        });
        //eye
        view.findViewById(R.id.editEyes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEyes(container);
            }
        });
        view.findViewById(R.id.labelEyes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEyes(container);
            }
        });
        view.findViewById(R.id.textEye).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEyes(container);
            }
        });
        //city
        view.findViewById(R.id.editCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCity(container);
            }
        });
        view.findViewById(R.id.labelCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCity(container);
            }
        });
        view.findViewById(R.id.textCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCity(container);
            }
        });
        //cheveux
        view.findViewById(R.id.editHair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editHair(container);
            }
        });
        view.findViewById(R.id.labelHair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editHair(container);
            }
        });
        view.findViewById(R.id.textHair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editHair(container);
            }
        });
        //style
        view.findViewById(R.id.editWearingStyle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editWearingStyle(container);
            }
        });
        view.findViewById(R.id.labelWearingStyle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editWearingStyle(container);
            }
        });
        view.findViewById(R.id.textWearingStyle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editWearingStyle(container);
            }
        });
        //cigaret
        view.findViewById(R.id.editCigarette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCigarette(container);
            }
        });
        view.findViewById(R.id.labelCigarette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCigarette(container);
            }
        });
        view.findViewById(R.id.textCigarette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCigarette(container);
            }
        });
        //corpulence
        view.findViewById(R.id.editSilhouette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSilhouette(container);
            }
        });
        view.findViewById(R.id.labelSilouhette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSilhouette(container);
            }
        });
        view.findViewById(R.id.textSilhouette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSilhouette(container);
            }
        });
        //origin
        view.findViewById(R.id.editOrigin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOrigin(container);
            }
        });
        view.findViewById(R.id.labelOrigin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOrigin(container);
            }
        });
        view.findViewById(R.id.textOrigin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOrigin(container);
            }
        });
        //alcool
        view.findViewById(R.id.editAlcool).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAlcool(container);
            }
        });
        view.findViewById(R.id.labelAlcool).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAlcool(container);
            }
        });
        view.findViewById(R.id.textAlcool).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAlcool(container);
            }
        });
        //zodiac
        view.findViewById(R.id.editZodiac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editZodiac(container);
            }
        });
        view.findViewById(R.id.labelZodiac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editZodiac(container);
            }
        });
        view.findViewById(R.id.textZodiac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editZodiac(container);
            }
        });
        //educationlevel
        view.findViewById(R.id.editEducationLevel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEducationLevel(container);
            }
        });
        view.findViewById(R.id.labelEducationLevel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEducationLevel(container);
            }
        });
        view.findViewById(R.id.textEducationLevel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEducationLevel(container);
            }
        });
        //activity
        view.findViewById(R.id.editActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editActivity(container);
            }
        });
        view.findViewById(R.id.labelActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editActivity(container);
            }
        });
        view.findViewById(R.id.textActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editActivity(container);
            }
        });
        //monthlyincome
        view.findViewById(R.id.editMonthlyIncome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMonthlyIncome(container);
            }
        });
        view.findViewById(R.id.labelMonthlyIncome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMonthlyIncome(container);
            }
        });
        view.findViewById(R.id.textMonthlyIncome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMonthlyIncome(container);
            }
        });
        //personnal vehicule
        view.findViewById(R.id.editPersonnalVehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPersonnalVehicle(container);
            }
        });
        view.findViewById(R.id.labelPersonnalVehicul).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPersonnalVehicle(container);
            }
        });
        view.findViewById(R.id.textPersonnalVehicul).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPersonnalVehicle(container);
            }
        });
        //current housing
        view.findViewById(R.id.editCurrentHousing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCurrentHousing(container);
            }
        });
        view.findViewById(R.id.labelCurrentHousing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCurrentHousing(container);
            }
        });
        view.findViewById(R.id.textCurrentHousing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCurrentHousing(container);
            }
        });
        //owner
        view.findViewById(R.id.editOwner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOwner(container);
            }
        });
        view.findViewById(R.id.labelOwner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOwner(container);
            }
        });
        view.findViewById(R.id.textOwner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOwner(container);
            }
        });
        //pets
        view.findViewById(R.id.editPets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPets(container);
            }
        });
        view.findViewById(R.id.labelPets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPets(container);
            }
        });
        view.findViewById(R.id.textPets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPets(container);
            }
        });
        //religion
        view.findViewById(R.id.editReligion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editReligion(container);
            }
        });
        view.findViewById(R.id.labelReligion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editReligion(container);
            }
        });
        view.findViewById(R.id.textReligion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editReligion(container);
            }
        });
        //food
        view.findViewById(R.id.editFood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFood(container);
            }
        });
        view.findViewById(R.id.labelFood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFood(container);
            }
        });
        view.findViewById(R.id.textFood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFood(container);
            }
        });
        //particularity
        view.findViewById(R.id.editParticularity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editParticularities(container);
            }
        });
        view.findViewById(R.id.labelParticularity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editParticularities(container);
            }
        });
        view.findViewById(R.id.textParticularity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editParticularities(container);
            }
        });
        //children
        view.findViewById(R.id.editChildren).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editChildren(container);
            }
        });
        view.findViewById(R.id.labelChildren).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editChildren(container);
            }
        });
        view.findViewById(R.id.textChildren).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editChildren(container);
            }
        });
        //longestrelation
        view.findViewById(R.id.editLongestRelation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLongestRelation(container);
            }
        });
        view.findViewById(R.id.labelLongestRelation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLongestRelation(container);
            }
        });
        view.findViewById(R.id.textLongestRelation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLongestRelation(container);
            }
        });
        //longterm relationship
        view.findViewById(R.id.editLongtermRelationships).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLongtermRelationShips(container);
            }
        });
        view.findViewById(R.id.labelLongtermRelationships).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLongtermRelationShips(container);
            }
        });
        view.findViewById(R.id.textLongtermRelationships).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLongtermRelationShips(container);
            }
        });
        //single since
        view.findViewById(R.id.editSingleSince).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSingleSince(container);
            }
        });
        view.findViewById(R.id.labelSingleSince).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSingleSince(container);
            }
        });
        view.findViewById(R.id.textSingleSince).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSingleSince(container);
            }
        });
        //relation type
        view.findViewById(R.id.editRelationType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editRelationType(container);
            }
        });
        view.findViewById(R.id.labelRelationType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editRelationType(container);
            }
        });
        view.findViewById(R.id.textRelationType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editRelationType(container);
            }
        });
        //personnality 1
        view.findViewById(R.id.editPersonality1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonality(container);
            }
        });
        view.findViewById(R.id.labelPersonality1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonality(container);
            }
        });
        view.findViewById(R.id.textPersonality1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonality(container);
            }
        });
        //personnality 2
        view.findViewById(R.id.editPersonality2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonality(container);
            }
        });
        view.findViewById(R.id.labelPersonality2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonality(container);
            }
        });
        view.findViewById(R.id.textPersonality2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonality(container);
            }
        });
        //personnality 3
        view.findViewById(R.id.editPersonality3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonality(container);
            }
        });
        view.findViewById(R.id.labelPersonality3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonality(container);
            }
        });
        view.findViewById(R.id.textPersonality3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonality(container);
            }
        });
        //hobbies
        view.findViewById(R.id.addHobbies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabLayout tabLayout = getActivity().findViewById(R.id.tablayout);
                // getTabAt uses a zero-based index, so 2 selects the third tab. The tab must
                // exist, because tabAbout is used without a check.
                TabLayout.Tab tabAbout = tabLayout.getTabAt(2);
                tabAbout.select();
            }
        });
        //Smell
        view.findViewById(R.id.editParfum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the perfume value from the latest loaded user at click time. It stays null
                // when there are no details or no perfume, and editText turns null into "".
                String parfum=null;
                if(user.get_details()!=null && user.get_details().getParfum()!=null){
                    parfum = user.get_details().getParfum().getValue();
                }
                editText(container, "parfum", parfum);
            }
        });
        view.findViewById(R.id.textParfum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String parfum=null;
                if(user.get_details()!=null && user.get_details().getParfum()!=null){
                    parfum = user.get_details().getParfum().getValue();
                }
                editText(container, "parfum", parfum);
            }
        });
        view.findViewById(R.id.labelParfum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String parfum=null;
                if(user.get_details()!=null && user.get_details().getParfum()!=null){
                    parfum = user.get_details().getParfum().getValue();
                }
                editText(container, "parfum", parfum);
            }
        });
    }

    // Love life section
    private void editSingleSince(final ViewGroup container) {
        // MyInfosEditRadio learns the field from "criteria" and the current selection from "val",
        // an element id. When loveLife or singleSince is null, "val" is left out, so the editor
        // sees no extra rather than a placeholder id.
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "singleSince");
        if (user.get_loveLife() != null && user.get_loveLife().getSingleSince() != null)
            intent.putExtra("val", user.get_loveLife().getSingleSince().getId());
        startActivity(intent);
    }

    /**
     * Same radio pattern as editSingleSince, for relationType, pre-selecting the stored element's
     * id when there is one.
     */
    private void editRelationType(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "relationType");
        if (user.get_loveLife() != null && user.get_loveLife().getRelationType() != null)
            intent.putExtra("val", user.get_loveLife().getRelationType().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for longtermRelationships. Like its neighbours it checks the love-life object
     * before reading the field.
     */
    private void editLongtermRelationShips(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "longtermRelationships");
        if (user.get_loveLife() != null && user.get_loveLife().getLongtermRelationships() != null)
            intent.putExtra("val", user.get_loveLife().getLongtermRelationships().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for longestRelation, with the current id under "val" when it is known.
     */
    private void editLongestRelation(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "longestRelation");
        if (user.get_loveLife() != null && user.get_loveLife().getLongestRelation() != null)
            intent.putExtra("val", user.get_loveLife().getLongestRelation().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for children, pre-selecting the stored id when the love-life data holds one.
     */
    private void editChildren(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "children");
        if (user.get_loveLife() != null && user.get_loveLife().getChildren() != null)
            intent.putExtra("val", user.get_loveLife().getChildren().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for familySituation, built like the other love-life editors with the same null
     * checks before reading the id.
     */
    private void editFamilySituation(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "familySituation");
        if (user.get_loveLife() != null && user.get_loveLife().getFamilySituation() != null)
            intent.putExtra("val", user.get_loveLife().getFamilySituation().getId());
        startActivity(intent);
    }

    // Life skills section
    private void editPets(final ViewGroup container) {
        // Multi-select editors use MyHobbiesEdit and take the current selection as "valNum", a
        // list of element ids in list order. For example, pets with ids 4 and 9 give [4, 9].
        // ArrayList is Serializable, so the Serializable putExtra overload carries it. The list is
        // only added when pets is non-null, so an empty pets list sends an empty list while a null
        // one sends nothing. Unlike food, no gender is sent.
        Intent intent = new Intent(container.getContext(), MyHobbiesEdit.class);
        intent.putExtra("criteria", "pets");
        ArrayList<Integer> valNum = new ArrayList<>();

        if (user.get_lifeSkills() != null && user.get_lifeSkills().getPets() != null) {
            for (GenericElement g : user.get_lifeSkills().getPets()) {
                valNum.add(g.getId());
            }
            intent.putExtra("valNum", valNum);
        }
        startActivity(intent);
    }

    /**
     * Radio editor for religion, pre-selecting the stored life-skills id when there is one.
     */
    private void editReligion(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "religion");
        if (user.get_lifeSkills() != null && user.get_lifeSkills().getReligion() != null)
            intent.putExtra("val", user.get_lifeSkills().getReligion().getId());
        startActivity(intent);
    }

    /**
     * Same multi-select pattern as editPets, for foods. It also sends the gender string when
     * details and gender are both present, checked apart from the lifeSkills check.
     */
    private void editFood(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyHobbiesEdit.class);
        intent.putExtra("criteria", "food");
        ArrayList<Integer> valNum = new ArrayList<>();

        if (user.get_lifeSkills() != null && user.get_lifeSkills().getFoods() != null) {
            for (GenericElement g : user.get_lifeSkills().getFoods()) {
                valNum.add(g.getId());
            }
            intent.putExtra("valNum", valNum);
        }

        if (user.get_details() != null && user.get_details().getGender() != null)
            intent.putExtra("gender", user.get_details().getGender());
        startActivity(intent);
    }

    /**
     * Particularities come from get_details(), not lifeSkills. Ids go under "valNum" and the
     * gender goes under "gender", each added only when its own source is present.
     */
    private void editParticularities(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyHobbiesEdit.class);
        intent.putExtra("criteria", "particularities");
        ArrayList<Integer> valNum = new ArrayList<>();

        if (user.get_details() != null && user.get_details().getParticularities() != null) {
            for (GenericElement g : user.get_details().getParticularities()) {
                valNum.add(g.getId());
            }
            intent.putExtra("valNum", valNum);
        }

        if (user.get_details() != null && user.get_details().getGender() != null)
            intent.putExtra("gender", user.get_details().getGender());
        startActivity(intent);
    }

    /**
     * Reached from all three personality slots. It always sends the complete personalities list,
     * so the editor works on the set as a whole.
     */
    private void editPersonality(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyHobbiesEdit.class);
        intent.putExtra("criteria", "personalities");
        ArrayList<Integer> valNum = new ArrayList<>();

        if (user.get_details() != null && user.get_details().getPersonalities() != null) {
            for (GenericElement g : user.get_details().getPersonalities()) {
                valNum.add(g.getId());
            }
            intent.putExtra("valNum", valNum);
        }

        if (user.get_details() != null && user.get_details().getGender() != null)
            intent.putExtra("gender", user.get_details().getGender());
        startActivity(intent);
    }

    /**
     * Sends the isOwner element id whatever its value, including 0. populate, by contrast, shows
     * "-" for an id of 0 or below.
     */
    private void editOwner(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "isOwner");
        if (user.get_lifeSkills() != null && user.get_lifeSkills().getIsOwner() != null)
            intent.putExtra("val", user.get_lifeSkills().getIsOwner().getId());
        startActivity(intent);
    }


    /**
     * Radio editor for currentHousing, pre-selecting the stored life-skills id when there is one.
     */
    private void editCurrentHousing(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "currentHousing");
        if (user.get_lifeSkills() != null && user.get_lifeSkills().getCurrentHousing() != null)
            intent.putExtra("val", user.get_lifeSkills().getCurrentHousing().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for personalVehicle, with "val" present only when the vehicle element exists.
     */
    private void editPersonnalVehicle(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "personalVehicle");
        if (user.get_lifeSkills() != null && user.get_lifeSkills().getPersonalVehicle() != null)
            intent.putExtra("val", user.get_lifeSkills().getPersonalVehicle().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for monthlyIncome, with "val" present only when the stored element exists.
     */
    private void editMonthlyIncome(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "monthlyIncome");
        if (user.get_lifeSkills() != null && user.get_lifeSkills().getMonthlyIncome() != null)
            intent.putExtra("val", user.get_lifeSkills().getMonthlyIncome().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for activity, pre-selecting the stored element's id.
     */
    private void editActivity(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "activity");
        if (user.get_lifeSkills() != null && user.get_lifeSkills().getActivity() != null)
            intent.putExtra("val", user.get_lifeSkills().getActivity().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for educationLevel, pre-selecting the stored element's id.
     */
    private void editEducationLevel(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "educationLevel");
        if (user.get_lifeSkills() != null && user.get_lifeSkills().getEducationLevel() != null)
            intent.putExtra("val", user.get_lifeSkills().getEducationLevel().getId());
        startActivity(intent);
    }

    // Details section
    private void editSilhouette(final ViewGroup container) {
        // The only radio editor that also gets "gender". The body-shape id and the gender are each
        // added under their own null checks, so either can be missing on its own.
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "bodyShape");
        if (user.get_details() != null && user.get_details().getBodyShape() != null)
            intent.putExtra("val", user.get_details().getBodyShape().getId());
        if (user.get_details() != null && user.get_details().getGender() != null)
            intent.putExtra("gender", user.get_details().getGender());
        startActivity(intent);
    }

    /**
     * Radio editor for origin, with "val" only when details and origin are both present.
     */
    private void editOrigin(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "origin");
        if (user.get_details() != null && user.get_details().getOrigin() != null)
            intent.putExtra("val", user.get_details().getOrigin().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for alcool, with "val" only when the stored element exists.
     */
    private void editAlcool(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "alcool");
        if (user.get_details() != null && user.get_details().getAlcool() != null)
            intent.putExtra("val", user.get_details().getAlcool().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for zodiac, pre-selecting the stored element's id.
     */
    private void editZodiac(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "zodiac");
        if (user.get_details() != null && user.get_details().getZodiac() != null)
            intent.putExtra("val", user.get_details().getZodiac().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for cigarette, pre-selecting the stored element's id.
     */
    private void editCigarette(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "cigarette");
        if (user.get_details() != null && user.get_details().getCigarette() != null)
            intent.putExtra("val", user.get_details().getCigarette().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for wearingStyle, pre-selecting the stored element's id.
     */
    private void editWearingStyle(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "wearingStyle");
        if (user.get_details() != null && user.get_details().getWearingStyle() != null)
            intent.putExtra("val", user.get_details().getWearingStyle().getId());
        startActivity(intent);
    }

    /**
     * Radio editor for hair colour. The criteria string is "hairColour", not the method's short
     * name.
     */
    private void editHair(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "hairColour");
        if (user.get_details() != null && user.get_details().getHairColour() != null)
            intent.putExtra("val", user.get_details().getHairColour().getId());
        startActivity(intent);
    }

    /**
     * MyInfosEditCity gets the raw city and country strings under their own keys, null or empty
     * included, with no "val". It reads get_details() directly, so the loaded user must have
     * details.
     */
    private void editCity(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditCity.class);
        intent.putExtra("criteria", "city");
        intent.putExtra("city", user.get_details().getCity());
        intent.putExtra("country", user.get_details().getCountry());
        startActivity(intent);
    }

    /**
     * Radio editor for eyeColour, pre-selecting the stored element's id.
     */
    private void editEyes(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditRadio.class);
        intent.putExtra("criteria", "eyeColour");
        if (user.get_details() != null && user.get_details().getEyeColour() != null)
            intent.putExtra("val", user.get_details().getEyeColour().getId());
        startActivity(intent);
    }

    /**
     * The seek-bar editor always gets a "val" extra: the stored weight when it is above 0,
     * otherwise the int 0. A null or negative weight therefore arrives as 0, the same as an unset
     * one. get_details() must be non-null here.
     */
    private void editWeight(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditSeekBar.class);
        intent.putExtra("criteria", "weight");
        if (user.get_details().getWeight() != null && user.get_details().getWeight() > 0) {
            intent.putExtra("val", user.get_details().getWeight());
        } else {
            intent.putExtra("val", 0);
        }
        startActivity(intent);
    }

    /**
     * Same rule as editWeight for height: any value that is not positive, or is missing, is sent
     * as 0 under "val".
     */
    private void editHeight(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditSeekBar.class);
        intent.putExtra("criteria", "height");
        if (user.get_details().getHeight() != null && user.get_details().getHeight() > 0) {
            intent.putExtra("val", user.get_details().getHeight());
        } else {
            intent.putExtra("val", 0);
        }
        startActivity(intent);
    }

    /**
     * Sends the getTime() value of the date of birth under "date", the key MyInfosEditDate reads,
     * not "val". Details and dob must both be present; populate needs them too in order to show
     * the age.
     */
    private void editAge(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditDate.class);
        intent.putExtra("criteria", "dob");
        intent.putExtra("date", user.get_details().getDob().getTime());
        startActivity(intent);
    }

    /**
     * Uses the "value" key, as the text editors do. An unset looking-for is sent as "" so the
     * gender editor always receives a string.
     */
    private void editLookingForGender(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditGender.class);
        intent.putExtra("criteria", "lookingFor");
        if (user.get_details().getLookingFor() != null) {
            intent.putExtra("value", user.get_details().getLookingFor());
        } else {
            intent.putExtra("value", "");
        }
        startActivity(intent);
    }

    /**
     * Text editor for the first name. A null name becomes "" under "value", like editText does for
     * any field.
     */
    private void editFirstname(final ViewGroup container) {
        Intent intent = new Intent(container.getContext(), MyInfosEditText.class);
        intent.putExtra("criteria", "firstname");
        if (user.get_details().getFirstname() != null) {
            intent.putExtra("value", user.get_details().getFirstname());
        } else {
            intent.putExtra("value", "");
        }
        startActivity(intent);
    }

    /**
     * Generic text editor launcher: the caller picks the criteria. Null is replaced by "" so
     * MyInfosEditText always gets a string "value". Only the perfume rows call it.
     */
    private void editText(final ViewGroup container, String criteria, String value) {
        Intent intent = new Intent(container.getContext(), MyInfosEditText.class);
        intent.putExtra("criteria", criteria);
        if (value != null) {
            intent.putExtra("value", value);
        } else {
            intent.putExtra("value", "");
        }
        startActivity(intent);
    }

    /**
     * Reloading on each resume is what makes changes made in the edit activities appear: they are
     * started with startActivity, return no result, and this fragment resumes when they finish.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The same stored id and token are used on every resume. Nothing stops a reload from
        // starting while an earlier one is still pending.
        loadUserInfos(userId, access_token);
    }

    /**
     * Fetches the user's details with the current resources' language code and fills the screen on
     * success.
     */
    private void loadUserInfos(String userId, String accessToken) {
        // The cover view is hidden at the start of each attempt. The dismiss callback of the error
        // dialog shows it again, so it stays visible until the next resume or retry. view is null
        // only if this runs before onCreateView.
        if (view != null) {
            view.findViewById(R.id.cover_view).setVisibility(View.GONE);
        }
        WaiterApi waiterApi = WaiterApi.getInstance();
        // The request carries the interface language taken from the current resources through
        // LocaleUtils. It is queued asynchronously, and on Android Retrofit delivers the callbacks
        // on the main thread, so populate can touch views directly.
        Call<User> userCall = waiterApi.getClient().userDetails(userId, null, accessToken, LocaleUtils.getLanguageCode(context.getResources()));
        userCall.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Success needs both a 2xx status and a non-null body. A 2xx response without a
                // body takes the error path, which shows the retry dialog and reports to
                // Crashlytics.
                if (response.isSuccessful() && response.body() != null) {
                    // Replaces the stored user and redraws the screen.
                    InfosFragment.this.populate(response.body());
                } else {
                    showLoadingError();
                    // The server's message for the failed response is extracted and attached to
                    // the Crashlytics report as the errorMessage key.
                    String errorMessage = ErrorHandlerUtils.getErrorMessage(null, response);
                    sendErrorToFirebase(new Exception("Error getting user details"), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // Transport failures, such as no network or a timeout, get the same retry dialog;
                // the fields keep whatever they showed before.
                t.printStackTrace();
                // Transport failures go only to the log and the retry dialog; nothing is sent to
                // Crashlytics.
                Log.e(TAG, "ERROR GETTING UserDetails");
                showLoadingError();
            }
        });
    }

    private void populate(User user_1) {
        // The user is stored before any view is touched, so the listeners wired at the end read
        // this response. In the two gender rows below, "M" maps to the man string and any other
        // value to the woman string. Both rows need details, gender and lookingFor to be non-null.
        user = user_1;

        // page infos
        ((TextView) view.findViewById(R.id.textFirstName))
                .setText(getValueToDisplay(user_1.get_details().getFirstname()));

        ((TextView) view.findViewById(R.id.textGender))
                .setText(user_1.get_details().getGender().equals("M") ? context.getString(R.string.a_man_to_delete) : context.getString(R.string.a_woman));
        ((TextView) view.findViewById(R.id.textLookingFor))
                .setText(user_1.get_details().getLookingFor().equals("M") ? context.getString(R.string.a_man_to_delete) : context.getString(R.string.a_woman));
        // Age is the year count from DateUtils.getYears on the date of birth, followed by a space
        // and the years string. A result of 27 shows 27 followed by that string.
        int age = DateUtils.getYears(user_1.get_details().getDob());
        ((TextView) view.findViewById(R.id.textAge)).setText(age + " " + context.getString(R.string.years));
        // City and country are joined only when both are non-empty. For example, city "Lyon" with
        // country "France" shows "Lyon, France", while an empty country shows just "-".
        if (user_1.get_details().getCity() == null || user_1.get_details().getCountry() == null
                || user_1.get_details().getCity().equals("") || user_1.get_details().getCountry().equals("")) {
            ((TextView) view.findViewById(R.id.textCity)).setText("-");
        } else {
            ((TextView) view.findViewById(R.id.textCity)).setText(getValueToDisplay(user_1.get_details().getCity()
                    + ", " + user_1.get_details().getCountry()));
        }

        // The server's display text is shown only when the numeric height is above 0 as well. A
        // height of 0 shows "-" even when a display string is present.
        if (user_1.get_details().getHeight_display() != null && user_1.get_details().getHeight() != null && user_1.get_details().getHeight() > 0) {
            ((TextView) view.findViewById(R.id.textHeight)).setText(user_1.get_details().getHeight_display());
        } else {
            ((TextView) view.findViewById(R.id.textHeight)).setText("-");
        }

        // Same rule as height: weight must be positive and have a display string, otherwise "-".
        if (user_1.get_details().getWeight_display() != null && user_1.get_details().getWeight() != null && user_1.get_details().getWeight() > 0) {
            ((TextView) view.findViewById(R.id.textWeight)).setText(user_1.get_details().getWeight_display());
        } else {
            ((TextView) view.findViewById(R.id.textWeight)).setText("-");
        }

        ((TextView) view.findViewById(R.id.textEye)).setText(getValueToDisplay(user_1.get_details()
                .getEyeColour()));
        ((TextView) view.findViewById(R.id.textHair)).setText(getValueToDisplay(user_1.get_details()
                .getHairColour()));
        ((TextView) view.findViewById(R.id.textWearingStyle)).setText(getValueToDisplay(user_1.get_details()
                .getWearingStyle()));
        ((TextView) view.findViewById(R.id.textSilhouette)).setText(getValueToDisplay(user_1.get_details()
                .getBodyShape()));
        ((TextView) view.findViewById(R.id.textCigarette)).setText(getValueToDisplay(user_1.get_details()
                .getCigarette()));
        ((TextView) view.findViewById(R.id.textOrigin)).setText(getValueToDisplay(user_1.get_details()
                .getOrigin()));
        ((TextView) view.findViewById(R.id.textParfum)).setText(getValueToDisplay(user_1.get_details()
                .getParfum()));
        ((TextView) view.findViewById(R.id.textAlcool)).setText(getValueToDisplay(user_1.get_details()
                .getAlcool()));
        ((TextView) view.findViewById(R.id.textZodiac)).setText(getValueToDisplay(user_1.get_details()
                .getZodiac()));

        //personalities
        if (user_1.get_details().getPersonalities() != null && user_1.get_details().getPersonalities().size() > 0) {
            ((TextView) view.findViewById(R.id.textPersonality1)).setText(getValueToDisplay(
                    user_1.get_details().getPersonalities().get(0)));
        } else {
            ((TextView) view.findViewById(R.id.textPersonality1)).setText("-");
        }
        // Each slot is reset when the list is too short (slots 2 and 3 to " - "), so a removed
        // personality disappears after a reload.
        if (user_1.get_details().getPersonalities() != null && user_1.get_details().getPersonalities().size() > 1) {
            ((TextView) view.findViewById(R.id.textPersonality2)).setText(getValueToDisplay(
                    user_1.get_details().getPersonalities().get(1)));
        } else {
            ((TextView) view.findViewById(R.id.textPersonality2)).setText(" - ");
        }
        // Worked case: with two personalities, slots 1 and 2 show entries 0 and 1 and this slot
        // gets " - ". With none, slot 1 gets "-" and slots 2 and 3 get " - ".
        if (user_1.get_details().getPersonalities() != null && user_1.get_details().getPersonalities().size() > 2) {
            ((TextView) view.findViewById(R.id.textPersonality3)).setText(getValueToDisplay(
                    user_1.get_details().getPersonalities().get(2)));
        } else {
            ((TextView) view.findViewById(R.id.textPersonality3)).setText(" - ");
        }

        //particularities
        if (user_1.get_details().getParticularities() != null && user_1.get_details().getParticularities().size() > 0) {
            ((TextView) view.findViewById(R.id.textParticularity)).setText(getValueToDisplay(
                    user_1.get_details().getParticularities().get(0)));
        } else {
            ((TextView) view.findViewById(R.id.textParticularity)).setText("-");
        }
        // Multi-value sections use the same layout: element 0 goes into the fixed text view, and
        // each later element gets a row built by addMoreLine. Rows added by an earlier load are
        // removed first so that reloads do not duplicate them.
        TableLayout tableLayoutParticularity = view.findViewById(R.id.tableLayoutParticularity);
        int countTableLayoutParticularity = tableLayoutParticularity.getChildCount();
        // Counting down from the last child keeps removeViewAt from shifting rows still to be
        // removed. Stopping at i > 0 keeps child 0, the row from the layout. Example: with 3
        // children, indexes 2 and 1 are removed.
        for (int i = countTableLayoutParticularity - 1; i > 0; i--) {
            tableLayoutParticularity.removeViewAt(i);
        }
        // Extra rows are needed only from the second element on. Three particularities give the
        // fixed text plus two added rows; one gives no added rows.
        if (user_1.get_details().getParticularities() != null && user_1.get_details().getParticularities().size() > 1) {

            // One listener is shared by all added rows, and it opens the editor for the whole
            // particularities list, just as the fixed row does.
            View.OnClickListener callbackOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InfosFragment.this.editParticularities(container);
                }
            };
            // Rows are appended after child 0 in list order, so the table keeps the order the
            // server sent.
            addMoreLine(user_1.get_details().getParticularities(), tableLayoutParticularity, callbackOnClick);
        }
        //user's life skills
        if (user.get_lifeSkills() != null) {
            ((TextView) view.findViewById(R.id.textEducationLevel)).setText(getValueToDisplay(
                    user_1.get_lifeSkills().getEducationLevel()));
            ((TextView) view.findViewById(R.id.textActivity)).setText(getValueToDisplay(
                    user_1.get_lifeSkills().getActivity()));
            ((TextView) view.findViewById(R.id.textMonthlyIncome)).setText(getValueToDisplay(
                    user_1.get_lifeSkills().getMonthlyIncome()));
            ((TextView) view.findViewById(R.id.textPersonnalVehicul)).setText(getValueToDisplay(
                    user_1.get_lifeSkills().getPersonalVehicle()));
            ((TextView) view.findViewById(R.id.textCurrentHousing)).setText(getValueToDisplay(
                    user_1.get_lifeSkills().getCurrentHousing()));
            // Owner shows the element's value only when its id is above 0. An id of 0, or a
            // missing element, shows "-". The value string itself is not passed through
            // getValueToDisplay.
            if (user_1.get_lifeSkills().getIsOwner() != null && user_1.get_lifeSkills().getIsOwner().getId() > 0) {
                ((TextView) view.findViewById(R.id.textOwner)).setText(user_1.get_lifeSkills().getIsOwner().getValue());
            } else {
                ((TextView) view.findViewById(R.id.textOwner)).setText("-");
            }
            // Pets use the same first-element-plus-extra-rows layout as particularities.
            if (user_1.get_lifeSkills().getPets() != null && user_1.get_lifeSkills().getPets().size() > 0) {
                ((TextView) view.findViewById(R.id.textPets)).setText(getValueToDisplay(
                        user_1.get_lifeSkills().getPets().get(0)));
            } else {
                ((TextView) view.findViewById(R.id.textPets)).setText("-");
            }
            // Old pet rows are cleared only inside the lifeSkills block, so with no life skills
            // the rows from a previous load remain.
            TableLayout tableLayoutPet = view.findViewById(R.id.tableLayoutPets);
            int countTableLayoutPet = tableLayoutPet.getChildCount();
            for (int i = countTableLayoutPet - 1; i > 0; i--) {
                tableLayoutPet.removeViewAt(i);
            }
            // Added pet rows reopen the pets multi-select editor through a listener of their own.
            if (user_1.get_lifeSkills().getPets() != null && user_1.get_lifeSkills().getPets().size() > 1) {
                View.OnClickListener callbackOnClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfosFragment.this.editPets(container);
                    }
                };
                addMoreLine(user_1.get_lifeSkills().getPets(), tableLayoutPet, callbackOnClick);
            }
            ((TextView) view.findViewById(R.id.textReligion)).setText(getValueToDisplay(
                    user_1.get_lifeSkills().getReligion()));
            // Foods follow the same pattern: element 0 goes in textFood and the rest go into
            // tableLayoutFood.
            if (user_1.get_lifeSkills().getFoods() != null && user_1.get_lifeSkills().getFoods().size() > 0) {
                ((TextView) view.findViewById(R.id.textFood)).setText(getValueToDisplay(
                        user_1.get_lifeSkills().getFoods().get(0)));
            } else {
                ((TextView) view.findViewById(R.id.textFood)).setText("-");
            }
            // Clearing happens before the size check, so a list that shrank to one element still
            // loses its earlier extra rows.
            TableLayout tableLayoutFood = view.findViewById(R.id.tableLayoutFood);
            int countTableLayoutFood = tableLayoutFood.getChildCount();

            for (int i = countTableLayoutFood - 1; i > 0; i--) {
                tableLayoutFood.removeViewAt(i);
            }

            // Added food rows reopen the food editor, which also receives the user's gender.
            if (user_1.get_lifeSkills().getFoods() != null && user_1.get_lifeSkills().getFoods().size() > 1) {
                View.OnClickListener callbackOnClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfosFragment.this.editFood(container);
                    }
                };
                addMoreLine(user_1.get_lifeSkills().getFoods(), tableLayoutFood, callbackOnClick);
            }
        }
        //user's love life
        if (user.get_loveLife() != null) {
            ((TextView) view.findViewById(R.id.textChildren)).setText(getValueToDisplay(
                    user_1.get_loveLife().getChildren()));
            // When loveLife is null, this whole love-life block is skipped and its rows keep
            // whatever text they had before. The same holds for the life-skills block above.
            if (user_1.get_loveLife().getLongtermRelationships() != null) {
                ((TextView) view.findViewById(R.id.textLongtermRelationships)).setText(getValueToDisplay(
                        user_1.get_loveLife().getLongtermRelationships()));
            } else {
                ((TextView) view.findViewById(R.id.textLongtermRelationships)).setText("-");
            }
            ((TextView) view.findViewById(R.id.textLongestRelation)).setText(getValueToDisplay(
                    user_1.get_loveLife().getLongestRelation()));
            ((TextView) view.findViewById(R.id.textSingleSince)).setText(getValueToDisplay(
                    user_1.get_loveLife().getSingleSince()));
            ((TextView) view.findViewById(R.id.textRelationType)).setText(getValueToDisplay(
                    user_1.get_loveLife().getRelationType()));
        }


        // Listeners are wired last, with the user already stored. Since this runs only from
        // populate, no handler can run against a user that has not loaded.
        setListener(container, view);
    }

    /**
     * Adds one TableRow to target for each element from index 1 on; element 0 is already shown in
     * the section's fixed row. A list of size 3 adds two rows, for elements 1 and 2, and a list of
     * size 0 or 1 adds none. Rows are added after whatever target already holds, so callers clear
     * old rows first.
     */
    private void addMoreLine(ArrayList<GenericElement> data, TableLayout target, View.OnClickListener callback) {
        for (int i = 1; i < data.size(); i++) {
            // Writes each extra value to the debug log as its row is built.
            Log.d(TAG, getValueToDisplay((data.get(i))));
            TableRow tableRow = new TableRow(context);
            // The row fills its parent. The top margin and the top padding both take 15 run
            // through ActivitiesHelper.dpToPx, so the space between added rows is the sum of the
            // two.
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.setMargins(0, ActivitiesHelper.dpToPx(15, context), 0, 0);
            tableRow.setPaddingRelative(0, ActivitiesHelper.dpToPx(15, context), 0, 0);
            tableRow.setLayoutParams(rowParams);
            TextView label = new TextView(context);
            // The label and value are measured at width 0 and share the leftover width 5 to 7 by
            // weight. The icon keeps a fixed 30 by 20 size, converted the same way, plus one
            // weight unit.
            TableRow.LayoutParams labelParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.weight = 5;
            label.setPadding(ActivitiesHelper.dpToPx(20, context), 0, 0, 0);
            label.setLayoutParams(labelParams);
            // The label text is left empty, so the value sits on the right of the row while the
            // section name appears only once, in the fixed row.
            label.setText("");
            tableRow.addView(label);
            TextView valueText = new TextView(context);
            TableRow.LayoutParams valueParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            valueParams.weight = 7;
            valueParams.column = 0;
            valueText.setLayoutParams(valueParams);
            // Missing elements or values show as "-", as in the fixed rows.
            valueText.setText(getValueToDisplay(data.get(i)));
            valueText.setTextColor(ContextCompat.getColor(context,R.color.waiter_pink_3));
            valueText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            // The value text and the edit icon share the caller's callback, so either one opens
            // the section editor. The empty label is not clickable.
            valueText.setOnClickListener(callback);
            tableRow.addView(valueText);
            ImageView edit = new ImageView(context);
            TableRow.LayoutParams editParams = new TableRow.LayoutParams();
            editParams.weight = 1;
            editParams.width = ActivitiesHelper.dpToPx(30, context);
            editParams.height = ActivitiesHelper.dpToPx(20, context);
            edit.setLayoutParams(editParams);
            edit.setImageResource(R.drawable.gestion_profil_modifier);
            edit.setOnClickListener(callback);
            tableRow.addView(edit);
            // The finished row goes after any existing children of the table.
            target.addView(tableRow);
        }
    }

    /**
     * Returns "-" when the element is missing or its value is null. An empty value string is
     * returned as it is.
     */
    private String getValueToDisplay(GenericElement value) {
        return value != null && value.getValue() != null ? value.getValue() : "-";
    }

    /**
     * Only null maps to "-". "" passes through unchanged, which is why populate checks for empty
     * city and country on its own.
     */
    private String getValueToDisplay(String value) {
        return value != null ? value : "-";
    }

    /************ Error handling *************************/
    private void sendErrorToFirebase(Exception e, String serverMessage) {
        // Attaches context to a non-fatal report: whether the id and token are set, as booleans
        // rather than their values, and the server message. Then it records the exception.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("isSetUserId", (userId != null));
        crashlytics.setCustomKey("isSetAccessToken", (access_token != null));
        crashlytics.setCustomKey("errorMessage", serverMessage);
        crashlytics.recordException(e);
    }

    private void showLoadingError() {
        // getString and the alert need an attached activity. A response that arrives after the
        // fragment has left its host stops here, without a dialog.
        if (getActivity() == null || getContext() == null || isDetached()) {
            return;
        }

        // While a retry dialog is showing, further failures are ignored, so several failed reloads
        // open only one dialog.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        String message = getString(R.string.hobby_loading_error);
        // The first callback retries and the second reveals the cover view. Both reset the dialog
        // field, so a later failure can open a new dialog.
        dialog = ErrorHandlerUtils.alert(getActivity(), message, v -> {
            // The reload hides the cover view again and is only queued here. Its result arrives
            // after the field is cleared, so a new failure can show a fresh dialog.
            loadUserInfos(userId, access_token);
            dialog = null;
        }, v -> {
            // view is null only if the fragment view was never created.
            if (view != null) {
                view.findViewById(R.id.cover_view).setVisibility(View.VISIBLE);
            }
            dialog = null;
        });
    }

}
