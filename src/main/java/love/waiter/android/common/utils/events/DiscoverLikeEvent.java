package love.waiter.android.common.utils.events;

/** Posted on the EventBus when the number of likes waiting to be discovered changes. */
public class DiscoverLikeEvent {
    private final Integer newDiscoverQty;

    public DiscoverLikeEvent(Integer newDiscoverQty) {
        this.newDiscoverQty = newDiscoverQty;
    }

    public Integer getNewDiscoverQty() {
        return newDiscoverQty;
    }
}
