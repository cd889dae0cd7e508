package love.waiter.android.activities.infos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.wefika.flowlayout.FlowLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import love.waiter.android.ChooseResult;
import love.waiter.android.InfosActivity;
import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.activities.hobbies.MyHobbiesEdit;
import love.waiter.android.activities.tuto.SelfieTutoPre;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.common.utils.DateUtils;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.customView.SliderWithGradientProgressBar;
import love.waiter.android.dialogs.PremiumDialog;
import love.waiter.android.dialogs.UserReportDialog;
import love.waiter.android.dto.ChooseResponse;
import love.waiter.android.dto.Country;
import love.waiter.android.dto.GenericElement;
import love.waiter.android.dto.Hobby;
import love.waiter.android.dto.Upload;
import love.waiter.android.dto.User;
import love.waiter.android.dto.UserCountries;
import love.waiter.android.dto.UserCountry;
import love.waiter.android.dto.UserIdAndDate;
import love.waiter.android.fragments.suggestions.ChoicePageModel;
import love.waiter.android.services.WaiterService;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives the chosen report reason through onReportValueSelected and registers itself as listener
 * on the PremiumDialog it opens in chooseSecondChance.
 */
public class Profil extends AppCompatActivity implements UserReportDialog.UserReportDialogListener, PremiumDialog.PremiumDialogListener {
    private ScrollView scrollView;

    private static final String TAG = Profil.class.getSimpleName();
    /**
     * Shared service client, taken from the WaiterApi singleton when the activity object is built;
     * the choose, report and delete-match calls use it, while some methods fetch their own local
     * client from the same singleton.
     */
    WaiterService client = WaiterApi.getInstance().getClient();
    /**
     * Root view, inflated once in onCreate and reused for the whole life of the activity; every
     * lookup goes through it, so each reload in onResume updates the same views instead of
     * inflating new ones.
     */
    private View v;
    private SliderLayout sliderShow;
    private String profileId;
    private Boolean daily;
    private boolean secondChance;
    /**
     * Holds -1 when the caller passed no "remainingDays" extra. The sendAMessage handler uses -1
     * to choose between going back and returning RESULT_OK with the user id, and only values above
     * 0 show the counter.
     */
    private int remainingDays;
    private boolean myProfile;
    private Intent intent;
    private String from;
    /**
     * The same view as the local chooseButton in onCreate, kept as a field so that populate can
     * restyle and rebind it and the failure callback in saveChoosenProfile can enable it again.
     */
    private View mChooseButton;
    private Boolean isLikeur, showLikeurPopup;
    private Boolean showMessageBeforeMatchPopup;
    /**
     * Stays false until populate finds a message on the loaded user; it decides whether the No
     * button shows and which text its dialog uses, which is why setNoProceedButton runs a second
     * time after populate sets it.
     */
    private boolean hasSentMessage;
    /**
     * Copied from the loaded user's details in populate; openTuto passes them on directly,
     * together with hasUploads, when all three are set, and fetches the current user otherwise.
     */
    private String lookingFor, gender;
    /**
     * Returned to the calling screen under the same key in every VIEW_PROFILE result; it becomes
     * true once a choice, a removal or an early exit on a bad load has happened.
     */
    private Boolean needUpdateOnResume = false;
    /**
     * isMyProfileFemale is true only when the loaded user's lookingFor equals "F" and is handed to
     * UserReportDialog. hasUploads stays null until populate runs, which openTuto checks for.
     * isVip is filled from the current user in chooseSecondChance.
     */
    private Boolean isMyProfileFemale = false, hasUploads, isVip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();
        v = getLayoutInflater().inflate(R.layout.profil, null);
        // The viewed user's id. Several handlers read the same "userId" extra again from the
        // intent instead of this field, so both always hold the same value.
        profileId = intent.getStringExtra("userId");
        daily = intent.getBooleanExtra("daily", false);
        remainingDays = intent.getIntExtra("remainingDays", -1);
        myProfile = intent.getBooleanExtra("myProfile", false);
        from = intent.getStringExtra("from");
        TextView chooseButton = v.findViewById(R.id.chooseButton);
        mChooseButton = chooseButton;
        // Read from the "2ndChance" extra. saveChoosenProfile reads that extra again to fill the
        // secondChance field of its request body, so the flag here and the request always agree.
        secondChance = intent.getBooleanExtra("2ndChance", false);
        Boolean isMatch = intent.getBooleanExtra("isMatch", false);
        showLikeurPopup = intent.getBooleanExtra("showLikeurPopup", false);
        isLikeur = intent.getBooleanExtra("isLikeur", false);
        showMessageBeforeMatchPopup = intent.getBooleanExtra("showMessageBeforeMatchPopup", false);
        // True when the viewed user has started a conversation before any match; it shows the
        // message button like a match does, but without the delete-match option.
        Boolean messageBeforeMatch = getIntent().getBooleanExtra("messageBeforeMatch", false);

        scrollView = v.findViewById(R.id.scrollview);
        // The window is laid out behind the status bar (see the system UI flags below), so the
        // scroll view gets a top padding equal to the status bar height to keep its content out
        // from under the bar.
        scrollView.setPadding(scrollView.getPaddingLeft(), getStatusBarHeight(), scrollView.getPaddingRight(), scrollView.getPaddingBottom());
        setTypeFaces();
        // setBitmap reads showLikeurPopup and isLikeur, so it must run after those fields are read
        // from the intent above, or the choose button would keep the heart icon.
        setBitmap();
        if (!myProfile) {
            v.findViewById(R.id.choiceButtons).setVisibility(View.VISIBLE);

            // For a match or a message before match, messaging replaces choosing: the choose
            // button is hidden and the message button shown, and delete-match is offered only for
            // a real match.
            if (isMatch || messageBeforeMatch) {
                v.findViewById(R.id.chooseButton).setVisibility(View.GONE);
                v.findViewById(R.id.sendAMessage).setVisibility(View.VISIBLE);
                if (!messageBeforeMatch) {
                    v.findViewById(R.id.deleteMatch).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.deleteMatch).setVisibility(View.GONE);
                }

                v.findViewById(R.id.sendAMessage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A remainingDays extra means the caller wants the chosen user's id back
                        // with RESULT_OK so it can open the conversation; without the extra the
                        // click behaves like Back and returns the VIEW_PROFILE result.
                        if (remainingDays != -1) {
                            Intent i = new Intent();
                            i.putExtra("userId", profileId);
                            setResult(Activity.RESULT_OK, i);
                            finish();
                        } else {
                            onBackPressed();
                        }
                    }
                });
                v.findViewById(R.id.deleteMatch).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDeleteMatch(Profil.this);
                    }
                });
            } else {
                // No match yet: only the choose button of the three action buttons is shown, and
                // its behaviour depends on whether this is a second chance.
                v.findViewById(R.id.chooseButton).setVisibility(View.VISIBLE);
                v.findViewById(R.id.sendAMessage).setVisibility(View.GONE);
                v.findViewById(R.id.deleteMatch).setVisibility(View.GONE);

                // In second-chance mode the choose button goes through chooseSecondChance, which
                // checks the current user's tips first and either sends a paid choice or opens the
                // premium dialog.
                if (secondChance) {
                    v.findViewById(R.id.sendMessageBeforeMatch).setVisibility(View.GONE);
                    v.findViewById(R.id.sendMessageBeforeMatch).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "Send Message Before Match");
                            chooseSecondChance();
                        }
                    });
                    // The black background marks the second-chance variant of the choose button;
                    // populate gives the button the same background when the viewed user has sent
                    // a message.
                    mChooseButton.setBackgroundResource(R.drawable.rounded_black_bg);
                    chooseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chooseSecondChance();
                        }
                    });
                } else {
                    chooseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button is disabled at once so a second tap cannot send a second
                            // choose request while the first is pending; only the network failure
                            // callback in saveChoosenProfile enables it again.
                            chooseButton.setEnabled(false);
                            // A normal choice is free, so the price sent is 0; with price 0
                            // saveChoosenProfile also clears the task before opening the result
                            // screen.
                            saveChoosenProfile(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken(), intent.getStringExtra("userId"), 0);
                        }
                    });
                }
            }


            // Counter for the days left. For example 1 shows the singular string, 3 fills the
            // plural string with 3, and 0 or the -1 default hides the view.
            if (remainingDays > 0) {
                TextView remainingDaysText = v.findViewById(R.id.remainingDays);
                remainingDaysText.setVisibility(View.VISIBLE);
                if (remainingDays == 1) {
                    // singular
                    remainingDaysText.setText(R.string.messaging_chosen_profiles_remaining_one_day);
                } else {
                    //  plural
                    remainingDaysText.setText(getString(R.string.messaging_chosen_profiles_remaining_days, remainingDays));
                }
            } else {
                v.findViewById(R.id.remainingDays).setVisibility(View.GONE);
            }

        }

        // At this point hasSentMessage is still false because no user has been loaded; populate
        // calls this again once the message state is known, and that second call sets the final
        // visibility and listener.
        setNoProceedButton(secondChance); // take care of the "No" button display and behaviour
        // Add link to edit photo
        if (myProfile) {
            v.findViewById(R.id.profile_modif_infos_photo).setVisibility(View.VISIBLE);
            // Wrapped in OnOneClickListener so that quick repeated taps on the edit link open only
            // one dialog.
            v.findViewById(R.id.profile_modif_infos_photo).setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    alert(Profil.this);
                }
            });


            v.findViewById(R.id.buttonAddInfos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent iconpage = new Intent(Profil.this, InfosActivity.class);
                    Profil.this.startActivity(iconpage);
                }
            });
        } else {
            v.findViewById(R.id.buttonAddInfos).setVisibility(View.GONE);
            v.findViewById(R.id.personalityQuestion).setVisibility(View.GONE);
            v.findViewById(R.id.hobbyQuestion).setVisibility(View.GONE);
            // Rating is offered only on other users' profiles; each star sends its own rank from 1
            // to 5 through rateProfile, and the stars are redrawn only once the server accepts the
            // rating.
            v.findViewById(R.id.linearLayoutNotation).setVisibility(View.VISIBLE);
            v.findViewById(R.id.etoile_1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateProfile(1);
                }
            });

            v.findViewById(R.id.etoile_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateProfile(2);
                }
            });

            v.findViewById(R.id.etoile_3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateProfile(3);
                }
            });

            v.findViewById(R.id.etoile_4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateProfile(4);
                }
            });

            v.findViewById(R.id.etoile_5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateProfile(5);
                }
            });

            //Add Like inter
            if (showLikeurPopup) {
                // The like text is shown for the likeur case only, while the pastille below is
                // shown for either popup flag.
                v.findViewById(R.id.textLikeInter).setVisibility(View.VISIBLE);
            }

            //Add Pastille
            if (showLikeurPopup || showMessageBeforeMatchPopup) {
                v.findViewById(R.id.pastille).setVisibility(View.VISIBLE);
            }
        }

        // Close button
        final ImageView btnClose = v.findViewById(R.id.cross_close);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }

        });


        // The status bar colour is set by ActivitiesHelper, which needs the window to draw the
        // system bar backgrounds; the layout-fullscreen flag lets content run under the bar, which
        // the padding set earlier makes up for.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);

        // Changes the status bar colour with the scroll position: black while the top photo is
        // still on screen and pink once the user has scrolled past it.
        v.findViewById(R.id.scrollview).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY(); // For ScrollView
                // onResume gives the slider a height equal to the screen width, so the scroll
                // view's width serves as the slider's bottom edge. For example, with a width of
                // 1080 px a scrollY of 1100 turns the bar pink and 900 keeps it black.
                int threshold = (scrollView.getWidth());

                // When the no-photo view is shown instead of the slider, its own height is the
                // threshold.
                if (v.findViewById(R.id.no_photo).getVisibility() == View.VISIBLE) {
                    threshold = v.findViewById(R.id.no_photo).getHeight();
                }
                if (threshold <= scrollY) {
                    ActivitiesHelper.setStatusBarColor(Profil.this, R.color.waiter_pink_4);
                } else {
                    ActivitiesHelper.setStatusBarColor(Profil.this, R.color.waiter_black);
                }
            }
        });

        // The likeur popup wins when both flags are set. It passes null, so the dialog keeps its
        // layout's default text, while the message-before-match case replaces it with its own
        // string.
        if (showLikeurPopup) {
            showPopup(null);
        } else if (showMessageBeforeMatchPopup) {
            showPopup(getString(R.string.like_inter_with_message_popup_text));
        }

    }

    /**
     * Fetches the current user's details with no include filter to read the tips count and the VIP
     * flag. A positive tips count sends a choice with price 1 and sets needUpdateOnResume; a count
     * of 0 or null opens PremiumDialog with this activity as listener.
     */
    private void chooseSecondChance() {
        client.userDetails((((MyApplication) getApplication()).getCurrentUserId()), null, ((MyApplication) getApplication()).getAccessToken(), LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    getResources();
                    Integer p = 0;

                    if (response.body() != null) {
                        isVip = response.body().getVip();
                    }

                    // For example, tips 3 sends the paid choice request, while tips 0 or a null
                    // value opens the premium dialog instead.
                    if (response.body().getTips() != null && response.body().getTips() > 0) {
                        needUpdateOnResume = true;
                        saveChoosenProfile(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken(), intent.getStringExtra("userId"), 1);
                    } else {
                        PremiumDialog d = new PremiumDialog(Profil.this, response.body() != null ? response.body().getTips() : 0, 0, response.body().getVip(), profileId, showLikeurPopup, isLikeur);
                        d.setListener(Profil.this);
                        // A failure to show the dialog is only printed, so the screen stays as it
                        // was.
                        try {
                            d.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        String errorBody = null;
                        // The error body is parsed as JSON only to log it; a body that cannot be
                        // read or parsed lands in the catch and is printed.
                        errorBody = response.errorBody().string();
                        JSONObject jObjError = null;

                        jObjError = new JSONObject(errorBody);
                        Log.d(TAG, jObjError.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }


    /**
     * Information dialog that cannot be closed by tapping outside, 80 % of the screen width wide
     * and with a transparent window background so the layout's own rounded shape shows; a null
     * message keeps the layout's default text.
     */
    private void showPopup(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.alert_dialog_infolikeur);
        dialog.getWindow().setLayout((int) (ActivitiesHelper.getScreenWidth(this) * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        TextView contentTxt = dialog.findViewById(R.id.textView16);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/DroidSans.ttf");
        contentTxt.setTypeface(typeface);
        if (message != null) {
            contentTxt.setText(message);
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends the rating for the viewed user. On success the stars and phrase are redrawn with the
     * requested note, and the note sent back by the server is only logged. A reply without "note",
     * or any error, leaves the stars unchanged, and a network failure is ignored.
     */
    private void rateProfile(final int note) {
        WaiterApi.getInstance().getClient().rateProfile(((MyApplication) getApplication()).getCurrentUserId(), profileId, note, ((MyApplication) getApplication()).getAccessToken()).enqueue((new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    JSONObject jObjError = null;
                    try {
                        jObjError = new JSONObject(response.body().string());
                        Integer noteResponse = jObjError.getInt("note");
                        Log.d(TAG, "noteResponse=" + noteResponse);
                        setNote(note);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        Log.d(TAG, jObjError.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "rateProfile ERROR");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        }));
    }

    /**
     * Draws the rating on the five star images and sets the phrase under them. For example note 3
     * makes stars 1 to 3 active and stars 4 and 5 grey; note 0 greys all five.
     */
    private void setNote(int note) {
        int[] etoilesArray = {R.id.etoile_1, R.id.etoile_2, R.id.etoile_3, R.id.etoile_4, R.id.etoile_5};

        for (int i = 0; i < 5; i++) {
            if (i < note) {
                ((ImageView) v.findViewById(etoilesArray[i])).setImageResource(R.drawable.notation_profil_etoile_active);
            } else {
                ((ImageView) v.findViewById(etoilesArray[i])).setImageResource(R.drawable.notation_profil_etoile_grise);
            }
        }
        String stringResultNote = "";

        // Each rating from 1 to 5 has its own phrase; any other value, such as 0 from the server,
        // leaves the phrase empty.
        switch (note) {
            case 1:
                stringResultNote = getString(R.string.text_rate_1);
                break;
            case 2:
                stringResultNote = getString(R.string.text_rate_2);
                break;
            case 3:
                stringResultNote = getString(R.string.text_rate_3);
                break;
            case 4:
                stringResultNote = getString(R.string.text_rate_4);
                break;
            case 5:
                stringResultNote = getString(R.string.text_rate_5);
                break;
            default:
                getResources().getString(R.string.rate_text_default);
                stringResultNote = "";
        }

        TextView textViewNotePhrase = v.findViewById(R.id.textViewRateText);
        textViewNotePhrase.setText(stringResultNote);
    }

    /**
     * Back always returns the VIEW_PROFILE result code with the current needUpdateOnResume value,
     * so the calling screen learns whether it must refresh the list.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("needUpdateOnResume", needUpdateOnResume);
        setResult(ChoicePageModel.VIEW_PROFILE, returnIntent);
        finish();
    }

    /**
     * Sets up the No button. It opens a confirmation dialog whose text depends on hasSentMessage,
     * and confirming removes the profile through removeFromViewedList. Each call replaces the
     * previous listener and works out the visibility again from the current flags.
     */
    private void setNoProceedButton(Boolean secondChance) {
        final Button btn = v.findViewById(R.id.noProceed);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(Profil.this);
                dialog.setContentView(R.layout.alert_dialog_removefromlist);
                dialog.getWindow().setLayout((int) (ActivitiesHelper.getScreenWidth(Profil.this) * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
                TextView contentTxt = dialog.findViewById(R.id.textView);
                if (hasSentMessage)
                    contentTxt.setText(getString(R.string.will_disappear));
                else
                    contentTxt.setText(getString(R.string.he_gonna_disappear));

                ((TextView) dialog.findViewById(R.id.dialogButtonOK)).setText(getString(R.string.remove_profile_from_list));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The OK button is disabled for the rest of the request, so a second tap
                        // cannot send a second delete; the flag is set in the same click, and the
                        // result built in removeFromViewedList's success path reads it.
                        dialog.findViewById(R.id.dialogButtonOK).setEnabled(false);
                        removeFromViewedList(dialog);
                        needUpdateOnResume = true;
                    }
                });

                Button cancel = dialog.findViewById(R.id.dialogButtonCancel);
                cancel.setText(getString(R.string.cancel));
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // The No button appears only for second-chance profiles, likeurs and users who sent a
        // message; on a plain profile it stays hidden.
        if (secondChance || showLikeurPopup || hasSentMessage || isLikeur) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Puts small right-hand icons on the action buttons: a bubble on both message buttons and a
     * heart on the choose button, each scaled to 23 by 20 dp and passed through
     * ActivitiesHelper.compressBitmap.
     */
    private void setBitmap() {

        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.bubble)).getBitmap();
        bitmap = Bitmap.createScaledBitmap(bitmap, ActivitiesHelper.dpToPx(23, this), ActivitiesHelper.dpToPx(20, this), true);
        BitmapDrawable d = new BitmapDrawable(getResources(), ActivitiesHelper.compressBitmap(bitmap));

        ((Button) v.findViewById(R.id.sendAMessage)).setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        ((Button) v.findViewById(R.id.sendMessageBeforeMatch)).setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);


        Bitmap bitmapHeart = ((BitmapDrawable) getResources().getDrawable(R.drawable.coeur_white_hd)).getBitmap();
        bitmapHeart = Bitmap.createScaledBitmap(bitmapHeart, ActivitiesHelper.dpToPx(23, this), ActivitiesHelper.dpToPx(20, this), true);
        BitmapDrawable dHeart = new BitmapDrawable(getResources(), ActivitiesHelper.compressBitmap(bitmapHeart));

        ((Button) v.findViewById(R.id.chooseButton)).setCompoundDrawablesWithIntrinsicBounds(null, null, dHeart, null);


        // For a likeur the heart is replaced by the accept icon, with 20 dp of side padding so the
        // wider label and icon fit.
        if (showLikeurPopup || isLikeur) {
            Bitmap likeInterBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.picto_like_accept)).getBitmap();
            likeInterBitmap = Bitmap.createScaledBitmap(likeInterBitmap, ActivitiesHelper.dpToPx(23, this), ActivitiesHelper.dpToPx(20, this), true);
            BitmapDrawable dLikeInterBitmap = new BitmapDrawable(getResources(), ActivitiesHelper.compressBitmap(likeInterBitmap));
            ((Button) v.findViewById(R.id.chooseButton)).setCompoundDrawablesWithIntrinsicBounds(null, null, dLikeInterBitmap, null);
            v.findViewById(R.id.chooseButton).setPadding(ActivitiesHelper.dpToPx(20, this), 0, ActivitiesHelper.dpToPx(20, this), 0);
        }

    }

    /**
     * Applies the asset fonts to the name, age, section titles, personality line and prompt texts;
     * each call loads a new Typeface from the assets.
     */
    private void setTypeFaces() {
        ((TextView) v.findViewById(R.id.firstname)).setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/quenda_medium.otf")
        );
        ((TextView) v.findViewById(R.id.age)).setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/quenda_medium.otf")
        );
        ((TextView) v.findViewById(R.id.loisirs)).setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/elle_gabor_std_book.otf")
        );
        ((TextView) v.findViewById(R.id.sports)).setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/elle_gabor_std_book.otf")
        );
        ((TextView) v.findViewById(R.id.voyages)).setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/elle_gabor_std_book.otf")
        );
        ((TextView) v.findViewById(R.id.musique)).setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/elle_gabor_std_book.otf")
        );
        ((TextView) v.findViewById(R.id.textViewPersonality)).setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/droidserif_italic.ttf")
        );
        ((TextView)v.findViewById(R.id.buttonAddInfos)).setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/quenda_medium.otf")
        );
        ((TextView) v.findViewById(R.id.personalityQuestion)).setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/quenda_medium.otf")
        );
    }

    /**
     * Runs on every return to the screen. It clears the old tags and slides, reloads the user,
     * sizes the slider as a square and scrolls back to the top once the layout has been drawn.
     */
    @Override
    protected void onResume() {
        super.onResume();

        clearTags();
        String access_token = ((MyApplication) getApplication()).getAccessToken();
        String id = ((MyApplication) getApplication()).getCurrentUserId();

        final String userId;

        // Own profile shows the signed-in user; otherwise the "userId" extra is loaded.
        if (!myProfile) {
            userId = getIntent().getStringExtra("userId");
        } else userId = id;
        loadUserInfos(userId, access_token);

        // Reload the user infos once the device has been checked and updated
        ActivitiesHelper.checkAndUpdateUserDevice(this, id, access_token, new ActivitiesHelper.CheckAndUpdateUserDeviceCallback() {
            @Override
            public void onCompletion(boolean isUserDevicePresentInBackend) {
                if (isUserDevicePresentInBackend) {
                    loadUserInfos(userId, access_token);
                }
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sliderShow = v.findViewById(R.id.slider);
        // Height set to the screen width in pixels, so the photo area is square; the scroll
        // listener in onCreate relies on this for its colour threshold.
        RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.widthPixels);

        sliderShow.setLayoutParams(rel_btn);
        // Automatic cycling stays off, so the photos change only when the user swipes.
        sliderShow.stopAutoCycle();

        // The listener removes itself on its first call, so the jump to the top happens once per
        // resume and not on every later layout pass.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // back to top of scrview
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });

    }

    private void clearTags() {
        // This is to delete all the data that could have been loaded when the user comes back to the activity.
        FlowLayout tagsLayout = v.findViewById(R.id.tags);
        tagsLayout.removeAllViews();

        ((SliderLayout) v.findViewById(R.id.slider)).removeAllSliders();

    }

    /**
     * Requests the user with the hobby, country, sport, music and upload relations. A missing
     * body, or a blocked user in second-chance mode, shows an error toast, marks the list for
     * refresh and leaves through onBackPressed; any other answer goes to populate, and a network
     * failure is only logged.
     */
    private void loadUserInfos(final String userId, final String access_token) {
        final WaiterService client = WaiterApi.getInstance().getClient();
        JsonObject urlParams = new JsonObject();
        JsonArray urlParamArray = new JsonArray();

        urlParamArray.add("hobbies");
        urlParamArray.add("countries");
        urlParamArray.add("sports");
        urlParamArray.add("musicStyles");
        urlParamArray.add("uploads");
        // The filter is sent as a JSON string such as
        // {"include":["hobbies","countries","sports","musicStyles","uploads"]}.
        urlParams.add("include", urlParamArray);
        client.userDetails(userId, urlParams.toString(), access_token, LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.body() == null) {
                    Toast.makeText(Profil.this, getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
                    needUpdateOnResume = true;
                    onBackPressed();
                } else if (response.body().getBlocked() && (secondChance)) {
                    Toast.makeText(Profil.this, getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
                    needUpdateOnResume = true;
                    onBackPressed();
                } else {
                    populate(response.body(), userId, access_token);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
                Log.e("WAITER", "ERROR GETTING UserDetails");

            }
        });
    }

    /**
     * The slider stored by onResume has its cycling stopped again before the activity stops.
     */
    @Override
    protected void onStop() {
        sliderShow.stopAutoCycle();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (data != null && data.getBooleanExtra("isLikedProfile", false)) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isLikedProfile", data.getBooleanExtra("isLikedProfile", false));
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Builds one pink rounded tag for the FlowLayout. Padding is 10 dp converted with the screen
     * density and rounded, and each margin is half of that; for example a density of 2.0 gives 20
     * px padding and 10 px margins.
     */
    public TextView generateTag(String content) {

        // Tags properties -------------------------------------------------------
        final float scale = getResources().getDisplayMetrics().density;
        // convert the DP into pixel
        int pixel = (int) (10 * scale + 0.5f);
        int shiftPixelsOfMargins = pixel / 2;

        FlowLayout.LayoutParams paddingMargin = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        paddingMargin.setMargins(shiftPixelsOfMargins, shiftPixelsOfMargins, shiftPixelsOfMargins, shiftPixelsOfMargins);
        //-------------------------------------------------------------------------

        //Généreation de la charte du tag
        TextView tag = new TextView(this);
        tag.setText(content);
        tag.setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/elle_gabor_std_demibold.otf"
        ));
        Drawable tagBg = ContextCompat.getDrawable(this, R.drawable.rounded_pink_2_bg);
        tag.setBackground(tagBg);
        tag.setPadding(pixel, pixel, pixel, pixel);
        tag.setTextColor(ContextCompat.getColor(this, R.color.waiter_pink_4));
        tag.setLayoutParams(paddingMargin);
        return tag;


    }

    /**
     * Writes a comma-separated list into the given text view, after setting its font. An empty
     * list returns right after the font is set and leaves the text unchanged. The caller decides
     * whether the list's views are visible.
     */
    private void populateList(List<Hobby> input, int id) {
        TextView tv = v.findViewById(id);
        tv.setTypeface(Typeface.createFromAsset(
                getAssets(),
                "fonts/elle_gabor_std_medium.otf")
        );
        if (input.size() == 0) {
            return;
        }
        ArrayList<String> values = new ArrayList<>();
        for (Hobby h : input) {
            // Each value gets one leading capital and the rest lowercase, so "TENNIS" becomes
            // "Tennis".
            values.add(h.getValue().substring(0, 1).toUpperCase() + h.getValue().substring(1).toLowerCase());
        }

        String dataTag = TextUtils.join(", ", values);
        // Except for the travel list, the joined text is capitalised once more as a whole, so only
        // its first letter stays upper case: "Tennis", "Golf" becomes "Tennis, golf". Country
        // names keep their per-item capitals.
        if (id != R.id.voyagesList)
            tv.setText(dataTag.substring(0, 1).toUpperCase() + dataTag.substring(1).toLowerCase());
        else
            tv.setText(dataTag);

    }

    /**
     * Fills the inflated layout from one user record and attaches it as the content view at the
     * end. It also stores the state that later clicks read (hasUploads, gender, lookingFor,
     * hasSentMessage, isMyProfileFemale) and starts the countries request.
     */
    private void populate(User user, String userId, String access_token) {
        // A second load (after the device check) draws the tags and slides again, not twice.
        clearTags();

        // These values are kept for later clicks: openTuto and the photo dialog read hasUploads,
        // gender and lookingFor, and the report dialog reads isMyProfileFemale.
        hasUploads = user.hasValidOrPendingUpload();
        lookingFor = user.get_details().getLookingFor();
        gender = user.get_details().getGender();
        if (lookingFor != null)
            isMyProfileFemale = user.get_details().getLookingFor().equals("F");

        // Setting Badge certified
        if (user.getVerified() != 2)
            v.findViewById(R.id.rl_badge_verified).setVisibility(View.GONE);

        // Display message sent to user
        if (user.getMessage() != null) {

            //Visibility set TextView and TextField
            v.findViewById(R.id.textViewPersonSentMessage).setVisibility(View.VISIBLE);
            TextView msg = v.findViewById(R.id.message);
            msg.setVisibility(View.VISIBLE);
            hasSentMessage = true;
            v.findViewById(R.id.sendMessageBeforeMatch).setVisibility(View.GONE);
            mChooseButton.setBackgroundResource(R.drawable.rounded_black_bg);


            // The bold span covers only the prefix "<first name> <wrote to you> ", and the message
            // text appended after it stays in the normal style.
            SpannableStringBuilder spannableEntryPart = new SpannableStringBuilder()
                    .append(user.get_details().getFirstname() + " " + getString(R.string.wrote_to_you) + " ", new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableEntryPart = spannableEntryPart
                    .append(user.getMessage());

            msg.setText(spannableEntryPart);
            // With a received message, accepting bypasses the normal choose flow. It sends a free,
            // non-second-chance choice and opens ChooseResult as a MATCH, whatever status comes
            // back; an error answer only says so.
            mChooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonObject likedBody = new JsonObject();
                    likedBody.addProperty("choosenId", profileId);
                    likedBody.addProperty("price", 0);
                    likedBody.addProperty("secondChance", false);

                    JsonObject postBody = new JsonObject();
                    postBody.add("msg", likedBody);
                    Log.d(TAG, postBody.toString());
                    client.choose(((MyApplication) getApplication()).getCurrentUserId(), postBody, ((MyApplication) getApplication()).getAccessToken())
                            .enqueue(new Callback<ChooseResponse>() {
                                @Override
                                public void onResponse(Call<ChooseResponse> call, final Response<ChooseResponse> response) {
                                    if (response.body() == null) {
                                        Toast.makeText(Profil.this, getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Log.d(TAG, "STATUS = " + response.body().getStatus());
                                    Intent confirmPage = new Intent(Profil.this, ChooseResult.class);
                                    confirmPage.putExtra("type", "MATCH");
                                    confirmPage.putExtra("likeId", getIntent().getStringExtra("userId"));
                                    confirmPage.putExtra("referer", "MessageBeforeMatchAcceptRefuse");
                                    confirmPage.putExtra("position", getIntent().getIntExtra("position", 0));
                                    startActivity(confirmPage);
                                }

                                @Override
                                public void onFailure(Call<ChooseResponse> call, Throwable t) {
                                    t.printStackTrace();
                                }
                            });
                }
            });

        }


        ((TextView) v.findViewById(R.id.firstname)).setText(user.get_details().getFirstname());


        ((TextView) v.findViewById(R.id.age)).setText(DateUtils.getYears(user.get_details().getDob()) + " " + getString(R.string.years));

        // The choose label follows the viewed user's gender: "M" gets the masculine text and any
        // other value the feminine one; the accept check below can override it.
        if (user.get_details().getGender().equals("M")) {
            ((Button) v.findViewById(R.id.chooseButton)).setText(getString(R.string.choose_him));
        } else {
            ((Button) v.findViewById(R.id.chooseButton)).setText(R.string.choose_her);
        }
        // Runs again now that hasSentMessage is known, so the No button's visibility and dialog
        // text follow the loaded message state.
        setNoProceedButton(secondChance);


        // Any request case (likeur, popup or message) relabels the choose button as accepting and
        // gives the No button a 15 dp cross icon; with a message the choose button also gets the
        // accept icon.
        if (showLikeurPopup || isLikeur || hasSentMessage || (user.getMessage() != null)) {
            ((Button) v.findViewById(R.id.chooseButton)).setText(getString(R.string.accept_demand));

            Bitmap bitmapCross = ((BitmapDrawable) getResources().getDrawable(R.drawable.picto_black_cross)).getBitmap();
            bitmapCross = Bitmap.createScaledBitmap(bitmapCross, ActivitiesHelper.dpToPx(15, this), ActivitiesHelper.dpToPx(15, this), true);
            BitmapDrawable dCrossBitmap = new BitmapDrawable(getResources(), ActivitiesHelper.compressBitmap(bitmapCross));
            ((Button) v.findViewById(R.id.noProceed)).setCompoundDrawablesWithIntrinsicBounds(null, null, dCrossBitmap, null);
            v.findViewById(R.id.noProceed).setPadding(ActivitiesHelper.dpToPx(20, this), 0, ActivitiesHelper.dpToPx(20, this), 0);

            if (hasSentMessage) {
                Bitmap likeInterBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.picto_like_accept)).getBitmap();
                likeInterBitmap = Bitmap.createScaledBitmap(likeInterBitmap, ActivitiesHelper.dpToPx(23, this), ActivitiesHelper.dpToPx(20, this), true);
                BitmapDrawable dLikeInterBitmap = new BitmapDrawable(getResources(), ActivitiesHelper.compressBitmap(likeInterBitmap));
                ((Button) v.findViewById(R.id.chooseButton)).setCompoundDrawablesWithIntrinsicBounds(null, null, dLikeInterBitmap, null);
                v.findViewById(R.id.chooseButton).setPadding(ActivitiesHelper.dpToPx(20, this), 0, ActivitiesHelper.dpToPx(20, this), 0);
            }

        }

        // A first tap on the no-photo view stores "1" in settings and opens the selfie tutorial;
        // later taps go straight to photo editing with the user's upload state.
        v.findViewById(R.id.no_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsStorage settingsStorage = SettingsStorage.getInstance(Profil.this);
                if (settingsStorage.getAlreadyBeenInPhotoEdityActivity("0").equals("0")) {
                    settingsStorage.setAlreadyBeenInPhotoEdityActivity("1");
                    openTuto();
                } else {
                    Intent photoPage = new Intent(Profil.this, PhotosEditActivity.class);
                    photoPage.putExtra("hasUploads", user.hasValidOrPendingUpload());
                    startActivity(photoPage);
                }
            }
        });


        //---------------------------------------------------------------------------------------------
        //--------------------------------------- PERSONALITIES ---------------------------------------
        //---------------------------------------------------------------------------------------------
        if ((user.get_details().getPersonalities() != null) && (user.get_details().getPersonalities().size() > 0)) {
            ArrayList<String> dataList = new ArrayList<>();
            for (int i = 0; i < user.get_details().getPersonalities().size(); i++) {
                if ((user.get_details().getPersonalities().get(i).getValue() != null) && (user.get_details().getPersonalities().get(i).getValue().length() != 0)) {
                    // Only the first entry is capitalised and the others are lowercased, so
                    // "KIND", "Funny" becomes "Kind, funny". An empty first entry is skipped, and
                    // then no item starts with a capital.
                    String dataTag = i == 0 ? user.get_details().getPersonalities().get(i).getValue().substring(0, 1).toUpperCase() + user.get_details().getPersonalities().get(i).getValue().substring(1).toLowerCase() : user.get_details().getPersonalities().get(i).getValue().toLowerCase();
                    dataList.add(dataTag);
                }
            }
            // some data local verification
            if (dataList.size() > 0) {
                v.findViewById(R.id.textViewPersonality).setVisibility(View.VISIBLE);

                // The sentence takes a possessive form: one for the own profile, one for a male
                // user and one for everyone else, with the joined personalities filled in.
                String personalities = myProfile ? getString(R.string.what_make_charm, getString(R.string.what_make_charm_votre), TextUtils.join(", ", dataList)) : user.get_details().getGender().equals("M") ? getString(R.string.what_make_charm, getString(R.string.what_make_charm_son), TextUtils.join(", ", dataList)) : getString(R.string.what_make_charm, getString(R.string.what_make_charm_sone), TextUtils.join(", ", dataList));
                ((TextView) v.findViewById(R.id.textViewPersonality)).setText(personalities);
            } else {
                v.findViewById(R.id.textViewPersonality).setVisibility(View.GONE);
            }
        }


        //---------------------------------------------------------------------------------------------
        //------------------------------ GENERATE STRINGS TAG LIST -----------------------------
        // - The function generateTag produce tag from a string and display ones by ones -
        // - missing values automaticallys will be ignored -
        //---------------------------------------------------------------------------------------------
        FlowLayout tagsLayout = v.findViewById(R.id.tags);
        //----------------------------------------------------------------------------------------------------------


        if ((user.get_details().getCityLongValue() != null) && !user.get_details().getCityLongValue().isEmpty())
            tagsLayout.addView(generateTag(user.get_details().getCityLongValue()));

        // Height and weight need a positive number and a display string; the tag shows the display
        // string, not the raw number.
        if ((user.get_details().getHeight() != null) && (user.get_details().getHeight() > 0) && (user.get_details().getHeight_display() != null))
            tagsLayout.addView(generateTag(user.get_details().getHeight_display()));

        if ((user.get_details().getWeight() != null) && (user.get_details().getWeight() > 0) && (user.get_details().getWeight_display() != null))
            tagsLayout.addView(generateTag(user.get_details().getWeight_display()));


        // For the single-choice entries the check is on getValue but the tag shows getLongValue.
        if ((user.get_details().getEyeColour() != null) && (user.get_details().getEyeColour().getValue() != null))
            tagsLayout.addView(generateTag(user.get_details().getEyeColour().getLongValue()));

        if ((user.get_details().getHairColour() != null) && (user.get_details().getHairColour().getValue() != null))
            tagsLayout.addView(generateTag(user.get_details().getHairColour().getLongValue()));

        if ((user.get_details().getWearingStyle() != null) && (user.get_details().getWearingStyle().getValue() != null))
            tagsLayout.addView(generateTag(user.get_details().getWearingStyle().getLongValue()));

        if ((user.get_details().getBodyShape() != null) && (user.get_details().getBodyShape().getValue() != null))
            tagsLayout.addView(generateTag(user.get_details().getBodyShape().getLongValue()));

        if ((user.get_details().getOrigin() != null) && (user.get_details().getOrigin().getValue() != null))
            tagsLayout.addView(generateTag(user.get_details().getOrigin().getLongValue()));

        if ((user.get_details().getParfum() != null) && (user.get_details().getParfum().getValue() != null))
            tagsLayout.addView(generateTag(user.get_details().getParfum().getLongValue()));

        // Every particularity with a value becomes its own tag.
        if ((user.get_details().getParticularities() != null) && (user.get_details().getParticularities().size() > 0)) {
            for (int i = 0; i < user.get_details().getParticularities().size(); i++) {
                if (user.get_details().getParticularities().get(i).getValue() != null)
                    tagsLayout.addView(generateTag(user.get_details().getParticularities().get(i).getLongValue()));
            }
        }

        if ((user.get_details().getCigarette() != null) && (user.get_details().getCigarette().getValue() != null))
            tagsLayout.addView(generateTag(user.get_details().getCigarette().getLongValue()));

        if ((user.get_details().getAlcool() != null) && (user.get_details().getAlcool().getValue() != null))
            tagsLayout.addView(generateTag(user.get_details().getAlcool().getLongValue()));

        if ((user.get_details().getZodiac() != null) && (user.get_details().getZodiac().getValue() != null))
            tagsLayout.addView(generateTag(user.get_details().getZodiac().getLongValue()));

        // Here start user _lifeSkills part --------------------------------------------------------------------------------------------------------------------------------------------------


        if ((user.get_lifeSkills() != null) && (user.get_lifeSkills().getEducationLevel() != null) && (user.get_lifeSkills().getEducationLevel().getValue() != null)) {
            tagsLayout.addView(generateTag(user.get_lifeSkills().getEducationLevel().getLongValue()));

        }


        if ((user.get_lifeSkills() != null) && (user.get_lifeSkills().getActivity() != null) && (user.get_lifeSkills().getActivity().getValue() != null)) {
            tagsLayout.addView(generateTag(user.get_lifeSkills().getActivity().getLongValue()));

        }


        if ((user.get_lifeSkills() != null) && (user.get_lifeSkills().getMonthlyIncome() != null) && (user.get_lifeSkills().getMonthlyIncome().getValue() != null)) {
            tagsLayout.addView(generateTag(user.get_lifeSkills().getMonthlyIncome().getLongValue()));

        }

        if ((user.get_lifeSkills() != null) && (user.get_lifeSkills().getPersonalVehicle() != null) && (user.get_lifeSkills().getPersonalVehicle().getValue() != null)) {
            tagsLayout.addView(generateTag(user.get_lifeSkills().getPersonalVehicle().getLongValue()));

        }


        if ((user.get_lifeSkills() != null) && (user.get_lifeSkills().getCurrentHousing() != null) && (user.get_lifeSkills().getCurrentHousing().getValue() != null)) {
            tagsLayout.addView(generateTag(user.get_lifeSkills().getCurrentHousing().getLongValue()));

        }

        if ((user.get_lifeSkills() != null) && (user.get_lifeSkills().getIsOwner() != null) && (user.get_lifeSkills().getIsOwner().getValue() != null)) {
            tagsLayout.addView(generateTag(user.get_lifeSkills().getIsOwner().getLongValue()));

        }

        // One pet gives a single tag with its long value. Several pets give a count tag plus one
        // tag of their lowercased values; for example two pets give the count tag and "cat, dog".
        if ((user.get_lifeSkills() != null) && (user.get_lifeSkills().getPets() != null) && (user.get_lifeSkills().getPets().size() > 0)) {
            if (user.get_lifeSkills().getPets().size() == 1) {
                if (user.get_lifeSkills().getPets().get(0).getLongValue() != null)
                    tagsLayout.addView(generateTag(user.get_lifeSkills().getPets().get(0).getLongValue()));

            } else {
                tagsLayout.addView(generateTag(getString(R.string.pet_tag, user.get_lifeSkills().getPets().size())));

                ArrayList<String> dataList = new ArrayList<>();
                for (int i = 0; i < user.get_lifeSkills().getPets().size(); i++) {
                    if (user.get_lifeSkills().getPets().get(i).getValue() != null)
                        dataList.add(user.get_lifeSkills().getPets().get(i).getValue().toLowerCase());
                }

                if (dataList.size() > 0) {
                    String dataTag = TextUtils.join(", ", dataList);
                    tagsLayout.addView(generateTag(dataTag));
                }
            }
        }

        // Each food with a value becomes its own tag, like the particularities.
        if ((user.get_lifeSkills() != null) && (user.get_lifeSkills().getFoods() != null) && (user.get_lifeSkills().getFoods().size() > 0)) {
            for (int i = 0; i < user.get_lifeSkills().getFoods().size(); i++) {
                if (user.get_lifeSkills().getFoods().get(i).getValue() != null)
                    tagsLayout.addView(generateTag(user.get_lifeSkills().getFoods().get(i).getLongValue()));
            }
        }


        if ((user.get_lifeSkills() != null) && (user.get_lifeSkills().getReligion() != null) && (user.get_lifeSkills().getReligion().getValue() != null)) {
            tagsLayout.addView(generateTag(user.get_lifeSkills().getReligion().getLongValue()));

        }

        // Here start user _loveLife part --------------------------------------------------------------------------------------------------------------------------------------------------
        if ((user.get_loveLife() != null) && (user.get_loveLife().getChildren() != null) && (user.get_loveLife().getChildren().getId() > 0))
            tagsLayout.addView(generateTag(user.get_loveLife().getChildren().getLongValue()));

        // Love-life entries are filtered by an id above 0 rather than by a non-null value, so an
        // entry with id 0 adds no tag.
        if ((user.get_loveLife() != null) && (user.get_loveLife().getLongtermRelationships() != null) && (user.get_loveLife().getLongtermRelationships().getId() > 0))
            tagsLayout.addView(generateTag(user.get_loveLife().getLongtermRelationships().getLongValue()));

        if ((user.get_loveLife() != null) && (user.get_loveLife().getLongestRelation() != null) && (user.get_loveLife().getLongestRelation().getId() > 0))
            tagsLayout.addView(generateTag(user.get_loveLife().getLongestRelation().getLongValue()));

        if ((user.get_loveLife() != null) && (user.get_loveLife().getSingleSince() != null) && (user.get_loveLife().getSingleSince().getId() > 0))
            tagsLayout.addView(generateTag(user.get_loveLife().getSingleSince().getLongValue()));

        if ((user.get_loveLife() != null) && (user.get_loveLife().getRelationType() != null) && (user.get_loveLife().getRelationType().getId() > 0))
            tagsLayout.addView(generateTag(user.get_loveLife().getRelationType().getLongValue()));


        // The "add details" prompt appears only on one's own profile and only when no tag was
        // produced at all.
        if ((tagsLayout.getChildCount() == 0) && myProfile) {
            v.findViewById(R.id.textAddDetails).setVisibility(View.VISIBLE);
        } else
            v.findViewById(R.id.textAddDetails).setVisibility(View.GONE);

        TextView questionTextView = v.findViewById(R.id.hobbyQuestion);
        questionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));

        user.getHobbies();
        // Tapping the hobby question opens InfosActivity on its hobbies tab.
        questionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iconpage = new Intent(Profil.this, InfosActivity.class);
                iconpage.putExtra("tab", "hobbies");
                Profil.this.startActivity(iconpage);
            }
        });

        TextView lst;
        lst = v.findViewById(R.id.loisirsList);
        // The hobby, sport and music blocks each show their title, list, icon and container
        // together, or hide all four when the list is null or empty.
        if (user.getHobbies() != null && user.getHobbies().size() > 0) {
            populateList(new ArrayList<>(user.getHobbies()), R.id.loisirsList);
            lst.setVisibility(View.VISIBLE);
            v.findViewById(R.id.loisirs).setVisibility(View.VISIBLE);
            v.findViewById(R.id.linearLayoutLoisirs).setVisibility(View.VISIBLE);
            v.findViewById(R.id.imageViewLoisirs).setVisibility(View.VISIBLE);
        } else if (user.getHobbies() == null || user.getHobbies().size() == 0) {
            lst.setVisibility(View.GONE);
            v.findViewById(R.id.loisirs).setVisibility(View.GONE);
            v.findViewById(R.id.linearLayoutLoisirs).setVisibility(View.GONE);
            v.findViewById(R.id.imageViewLoisirs).setVisibility(View.GONE);
        }

        lst = v.findViewById(R.id.sportsList);
        if (user.getSports() != null && user.getSports().size() > 0) {

            populateList(new ArrayList<>(user.getSports()), R.id.sportsList);
            lst.setVisibility(View.VISIBLE);
            v.findViewById(R.id.sports).setVisibility(View.VISIBLE);
            v.findViewById(R.id.linearLayoutSports).setVisibility(View.VISIBLE);
            v.findViewById(R.id.imageViewSports).setVisibility(View.VISIBLE);
        } else if (user.getSports() == null || user.getSports().size() == 0) {
            lst.setVisibility(View.GONE);
            v.findViewById(R.id.sports).setVisibility(View.GONE);
            v.findViewById(R.id.linearLayoutSports).setVisibility(View.GONE);
            v.findViewById(R.id.imageViewSports).setVisibility(View.GONE);
        }

        // Opens the personality editor. The current personality ids are passed as the preselection
        // and the gender for the wording; the preselection is sent only when both the life-skills
        // and personality parts are present.
        v.findViewById(R.id.personalityQuestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent iconpage = new Intent(Profil.this, MyHobbiesEdit.class);
                iconpage.putExtra("criteria", "personalities");
                ArrayList<Integer> valuesToCheckArray = new ArrayList<>();
                if ((user.get_lifeSkills() != null) && (user.get_details().getPersonalities() != null)) {
                    for (GenericElement e : user.get_details().getPersonalities()) {
                        valuesToCheckArray.add(e.getId());
                    }
                    iconpage.putExtra("valNum", valuesToCheckArray);
                }

                if ((user.get_details() != null) && (user.get_details().getGender() != null)) {
                    iconpage.putExtra("gender", user.get_details().getGender());
                }

                Profil.this.startActivity(iconpage);

            }
        });

        // The countries come from a separate request filtered on this user, shaped like
        // {"include":"country","where":{"myuserId":...}}. Its answer arrives later and can fill
        // the travel list after the view is attached.
        JsonObject urlParams = new JsonObject();
        JsonObject where = new JsonObject();

        urlParams.addProperty("include", "country");
        where.addProperty("myuserId", user.getId());
        urlParams.add("where", where);
        WaiterApi.getInstance().getClient().getuserCountries(urlParams.toString(), access_token).enqueue(new Callback<List<UserCountry>>() {
            @Override
            public void onResponse(Call<List<UserCountry>> call, Response<List<UserCountry>> response) {
                // The body can be null on an error response; populateCountries returns at once in
                // that case, and a network failure is ignored.
                populateCountries(response.body());
            }

            @Override
            public void onFailure(Call<List<UserCountry>> call, Throwable t) {

            }
        });

        lst = v.findViewById(R.id.musicList);
        if (user.getMusicStyles() != null && user.getMusicStyles().size() > 0) {
            populateList(new ArrayList<>(user.getMusicStyles()), R.id.musicList);
            lst.setVisibility(View.VISIBLE);
            v.findViewById(R.id.musique).setVisibility(View.VISIBLE);
            v.findViewById(R.id.linearLayoutMusic).setVisibility(View.VISIBLE);
            v.findViewById(R.id.imageViewMusic).setVisibility(View.VISIBLE);
        } else if (user.getMusicStyles() == null || user.getMusicStyles().size() == 0) {
            lst.setVisibility(View.GONE);
            v.findViewById(R.id.musique).setVisibility(View.GONE);
            v.findViewById(R.id.linearLayoutMusic).setVisibility(View.GONE);
            v.findViewById(R.id.imageViewMusic).setVisibility(View.GONE);
        }

        SliderLayout sliderShow = v.findViewById(R.id.slider);
        // Own profile: any uploads are shown, whatever their state. Another user: the valid photos
        // are shown, when there is at least one. In every other case a placeholder or the
        // no-photo view is used.
        if ((user.getUploadsList() != null && user.getUploadsList().size() > 0 && myProfile) || (!myProfile && user.hasValidUpload())) {
            // The uploads are sorted in place by ascending position, for example 3, 1, 2 becomes
            // 1, 2, 3, so the slides follow the order the user set.
            Collections.sort(user.getUploadsList(), new Comparator<Upload>() {
                @Override
                public int compare(final Upload object1, final Upload object2) {
                    return object1.getPosition() - object2.getPosition();
                }
            });
            sliderShow.setVisibility(View.VISIBLE);
            v.findViewById(R.id.no_photo).setVisibility(View.GONE);
            for (final Upload up : user.getUploadsList()) {
                // Another user's photos that are not validated stay hidden.
                if (!myProfile && !Upload.STATUS_VALID.equals(up.getStatus())) {
                    continue;
                }
                SliderWithGradientProgressBar sl = new SliderWithGradientProgressBar(this);
                // Each upload path is added to the fixed server host to form the image address.
                sl.image("https://lb.waiter.love" + up.getUrl());
                sliderShow.addSlider(sl);
            }

        } else {
            String lang = LocaleUtils.getLanguageCode(getResources());

            // Every language code takes the same default branch, so the placeholder does not
            // depend on the language.
            switch (lang) {
                case "eng":
                case "fra":
                default:
                    DefaultSliderView sl = new DefaultSliderView(this);

                    // Another user without a valid photo gets a gender placeholder, the woman
                    // image for "F" and the man image otherwise, with the page indicator hidden.
                    // One's own profile without uploads hides the slider and shows the no-photo
                    // view, whose click was set above.
                    if (!myProfile) {
                        if ((user.get_details() != null) && (user.get_details().getGender().equals("F"))) {
                            sl.image(R.drawable.profil_without_photo_woman_background);

                        } else {
                            sl.image(R.drawable.profil_without_photo_man_background);
                        }

                        sliderShow.addSlider(sl);
                        sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
                    } else {
                        sliderShow.setVisibility(View.GONE);
                        v.findViewById(R.id.no_photo).setVisibility(View.VISIBLE);
                    }
            }

        }
        // Reporting and showing the stored rating are offered only on other users' profiles; a
        // null rating leaves the stars as they are.
        if (!myProfile) {
            v.findViewById(R.id.reportUser).setVisibility(View.VISIBLE);
            v.findViewById(R.id.reportUser).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "reportUser");
                    alertReportUser(Profil.this);
                }
            });

            if (user.getNote() != null) {
                setNote(user.getNote());
            }
        }
        // The view is attached only here, so the screen shows nothing of the profile until the
        // first user load succeeds.
        setContentView(v);
    }

    @Override
    public void onReportValueSelected(UserReportDialog dialog, Integer value) {
        reportUserAndGoStep2(dialog, value);
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------
    private void alertReportUser(Context context) {
        // The dialog gets this activity as listener and isMyProfileFemale to pick its wording.
        final UserReportDialog d = new UserReportDialog(this, isMyProfileFemale);
        d.show();
    }

    /**
     * Sends a report shaped like {"data":{"userid":..., "reason_code":...}}. On success the same
     * dialog switches to its step-two layout, which cannot be cancelled, and its close button
     * picks where to go; an error is only logged.
     */
    private void reportUserAndGoStep2(final UserReportDialog d, int value) {
        final JsonObject postParams = new JsonObject();
        postParams.addProperty("userid", this.getIntent().getStringExtra("userId"));
        postParams.addProperty("reason_code", value);

        JsonObject body = new JsonObject();
        body.add("data", postParams);
        Log.d(TAG, body.toString());
        client.reportUser(((MyApplication) this.getApplication()).getCurrentUserId(), body, ((MyApplication) this.getApplication()).getAccessToken())
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, final Response response) {
                        // The dialog's selected state is reset on every answer and on failure,
                        // whether or not the report went through.
                        d.setIsSelected(false);
                        if (response.isSuccessful()) {
                            d.setContentView(R.layout.alert_dialog_report_user_step2);
                            d.setCancelable(false);
                            d.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    d.dismiss();
                                    // A daily profile that is neither second chance nor likeur
                                    // restarts Main on the choice page in a new task. Otherwise a
                                    // set "from" extra restarts Main on messaging. Otherwise the
                                    // activity closes with a refresh flag and the list position.
                                    if ((!secondChance) && (!isLikeur) && (daily)) {
                                        Intent messagePage = new Intent(Profil.this, Main.class);
                                        messagePage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        messagePage.putExtra("fragment", "ChoicePageFragment");
                                        Profil.this.startActivity(messagePage);
                                    } else if (from != null) {
                                        Intent messagePage = new Intent(Profil.this, Main.class);
                                        messagePage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        messagePage.putExtra("fragment", "MessagingFragment");
                                        Profil.this.startActivity(messagePage);
                                    } else {
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("needUpdateOnResume", true);
                                        returnIntent.putExtra("position", getIntent().getIntExtra("position", 0));
                                        setResult(ChoicePageModel.VIEW_PROFILE, returnIntent);
                                        finish();
                                    }

                                }
                            });
                        } else { // not 2xx status
                            try {
                                String errorBody = null;
                                errorBody = response.errorBody().string();
                                JSONObject jObjError = null;

                                jObjError = new JSONObject(errorBody);
                                Log.d(TAG, jObjError.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        d.setIsSelected(false);
                        t.printStackTrace();
                    }
                });

    }

    /**
     * Fills the travel list from the countries answer, sorted in place by ascending position. A
     * null answer returns with nothing changed, and an empty one hides the title, list, icon and
     * container.
     */
    private void populateCountries(List<UserCountry> input) {
        TextView lst = v.findViewById(R.id.voyagesList);
        if (input == null) {
            return;
        }
        Collections.sort(input, new Comparator<UserCountry>() {
            @Override
            public int compare(final UserCountry object1, final UserCountry object2) {
                return object1.getPosition() - object2.getPosition();
            }
        });
        List<UserCountries> values = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            Country cntry = input.get(i).getCountry();
            // Each entry's country becomes a UserCountries with its id and name; only the name
            // reaches populateList.
            UserCountries curr = new UserCountries(cntry.getId(), cntry.getCountryName());
            curr.setCountryName(cntry.getCountryName());
            Log.d(TAG,"Position"+ input.get(i).getPosition());
            values.add(curr);
        }

        if (values.size() > 0) {
            populateList(new ArrayList<>(values), R.id.voyagesList);
            lst.setVisibility(View.VISIBLE);
            v.findViewById(R.id.voyages).setVisibility(View.VISIBLE);
            v.findViewById(R.id.linearLayoutVoyages).setVisibility(View.VISIBLE);
            v.findViewById(R.id.imageViewVoyages).setVisibility(View.VISIBLE);
        } else if (values.size() == 0) {
            lst.setVisibility(View.GONE);
            v.findViewById(R.id.voyages).setVisibility(View.GONE);
            v.findViewById(R.id.linearLayoutVoyages).setVisibility(View.GONE);
            v.findViewById(R.id.imageViewVoyages).setVisibility(View.GONE);
        }
    }


    /**
     * Looks up the platform dimension "status_bar_height" and returns it in pixels; when the
     * resource is not found the result stays 0 and no padding is added.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Own-profile edit menu. The photo icon and its label lead to the same place, the tutorial on
     * a first visit and photo editing afterwards with the stored hasUploads; the profile icon and
     * its label both open InfosActivity. Each choice closes the dialog first.
     */
    private void alert(Context context) {
        final Dialog dia = new Dialog(context);
        dia.setContentView(R.layout.alert_dialog_infos_photos);
        dia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dia.findViewById(R.id.ico_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dia.dismiss();
                SettingsStorage settingsStorage = SettingsStorage.getInstance(Profil.this);
                if (settingsStorage.getAlreadyBeenInPhotoEdityActivity("0").equals("0")) {
                    settingsStorage.setAlreadyBeenInPhotoEdityActivity("1");
                    openTuto();
                } else {
                    Intent photoPage = new Intent(Profil.this, PhotosEditActivity.class);
                    photoPage.putExtra("hasUploads", hasUploads);
                    startActivity(photoPage);
                }
            }
        });

        dia.findViewById(R.id.labelPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dia.dismiss();
                SettingsStorage settingsStorage = SettingsStorage.getInstance(Profil.this);
                if (settingsStorage.getAlreadyBeenInPhotoEdityActivity("0").equals("0")) {
                    settingsStorage.setAlreadyBeenInPhotoEdityActivity("1");
                    openTuto();
                } else {
                    Intent photoPage = new Intent(Profil.this, PhotosEditActivity.class);
                    photoPage.putExtra("hasUploads", hasUploads);
                    startActivity(photoPage);
                }
            }
        });

        dia.findViewById(R.id.ico_profil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dia.dismiss();

                Intent iconpage = new Intent(Profil.this, InfosActivity.class);
                Profil.this.startActivity(iconpage);

            }
        });

        dia.findViewById(R.id.labelProfil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dia.dismiss();

                Intent iconpage = new Intent(Profil.this, InfosActivity.class);
                Profil.this.startActivity(iconpage);

            }
        });

        dia.show();
    }


    /**
     * Converts dp to pixels with the screen's horizontal dpi over the default density of 160 and
     * rounds. For example 10 dp at an xdpi of 320 gives 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Removes the viewed user in two chained steps: first from the viewed list, then, only if that
     * succeeds, by adding them to the blacklist with the current time. Only when both succeed is
     * the dialog closed and the activity finished with a refresh flag and the list position;
     * otherwise the dialog stays open.
     */
    private void removeFromViewedList(final Dialog popup) {

        final WaiterService client = WaiterApi.getInstance().getClient();
        final Intent intent = this.getIntent();
        client.deleteViewed(((MyApplication) this.getApplication()).getCurrentUserId(), intent.getStringExtra("userId"), ((MyApplication) this.getApplication()).getAccessToken())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "delete viewed ok");

                            final JsonObject postParams = new JsonObject();
                            postParams.addProperty("id", intent.getStringExtra("userId"));
                            // The SimpleDateFormat Z pattern writes the zone as a numeric offset
                            // such as +0000 after the milliseconds.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            postParams.addProperty("date", df.format(new Date()));
                            client.addBlacklisted((((MyApplication) getApplication()).getCurrentUserId()), postParams, ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback<UserIdAndDate>() {
                                @Override
                                public void onResponse(Call<UserIdAndDate> call, Response<UserIdAndDate> response) {
                                    if (response.isSuccessful()) {
                                        Log.d(TAG, "Add Blacklist Profile OK");
                                        popup.dismiss();
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("needUpdateOnResume", needUpdateOnResume);
                                        returnIntent.putExtra("position", getIntent().getIntExtra("position", 0));
                                        setResult(ChoicePageModel.VIEW_PROFILE, returnIntent);
                                        finish();
                                    } else {
                                        try {
                                            String errorBody = null;
                                            errorBody = response.errorBody().string();
                                            JSONObject jObjError = null;

                                            jObjError = new JSONObject(errorBody);
                                            Log.d(TAG, jObjError.toString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<UserIdAndDate> call, Throwable t) {
                                }
                            });
                        } else // unsuccess
                        {
                            try {
                                String errorBody = null;
                                errorBody = response.errorBody().string();
                                JSONObject jObjError = null;

                                jObjError = new JSONObject(errorBody);
                                Log.d(TAG, jObjError.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                        Log.d(TAG, "Cannot delete from viewedList");
                    }
                });
    }


    /**
     * Confirmation dialog for deleting a match, 80 % of the screen width and 70 % of its height.
     * Confirming sends the delete for the "userId" extra; on success it goes back to Main's
     * messaging screen and closes, and a network failure only closes the dialog.
     */
    private void alertDeleteMatch(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_delete_match);
        dialog.getWindow().setLayout((int) (ActivitiesHelper.getScreenWidth(this) * 0.8), (int) (context.getResources().getDisplayMetrics().heightPixels * 0.7));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userId = getIntent().getStringExtra("userId");

                // Without a user id nothing is sent and the OK button stays enabled.
                if (userId == null) return;
                dialog.findViewById(R.id.dialogButtonOK).setEnabled(false);
                client.deleteMatch(((MyApplication) getApplication()).getCurrentUserId(), userId, ((MyApplication) getApplication()).getAccessToken())
                        .enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, final Response response) {
                                if (response.isSuccessful()) {
                                    dialog.dismiss();
                                    Intent match = new Intent(Profil.this, Main.class);
                                    match.putExtra("fragment", "MessagingFragment");

                                    // CLEAR_TOP makes the request go back to an existing Main in
                                    // the stack instead of stacking a new one on top.
                                    match.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(match);
                                    Profil.this.finish();
                                } else {
                                    try {
                                        String errorBody = null;
                                        errorBody = response.errorBody().string();
                                        JSONObject jObjError = null;

                                        jObjError = new JSONObject(errorBody);
                                        Log.d(TAG, jObjError.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                dialog.dismiss();
                            }
                        });
            }

        });
        dialog.show();
    }

    /**
     * Sends a choice shaped like {"msg":{"choosenId":...,"price":...,"secondChance":...}} and
     * opens ChooseResult for the answer: "LIKE" opens a like, "MATCH!" or "MATCH_WITH_MESSAGE"
     * opens a match. Any other status starts nothing and leaves the activity open.
     */
    private void saveChoosenProfile(final String userId, String access_token, final String choosenUserId, int price) {
        // Set before the request is sent, so even an early Back reports that the list must be
        // refreshed.
        needUpdateOnResume = true;
        JsonObject postParams = new JsonObject();
        Intent intent = this.getIntent();

        postParams.addProperty("choosenId", choosenUserId);
        postParams.addProperty("price", price);
        postParams.addProperty("secondChance", intent.getBooleanExtra("2ndChance", false));

        JsonObject postBody = new JsonObject();
        postBody.add("msg", postParams);
        Log.d(TAG, postBody.toString());
        client.choose(userId, postBody, access_token)
                .enqueue(new Callback<ChooseResponse>() {
                    @Override
                    public void onResponse(Call<ChooseResponse> call, Response<ChooseResponse> response) {

                        if (response.isSuccessful() && response.body() != null) {
                            Log.d(TAG, "Add like OK");
                            Intent confirmPage;
                            Log.d(TAG, "response.body().string()->" + response.body().getStatus());
                            final String status = response.body().getStatus();
                            // For a like, ChooseResult gets the chosen id and is told about
                            // second-chance mode only when the flag is set.
                            if (status.equals("LIKE")) {
                                confirmPage = new Intent(Profil.this, ChooseResult.class);
                                confirmPage.putExtra("likeId", choosenUserId);
                                confirmPage.putExtra("type", "LIKE");
                                if (secondChance)
                                    confirmPage.putExtra("secondChance", true);

                                // A free choice (price 0) clears the task and starts ChooseResult
                                // in a new task; a paid second-chance choice keeps the back stack.
                                if (price == 0) {
                                    confirmPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }


                                startActivity(confirmPage);
                                finish();
                            } else if (status.equals("MATCH!") || status.equals("MATCH_WITH_MESSAGE")) {
                                confirmPage = new Intent(Profil.this, ChooseResult.class);
                                confirmPage.putExtra("likeId", choosenUserId);
                                confirmPage.putExtra("type", "MATCH");
                                if (showLikeurPopup || isLikeur) {
                                    confirmPage.putExtra("showLikeurPopup", true);
                                } else {
                                    confirmPage.putExtra("showLikeurPopup", false);
                                }
                                if (status.equals("MATCH_WITH_MESSAGE")) {
                                    confirmPage.putExtra("messageBeforeMatch", true);
                                }

                                if (price == 0) {
                                    confirmPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }

                                startActivity(confirmPage);
                                finish();
                            }

                        } else if (!response.isSuccessful() && response.errorBody() != null) { // unsuccess
                            // An error status with a body only logs it; the choose button stays
                            // disabled in this case.
                            try {
                                String errorBody = null;
                                errorBody = response.errorBody().string();
                                JSONObject jObjError = null;

                                jObjError = new JSONObject(errorBody);
                                Log.d(TAG, jObjError.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Reached when the call succeeded without a body or failed without an
                            // error body.
                            Toast.makeText(Profil.this, getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ChooseResponse> call, Throwable t) {
                        // A network failure is the only path that enables the choose button again,
                        // so the user can retry.
                        mChooseButton.setEnabled(true);
                        Toast.makeText(Profil.this, getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // Click listener that ignores clicks repeated within a short interval.
    public abstract class OnOneClickListener implements View.OnClickListener {
        /**
         * In milliseconds, measured with SystemClock.elapsedRealtime.
         */
        private static final long MIN_CLICK_INTERVAL = 1000;
        private long lastClickTime = 0;

        @Override
        public final void onClick(View v) {
            long currentClickTime = SystemClock.elapsedRealtime();

            // A click counts only when more than 1000 ms have passed since the last accepted one.
            // For example, clicks at 5000 and 5800 ms fire once, and a further click at 6001 fires
            // again; rejected clicks do not move lastClickTime.
            if ((currentClickTime - lastClickTime) > MIN_CLICK_INTERVAL) {
                lastClickTime = currentClickTime;
                onOneClick(v);
            }
        }

        public abstract void onOneClick(View v);
    }

    /**
     * Opens the selfie tutorial. If populate has not yet stored gender, lookingFor and hasUploads,
     * it first fetches the current user with uploads, passes the "referer" extra on and finishes
     * this activity. Otherwise it uses the stored values, adds no referer and leaves this activity
     * open.
     */
    private void openTuto() {
        if (gender == null || lookingFor == null || hasUploads == null) {
            final WaiterService client = WaiterApi.getInstance().getClient();

            JsonObject urlParams = new JsonObject();
            JsonArray urlParamArray = new JsonArray();
            urlParamArray.add("uploads");
            urlParams.add("include", urlParamArray);
            client.userDetails(((MyApplication) this.getApplication()).getCurrentUserId(), urlParams.toString(), ((MyApplication) getApplication()).getAccessToken(), LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    // Without a body only an error toast is shown and the tutorial is not opened;
                    // a network failure is only logged.
                    if (response.body() == null) {
                        Toast.makeText(Profil.this, getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent msgPage = new Intent(Profil.this, SelfieTutoPre.class);
                    if (getIntent().getStringExtra("referer") != null)
                        msgPage.putExtra("referer",getIntent().getStringExtra("referer"));
                    msgPage.putExtra("gender", response.body().get_details().getGender());
                    msgPage.putExtra("lookingFor", response.body().get_details().getLookingFor());
                    msgPage.putExtra("hasUploads", response.body().hasValidOrPendingUpload());

                    Profil.this.startActivity(msgPage);
                    Profil.this.finish();
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    Log.d(TAG, "userDetails Error");
                }
            });
        } else {
            Intent msgPage = new Intent(Profil.this, SelfieTutoPre.class);
            msgPage.putExtra("gender", gender);
            msgPage.putExtra("hasUploads", hasUploads);
            msgPage.putExtra("lookingFor", lookingFor);
            Profil.this.startActivity(msgPage);
        }
    }
}
