package love.waiter.android.dto;

/** A music style of the user's. */
public class UserMusicStyles extends Hobby {
    public static final Creator<UserMusicStyles> CREATOR = creator(UserMusicStyles.class);
}
