/*
 * Holds a country's id and name, read-only through its getters.
 */
package love.waiter.android.dto;

public class Country {
    private Integer id;
    private String countryName;

    public Integer getId() {
        return id;
    }

    public String getCountryName() {
        return countryName;
    }
}
