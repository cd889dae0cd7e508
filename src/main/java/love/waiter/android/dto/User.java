package love.waiter.android.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import love.waiter.android.helpers.TimeDateHelper;

/**
 * A Waiter user as the server sends it. Which fields are filled depends on the request's filter
 * ("fields" keeps only the named ones, "include" adds related lists such as uploads or hobbies).
 */
public class User {
    private String id;
    private String email;
    private Boolean blocked;
    private Boolean vip;
    private VipOptions vipOptions;
    private Integer tips;
    private Integer verified;
    private Integer notificationsQty;
    private Integer coupDouble;
    private Date lastCoupDouble;
    private Date lastVisit;
    private Date lastGetProfiles;
    private Date lastLikeDate;
    private Date criteriaModified;
    private Date startDateTipsOffer;
    private Date endDateTipsOffer;
    @SerializedName("nr")
    private Boolean noResult;
    private Boolean geoloc;
    private Boolean hasMessage;
    private String message;
    private Integer note;
    private Location location;
    private UserDetails _details;
    private LifeSkills _lifeSkills;
    private LoveLife _loveLife;
    private SearchCriteria _searchCriteria;
    private List<Identity> identities;
    private List<UserIdAndDate> viewed;
    private List<User> lastReturnedProfiles;
    private List<UserHobby> hobbies;
    private List<UserSports> sports;
    private List<UserMusicStyles> musicStyles;
    private List<Upload> uploads;
    private List<Upload> uploadsList;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    /**
     * Whether the user is VIP: the "vip" field when it was sent, else worked out from the
     * subscription in "vipOptions" (a request may ask for either).
     */
    public Boolean getVip() {
        if (vip != null) {
            return vip;
        }
        return vipOptions != null && vipOptions.endDate != null && vipOptions.endDate.after(new Date());
    }

    public Integer getTips() {
        return tips;
    }

    /** 0 not verified, 1 in progress, 2 verified, 3 refused, 4 to verify again. */
    public Integer getVerified() {
        return verified;
    }

    /** Likes received and not yet discovered. */
    public Integer getNotificationsQty() {
        return notificationsQty;
    }

    public Date getLastVisit() {
        return lastVisit;
    }

    public Date getLastGetProfiles() {
        return lastGetProfiles;
    }

    public Date getLastLikeDate() {
        return lastLikeDate;
    }

    public Date getCriteriaModified() {
        return criteriaModified;
    }

    public Date getStartDateTipsOffer() {
        return startDateTipsOffer;
    }

    public Date getEndDateTipsOffer() {
        return endDateTipsOffer;
    }

    /** Whether the last daily search found nobody. */
    public Boolean getNoResult() {
        return noResult;
    }

    public Boolean getGeoloc() {
        return geoloc;
    }

    /** In a list of matches: whether the two have already written to each other. */
    public Boolean getHasMessage() {
        return hasMessage;
    }

    /** The message this user wrote to the viewer before a match, or null. */
    public String getMessage() {
        return message;
    }

    /** The viewer's rating of this user (1-5), or null. */
    public Integer getNote() {
        return note;
    }

    public Location getLocation() {
        return location;
    }

    public UserDetails get_details() {
        return _details;
    }

    public LifeSkills get_lifeSkills() {
        return _lifeSkills;
    }

    public LoveLife get_loveLife() {
        return _loveLife;
    }

    public SearchCriteria get_searchCriteria() {
        return _searchCriteria;
    }

    public void set_searchCriteria(SearchCriteria searchCriteria) {
        this._searchCriteria = searchCriteria;
    }

    public List<Identity> getIdentities() {
        return identities;
    }

    public List<UserIdAndDate> getViewed() {
        return viewed;
    }

    public List<User> getLastReturnedProfiles() {
        return lastReturnedProfiles;
    }

    public List<UserHobby> getHobbies() {
        return hobbies;
    }

    public List<UserSports> getSports() {
        return sports;
    }

    public List<UserMusicStyles> getMusicStyles() {
        return musicStyles;
    }

    /** The uploads included by the request, or set from getUploadsList(). */
    public List<Upload> getUploads() {
        return uploads;
    }

    public void setUploads(List<Upload> uploads) {
        this.uploads = uploads;
    }

    /** The uploads when asked as the "uploadsList" field. */
    public List<Upload> getUploadsList() {
        return uploadsList;
    }

    public boolean hasValidUpload() {
        return hasUploadWithStatus(false);
    }

    public boolean hasValidOrPendingUpload() {
        return hasUploadWithStatus(true);
    }

    public boolean hasCoupDouble() {
        return coupDouble != null && coupDouble > 0;
    }

    public boolean hasUsedCoupDoubleToday() {
        return lastCoupDouble != null && !lastCoupDouble.before(TimeDateHelper.getCurrentMidnightDate());
    }

    /** Path of the main photo (validated only) at size x size. */
    public String getMainPhoto(int size) {
        return getMainPhoto(false, size, null);
    }

    /**
     * Path of the main photo; withPending also takes a photo still under review (the user's own
     * photo), a null size gives the photo as uploaded.
     */
    public String getMainPhoto(boolean withPending, Integer size) {
        return getMainPhoto(withPending, size, null);
    }

    /** Path of the main photo at size x size; without one, the placeholder made for that screen. */
    public String getMainPhoto(int size, String screen) {
        return getMainPhoto(false, size, screen);
    }

    /**
     * The upload with the smallest position among the validated ones (and the pending ones when
     * asked); without any, the placeholder for the user's gender, prefixed with the screen name.
     */
    private String getMainPhoto(boolean withPending, Integer size, String screen) {
        String sizeSuffix = size == null ? "" : "_" + size + "x" + size;
        Upload main = null;
        if (uploads != null) {
            for (Upload upload : uploads) {
                if (isShown(upload, withPending) && (main == null || upload.getPosition() < main.getPosition())) {
                    main = upload;
                }
            }
        }
        if (main != null) {
            String url = main.getUrl();
            int dot = url.lastIndexOf('.');
            return dot < 0 ? url + sizeSuffix : url.substring(0, dot) + sizeSuffix + url.substring(dot);
        }
        boolean woman = _details != null && "F".equals(_details.getGender());
        return "/images/" + (screen == null ? "" : screen + "_") + "profil_without_photo_"
                + (woman ? "woman" : "man") + sizeSuffix + ".png";
    }

    private boolean hasUploadWithStatus(boolean withPending) {
        if (uploads != null) {
            for (Upload upload : uploads) {
                if (isShown(upload, withPending)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isShown(Upload upload, boolean withPending) {
        return Upload.STATUS_VALID.equals(upload.getStatus())
                || (withPending && Upload.STATUS_PENDING.equals(upload.getStatus()));
    }

    /** The user's subscription. */
    public static class VipOptions {
        private Date endDate;
    }

    /** Where the user was last seen: GeoJSON coordinates [longitude, latitude]. */
    public static class Location {
        private List<Double> coordinates;

        public List<Double> getCoordinates() {
            return coordinates;
        }
    }

    /** An account the user signed in with, and the profile it gave. */
    public static class Identity {
        private Profile profile;

        public Profile getProfile() {
            return profile;
        }
    }

    public static class Profile {
        private ProfileJson _json;

        public ProfileJson get_json() {
            return _json;
        }
    }

    /** The raw profile of the sign-in provider. */
    public static class ProfileJson {
        private String birthday;

        /** As MM/dd/yyyy, or null. */
        public String getBirthday() {
            return birthday;
        }
    }
}
