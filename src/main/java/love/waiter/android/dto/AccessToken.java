package love.waiter.android.dto;

import java.util.Date;

/** A Waiter access token given at sign-in, with its user. */
public class AccessToken {
    private String id;
    private Date created;
    private String userId;
    private User user;

    public String getId() {
        return id;
    }

    public Date getCreated() {
        return created;
    }

    public User getUser() {
        return user;
    }
}
