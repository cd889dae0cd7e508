/*
 * Holds three values of any types in public fields, set by the constructor and changeable
 * afterwards.
 */
package love.waiter.android.common.utils;

public class Triplet<F, S, T> {
    public F first;
    public S second;
    public T third;

    public Triplet(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
