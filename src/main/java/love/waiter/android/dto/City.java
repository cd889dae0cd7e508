/*
 * Holds a city and its country, with setters, and formats them for display.
 */
package love.waiter.android.dto;

public class City {
    private String cityName;
    private String countryName;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /** "City, Country", as shown in the city field and its suggestions. */
    @Override
    public String toString() {
        // For Paris and France it gives "Paris, France"; with no country only the city name.
        return countryName == null ? cityName : cityName + ", " + countryName;
    }
}
