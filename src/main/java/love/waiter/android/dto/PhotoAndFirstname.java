/*
 * An immutable value for one profile card on the choice page: the constructor sets every field
 * once and nothing changes it afterwards.
 */
package love.waiter.android.dto;

import java.util.Date;

/** A profile as a card of the choice page shows it. */
public class PhotoAndFirstname {

    /**
     * A single constant, so every card built here has the same type.
     */
    public enum Type {
        NORMAL
    }

    private final String id;
    private final String firstname;
    private final String photoUrl;
    /**
     * A resource id rather than a colour value, so it must be resolved against a Context before it
     * is applied.
     */
    private final int textColor;
    private final String message;
    private final boolean visible;
    private final Date date;
    /**
     * Boxed, unlike visible, so callers of getGeoloc must handle null.
     */
    private final Boolean geoloc;
    private final Type type;

    public PhotoAndFirstname(String id, String firstname, String photoUrl, int textColor, String message,
                             boolean visible, Date date, Boolean geoloc, Type type) {
        this.id = id;
        this.firstname = firstname;
        this.photoUrl = photoUrl;
        this.textColor = textColor;
        this.message = message;
        this.visible = visible;
        this.date = date;
        this.geoloc = geoloc;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /** A colour resource for the name. */
    public int getTextColor() {
        return textColor;
    }

    public Boolean getGeoloc() {
        return geoloc;
    }
}
