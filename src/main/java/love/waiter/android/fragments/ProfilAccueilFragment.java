/*
 * Builds the profile home screen: it inflates the layout, hooks up taps that open the profile,
 * info, criteria, premium and tips screens, and fetches the user's details to fill in the photo,
 * name, age, tips count, verification badge and premium button. onCreateView and each onResume
 * call loadUserInfos. Its callback sets isVip and tipsNumber, which the coins tap reads. It also
 * attaches the photo, parameters and badge listeners, which need the fetched user. The context
 * field set in onAttach must exist before onCreateView, which uses it for fonts and intents. A
 * failed request restarts the app at SplashScreen.
 */
package love.waiter.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.hdodenhof.circleimageview.CircleImageView;

import love.waiter.android.InfosActivity;
import love.waiter.android.MyApplication;
import love.waiter.android.MyCriteria;
import love.waiter.android.MyParameters;
import love.waiter.android.R;
import love.waiter.android.SplashScreen;
import love.waiter.android.activities.SubscriptionPlan;
import love.waiter.android.activities.TipsAdvantages;
import love.waiter.android.activities.infos.PhotosEditActivity;
import love.waiter.android.activities.infos.Profil;
import love.waiter.android.activities.selfie.SelfieStep1;
import love.waiter.android.activities.tuto.SelfieTutoPre;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.common.utils.DateUtils;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.customView.CurvedShape;
import love.waiter.android.dialogs.PremiumDialog;
import love.waiter.android.dto.User;
import love.waiter.android.services.WaiterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfilAccueilFragment extends Fragment implements PremiumDialog.PremiumDialogListener {
    /**
     * Used both as the log tag and as the "referer" extra sent to MyCriteria.
     */
    private static final String TAG = "ProfilAccueilFragment";
    /**
     * Set in onAttach and used in place of getActivity() for fonts, strings, intents and Glide.
     */
    private Context context;
    /**
     * Codes matched against the server's verified value; 2 and 4 are both shown as a verified
     * profile, and 0 and 3 both allow the selfie flow.
     */
    public static final Integer VERIFICATION_BADGE_NON_VERIFIED = 0;
    public static final Integer VERIFICATION_BADGE_IN_PROGRESS = 1;
    public static final Integer VERIFICATION_BADGE_VERIFIED = 2;
    public static final Integer VERIFICATION_BADGE_REFUSED = 3;
    public static final Integer VERIFICATION_BADGE_REVERIFICATION = 4;
    /**
     * Last tips count read from the server, or 0 when the count is null or not positive; passed to
     * PremiumDialog or TipsAdvantages.
     */
    private int tipsNumber;

    /**
     * Keeps the post-selfie dialog in onResume to one showing per fragment instance, since the
     * activity intent's didSelfie extra stays true across resumes.
     */
    private boolean didShowDialog;

    /**
     * Request codes passed to startActivityForResult for the selfie step and the criteria screen.
     */
    public static final Integer LAUNCH_SELFIE_STEP1 = 30;
    public static final Integer CRITERIA_UPDATE = 15;

    /**
     * Shared client used for the OneSignal update request in loadUserInfos.
     */
    final WaiterService client = WaiterApi.getInstance().getClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stays null until the first successful details response, so coins taps before then do
     * nothing.
     */
    private Boolean isVip;
    /**
     * Root view, kept so the asynchronous callbacks can look up and update its children.
     */
    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not applied from the
        // container.
        v = inflater.inflate(R.layout.profil_accueil, null);
        TextView firstname = v.findViewById(R.id.firstname);
        // Relies on context already set by onAttach; the same font asset is loaded again for each
        // view.
        firstname.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/quenda_medium.otf"));
        TextView age = v.findViewById(R.id.Age);
        age.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/quenda_medium.otf"));

        // The icon, the label and the profile image all open Profil with myProfile set to true.
        v.findViewById(R.id.iconProfil).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, Profil.class);
                i.putExtra("myProfile", true);
                startActivity(i);
            }
        });
        TextView viewProfile = v.findViewById(R.id.viewProfile);
        viewProfile.setPadding(0, 10, 0, 0);
        viewProfile.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/euphemia.ttf"));
        viewProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, Profil.class);
                i.putExtra("myProfile", true);
                startActivity(i);
            }
        });
        // The lambda parameter v shadows the root view field inside this listener.
        v.findViewById(R.id.become_premium).setOnClickListener(v -> startActivity(new Intent(context, SubscriptionPlan.class)));
        v.findViewById(R.id.iconInfos).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(context, InfosActivity.class));
            }
        });
        TextView myInfos = v.findViewById(R.id.myInfos);
        myInfos.setPadding(0, 10, 0, 0);
        myInfos.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/euphemia.ttf"));
        myInfos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(context, InfosActivity.class));
            }
        });

        // Only styled here; its tap listener is attached after the user details arrive, so taps
        // before that do nothing.
        TextView myPhotos = v.findViewById(R.id.myPhotos);
        myPhotos.setPadding(0, 10, 0, 0);
        myPhotos.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/euphemia.ttf"));


        // Both the criteria icon and its label launch MyCriteria for a result under
        // CRITERIA_UPDATE.
        v.findViewById(R.id.iconCriteria).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, MyCriteria.class);
                i.putExtra("referer", TAG);
                startActivityForResult(i,CRITERIA_UPDATE);

            }
        });
        TextView myCriteria = v.findViewById(R.id.myCriteria);
        myCriteria.setPadding(0, 10, 0, 0);
        myCriteria.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/euphemia.ttf"));
        myCriteria.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, MyCriteria.class);
                i.putExtra("referer", TAG);
                startActivityForResult(i,CRITERIA_UPDATE);

            }
        });
        // Does nothing while isVip is null; a VIP user gets a PremiumDialog reporting back to this
        // fragment, others go to TipsAdvantages with the current tips count.
        v.findViewById(R.id.coins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVip!=null) {
                    if (isVip) {
                        PremiumDialog pd = new PremiumDialog(getActivity(), tipsNumber, isVip);
                        pd.setListener(ProfilAccueilFragment.this);
                        pd.show();
                    } else {
                        Intent i = new Intent(context, TipsAdvantages.class);
                        i.putExtra("availableTips", tipsNumber);
                        startActivity(i);
                    }

                }
            }
        });

        v.findViewById(R.id.profile_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, Profil.class);
                i.putExtra("myProfile", true);
                startActivity(i);
            }
        });

        TopBarFragment f = (TopBarFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.topbar);

        CircleImageView c = v.findViewById(R.id.profile_image);

        // The listener removes itself on the first layout pass, so the window positions of the
        // image and the curve are read only once.
        c.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        c.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int[] location = new int[2];
                        c.getLocationInWindow(location);
                        CurvedShape curve = v.findViewById(R.id.curvedShape);
                        int[] curveLocation = new int[2];
                        curve.getLocationInWindow(curveLocation);
                    }
                });
        // The user id and token come from the application object; on first display onResume
        // fetches again as well, so two detail requests are sent.
        String userId = ((MyApplication) getActivity().getApplication()).getCurrentUserId();
        String access_token = ((MyApplication) getActivity().getApplication()).getAccessToken();
        loadUserInfos(userId, access_token);

        return v;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shown when the hosting activity was started with didSelfie true, and at most once
        // because didShowDialog is set before show().
        if (getActivity().getIntent().getBooleanExtra("didSelfie", false) && !didShowDialog) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.alert_dialog_badge_verification);
            // Width is 80% of the screen, truncated by the cast: a 1080 px screen gives 864 px;
            // height wraps the content.
            dialog.getWindow().setLayout((int) (ActivitiesHelper.getScreenWidth(getActivity()) * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView txtMessage = dialog.findViewById(R.id.textView);
            txtMessage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/DroidSans.ttf"));
            txtMessage.setText(context.getString(R.string.our_team_will_check));
            txtMessage.setTextColor(getResources().getColor(R.color.waiter_black));

            // A transparent window background lets only the dialog layout's own shape show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            didShowDialog=true;
            dialog.show();
        }
        // Reloads on every resume, so coming back from the edit, criteria or selfie screens shows
        // fresh data.
        String userId = ((MyApplication) getActivity().getApplication()).getCurrentUserId();
        String access_token = ((MyApplication) getActivity().getApplication()).getAccessToken();
        loadUserInfos(userId, access_token);
    }

    /**
     * Sends the OneSignal update first, then asks for the user's details with a JSON field filter,
     * the token and the device language code; all screen updates happen in the callback.
     */
    private void loadUserInfos(String userId, String access_token) {
        ActivitiesHelper.oneSignalUpdateRequest(client, userId, access_token);
        final WaiterService client_2 = WaiterApi.getInstance().getClient();
        final JsonObject jsonFieldsObject = new JsonObject();
        JsonArray jsonFields = new JsonArray();
        jsonFields.add("id");
        jsonFields.add("tips");
        jsonFields.add("_details");
        jsonFields.add("verified");
        jsonFields.add("uploadsList");
        jsonFields.add("device");
        jsonFields.add("vipOptions");

        // The filter sent is the string
        // {"fields":["id","tips","_details","verified","uploadsList","device","vipOptions"]}.
        jsonFieldsObject.add("fields", jsonFields);

        Call<User> serviceCall = client_2.userDetails(userId, jsonFieldsObject.toString(), access_token, LocaleUtils.getLanguageCode(context.getResources()));
        serviceCall.enqueue(new Callback<User>() {
            public void onResponse(Call<User> call, Response<User> response) {
                // Null for an unsuccessful response or an empty successful one; the two cases are
                // told apart in the else branch.
                User user = response.body();
                // View lookups and the context are used below, so the result is applied only while
                // the fragment is attached.
                if (user != null && isAdded()) {
                    // Copies the fetched uploadsList into the uploads before getMainPhoto and
                    // hasValidOrPendingUpload are used below.
                    user.setUploads(user.getUploadsList());
                    CircleImageView userImage = v.findViewById(R.id.profile_image);
                    // The main photo path is appended to the media host; Glide shows the
                    // placeholder while loading and uses the application context, so the load
                    // follows the app's lifecycle.
                    Glide.with(context.getApplicationContext()).load("https://media.example" + user.getMainPhoto(true, null)).placeholder(R.drawable.profil_without_photo_woman_background).into(userImage);
                    // A positive count shows as such, singular only for 1: 1 gives "1 tip", 3
                    // gives "3 tips". A null or zero count shows no tips.
                    if (user.getTips() != null && user.getTips() > 0) {
                        // Stored for the coins tap: a count of 3 gives tipsNumber 3 and the label
                        // "3 tips".
                        tipsNumber = user.getTips();
                        if (user.getTips() != null && user.getTips() > 1) {
                            ((TextView) v.findViewById(R.id.tipsQty)).setText(user.getTips() + " tips");
                        } else {
                            ((TextView) v.findViewById(R.id.tipsQty)).setText(user.getTips() + " tip");
                        }
                    } else {
                        // A null or zero count resets tipsNumber, so a stale value from an earlier
                        // response is not passed on.
                        tipsNumber = 0;
                        ((TextView) v.findViewById(R.id.tipsQty)).setText(R.string.no_tips);
                    }
                    ((TextView) v.findViewById(R.id.firstname)).setText(user.get_details().getFirstname() + " . ");
                    ((TextView) v.findViewById(R.id.Age)).setText(DateUtils.getYears(user.get_details().getDob()) + " " + context.getString(R.string.years));

                    // Codes 0 and 3, or any other value, leave the badge text and image as the
                    // layout defines them; only the in-progress and verified cases change them.
                    TextView badgeVerified = v.findViewById(R.id.badge_verified);
                    ImageView badgeVerifiedImage = v.findViewById(R.id.badge_verified_image);
                    if (user.getVerified() == VERIFICATION_BADGE_IN_PROGRESS) {
                        badgeVerified.setText(context.getString(R.string.checking_in_progress));
                        badgeVerified.setTypeface(badgeVerified.getTypeface(), Typeface.ITALIC);
                        badgeVerifiedImage.setVisibility(View.GONE);
                    } else if (user.getVerified() == VERIFICATION_BADGE_VERIFIED || user.getVerified() == VERIFICATION_BADGE_REVERIFICATION) {
                        badgeVerified.setText(context.getString(R.string.verified_profile));
                        badgeVerifiedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.verification_profil_badge_fiche_profil_valide));
                    }
                    // The badge row becomes visible whatever the code, including the cases that
                    // change nothing above.
                    v.findViewById(R.id.badge_verified_layout).setVisibility(View.VISIBLE);

                    // Setting isVip here enables the coins tap; non-VIP users see the
                    // become-premium button, VIP users have it hidden.
                    isVip = user.getVip();
                    if (!isVip) {
                        v.findViewById(R.id.become_premium).setVisibility(View.VISIBLE);
                    } else {
                        CircleImageView profile_image = v.findViewById(R.id.profile_image);
                        v.findViewById(R.id.become_premium).setVisibility(View.GONE);
                    }
                    // The first tap while the stored flag is "0" (also the default) sets it to "1"
                    // and opens the selfie tutorial; later taps go straight to PhotosEditActivity.
                    v.findViewById(R.id.iconPhotos).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            SettingsStorage settingsStorage = SettingsStorage.getInstance(context);
                            if (settingsStorage.getAlreadyBeenInPhotoEdityActivity("0").equals("0")) {
                                settingsStorage.setAlreadyBeenInPhotoEdityActivity("1");
                                openTuto(user.get_details().getGender(), user.get_details().getLookingFor(), user.hasValidOrPendingUpload());
                            } else {
                                Intent i = new Intent(context, PhotosEditActivity.class);
                                i.putExtra("hasUploads", user.hasValidOrPendingUpload());
                                startActivity(i);
                            }
                        }
                    });

                    // The selfie-link extras are added only for a non-verified or refused user who
                    // has a valid or pending upload; otherwise MyParameters opens with no extras.
                    v.findViewById(R.id.iconParameters).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(context, MyParameters.class);
                            if ((user.getVerified() == VERIFICATION_BADGE_NON_VERIFIED || user.getVerified() == VERIFICATION_BADGE_REFUSED) && user.hasValidOrPendingUpload()) {
                                i.putExtra("photoUrl", user.getMainPhoto(true, null));
                                i.putExtra("firstname", user.get_details().getFirstname());
                                i.putExtra("userId", user.getId());
                                i.putExtra("shouldShowSelfieLink", true);
                            }
                            startActivity(i);
                        }
                    });
                    // The parameters label repeats the icon's behaviour, so both must be changed
                    // together.
                    TextView parameters = v.findViewById(R.id.parameters);
                    parameters.setPadding(0, 10, 0, 0);
                    parameters.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/euphemia.ttf"));
                    parameters.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(context, MyParameters.class);
                            if ((user.getVerified() == VERIFICATION_BADGE_NON_VERIFIED || user.getVerified() == VERIFICATION_BADGE_REFUSED) && user.hasValidOrPendingUpload()) {
                                i.putExtra("photoUrl", user.getMainPhoto(true, null));
                                i.putExtra("firstname", user.get_details().getFirstname());
                                i.putExtra("userId", user.getId());
                                i.putExtra("shouldShowSelfieLink", true);
                            }
                            startActivity(i);
                        }
                    });

                    // The myPhotos label repeats the iconPhotos flow, sharing the same stored
                    // tutorial flag.
                    v.findViewById(R.id.myPhotos).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            SettingsStorage settingsStorage = SettingsStorage.getInstance(context);
                            if (settingsStorage.getAlreadyBeenInPhotoEdityActivity("0").equals("0")) {
                                settingsStorage.setAlreadyBeenInPhotoEdityActivity("1");
                                openTuto(user.get_details().getGender(), user.get_details().getLookingFor(), user.hasValidOrPendingUpload());
                            } else {
                                Intent i = new Intent(context, PhotosEditActivity.class);
                                i.putExtra("hasUploads", user.hasValidOrPendingUpload());
                                startActivity(i);
                            }
                        }
                    });

                    // Both the badge row and the badge text open the verification flow for the
                    // user fetched in this response.
                    v.findViewById(R.id.badge_verified_layout).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            buttonVerificationAction(user);
                        }
                    });

                    v.findViewById(R.id.badge_verified).setOnClickListener(v -> buttonVerificationAction(user));
                } else if (isAdded() && response.isSuccessful()) {
                    // An empty answer while the fragment is shown is asked again; an error answer,
                    // or an answer after the fragment left, is dropped.
                    loadUserInfos(userId, access_token);
                }
            }

            // Runs on network or conversion failure: logs it and restarts at SplashScreen.
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
                Log.e(TAG, "ERROR GETTING UserDetails");
                Context appContext;
                // Falls back to the application context when the fragment is detached;
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
                // context.
                if (getActivity() == null) {
                    appContext = MyApplication.getInstance().getApplicationContext();
                } else {
                    appContext = getActivity();
                }
                Intent i = new Intent(appContext, SplashScreen.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(i);
            }
        });
    }

    /**
     * Builds the badge dialog, then chooses its message from the verified code and whether the
     * user has a valid or pending upload. A non-verified or refused user with an upload skips the
     * dialog entirely and is sent to SelfieStep1 for a result. Any code outside 0 to 4 shows the
     * dialog with the layout's default text.
     */
    private void buttonVerificationAction(User user) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.alert_dialog_badge_verification);
        dialog.getWindow().setLayout((int) (ActivitiesHelper.getScreenWidth(getActivity()) * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView txtMessage = dialog.findViewById(R.id.textView);
        txtMessage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/DroidSans.ttf"));
        txtMessage.setTextColor(getResources().getColor(R.color.waiter_black));
        if (user.getVerified() == VERIFICATION_BADGE_NON_VERIFIED ||  user.getVerified() == VERIFICATION_BADGE_REFUSED) {
            if (user.hasValidOrPendingUpload()) {
                Intent i = new Intent(context, SelfieStep1.class);
                i.putExtra("photoUrl", user.getMainPhoto(true, null));
                i.putExtra("firstname", user.get_details().getFirstname());
                i.putExtra("userId", user.getId());
                i.putExtra("shouldShowSelfieLink", true);
                startActivityForResult(i, LAUNCH_SELFIE_STEP1);
                // Returning here means the prepared dialog is never shown.
                return;
            } else {
                txtMessage.setText(context.getString(R.string.to_certify_your_profil));
            }
        } else if (user.getVerified() == VERIFICATION_BADGE_IN_PROGRESS) {
            if (user.hasValidOrPendingUpload()) {
                txtMessage.setText(context.getString(R.string.our_team_will_check));
            } else {
                txtMessage.setText(context.getString(R.string.you_dont_have_profil_pic));
            }
        } else if (user.getVerified() == VERIFICATION_BADGE_VERIFIED || user.getVerified() == VERIFICATION_BADGE_REVERIFICATION) {
            if (user.hasValidOrPendingUpload()) {
                // The icon and title appear only for a verified user with an upload, whose message
                // is also shown in pink.
                dialog.findViewById(R.id.icone).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.title).setVisibility(View.VISIBLE);
                txtMessage.setText(context.getString(R.string.your_selfie_ok));
                txtMessage.setTextColor(getResources().getColor(R.color.waiter_pink_4));
            } else {
                txtMessage.setText(context.getString(R.string.your_selfie_nok));
            }
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the selfie tutorial, passing the user's gender, the gender they look for and whether
     * they already have an upload.
     */
    private void openTuto(String gender, String lookingFor, boolean hasUploads) {
        Intent i = new Intent(context, SelfieTutoPre.class);
        i.putExtra("gender", gender);
        i.putExtra("lookingFor", lookingFor);
        i.putExtra("hasUploads", hasUploads);
        startActivity(i);
    }
}
