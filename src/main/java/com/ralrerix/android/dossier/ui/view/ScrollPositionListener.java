/*
 * Turns RecyclerView scroll callbacks into three events for a LinearLayoutManager: the first
 * visible position changed, the top was reached, or the last item became fully visible. Each event
 * fires only when its position differs from the last one seen, so repeated scrolls at the same
 * position are quiet.
 */
package com.ralrerix.android.dossier.ui.view;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollPositionListener extends RecyclerView.OnScrollListener {
    /**
     * Both start at -1, so the first scroll always reports findFirstVisibleItemPosition() to the listener, and reports the
     * top edge when it is 0.
     */
    long lastFirst = -1;
    long lastLast = -1;

    FirstItemListener firstItemListener;
    EdgeListener edgeListener;

    /**
     * dx and dy are not read. Positions come from the layout manager after each scroll.
     */
    private void dispatchScrollPosition(RecyclerView recyclerView, int dx, int dy) {

        LinearLayoutManager mLayoutManager = getLinearManager(recyclerView);
        if (mLayoutManager == null) {
            return;
        }
        int first = mLayoutManager.findFirstVisibleItemPosition();
        if (first != lastFirst) {
            if (firstItemListener != null) {
                firstItemListener.onFirstVisibleChanged(first);
            }
            // The top is reported only when the first visible position changes to 0, not on every
            // scroll while at the top.
            if (first == 0) {
                if (edgeListener != null) {
                    edgeListener.onTopReached(first);
                }
            }
            lastFirst = first;
        }
        // Uses the last completely visible position, so a partly shown final item does not count
        // as the bottom. An empty list returns -1, which equals both the initial lastLast and
        // getItemCount() - 1. Nothing fires until that position changes.
        int last = mLayoutManager.findLastCompletelyVisibleItemPosition();
        if (last != lastLast) {
            // Bottom is reached when the last fully visible position is the last item.
            if (last == mLayoutManager.getItemCount() - 1) {
                if (edgeListener != null) {
                    edgeListener.onBottomReached(last);
                }
            }
            lastLast = last;
        }

    }

    /**
     * Returns null for a null RecyclerView, a missing layout manager or a non-linear manager.
     * Subclasses of LinearLayoutManager such as GridLayoutManager are accepted.
     */
    private LinearLayoutManager getLinearManager(RecyclerView recyclerView) {
        RecyclerView.LayoutManager mLayoutManager = recyclerView == null ? null : recyclerView.getLayoutManager();
        if (mLayoutManager == null) {
            return null;
        } else {
            if (mLayoutManager == null || !(mLayoutManager instanceof LinearLayoutManager)) {
                return null;
            } else {
                return (LinearLayoutManager) mLayoutManager;
            }

        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (recyclerView != null) {
            dispatchScrollPosition(recyclerView, dx, dy);
        }
    }


    /**
     * Either listener may stay null, because dispatch checks each one before calling it.
     */
    public void setFirstItemListener(FirstItemListener listener) {
        this.firstItemListener = listener;
    }

    public void setEdgeListener(EdgeListener listener) {
        this.edgeListener = listener;
    }

    public interface FirstItemListener {
        public void onFirstVisibleChanged(int newFirstPosition);
    }

    public interface EdgeListener {
        public void onTopReached(int position);

        public void onBottomReached(int position);
    }

}
