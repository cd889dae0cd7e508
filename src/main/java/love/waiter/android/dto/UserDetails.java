/*
 * Holds the profile details of a user as deserialized from the server, read-only with no setters.
 * Identity fields are plain strings and a Date, each measure carries both a number and a display
 * string, and the remaining answers are GenericElement values or lists of them. Any field may be
 * null when the request's filter left "_details" out.
 */
package love.waiter.android.dto;

import java.util.ArrayList;
import java.util.Date;

/** The "_details" part of a user: identity, looks and character. */
public class UserDetails {
    /**
     * Read by MessagingFragment for the chat extras and the match rows, which dereference it
     * without a null check.
     */
    private String firstname;
    /**
     * User.getMainPhoto picks the woman placeholder only for "F"; any other value, null included,
     * gets the man placeholder.
     */
    private String gender;
    private String lookingFor;
    private Date dob;
    private String city;
    private String country;
    private String cityLongValue;
    /**
     * Numeric measure next to its ready-made text in height_display; weight and weight_display are
     * paired the same way.
     */
    private Integer height;
    private String height_display;
    private Integer weight;
    private String weight_display;
    private GenericElement eyeColour;
    private GenericElement hairColour;
    private GenericElement wearingStyle;
    private GenericElement bodyShape;
    private GenericElement origin;
    private GenericElement parfum;
    private GenericElement cigarette;
    private GenericElement alcool;
    private GenericElement zodiac;
    /**
     * Multi-choice answers; each list may be null when nothing was sent.
     */
    private ArrayList<GenericElement> personalities;
    private ArrayList<GenericElement> particularities;

    public String getFirstname() {
        return firstname;
    }

    public String getGender() {
        return gender;
    }

    public String getLookingFor() {
        return lookingFor;
    }

    public Date getDob() {
        return dob;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCityLongValue() {
        return cityLongValue;
    }

    public Integer getHeight() {
        return height;
    }

    public String getHeight_display() {
        return height_display;
    }

    public Integer getWeight() {
        return weight;
    }

    public String getWeight_display() {
        return weight_display;
    }

    public GenericElement getEyeColour() {
        return eyeColour;
    }

    public GenericElement getHairColour() {
        return hairColour;
    }

    public GenericElement getWearingStyle() {
        return wearingStyle;
    }

    public GenericElement getBodyShape() {
        return bodyShape;
    }

    public GenericElement getOrigin() {
        return origin;
    }

    public GenericElement getParfum() {
        return parfum;
    }

    public GenericElement getCigarette() {
        return cigarette;
    }

    public GenericElement getAlcool() {
        return alcool;
    }

    public GenericElement getZodiac() {
        return zodiac;
    }

    public ArrayList<GenericElement> getPersonalities() {
        return personalities;
    }

    public ArrayList<GenericElement> getParticularities() {
        return particularities;
    }
}
