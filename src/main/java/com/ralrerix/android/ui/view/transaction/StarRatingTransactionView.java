/*
 * Shows a StarRatingBar with one star per delegate item and maps ratings to and from each item's
 * second value. initViews creates the bar once, clears the cached bounds and reloads items, star
 * style and current rating. computeBounds caches a size per scale factor, which onMeasure applies
 * to this view, the bar and any scale view. onRatingChanged turns a 1-based star rating into the
 * matching item's value.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Pair;
import android.view.ViewGroup;

import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;

import java.util.List;

/**
 * The view for star rating transactions.
 * 
 */
public class StarRatingTransactionView extends BaseTransactionView implements StarRatingBar.OnRatingChangedListener {

    private StarRatingBar ratingBar;

    private List<Pair<String, String>> options;

    private StarDelegate starDelegate;

    private Rect starBounds;

    private float scale = 1;

    public StarRatingTransactionView(Context context, TransactionElementDelegate delegate) {
        super(context, delegate);
    }

    /**
     * A raw value matching item i sets rating i+1; the loop does not stop, so the last match wins,
     * and with no match the bar keeps its previous rating.
     */
    private void updateRating() {
        starDelegate = (StarDelegate) getDelegate();

        options = starDelegate.getItems();
        ratingBar.setStarCount(options.size());
        StarView.StarStyle starStyle = starDelegate.getStarStyle();
        ratingBar.setStarStyle(starStyle);

        String rawValue = getDelegate().getRawValue();
        if (rawValue != null) {
            for (int i = 0; i < options.size(); i++) {
                if (rawValue.equals(options.get(i).second)) {
                    ratingBar.setRating(i + 1, false);
                }
            }
        }
    }

    /**
     * The cached rect is reused while it exists and the scale is unchanged.
     */
    private Rect computeBounds(float scale) {
        if (starBounds != null && this.scale == scale) {
            return starBounds;
        }
        this.scale = scale;

        Rect bounds = getDelegate().getBounds();

        if (!getDelegate().isDataDriven()) {
            starBounds = bounds;
        }

        Resources res = getContext().getResources();
        // Compute width and height
        int margin = Math.round(scale * res.getDimensionPixelOffset(DimenRes.star_rating_bar_margin_between_stars));
        int w = Math.round(res.getDrawable(DrawableIds.mstr_txn_unselected_star).getIntrinsicWidth() * scale);
        int starCount = ratingBar.getStarCount();
        // For example, 5 stars 40px wide with an 8px margin give 5*40 + 4*8 = 232px.
        int width = w * starCount + (starCount - 1) * margin;
        int height = Math.round(res.getDimensionPixelOffset(DimenRes.star_rating_bar_min_height) * scale);

        int parentWidth = -1;

        // Requires a parent; only a positive width caps the stars, since MATCH_PARENT and
        // WRAP_CONTENT are negative constants.
        ViewGroup.LayoutParams parentParams = ((ViewGroup) getParent()).getLayoutParams();
        if (parentParams.width > 0) {
            parentWidth = parentParams.width;
        }

        // The larger of the delegate width and the natural star width is used, then capped at the
        // parent width; height takes the larger of the two without a cap.
        width = bounds.width() >= width ? bounds.width() : width;
        if (parentWidth > 0 && width > parentWidth) {
            width = parentWidth;
        }
        height = bounds.height() >= height ? bounds.height() : height;

        starBounds = new Rect(0, 0, width, height);

        return starBounds;
    }

    @Override
    public void initViews() {
        if (ratingBar == null) {
            ratingBar = StarRatingBar.create(getContext());
            ratingBar.setOnRatingChangedListener(this);
            addView(ratingBar);
        }

        // Clearing the cache forces the next measure to recompute bounds even at the same scale.
        starBounds = null;
        updateRating();
    }

    @Override
    public void onScaleChanged(float lastRatio, float nextRatio) {
        // recompute bounds for the new scale
        computeBounds(nextRatio);

        if (scaleView != null) {
            scaleView.setScaleRatio(nextRatio);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ratingBar.layout(0, 0, ratingBar.getMeasuredWidth(), ratingBar.getMeasuredHeight());

        if (scaleView != null) {
            scaleView.layout(0, 0, scaleView.getMeasuredWidth(), scaleView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect bounds = computeBounds(getDelegate().getScaleRatio());

        setMeasuredDimension(bounds.width(), bounds.height());

        int wSpec = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
        ratingBar.measure(wSpec, hSpec);

        if (scaleView != null) {
            wSpec = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
            scaleView.measure(wSpec, hSpec);
        }
    }

    @Override
    public void onRatingChanged(int rating) {
        // Ratings are 1-based, so rating 3 sends the value of item index 2.
        String indexString = options.get(rating - 1).second;
        getDelegate().onValueSelected(indexString, indexString);
    }
}
