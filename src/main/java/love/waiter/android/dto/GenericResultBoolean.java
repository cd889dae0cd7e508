/*
 * Wraps one nullable Boolean result; callers must handle null as well as true and false.
 */
package love.waiter.android.dto;

public class GenericResultBoolean {
    private Boolean result;

    public Boolean getResult() {
        return result;
    }
}
