package love.waiter.android.enums;

/** The kinds of card on the choice page, one view type each. */
public enum ChoicePageType {
    NONE,
    DAILY_TITLE,
    DAILY,
    DAILY_DISCARD_RELAUNCH_BUTTON,
    COUNTDOWN_TIMER,
    COUP_DOUBLE_BUTTON,
    DISCOVER_LIKES,
    PROFILE_TITLE,
    PROFILE,
    FIRST_SEARCH,
    NO_PROFILES,
    NO_RESULT,
    OOPS,
    RELAUNCH,
    RELAUNCH_NO_PROFILES
}
