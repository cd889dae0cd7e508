/*
 * Builds the ordered list of card types shown on the profile choice page, and the profile lists
 * those cards read from, using asynchronous calls to the remote user service. reloadData starts
 * the main flow: it fetches the current user, then either sets a single state card such as first
 * search or no profiles, launches a new search, or calls loadViewedProfiles. loadViewedProfiles
 * appends the daily, timer, bonus, likes and viewed-profile cards and fetches the first page of
 * viewed profiles. loadNextDataFromApi adds later pages only after that first page has loaded. The
 * items list, the profile lists, the user and the countdown values are shared state that the view
 * reads through getters, and each change is announced through the callback interface.
 */
package love.waiter.android.fragments.suggestions;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import love.waiter.android.LoginActivity;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.SplashScreen;
import love.waiter.android.activities.selfie.SelfieStep1;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.common.utils.DateUtils;
import love.waiter.android.common.utils.ErrorHandlerUtils;
import love.waiter.android.common.utils.FirebaseLogger;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.common.utils.Triplet;
import love.waiter.android.dto.Count;
import love.waiter.android.dto.DiscoverMatchResponse;
import love.waiter.android.dto.GenericResultBoolean;
import love.waiter.android.dto.PhotoAndFirstname;
import love.waiter.android.dto.User;
import love.waiter.android.dto.UserIdAndDate;
import love.waiter.android.enums.ChoicePageType;
import love.waiter.android.fragments.ProfilAccueilFragment;
import love.waiter.android.fragments.TopBarFragment;
import love.waiter.android.helpers.TimeDateHelper;
import love.waiter.android.interfaces.ChoicePageModelInterface;
import love.waiter.android.services.WaiterService;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChoicePageModel
{

    // Controls the maximum number of profiles to be retrieved per page
    private static final Integer PROFILES_PER_PAGE = 64;

    private static final String TAG = "ChoicePageModel";
    /**
     * Public Integer constants exposed to other classes; nothing in this class reads them.
     */
    public static final Integer VIEW_PROFILE=2;
    public static final Integer PREMIUM=3;
    public static final Integer SEARCH=4;
    public int type;
    // Network interface
    private final WaiterService client;

    // Waiter data
    private final List<UserIdAndDate> viewedProfilesIds;
    /**
     * Ids of the user's current daily profiles. Viewed profiles whose id is in this list are
     * filtered out, so a profile never shows in both sections. loadViewedProfiles replaces this
     * list rather than clearing it.
     */
    private ArrayList<String> dailyProfilesIds;
    private final String userId, accessToken;
    private User user;
    /**
     * Count of pending likes notifications, copied from the user in setupLikeDiscover or set from
     * outside.
     */
    private Integer likesQty;
    /**
     * Starts true, becomes false after a successful reloadData and true again after a successful
     * likes discovery. Callers read it through getUpdateOnResume.
     */
    private Boolean updateOnResume;
    /**
     * Set once the first page of viewed profiles has answered (success or network failure).
     * loadNextDataFromApi refuses to page before this, and clearData resets it.
     */
    private Boolean didFinishFirstLoad;
    /**
     * Assigned only inside reloadData. setupViewedProfiles reads it in its response handler, so
     * that method relies on reloadData having run first.
     */
    private SettingsStorage settingsStorage;

    // Holds the elements that are going to be shown in the recycler view, in the order they appear
    private final ArrayList<ChoicePageType> items;
    /**
     * Cards for viewed profiles in the order they were added. PROFILE items index into this list
     * through getProfileForPosition.
     */
    private final ArrayList<PhotoAndFirstname> viewedProfiles;
    /**
     * Cards for the day's profiles, read by the single DAILY item.
     */
    private final ArrayList<PhotoAndFirstname> dailyProfiles;
    /**
     * Hours, minutes and seconds left until the next local midnight, rewritten on every timer tick
     * and read by the countdown card.
     */
    private final Triplet<Long, Long, Long> countdownTimer;

    // Every variable that holds an Android Context type
    private final Context appContext;
    private final FragmentActivity appActivity;

    // Interface used to communicate with the view layer
    private final ChoicePageModelInterface callback;
    /**
     * The running Android timer behind countdownTimer. It is kept so it can be cancelled before a
     * new one starts or when the view goes away.
     */
    private CountDownTimer countDownTimer;

    public ChoicePageModelInterface getCallback() {
        return callback;
    }

    /**
     * The user id and access token are read from the application once, here, and are final. Every
     * later request uses these values. The activity serves as both context and fragment host.
     */
    public ChoicePageModel(FragmentActivity activity, ChoicePageModelInterface callback)
    {
        client = WaiterApi.getInstance().getClient();

        viewedProfilesIds = new ArrayList<>();
        this.dailyProfilesIds = new ArrayList<>();
        user = null;
        likesQty = 0;
        updateOnResume = true;
        didFinishFirstLoad = false;

        items = new ArrayList<>();
        viewedProfiles = new ArrayList<>();
        dailyProfiles = new ArrayList<>();
        countdownTimer = new Triplet<Long,Long,Long>(0L,0L,0L);

        MyApplication application = ((MyApplication) activity.getApplication());
        appActivity = activity;
        appContext = activity;
        this.callback = callback;
        userId = application.getCurrentUserId();
        accessToken = application.getAccessToken();
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setUpdateOnResume(Boolean updateOnResume) {
        this.updateOnResume = updateOnResume;
    }

    public void setLikesQty(Integer likesQty) {
        this.likesQty = likesQty;
    }

    /**
     * Needs user to be loaded first. Returns the user's lookingFor detail, or "F" when the user
     * has no details object.
     */
    public String getUserGender()
    {
        if ( user.get_details() != null)
            return user.get_details().getLookingFor();
       return "F";
    }

    public Integer getLikesQty() {
        return likesQty;
    }

    public Boolean getUpdateOnResume() {
        return updateOnResume;
    }

    public Boolean getDidFinishFirstLoad() {
        return didFinishFirstLoad;
    }

    public ChoicePageType getTypeForPosition(int position)
    {
        // Positions past the end yield NONE rather than throwing, so the view can ask for any
        // index.
        if(position >= items.size()) return ChoicePageType.NONE;
        Log.d(TAG, "item[" + position + "]= " + items.get(position));
        return items.get(position);
    }

    // Assumes that an item of the given type exists in the list
    public PhotoAndFirstname getProfileForPosition(int pos, ChoicePageType type)
    {
        // Converts an adapter position into an index in the matching profile list by subtracting
        // the position of the first item of that type. Example: for items DAILY_TITLE, DAILY,
        // DISCARD, COUNTDOWN_TIMER, PROFILE_TITLE, PROFILE, PROFILE, position 6 with type PROFILE
        // gives start 5, so viewedProfiles[1] is returned. Out-of-range results return null.
        if (pos < items.size()) {

            int start = 0;

            while (items.get(start) != type) {
                start++;
            }

            pos -= start;
            Log.d("##test", "Start: " + start + " | realPosition: " + pos);
            Log.d("##test","viewedProfiles.size() = : " + viewedProfiles.size());
            switch (type) {
                case DAILY:
                    if( pos >= 0 && pos < dailyProfiles.size()) {
                        return dailyProfiles.get(pos);
                    }
                    break;
                case PROFILE:
                    if ( pos >= 0 && pos < viewedProfiles.size()) {
                        return viewedProfiles.get(pos);
                    }
                    break;
            }
        }
        return null;
    }

    public ArrayList<ChoicePageType> getItems()
    {
        return items;
    }

    public int getItemsCount()
    {
        return items.size();
    }

    public Triplet<Long, Long, Long> getCountDownTimer()
    {
        return countdownTimer;
    }

    public User getUser()
    {
        return user;
    }

    /**
     * Refreshes the cached user. An unsuccessful response restarts the app at the splash screen in
     * a fresh task and logs the error. A network failure is only logged and leaves user unchanged.
     */
    public void updateUser(){
        client.userDetails(userId, null, accessToken, LocaleUtils.getLanguageCode(appContext.getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (null != response.body() && response.isSuccessful()) {
                    user = response.body();
                } else {
                    Intent intent = new Intent(appContext, SplashScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    appContext.startActivity(intent);

                    onErrorFirebaseLog("Error getting userDetails", call.request().url().encodedPath(), response);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                onFailureFirebaseLog("Error getting userDetails", call.request().url().encodedPath(), t);
            }
        });
    }

    /**
     * Asks the server to empty the user's lastReturnedProfiles (the daily profiles). Any response,
     * even an unsuccessful one, clears local state and reloads. A network failure is only logged,
     * and the current cards stay.
     */
    public void discardDailyProfiles(){
        JsonArray objectEmpty = new JsonArray();
        JsonObject updated = new JsonObject();
        updated.add("lastReturnedProfiles", objectEmpty);
        client.updateUser(userId, updated, accessToken).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                Log.d(TAG, "discardDailyProfiles - success");
                clearData();
                reloadData();

                if (!response.isSuccessful()) {
                    onErrorFirebaseLog("Error updating user", call.request().url().encodedPath(), response);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.d(TAG, "discardDailyProfiles - failure");

                onFailureFirebaseLog("Error updating user", call.request().url().encodedPath(), t);
            }
        });
    }

    /**
     * Empties every list and resets the first-load flag, so paging stops until a new first page
     * arrives. It then tells the view to redraw the now empty list.
     */
    public void clearData()
    {
        viewedProfilesIds.clear();
        viewedProfiles.clear();
        dailyProfiles.clear();
        dailyProfilesIds.clear();
        items.clear();
        didFinishFirstLoad = false;

        callback.onUpdate();
    }

    public void reloadData()
    {

        // Tells the view a reload began before the asynchronous user request is sent.
        callback.onDataReloadStarted();

        client.userDetails(userId, null, accessToken, LocaleUtils.getLanguageCode(appContext.getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Today's midnight and today's day/month/year string are the reference points
                    // for the selfie, failure-counter and criteria checks below.
                    Date today = TimeDateHelper.getCurrentMidnightDate();
                    String todayStr = TimeDateHelper.getDateConvertedInStringDMY();
                    settingsStorage = SettingsStorage.getInstance(appContext);
                    String selfieInStorage = settingsStorage.getSelfieDateShowed();
                    Date selfieShowed=null;

                    user = response.body();
                    // Rebuilds the uploads from the uploads list before any upload check such as
                    // hasValidOrPendingUpload.
                    user.setUploads(user.getUploadsList());
                    updateOnResume = false;
                    // Date of the last profiles search plus one day
                    Calendar lastProfileSearch = DateUtils.getLastProfileDatePlusOneDay(user);
                    // thisDate is the user's last visit, or the current time when the user has no
                    // last visit.
                    Calendar thisDate = new GregorianCalendar();
                    if(user.getLastVisit()!=null) {
                        thisDate.setTime(user.getLastVisit());
                    }
                    // The stored selfie date is parsed only to know whether a value exists. A
                    // string that fails to parse leaves selfieShowed null, which later counts as
                    // not shown.
                    if (selfieInStorage!=null){
                        try {
                            selfieShowed= new SimpleDateFormat("dd/MM/yyyy",Locale.US).parse(selfieInStorage);
                        }catch(ParseException pe) {
                            Log.e(TAG, pe.toString());
                        }
                    }

                    // The failure counter used by setupViewedProfiles is per day. It resets when
                    // the stored day differs from today or when it already reached 3, so each
                    // reload gets a fresh budget of retries.
                    if(settingsStorage.getDateOfLastChoicePageFailure()==null || !settingsStorage.getDateOfLastChoicePageFailure().equals(todayStr)){
                        settingsStorage.setDateOfLastChoicePageFailure(todayStr);
                        settingsStorage.setFailNumber(0);
                    }else if(settingsStorage.getFailNumber()==3){
                        settingsStorage.setFailNumber(0);
                    }

                    boolean shouldShowSelfie=false;

                    // Objects.equals keeps these checks false, without throwing, when the
                    // verification value is null.
                    boolean isBadgeNonVerified = Objects.equals(user.getVerified(), ProfilAccueilFragment.VERIFICATION_BADGE_NON_VERIFIED);
                    boolean isBadgeRefused = Objects.equals(user.getVerified(), ProfilAccueilFragment.VERIFICATION_BADGE_REFUSED);

                    // Ask for a selfie when the badge is not verified or was refused, the user has a valid or pending upload,
                    // and the selfie screen was not already shown today
                    if((isBadgeNonVerified||isBadgeRefused) && user.hasValidOrPendingUpload() && (selfieShowed==null || !selfieInStorage.equals(todayStr))){
                        shouldShowSelfie=true;
                    }

                    // The selfie flag is passed on. That method decides between the rating dialog
                    // and the selfie screen.
                    shouldIShowRatingDialogAndSelfie(shouldShowSelfie, user.get_details().getFirstname(), user.getMainPhoto(true,null));

                    // Requests a location update only when the user has no location or no
                    // coordinates.
                    shouldIUpdateLocation();

                    // Because && binds tighter than ||, this is true when either a like or a visit
                    // is later than the last profile search, each also needing thisDate to be
                    // before one day after that search. In that case the current results are
                    // reused, with no new search.
                    if(user.getLastLikeDate()!=null && user.getLastGetProfiles()!=null && user.getLastLikeDate().after(user.getLastGetProfiles()) &&(thisDate.before(lastProfileSearch)) ||
                        user.getLastGetProfiles()!=null && user.getLastVisit()!=null && user.getLastVisit().after(user.getLastGetProfiles()) &&(thisDate.before(lastProfileSearch))
                    ){ // Liked someone or visited after the last search, within a day of that search
                        // A no-result search whose criteria were changed after both today's
                        // midnight and the last search gets a relaunch card. The NO_PROFILES
                        // variant is used when the user has viewed nobody yet.
                        if(user.getNoResult()!=null && user.getNoResult() && user.getCriteriaModified()!=null && user.getCriteriaModified().after(today) && user.getLastGetProfiles()!=null && user.getCriteriaModified().after(user.getLastGetProfiles())) {
                            items.clear();
                            // Only the branches with no viewed profiles refresh the view here. The
                            // others leave it to loadViewedProfiles, which still runs below and
                            // appends its cards after the one set here.
                            if(doesUserGetViewedIsEmpty()) {
                                items.add(ChoicePageType.RELAUNCH_NO_PROFILES);
                                callback.onUpdate();
                            } else {
                                items.add(ChoicePageType.RELAUNCH);
                            }
                        }else if(user.getNoResult()!=null && user.getNoResult()) {
                            items.clear();
                            if(doesUserGetViewedIsEmpty()) {
                                items.add(ChoicePageType.OOPS);
                                callback.onUpdate();
                            } else {
                                items.add(ChoicePageType.NO_RESULT);
                            }
                        }else if(doesUserGetViewedIsEmpty() && (user.getLastReturnedProfiles() == null || user.getLastReturnedProfiles().isEmpty())) {
                            items.clear();
                            items.add(ChoicePageType.NO_PROFILES);
                            callback.onUpdate();
                        }
                        // Runs after any state card was chosen, so daily and viewed cards follow
                        // it in the list.
                        loadViewedProfiles();
                    }else{
                        // A user who never searched sees only the first-search card and nothing is
                        // loaded.
                        if(user.getLastGetProfiles()==null){
                            items.clear();
                            items.add(ChoicePageType.FIRST_SEARCH);
                            callback.onUpdate();
                        }else if(doesUserGetViewedIsEmpty() && (user.getLastReturnedProfiles() == null || user.getLastReturnedProfiles().isEmpty())) {
                            items.clear();
                            items.add(ChoicePageType.NO_PROFILES);
                            callback.onUpdate();
                        }else{
                            // The last-visit update and the search launch are sent together. The
                            // search result does not wait for the visit update.
                            LoginActivity.updateLastVisitDate(userId,accessToken).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    if (!response.isSuccessful()) {
                                        onErrorFirebaseLog("Error updating last visit", call.request().url().encodedPath(), response);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    onFailureFirebaseLog("Error updating last visit", call.request().url().encodedPath(), t);
                                }
                            });
                            client.launchSearch(userId, accessToken).enqueue(new Callback<GenericResultBoolean>() {
                                @Override
                                public void onResponse(Call<GenericResultBoolean> call, Response<GenericResultBoolean> response) {
                                    // A true result hands control to the view through
                                    // onSearchLaunched. Any other answer, including a false
                                    // result, falls back to showing the existing viewed profiles
                                    // and logs the response.
                                    if(response.body()!=null && response.body().getResult()){
                                        callback.onSearchLaunched();
                                    }else{

                                        loadViewedProfiles();

                                        onErrorFirebaseLog("Error launch Search", call.request().url().encodedPath(), response);
                                    }
                                }

                                @Override
                                public void onFailure(Call<GenericResultBoolean> call, Throwable t) {
                                    onFailureFirebaseLog("Error launch Search", call.request().url().encodedPath(), t);
                                }
                            });
                        }
                    }

                    // Refreshes once more when the user has viewed nobody but some state card was
                    // added, since no profile load will refresh the view later.
                    if(doesUserGetViewedIsEmpty() && !items.isEmpty()){
                        callback.onUpdate();
                    }

                } else {
                    // The view callback and the logging are guarded so an exception from either is
                    // recorded instead of breaking the response handler.
                    try{
                        callback.onUnsuccessfulDataReload();

                        onErrorFirebaseLog("Error getting userDetails", call.request().url().encodedPath(), response);
                    }catch (Exception e){
                        Log.e(TAG, e.toString());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, t.toString());

                onFailureFirebaseLog("Error getting userDetails", call.request().url().encodedPath(), t);
            }
        });
    }

    /**
     * offset is a zero-based page number; page 0 comes from setupViewedProfiles, so this is asked
     * for pages 1 and up. New PROFILE cards are appended only for profiles actually added by
     * populateMulti.
     */
    public void loadNextDataFromApi(int offset)
    {
        if(!didFinishFirstLoad){
            return;
        }
        Log.d(TAG, "offset=" + offset);

        // Page "offset" (1 for the second page) holds the ids from 64 * offset on, and is asked
        // for only when such ids exist. With offset 1 and 70 viewed ids, 64 < 70, so it loads.
        // With 60 viewed ids, 64 < 60 is false and nothing is requested.
        if(PROFILES_PER_PAGE * offset < viewedProfilesIds.size()){
            List<String> newDataIds = new ArrayList<>();
            List<UserIdAndDate> newDataIdsDate = new ArrayList<>();

            // Rebuilds the id list from viewedProfilesIds, skipping the day's profiles. newDataIds
            // and newDataIdsDate stay index-aligned.
            for(UserIdAndDate userAndDate : viewedProfilesIds){
                if(!dailyProfilesIds.contains(userAndDate.getUserId())){
                    newDataIds.add(userAndDate.getUserId());
                    newDataIdsDate.add(userAndDate);
                }
            }
            // Updates last viewed profiles ids with the correct ids
            if (newDataIdsDate.size() > viewedProfilesIds.size()) {
                viewedProfilesIds.addAll(newDataIdsDate);
            }

            List<String> viewedProfilesNeeded = new ArrayList<>();

            // The batch is this page's ids. For example, with offset 1 and 100 ids, it asks for
            // ids 64 to 99, which is 36 profiles.
            for( int i = PROFILES_PER_PAGE * offset; i < Math.min(PROFILES_PER_PAGE * (offset + 1), newDataIds.size()); i++)
            {
                viewedProfilesNeeded.add(newDataIds.get(i));
            }

            // Only this page's ids are requested. newDataIdsDate is passed whole to populateMulti,
            // which matches the returned users by id.
            client.detailsAndPhotos(userId, viewedProfilesNeeded, accessToken).enqueue(new Callback<List<User>>() {
                @Override
                public void onResponse(Call<List<User>> call, Response<List<User>> response) {

                    if (response.isSuccessful() && response.body() != null ) {
                        List<User> userList = response.body();
                        Log.d(TAG, "ADDING PROFILE From loadNextDataFromApi");

                        // One PROFILE card per profile populateMulti keeps, so each card has a
                        // profile behind it.
                        int shown = viewedProfiles.size();
                        // populateMulti skips blocked users, so the count difference, not the
                        // batch size, gives the number of cards to add.
                        populateMulti(userList, newDataIdsDate);
                        for (int i = shown; i < viewedProfiles.size(); i++) {
                            items.add(ChoicePageType.PROFILE);
                        }

                        callback.onUpdate();

                    } else {
                        Log.d(TAG, "callDetails Error");
                        onErrorFirebaseLog("Error updating detailsAndPhotos", call.request().url().encodedPath(), response);
                    }
                }

                @Override
                public void onFailure(Call<List<User>> call, Throwable t) {
                    Log.d(TAG, "error");
                    onFailureFirebaseLog("Error updating detailsAndPhotos", call.request().url().encodedPath(), t);
                }
            });
        }

    }

    /**
     * Fetches the user again and appends cards in a fixed order: daily title, daily row and
     * discard button, countdown timer, bonus button, likes discovery, then the viewed profile
     * title and cards once their details arrive.
     */
    public void loadViewedProfiles()
    {
        client.userDetails(userId, null, accessToken, LocaleUtils.getLanguageCode(appContext.getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The top bar may be absent, in which case the notification badge is left
                    // untouched.
                    TopBarFragment topBarFragment =
                            (TopBarFragment) appActivity.getSupportFragmentManager().findFragmentById(R.id.topbar);

                    user = response.body();
                    List<UserIdAndDate> viewed = user.getViewed();
                    // A new list replaces the old ids, so ids from an earlier load never filter
                    // this one.
                    dailyProfilesIds = new ArrayList<>();
                    List<User> dailyProfiles = user.getLastReturnedProfiles();

                    // This local list shadows the dailyProfiles field. The field is filled inside
                    // populateDailyProfiles.
                    if (dailyProfiles != null && !dailyProfiles.isEmpty()) {
                        for (User userP : dailyProfiles) {
                            dailyProfilesIds.add(userP.getId());
                        }
                        populateDailyProfiles(dailyProfiles);
                        showDailyProfile();
                    }

                    // The timer and the bonus button need some viewed or daily profiles. The timer
                    // is also skipped when the last search found nothing.
                    if ((viewed != null && !viewed.isEmpty()) || (dailyProfiles != null && !dailyProfiles.isEmpty())) {
                        if(!Boolean.TRUE.equals(user.getNoResult()))
                            setupCountdownTimer();
                        setupCoupDouble();
                    }

                    // A positive notification count adds the likes card. Otherwise the badge in
                    // the top bar is hidden.
                    if (user.getNotificationsQty() != null && user.getNotificationsQty() > 0) {
                        setupLikeDiscover();
                    } else {
                        if (topBarFragment != null) {
                            topBarFragment.getNotifsQty().setVisibility(View.GONE);
                        }
                    }

                    // When there is no viewed list, no details request follows, so the view is
                    // refreshed here instead.
                    if(viewed != null){
                        setupViewedProfiles();
                    }else{
                        callback.onUpdate();
                    }
                } else {

                    String msg = ErrorHandlerUtils.getErrorMessage(null, response);

                    callback.onLoadViewedProfilesError(msg);

                    onErrorFirebaseLog("Error getting viewed profiles", call.request().url().encodedPath(), response);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, "ERROR GETTING UserDetails: " + t);

                String msg = ErrorHandlerUtils.getErrorMessage(t, null);

                callback.onLoadViewedProfilesError(msg);

                onFailureFirebaseLog("Error getting viewed profiles", call.request().url().encodedPath(), t);
            }
        });
    }

    /**
     * Reads the user's current tips before spending them. The discovery request is sent only when
     * the user is not blocked and holds at least twice the amount. For example, amount 5 needs 10
     * tips, and with 9 it returns silently.
     */
    public void discoverLikes(int amount){
        client.userDetails(userId, null, accessToken, LocaleUtils.getLanguageCode(appContext.getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (null != response.body() && response.isSuccessful()) {

                    User currentUser = response.body();

                    // A blocked user is reported to the view and no discovery request is made.
                    if(currentUser.getBlocked()){
                        callback.onUserBlocked();
                        return;
                    }

                    if(currentUser.getTips() == null || amount * 2 > currentUser.getTips()){
                        return;
                    }

                    // The server expects the quantity wrapped as data.qty inside the request body.
                    JsonObject data = new JsonObject();
                    data.addProperty("qty", amount);
                    JsonObject dataContainer = new JsonObject();
                    dataContainer.add("data", data);

                    client.discoverMatch(userId, dataContainer, accessToken).enqueue(new Callback<DiscoverMatchResponse>() {
                        @Override
                        public void onResponse(Call<DiscoverMatchResponse> call, Response<DiscoverMatchResponse> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                Log.d(TAG, response.body().toString());
                                // After a successful discovery the page is marked for update on
                                // resume.
                                updateOnResume = true;
                                callback.onSuccessfulLikesDiscover();
                            } else {
                                Log.d(TAG, "discoverMatch Error");
                                onErrorFirebaseLog("Error update discoverMatch", call.request().url().encodedPath(), response);
                            }
                        }

                        @Override
                        public void onFailure(Call call, Throwable t) {
                            Log.d(TAG, "discoverMatch Failure");
                            onFailureFirebaseLog("Error update discoverMatch", call.request().url().encodedPath(), t);
                        }
                    });

                } else {
                    onErrorFirebaseLog("Error getting userDetails", call.request().url().encodedPath(), response);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace(System.err);
                onFailureFirebaseLog("Error getting userDetails", call.request().url().encodedPath(), t);
            }
        });
    }

    public ArrayList<PhotoAndFirstname> getViewedProfiles() {
        return viewedProfiles;
    }

    public ArrayList<PhotoAndFirstname> getDailyProfiles() {
        return dailyProfiles;
    }

    // Stops the countdown timer so it does not keep running after the view is gone
    public void cancelTimer()
    {
        // Safe to call before any timer exists.
        if(countDownTimer != null)
        {
            countDownTimer.cancel();
        }
    }


    /**
     * Needs user to be loaded. A null viewed list counts as empty.
     */
    private boolean doesUserGetViewedIsEmpty()
    {
        return ( user.getViewed() == null || user.getViewed().isEmpty());
    }

    private void shouldIUpdateLocation(){

        if (user.getLocation() == null || user.getLocation().getCoordinates() == null ) {
            ActivitiesHelper.updateLocation(appActivity);
        }

    }

    /**
     * For each returned user, finds its id-and-date entry and builds a card with that entry's date
     * and geolocation. Cards follow the server's response order. Blocked users are dropped, and
     * users with no matching entry are ignored.
     */
    private void populateMulti(List<User> users, List<UserIdAndDate> userDates){

        for(User user : users){
            for(UserIdAndDate userDate : userDates){
                if(user.getId().equals(userDate.getUserId())){
                     PhotoAndFirstname userPhotoAndFirstname = new PhotoAndFirstname(userDate.getUserId(),
                        user.get_details().getFirstname(),
                        "https://lb.photos.example"+user.getMainPhoto(180, "choicePage"),
                        android.R.color.black,
                        null,
                        true,
                        userDate.getDate(),
                        userDate.getGeoloc(),
                            PhotoAndFirstname.Type.NORMAL
                    );
                    // Blocked users get no card, so viewedProfiles may end up shorter than the
                    // batch requested.
                    if(!user.getBlocked()){
                        this.viewedProfiles.add(userPhotoAndFirstname);
                    }

                    // Stops at the first matching entry, so duplicate ids in userDates yield one
                    // card per returned user.
                    break;
                }
            }
        }

    }

    /**
     * Appends one card per daily user, all stamped with the same current time. None are filtered,
     * unlike populateMulti.
     */
    private void populateDailyProfiles(List<User> dailyUsers){
        Date currentDate = new Date();
        for(User aUser : dailyUsers){
             PhotoAndFirstname userPhotoAndFirstname = new PhotoAndFirstname(aUser.getId(),
                aUser.get_details().getFirstname(),
                "https://lb.photos.example"+aUser.getMainPhoto(180, "choicePage"),
                android.R.color.black,
                null,
                true ,
                currentDate,
                 aUser.getGeoloc(),
                      PhotoAndFirstname.Type.NORMAL
            );

            this.dailyProfiles.add(userPhotoAndFirstname);
        }
    }

    /**
     * The flag is the selfie decision from reloadData. When no rating answer is stored, the viewed
     * count decides: exactly 9 asks the view to offer the rating dialog, and any other count opens
     * the selfie screen if the flag is set.
     */
    private void shouldIShowRatingDialogAndSelfie(boolean shouldShowRating, String firstname, String photoUrl){
        SettingsStorage settingsStorage = SettingsStorage.getInstance(appContext);
        String rateDialogViewed = settingsStorage.getRateDialogShowed();
        // When no rating answer is stored yet, the decision waits on the viewed count. If that
        // request fails at the network level, neither the dialog nor the selfie screen is shown.
        if( rateDialogViewed==null ){
            client.countViewed(userId, accessToken).enqueue(
                    new Callback<Count>() {
                        @Override
                        public void onResponse(Call<Count> call, Response<Count> response) {
                            if(response.isSuccessful() && response.body() != null) {
                                Log.d(TAG, response.body().getCount().toString());
                                if(response.body().getCount() == 9) {
                                    if(callback.onShouldShowRateDialog(shouldShowRating, firstname, photoUrl)){
                                        // The rating answer is stored only when the view reports
                                        // that it showed the dialog, so a refused display asks
                                        // again next time.
                                        settingsStorage.setRateDialogShowed("y");
                                    }
                                }
                                else{
                                    if(shouldShowRating){
                                        Intent intent = new Intent(appContext, SelfieStep1.class);
                                        intent.putExtra("firstname", firstname);
                                        intent.putExtra("photoUrl", photoUrl);
                                        appContext.startActivity(intent);
                                    }
                                }
                            } else {
                                // An unsuccessful count response still opens the selfie screen
                                // when needed, and logs the error.
                                if(shouldShowRating){
                                    Intent intent = new Intent(appContext, SelfieStep1.class);
                                    intent.putExtra("firstname", firstname);
                                    intent.putExtra("photoUrl", photoUrl);
                                    appContext.startActivity(intent);
                                }
                                Log.d(TAG, "countViewed Error");
                                onErrorFirebaseLog("Error getting countViewed", call.request().url().encodedPath(), response);
                            }
                        }

                        @Override
                        public void onFailure(Call<Count> call, Throwable t) {
                            t.printStackTrace(System.err);
                            onFailureFirebaseLog("Error getting countViewed", call.request().url().encodedPath(), t);
                        }
                    }
            );
        }else{
            // With a rating answer already stored, only the selfie flag matters.
            if(shouldShowRating){
                Intent intent = new Intent(appContext, SelfieStep1.class);
                intent.putExtra("firstname", firstname);
                intent.putExtra("photoUrl", photoUrl);
                appContext.startActivity(intent);
            }
        }
    }
    /**
     * The three daily items go in together. getProfileForPosition relies on the single DAILY item,
     * whose index resolves to the first daily profile.
     */
    private void showDailyProfile()
    {
        items.add(ChoicePageType.DAILY_TITLE);
        items.add(ChoicePageType.DAILY);
        items.add(ChoicePageType.DAILY_DISCARD_RELAUNCH_BUTTON);
    }

    /**
     * Counts down to the next local midnight, publishing the remaining time into countdownTimer
     * once per second.
     */
    private void setupCountdownTimer()
    {
        Calendar nextSearchCalendar = Calendar.getInstance();
        nextSearchCalendar.add(Calendar.DAY_OF_MONTH, 1);
        nextSearchCalendar.set(Calendar.HOUR_OF_DAY, 0);
        nextSearchCalendar.set(Calendar.MINUTE, 0);
        nextSearchCalendar.set(Calendar.SECOND, 0);
        nextSearchCalendar.set(Calendar.MILLISECOND, 0);
        // Milliseconds from now to tomorrow at 00:00:00.000 local time. For example, at 22:00:00
        // this is 7,200,000.
        long millisecondsToNextSearch = nextSearchCalendar.getTimeInMillis() - System.currentTimeMillis();

        // Cancelling first keeps only one timer ticking when profiles are loaded again.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(millisecondsToNextSearch, 1000){
            @Override
            public void onTick(long millisUntilFinished){
                // Splits the remaining seconds into hours, minutes and seconds. For example, 3725
                // seconds gives 3725/3600 = 1 hour, 125/60 = 2 minutes and 125%60 = 5 seconds.
                long in_seconds = millisUntilFinished / 1000;

                countdownTimer.first = in_seconds / 3600;
                countdownTimer.second = (in_seconds % 3600) / 60;
                countdownTimer.third = (in_seconds % 3600) % 60;

                int index = 0;

                // Redraws only the timer card's position instead of the whole list.
                for(ChoicePageType item : items){
                    if(item == ChoicePageType.COUNTDOWN_TIMER){
                        callback.onUpdate(index);
                    }

                    index++;
                }
            }

            @Override
            public void onFinish(){
                // Timer finished, user gets the opportunity to search for profiles again
                callback.onSearchLaunched();
            }
        }.start();

        // The card is added after the timer starts, so the first tick may not find it yet.
        items.add(ChoicePageType.COUNTDOWN_TIMER);

    }

    /**
     * The bonus button is offered only to a loaded user who has not used it today, has no daily
     * profiles, and whose last search did not come back empty.
     */
    private void setupCoupDouble()
    {

        if( user != null && !user.hasUsedCoupDoubleToday()
                && dailyProfiles.isEmpty()
                && !user.getNoResult()
            )
        {
            items.add(ChoicePageType.COUP_DOUBLE_BUTTON);
        }
    }

    /**
     * Copies the notification count so the likes card can show it.
     */
    private void setupLikeDiscover()
    {
        likesQty = user.getNotificationsQty();
        items.add(ChoicePageType.DISCOVER_LIKES);
    }

    /**
     * Builds the viewed id list without the day's profiles, newest first, and requests details for
     * the first page of up to 64 ids. Unsuccessful responses retry through the day's failure
     * counter before reporting an error.
     */
    private void setupViewedProfiles()
    {
        List<UserIdAndDate> viewedWithFilter = new ArrayList<>();

        // Needs user.getViewed() to be non-null, which loadViewedProfiles checks before calling.
        for(UserIdAndDate idAndDate : user.getViewed()){
            if(!dailyProfilesIds.contains(idAndDate.getUserId())){
                viewedWithFilter.add(idAndDate);
            }
        }

        //making sure we display from newest to oldest
        if(!viewedWithFilter.isEmpty())
            Collections.reverse(viewedWithFilter);

        // A retry sets the list up again rather than adding the ids a second time.
        viewedProfilesIds.clear();
        viewedProfilesIds.addAll(viewedWithFilter);

        List<String> idsToCheck = new ArrayList<>();
        final List<UserIdAndDate> idsWithDateToCheck = new ArrayList<>();

        // Page 0: with 100 ids this takes indexes 0 to 63, and with 10 ids it takes all 10.
        for( int i = 0; i < Math.min(PROFILES_PER_PAGE, viewedProfilesIds.size()); i++)
        {
            UserIdAndDate userIdAndDate = viewedProfilesIds.get(i);
            idsToCheck.add(userIdAndDate.getUserId());
            idsWithDateToCheck.add(userIdAndDate);
        }

        client.detailsAndPhotos(userId, idsToCheck, accessToken).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                // The counter is read before the response is examined, so a retry stores the value
                // from before this attempt plus one.
                int fails = settingsStorage.getFailNumber();

                if(response.isSuccessful() && response.body() != null){
                    // Marks the first page as loaded, which unlocks loadNextDataFromApi.
                    didFinishFirstLoad=true;
                    List<User> users = response.body();
                    // The title and cards are added only when at least one non-blocked profile
                    // came back.
                    populateMulti(users,idsWithDateToCheck);

                    if( !viewedProfiles.isEmpty() )
                    {
                        items.add(ChoicePageType.PROFILE_TITLE);
                        Log.d(TAG, "ADDING PROFILE From setupViewedProfiles");

                        // One PROFILE card per profile populateMulti kept (blocked users are
                        // skipped), so each card has a profile behind it.
                        for (int i = 0; i < viewedProfiles.size(); i++) {
                            items.add(ChoicePageType.PROFILE);
                        }
                    }

                    callback.onUpdate();

                    // A success clears the failure count, so later reloads get the full retry
                    // budget again.
                    settingsStorage.setFailNumber(0);
                }else{
                    // Below 3 failures it retries the whole setup, which clears and rebuilds the
                    // id list. At 3 it reports the failure to the view and logs it.
                    if(settingsStorage.getFailNumber()<3){
                        settingsStorage.setFailNumber(fails+1);
                        setupViewedProfiles();
                    }else{
                        callback.onUnsuccessfulDataReload();
                        onErrorFirebaseLog("Error updating detailsAndPhotos", call.request().url().encodedPath(), response);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                // A network failure also counts as finished, so paging is not blocked afterwards.
                didFinishFirstLoad=true;
                Log.d(TAG,"detailsAndPhotos Failure");

                callback.onUnsuccessfulDataReload();

                t.printStackTrace(System.err);

                onFailureFirebaseLog("Error updating detailsAndPhotos", call.request().url().encodedPath(), t);
            }
        });
    }

    /**
     * Logs a network failure with its message, whether an id and a token exist, and the request
     * path. Status 0 marks that no HTTP response came back.
     */
    private void onFailureFirebaseLog(String error_message, String path, Throwable t){
        String msg = ErrorHandlerUtils.getErrorMessage(t, null);

        boolean hasUserId = userId != null;

        boolean hasAccessToken = accessToken != null;

        FirebaseLogger.recordException(new Exception(error_message), msg, hasUserId, hasAccessToken, path, 0);
    }
    /**
     * Logs an unsuccessful HTTP response with its message, whether an id and a token exist, the
     * request path and the real status code.
     */
    private <T> void onErrorFirebaseLog(String error_message, String path, Response<T> resp){
        String msg = ErrorHandlerUtils.getErrorMessage(null, resp);

        boolean hasUserId = userId != null;

        boolean hasAccessToken = accessToken != null;

        FirebaseLogger.recordException(new Exception(error_message), msg, hasUserId, hasAccessToken, path, resp.code());
    }

}
