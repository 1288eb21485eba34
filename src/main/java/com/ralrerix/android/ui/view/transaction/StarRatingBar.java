/*
 * Shows a row of StarView children that setStarCount builds. setRating fills the first n stars and
 * empties the others. A tap on a star rates its 1-based position, and a drag rates whichever star
 * lies under the finger. Both paths notify the rating listener.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrerix.android.R;

public class StarRatingBar extends LinearLayout {
    public interface OnRatingChangedListener {
        void onRatingChanged(int n);
    }

    private int starCount = 5;
    private OnRatingChangedListener ratingListener;
    private StarView.StarStyle starStyle = StarView.StarStyle.STAR;
    private OnClickListener starClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the third child gives rating 3.
            int position = indexOfChild(view) + 1;
            setRating(position, true);
        }
    };

    public static StarRatingBar create(Context context) {
        return (StarRatingBar)LayoutInflater.from(context).inflate(R.layout.star_rating_bar, null);
    }

    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reused on every move event so that hit testing does not allocate.
     */
    private Rect hitRect = new Rect();

    public int getStarCount() {
        return starCount;
    }

    public StarView.StarStyle getStarStyle() {
        return starStyle;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            selectStarAt(event.getX(), event.getY());
        }

        // Only ACTION_MOVE is acted on here; the result returned is whatever the layout's own
        // onTouchEvent reports for the event.
        return super.onTouchEvent(event);
    }

    public void setOnRatingChangedListener(OnRatingChangedListener listener) {
        ratingListener = listener;
    }

    /**
     * Discards the old stars and their filled state. setStarStyle only restyles children that
     * already exist, so it must be called after this to affect the new stars.
     */
    public void setStarCount(int count) {
        removeAllViews();
        starCount = count;
        for (int i = 0; i < starCount; ++i) {
            View newView = createStar();
            addView(newView);
            newView.setOnClickListener(starClickListener);
        }
        requestLayout();
    }

    public void setStarStyle(StarView.StarStyle style) {
        starStyle = style;
        for (int i = 0; i < getChildCount(); ++i) {
            StarView view = (StarView) getChildAt(i);
            view.setStyle(starStyle);
        }
    }

    private View createStar() {
        return StarView.create(getContext());
    }

    /**
     * Each move event over a star calls setRating with notify, so the listener fires again even
     * when the rating is unchanged.
     */
    private void selectStarAt(float x, float y) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.getHitRect(hitRect);
            if (hitRect.contains((int)x, (int)y)) {
                setRating(i + 1, true);
            }
        }
    }

    /**
     * rating must lie between 0 and the child count, and every child must be a StarView. With 5
     * stars and rating 3, children 0 to 2 are filled and 3 to 4 are emptied; 0 empties all.
     */
    public void setRating(int rating, boolean notify) {
        for (int i = 0; i < rating; ++i) {
            StarView    star = (StarView)getChildAt(i);
            star.setStarred(true);
        }
        for (int i = rating; i < getChildCount(); ++i) {
            StarView    star = (StarView)getChildAt(i);
            star.setStarred(false);
        }

        if (notify) {
            notifyRating(rating);
        }
    }

    private void notifyRating(int rating) {
        if (ratingListener != null) {
            ratingListener.onRatingChanged(rating);
        }
    }
}
