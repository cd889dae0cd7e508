package love.waiter.android.dto;

import java.util.Date;

/** A profile the user has seen (or blacklisted), with when, and whether it came from a nearby search. */
public class UserIdAndDate {
    private String userId;
    private Date date;
    private Boolean geoloc;

    public String getUserId() {
        return userId;
    }

    public Date getDate() {
        return date;
    }

    public Boolean getGeoloc() {
        return geoloc;
    }
}
