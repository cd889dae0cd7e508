package love.waiter.android.dto;

/** A sport of the user's. */
public class UserSports extends Hobby {
    public static final Creator<UserSports> CREATOR = creator(UserSports.class);
}
