package love.waiter.android.common.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end: onLoadMore gets pages 1, 2, ...
 * (the first page is the one shown before any scroll), once each, until the list changes again. A
 * page that onLoadMore can't ask for yet (it returns false: the first page is still loading) is
 * asked for again on a later scroll, and the pages then start over from page 1.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private final GridLayoutManager layoutManager;
    /** How many cells below the last visible one make a page load. */
    private final int visibleThreshold;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        this.visibleThreshold = 5 * layoutManager.getSpanCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // The list changed: the page asked for arrived, cards were taken out, or a reload emptied it.
        if (totalItemCount != previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            if (onLoadMore(currentPage + 1, totalItemCount, view)) {
                currentPage++;
                loading = true;
            } else {
                currentPage = 0;
            }
        }
    }

    /** Returns whether the page was asked for. */
    public abstract boolean onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
