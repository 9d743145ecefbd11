/*
 * Scroll callbacks drive a small state machine: mLoading blocks new requests until the layout's
 * item count is seen to rise, and then a request fires once the last visible position comes within
 * five items of the end. Subclasses receive the page number in onLoadMore, starting at 1.
 */
package online.lanvavex.app.presentation.activity;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled close to its end. A request counts as done when
 * the item count grows; stopLoading() ends paging for good.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager mLayoutManager;
    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;
    /**
     * Starts true, so no request can fire until the list holds at least one item.
     */
    private boolean mLoading = true;
    private boolean mStopped = false;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        if (mStopped) {
            return;
        }
        int totalItemCount = mLayoutManager.getItemCount();
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }
        // Example: with 20 items and position 15 last visible, 15 + 5 = 20 is not above 20, so
        // nothing happens; at position 16 page 1 is requested. If the count never grows after
        // that, no further page is asked for.
        if (!mLoading && mLayoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD > totalItemCount) {
            mCurrentPage++;
            mLoading = true;
            onLoadMore(mCurrentPage, totalItemCount, view);
        }
    }

    public void stopLoading() {
        mStopped = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
