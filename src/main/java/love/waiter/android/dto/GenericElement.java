package love.waiter.android.dto;

/**
 * One value of a reference list (an eye colour, a pet, a level of education, ...): its id, its
 * short value and its longer sentence, both in the language asked of the server.
 */
public class GenericElement {
    private Integer id;
    private String value;
    private String longValue;

    public Integer getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getLongValue() {
        return longValue;
    }
}
