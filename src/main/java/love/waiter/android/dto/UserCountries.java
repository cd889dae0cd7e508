package love.waiter.android.dto;

/** A travel country as listed on a profile: its name is the shown value. */
public class UserCountries extends Hobby {

    public UserCountries(Integer id, String countryName) {
        this.id = id;
        this.value = countryName;
    }

    public void setCountryName(String countryName) {
        this.value = countryName;
    }
}
