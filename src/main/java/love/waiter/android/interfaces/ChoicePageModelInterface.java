package love.waiter.android.interfaces;

/** What the choice page model tells its view. */
public interface ChoicePageModelInterface {
    void onUpdate();

    void onUpdate(int position);

    void onViewedProfilesUpdate();

    /** Returns whether the rate dialog was shown. */
    boolean onShouldShowRateDialog(boolean isVip, String firstname, String mainPic);

    void startAnimation();

    void onSearchLaunched();

    void onUnsuccessfulDataReload();

    void onIabPurchaseFailure();

    void onIabPurchaseSuccess();

    void onIabPurchaseSaveFailure();

    void onDataReloadStarted();

    void onDataReloadEnded();

    void onUserBlocked();

    void onSuccessfulLikesDiscover();

    void onLoadViewedProfilesError(String errorMessage);
}
