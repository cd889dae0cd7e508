package love.waiter.android.interfaces;

/** A tap on a daily profile card. */
public interface DailyProfileClickListener {
    void onDailyProfileClick(String userId, boolean isGeoloc);
}
