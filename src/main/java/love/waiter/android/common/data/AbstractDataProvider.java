package love.waiter.android.common.data;

/** The cells of a list that can be reordered. */
public abstract class AbstractDataProvider {

    public abstract static class Data {
        /** Stable over moves. */
        public abstract long getId();

        /** A free cell. */
        public abstract boolean isEmpty();

        /** The photo's path on the photo host, or null for a free cell. */
        public abstract String getUrl();
    }

    public abstract int getCount();

    public abstract Data getItem(int index);

    public abstract void moveItem(int fromPosition, int toPosition);
}
