package love.waiter.android.dto;

/** The link between a user and a country they travelled to, at a place (1-5) in their list. */
public class UserCountry {
    private String id;
    private int position;
    private String myuserId;
    private int countryId;
    private Country country;

    public UserCountry(String id, int position, String myuserId, int countryId, Country country) {
        this.id = id;
        this.position = position;
        this.myuserId = myuserId;
        this.countryId = countryId;
        this.country = country;
    }

    public String getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCountryId() {
        return countryId;
    }

    public Country getCountry() {
        return country;
    }
}
