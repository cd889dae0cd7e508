/*
 * Wraps a single nullable Integer count, read through its getter.
 */
package love.waiter.android.dto;

public class Count {
    private Integer count;

    public Integer getCount() {
        return count;
    }
}
