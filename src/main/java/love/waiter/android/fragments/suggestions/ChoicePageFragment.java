/*
 * Shows a three-column grid of choice items (profiles, daily profiles and full-width prompt and
 * button cards) whose list and types come from a ChoicePageModel, and turns item clicks into
 * profile screens, dialogs or other activities. The model is built on attach, or again in
 * onCreateView after onDestroyView has dropped it, and is handed this fragment as its
 * ChoicePageModelInterface; the adapter reads the same model, and the callbacks here refresh the
 * adapter and swap the progress bar and list. Profile screens open through an activity-result
 * launcher whose result either removes the viewed item in place or flags a reload for the next
 * onResume. A visible progress bar marks a reload in flight, and onResume and both event-bus
 * handlers skip reloading while it shows; the bus delivers events only between onStart and onStop.
 */
package love.waiter.android.fragments.suggestions;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Objects;

import love.waiter.android.BlockedWelcome;
import love.waiter.android.InfosActivity;
import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.MyCriteria;
import love.waiter.android.R;
import love.waiter.android.SearchInProgressScreen;
import love.waiter.android.SplashScreen;
import love.waiter.android.activities.infos.Profil;
import love.waiter.android.activities.selfie.SelfieStep1;
import love.waiter.android.adapters.ChoicePageAdapter;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.EndlessRecyclerViewScrollListener;
import love.waiter.android.common.utils.ErrorHandlerUtils;
import love.waiter.android.common.utils.events.DiscoverLikeEvent;
import love.waiter.android.common.utils.events.NotificationEvent;
import love.waiter.android.dialogs.DailyProfilesDiscardConfirmDialog;
import love.waiter.android.dialogs.PremiumDialog;
import love.waiter.android.dto.PhotoAndFirstname;
import love.waiter.android.dto.User;
import love.waiter.android.enums.ChoicePageType;
import love.waiter.android.interfaces.ChoicePageModelInterface;
import love.waiter.android.interfaces.DailyProfileClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the listener for both dialog types it opens and as the model's callback, so dialog
 * buttons and model results all return to this one object.
 */
public class ChoicePageFragment extends Fragment
        implements DailyProfilesDiscardConfirmDialog.DailyProfilesDiscardConfirmDialogListener,
        PremiumDialog.PremiumDialogListener, ChoicePageModelInterface {

    /**
     * Set on attach, or from getActivity() when the model is rebuilt in onCreateView; nulled in
     * onDestroyView.
     */
    private Context context;
    /**
     * Owns the item list that the adapter, the span lookup and the click handlers all index by the
     * same adapter position.
     */
    private ChoicePageModel viewModel;
    private View rootView;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ChoicePageAdapter adapter;
    /**
     * dialog holds the last PremiumDialog shown, so the purchase and discover callbacks can
     * dismiss it; notationDialog holds the rate dialog.
     */
    private Dialog dialog, notationDialog;

    /**
     * Registered as a field initializer so it exists before the fragment is created, as androidx
     * requires; result data may be null and is handled in onViewProfileResult.
     */
    ActivityResultLauncher<Intent> viewProfileResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onViewProfileResult(result.getData())
    );
    /**
     * Given to the adapter, which calls it with a user id and a geoloc flag instead of a list
     * position.
     */
    private final DailyProfileClickListener dailyProfileClickListener = this::viewDailyProfile;
    private static final String TAG = "ChoicePageFragment";
    private final ChoicePageAdapter.ChoicePageAdapterClickListener onItemClickListener =
            (view, type, value) -> {
        // The view's tag holds its ViewHolder; getAdapterPosition returns RecyclerView.NO_POSITION
        // (-1) while the holder is not bound to a position.
        int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();

        // PROFILE and DAILY differ only in the isDaily flag; value is the choice index read by
        // FIRST_SEARCH, RELAUNCH_NO_PROFILES and OOPS, and any other type does nothing.
        switch (type) {
            case PROFILE:
                onProfileClick(position, type, false);
                break;
            case DAILY:
                onProfileClick(position, type, true);
                break;
            case DAILY_DISCARD_RELAUNCH_BUTTON:
                onDiscardRelaunchDailyClick();
                break;
            case COUP_DOUBLE_BUTTON:
                onCoupDoubleClick();
                break;
            case DISCOVER_LIKES:
                onDiscoverLikesClick();
                break;
            case NO_RESULT:
                onUpdateCriteriaClick();
                break;
            case RELAUNCH:
                onChangedCriteriaRelaunch();
                break;
            case FIRST_SEARCH:
                onFirstSearchClick(value);
                break;
            case NO_PROFILES:
                onNoProfilesClick();
                break;
            case RELAUNCH_NO_PROFILES:
                relaunchNoProfilesClick(value);
                break;
            case OOPS:
                oopsClick(value);
                break;
            default:
                break;
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        Log.d(TAG, "onAttach called");
        super.onAttach(context);
        this.context = context;
        // The host is cast to FragmentActivity and the fragment passes itself as the model's
        // callback.
        viewModel = new ChoicePageModel(((FragmentActivity) context), this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.choice_page, container, false);
        // A view made again without a new attach (onDestroyView dropped both) gets them back.
        if (viewModel == null) {
            context = getActivity();
            viewModel = new ChoicePageModel(getActivity(), this);
        }
        setupView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled before the model is dropped; the view fields are cleared so
        // nothing keeps the destroyed hierarchy alive.
        viewModel.cancelTimer();
        viewModel=null;
        progressBar = null;
        recyclerView = null;
        adapter = null;
        dialog = null;
        notationDialog = null;
        rootView = null;
        context = null;
        super.onDestroyView();
    }

    private void setupView() {
        progressBar = rootView.findViewById(R.id.progressBar);
        // The adapter shares the fragment's model, so changes made to getItems() here show after a
        // notify call.
        adapter = new ChoicePageAdapter(getContext(), viewModel, false);
        adapter.setOnItemClickListener(onItemClickListener);
        adapter.setDailyProfileClickListener(dailyProfileClickListener);
        setupRecyclerVIew();
    }

    private void setupRecyclerVIew() {
        recyclerView = rootView.findViewById(R.id.viewedProfiles);
        GridLayoutManager layoutManager = getGridLayoutManager();

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // Change animations are turned off so notifyItemChanged redraws a row in place; a null or
        // non-SimpleItemAnimator animator throws here and is only logged.
        try {
            ((SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        recyclerView.addOnScrollListener(getScrollListener(layoutManager));
    }

    @NonNull
    private EndlessRecyclerViewScrollListener getScrollListener(GridLayoutManager layoutManager) {
        return new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page number comes from the endless scroll listener and is passed to the
                // model unchanged. The model ignores it until its first page has arrived.
                viewModel.loadNextDataFromApi(page);
                return viewModel.getDidFinishFirstLoad();
            }
        };
    }

    @NonNull
    private GridLayoutManager getGridLayoutManager() {
        // Three spans per row; each item's width comes from the lookup below.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only PROFILE items take one span; every other type fills the row. For items
                // [PROFILE_TITLE, PROFILE, PROFILE, PROFILE, PROFILE] the title takes row one,
                // three profiles row two, and the fourth starts row three.
                final ChoicePageType type = viewModel.getTypeForPosition(position);

                switch (type) {
                    case PROFILE:
                        return 1;
                    default:
                        return 3;
                }
            }
        });

        return layoutManager;
    }

    public void onPause() {
        super.onPause();
        Bundle recyclerViewState = new Bundle();
        recyclerViewState.putParcelable("recycler_state", Objects.requireNonNull(recyclerView.getLayoutManager()).onSaveInstanceState());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without both a user id and an access token the app goes back to the splash screen
        // instead of loading.
        if(viewModel.getUserId() != null && viewModel.getAccessToken() != null) {
            viewModel.updateUser();
            // Reloads only when the model was flagged and no reload is showing its progress bar;
            // clearData comes first so the list is rebuilt from empty.
            if(viewModel.getUpdateOnResume() && progressBar.getVisibility() != View.VISIBLE) {
                viewModel.clearData();
                Log.d("##test","onResume called");
                viewModel.reloadData();
            }
        } else {
            onUnsuccessfulDataReload();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDiscoverLikeEvent(DiscoverLikeEvent event) {
        // Skipped when a full reload is pending or running, since that rebuilds the items anyway.
        if(!viewModel.getUpdateOnResume() && progressBar.getVisibility() != View.VISIBLE) {
            viewModel.setLikesQty(event.getNewDiscoverQty());
            if(!viewModel.getItems().contains(ChoicePageType.DISCOVER_LIKES)) {
                // Before the viewed profiles' title, or last when there is none.
                int position = viewModel.getItems().indexOf(ChoicePageType.PROFILE_TITLE);
                // For items [DAILY, PROFILE_TITLE, PROFILE], indexOf gives 1, so the card goes in
                // at index 1 and the title moves to 2; the contains check above keeps it to one
                // card.
                viewModel.getItems().add(position < 0 ? viewModel.getItems().size() : position, ChoicePageType.DISCOVER_LIKES);
            }
            // Refreshes through the model's own callback rather than the adapter directly.
            viewModel.getCallback().onUpdate();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(NotificationEvent event) {
        // Same guard as the like event, but a notification clears and reloads the whole list.
        if(!viewModel.getUpdateOnResume() && progressBar.getVisibility() != View.VISIBLE) {
            viewModel.clearData();
            Log.d("##test","onResume called");
            viewModel.reloadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events reach the handlers only while the fragment
        // is started, and it is never registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void onProfileClick(int position, ChoicePageType type, Boolean isDaily) {
        // Returns early on an empty model, so a stale click on an emptied list opens nothing.
        if(viewModel.getItemsCount() == 0) {
            return;
        }

        PhotoAndFirstname photoAndFirstname = viewModel.getProfileForPosition(position, type);
        Intent intent = new Intent(getActivity(), Profil.class);
        // Items outside the daily set are marked "2ndChance"; position goes with them so the
        // result can remove the same item.
        if(!isDaily) {
            intent.putExtra("2ndChance", true);
        }
        intent.putExtra("position", position);
        intent.putExtra("userId", photoAndFirstname.getId());
        intent.putExtra("geoloc", photoAndFirstname.getGeoloc());
        viewProfileResultLauncher.launch(intent);
    }

    private void viewDailyProfile(String userId, boolean isGeoloc) {
        // No position extra is sent, so unless the result intent sets one, onViewProfileResult
        // reads 0 and takes its flag-only branch.
        Intent intent = new Intent(getActivity(), Profil.class);
        intent.putExtra("userId", userId);
        intent.putExtra("geoloc", isGeoloc);
        intent.putExtra("daily", true);
        viewProfileResultLauncher.launch(intent);
    }

    @Override
    public void onDiscardDailyProfiles(DailyProfilesDiscardConfirmDialog dailyProfilesDiscardConfirmDialog) {
        // Each dialog callback acts first, then dismisses the dialog passed in.
        viewModel.discardDailyProfiles();
        dailyProfilesDiscardConfirmDialog.dismiss();
    }

    @Override
    public void onRelaunchDailyProfilesSearch(DailyProfilesDiscardConfirmDialog dailyProfilesDiscardConfirmDialog) {
        onCoupDoubleClick();
        dailyProfilesDiscardConfirmDialog.dismiss();
    }

    @Override
    public void onDiscoverLikes(Integer notificationsQty, PremiumDialog premiumDialog) {
        viewModel.discoverLikes(notificationsQty);
        premiumDialog.dismiss();
    }

    private void onDiscardRelaunchDailyClick() {
        // Order matters: a coup double already used today discards directly, even for VIP or
        // owners; otherwise owners and VIPs go to onCoupDoubleClick; others see the dialog with
        // its second argument false.
        final User user = viewModel.getUser();
        if(user.hasUsedCoupDoubleToday()) {
            viewModel.discardDailyProfiles();
        } else if(user.hasCoupDouble() || user.getVip()) {
            onCoupDoubleClick();
        }  else {
            DailyProfilesDiscardConfirmDialog dailyProfilesDiscardConfirmDialog =
                    new DailyProfilesDiscardConfirmDialog(getActivity(), false, user.hasUsedCoupDoubleToday());
            dailyProfilesDiscardConfirmDialog.setListener(this);
            dailyProfilesDiscardConfirmDialog.show();
        }
    }

    private void onChangedCriteriaRelaunch() {
        startActivity(new Intent(getContext(), SearchInProgressScreen.class));
    }

    private void onDiscoverLikesClick() {
        // Stored in dialog after show so the purchase, blocked and discover callbacks can dismiss
        // it.
        final PremiumDialog premiumDialog = new PremiumDialog(getActivity(), viewModel.getUser().getTips(), viewModel.getUser().getNotificationsQty(),
                viewModel.getUser().getVip(), true);
        premiumDialog.setListener(this);
        premiumDialog.show();
        dialog = premiumDialog;
    }

    private void onCoupDoubleClick() {
        final User user = viewModel.getUser();
        // Owners and VIPs discard if they used it today, or else start a search flagged
        // useCoupDouble; others see the dialog with its second argument true.
        if(user.hasCoupDouble() || user.getVip()) {
            if(user.hasUsedCoupDoubleToday()) {
                viewModel.discardDailyProfiles();
            } else {
                final Intent intent = new Intent(getActivity(), SearchInProgressScreen.class);
                intent.putExtra("useCoupDouble", true);
                startActivity(intent);
            }
        } else {
            DailyProfilesDiscardConfirmDialog dailyProfilesDiscardConfirmDialog =
                    new DailyProfilesDiscardConfirmDialog(getActivity(), true, user.hasUsedCoupDoubleToday());
            dailyProfilesDiscardConfirmDialog.setListener(this);
            dailyProfilesDiscardConfirmDialog.show();
        }
    }

    private void onViewProfileResult(Intent data) {
        if(data != null) {
            // 0 is both the default for a missing extra and a "no item" value, so the item at
            // index 0 is never removed here.
            int position = data.getIntExtra("position", 0);
            if (position != 0) {
                viewModel.getItems().remove(position);
                if(!viewModel.getItems().contains(ChoicePageType.PROFILE)) {
                    viewModel.getItems().clear();
                } else {
                    // Converts a list position to a viewed-profile index. For [DAILY,
                    // PROFILE_TITLE, PROFILE, PROFILE, PROFILE] and position 3, removal leaves the
                    // first PROFILE at 2, so viewedProfiles index 1 (the second profile) is
                    // removed.
                    viewModel.getViewedProfiles().remove(position - viewModel.getItems().indexOf(ChoicePageType.PROFILE));
                }
                // If profiles remain the list is redrawn now; if the last one went, the items were
                // cleared and the flag (default true) makes the next onResume reload.
                if(viewModel.getItems().contains(ChoicePageType.PROFILE)) {
                    viewModel.getCallback().onUpdate();
                } else {
                    viewModel.setUpdateOnResume(data.getBooleanExtra("needUpdateOnResume", true));
                }
            } else {
                viewModel.setUpdateOnResume(data.getBooleanExtra("needUpdateOnResume", true));
            }
        } else {
            // No result intent at all always forces a reload on resume.
            viewModel.setUpdateOnResume(true);
        }
    }

    private void onUpdateCriteriaClick() {
        startActivity(new Intent(context, MyCriteria.class));
    }

    private void onRelaunchDailySearchClick() {
        startActivity(new Intent(context, SearchInProgressScreen.class));
    }

    private void onFirstSearchClick(Integer choice) {
        // 1 relaunches the search, 2 opens the criteria screen, 3 opens the user's own profile;
        // other values do nothing.
        switch (choice) {
            case 1:
                onRelaunchDailySearchClick();
                break;
            case 2:
                onUpdateCriteriaClick();
                break;
            case 3:
                Intent intent = new Intent(getContext(), Profil.class);
                intent.putExtra("myProfile", true);
                startActivity(intent);
                break;
        }
    }

    private void oopsClick(Integer choice) {
        // 0 opens the criteria screen and 1 the info screen; other values do nothing.
        switch (choice) {
            case 0:
                onUpdateCriteriaClick();
                break;
            case 1:
                startActivity(new Intent(getContext(), InfosActivity.class));
                break;
        }
    }

    private void relaunchNoProfilesClick(Integer choice) {
        // 0 relaunches the search and 1 opens the criteria screen.
        switch (choice) {
            case 0:
                onChangedCriteriaRelaunch();
                break;
            case 1:
                onUpdateCriteriaClick();
                break;
            default:
                break;
        }
    }

    private void onNoProfilesClick() {
        onUpdateCriteriaClick();
    }

    //region ChoicePageModelInterface methods
    @Override
    public void onUpdate() {
        // adapter is null after onDestroyView, so model callbacks arriving without a view are
        // ignored; a refresh also ends any shown reload.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
            onDataReloadEnded();
        }
    }

    @Override
    public void onUpdate(int position) {
        if(adapter != null) {
            adapter.notifyItemChanged(position);
            onDataReloadEnded();
        }
    }

    @Override
    public void onViewedProfilesUpdate() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
            onDataReloadEnded();
        }
    }

    @Override
    public boolean onShouldShowRateDialog(boolean isVip, String firstname, String mainPic) {
        // Returns false without showing anything when the fragment has no host; true means the
        // dialog is showing.
        if(getActivity() == null || getContext() == null || this.isDetached()) {
            return false;
        }

        // display rate_dialog
        notationDialog = new Dialog(context);
        notationDialog.setContentView(R.layout.alert_dialog_rate);

        TextView tv = notationDialog.findViewById(R.id.textView14);
        Typeface qtype = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSans.ttf");
        tv.setTypeface(qtype);
        tv = notationDialog.findViewById(R.id.textView15);
        qtype = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSans_Bold.ttf");
        tv.setTypeface(qtype);

        // Width is 85% of the screen, e.g. 1080 px gives (int) 918.0 = 918; height wraps the
        // content.
        Objects.requireNonNull(notationDialog.getWindow()).setLayout((int) (ActivitiesHelper.getScreenWidth(context) * .85),
                WindowManager.LayoutParams.WRAP_CONTENT);
        notationDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.alert_dialog_rounded_small_padding, null));

        final View dialogRate = notationDialog.findViewById(R.id.rate);

        dialogRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app's store page through the market URI scheme.
                final Intent openRate = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=love.waiter.android"));
                startActivity(openRate);
                notationDialog.dismiss();
            }
        });

        notationDialog.show();
        // Fires on every dismissal, including the one after the rate button, so VIP users always
        // continue to SelfieStep1 with their first name and main photo URL.
        notationDialog.setOnDismissListener(dialogInterface -> {
            if (isVip) {
                Intent intent = new Intent(context, SelfieStep1.class);
                intent.putExtra("firstname", firstname);
                intent.putExtra("photoUrl", mainPic);
                startActivity(intent);
            }
        });
        return true;
    }

    @Override
    public void startAnimation() {
        ((Main) requireActivity()).startGiftAnimation();
    }

    @Override
    public void onSearchLaunched() {
        // Skipped when the fragment is no longer added, since starting an activity from it would
        // throw.
        if (ChoicePageFragment.this.isAdded()) {
            final Intent intent = new Intent(context, SearchInProgressScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onUnsuccessfulDataReload() {
        // Falls back to the application context when detached; starting an activity from a
        // non-activity context needs FLAG_ACTIVITY_NEW_TASK, set below.
        final Context context;
        if(getActivity() == null) {
            context = MyApplication.getInstance().getApplicationContext();
        } else {
            context = getActivity();
        }
        Intent intent = new Intent(context, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started through the chosen context rather than the fragment, so this works without a
        // host activity.
        context.startActivity(intent);
    }

    @Override
    public void onIabPurchaseFailure() {
        // Each purchase callback dismisses the premium dialog first; failure only hides the
        // progress bar, success starts a coup-double search, and a save failure shows a long
        // toast.
        dialog.dismiss();
        onDataReloadEnded();
    }

    @Override
    public void onIabPurchaseSuccess() {
        dialog.dismiss();
        Log.d(TAG, "addPurchase OK");
        final Intent intent = new Intent(context, SearchInProgressScreen.class);
        intent.putExtra("useCoupDouble", true);
        startActivity(intent);
    }

    @Override
    public void onIabPurchaseSaveFailure() {
        dialog.dismiss();
        Log.d(TAG, "addPurchase Error");
        Toast.makeText(context,
                "Erreur de connexion. Veuillez relancer l'application", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDataReloadStarted() {
        // The progress bar's visibility is the in-flight marker read by onResume and both event
        // handlers.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onDataReloadEnded() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUserBlocked() {
        dialog.dismiss();
        Intent intent = new Intent(getActivity(), BlockedWelcome.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so the user cannot navigate back past
        // the blocked screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onSuccessfulLikesDiscover() {
        dialog.dismiss();
        Intent intent = new Intent(getActivity(), Main.class);
        // The extra names the messaging fragment to show; CLEAR_TOP reuses an existing Main in the
        // stack.
        intent.putExtra("fragment", "MessagingFragment");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onLoadViewedProfilesError(String errorMessage) {
        if(getActivity() == null || getContext() == null || this.isDetached()) {
            return;
        }
        // The alert's retry action calls loadViewedProfiles again; the last argument is passed as
        // null.
        ErrorHandlerUtils.alert(getActivity(), getString(R.string.hobby_loading_error),
                v -> viewModel.loadViewedProfiles() , null);
    }
    //endregion
}
