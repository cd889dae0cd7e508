package love.waiter.android.dto;

/** A hobby of the user's. */
public class UserHobby extends Hobby {
    public static final Creator<UserHobby> CREATOR = creator(UserHobby.class);
}
