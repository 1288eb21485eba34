/*
 * Shows the items as a grid of radio buttons inside a horizontal scroll view and reports a clicked
 * item to the selection listener. setItems builds a PairListAdapter whose renderer checks the
 * selected position and, for DataInputControl hosts, applies the text style and a scaled row
 * height. measure uses either a single-row height or the smaller of the free space and the full
 * list height. When the parent has not been placed yet, it posts one re-layout. applyScale
 * multiplies scaleFactor, which both the measured and the rendered heights use.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.ui.adapter.GenericListAdapter.ViewBinder;
import com.ralrerix.android.ui.adapter.PairListAdapter;
import com.ralrerix.android.ui.controller.DataInputControl;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.widget.ColumnListView;
import android.widget.AdapterView;
import com.ralrerix.android.utils.FontUtils;
import com.ralrerix.android.utils.StyleUtils;

import java.util.List;

public class RadioListControl extends InputControl implements AdapterView.OnItemClickListener {
    private ColumnListView listView;
    /**
     * One-shot flag so the deferred re-layout in measure is posted at most once per control.
     */
    private boolean layoutPending = true;
    /**
     * Cumulative product of the scales accepted by applyScale, starting at 1.
     */
    private float scaleFactor = 1.0f;
    /**
     * Assigned inside createContainer during the superclass constructor; giving this field an
     * initializer would reset it to null afterwards and break the addView in the constructor.
     */
    private HorizontalScrollView scrollView;

    public RadioListControl(Context context, ListDelegate host) {
        super(context, host);
        this.listView = new ColumnListView(getContext());
        this.listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // scrollView is already set here because InputControl's constructor called
        // createContainer.
        this.scrollView.addView(this.listView);
        this.listView.setOnItemClickListener(this);
    }

    private int computeListHeight() {
        // Rows are a ceiling division: 7 items in 3 columns give 2 rows plus 1 for the remainder,
        // so 3 rows; with a 48 px row and scaleFactor 1.5 the result is 216 px.
        int rows = this.adapter.getCount() / this.listView.getNumColumns();
        if (this.adapter.getCount() % this.listView.getNumColumns() != 0) {
            rows++;
        }
        return Math.round(rows * getDimensionPixels(R.dimen.radio_list_item_height) * this.scaleFactor);
    }

    private int computeMaxHeight() {
        // The list's parent is the scroll view, so this is the height of the scroll view's
        // grandparent minus the top of the scroll view's parent, the room left below where that
        // parent starts.
        return ((View) this.listView.getParent().getParent().getParent()).getHeight() - getParentTop();
    }

    private int getParentTop() {
        return ((View) this.listView.getParent().getParent()).getTop();
    }

    @Override
    public int getMeasuredHeight() {
        return this.scrollView.getMeasuredHeight();
    }

    @Override
    public int getMeasuredWidth() {
        return this.scrollView.getMeasuredWidth();
    }

    @Override
    public ViewGroup createContainer() {
        this.scrollView = new HorizontalScrollView(getContext());
        this.scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this.scrollView;
    }

    public int getItemLayout() {
        return R.layout.radio_list_item;
    }

    public ViewBinder<Pair<String, String>> createItemRenderer() {
        return new ViewBinder<Pair<String, String>>() {
            @Override
            public void bind(View view, Pair<String, String> item, int position, ViewGroup root) {
                RadioButton radioButton = (RadioButton) view;
                radioButton.setText((CharSequence) item.first);
                // Only the row at selectedIndex is checked, so a notifyDataSetChanged after a
                // selection change unchecks the previous row.
                radioButton.setChecked(position == RadioListControl.this.selectedIndex);
                // Text style and the scaled row height are applied only when the host's controller
                // is a DataInputControl; other hosts keep the layout defaults.
                if (RadioListControl.this.host.getController() instanceof DataInputControl) {
                    DataInputControl dataInputControl = (DataInputControl) RadioListControl.this.host.getController();
                    RadioListControl.this.applyTextStyle(dataInputControl.getDocView(), dataInputControl.getStyle(), radioButton);
                    radioButton.getLayoutParams().height = Math.round(RadioListControl.this.getContext().getResources().getDimensionPixelOffset(R.dimen.radio_list_item_height) * RadioListControl.this.scaleFactor);
                }
            }
        };
    }

    private int getDimensionPixels(int resId) {
        return getContext().getResources().getDimensionPixelOffset(resId);
    }

    @Override
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setItems(List<Pair<String, String>> items) {
        this.items = items;
        this.adapter = new PairListAdapter(getContext(), this.items, getItemLayout(), createItemRenderer());
        this.listView.setAdapter(this.adapter);
        // The column count comes from the host's getSelectedIndex; zero or negative puts every
        // item in one row, so 5 items with 0 give 5 columns.
        int numberOfColumns = this.host.getSelectedIndex();
        if (numberOfColumns <= 0) {
            numberOfColumns = items.size();
        }
        this.listView.setNumColumns(numberOfColumns);
        this.listView.setScrollDirectionLandscape(0);
        this.listView.setScrollDirectionPortrait(0);
        this.listView.setHorizontalExpannable(true);
        this.listView.setHorizontalFadingEdgeEnabled(false);
        this.listView.setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no items or no columns the container's default measuring is used.
        if (this.adapter.getCount() == 0 || this.listView.getNumColumns() == 0) {
            super.measure(widthMeasureSpec, heightMeasureSpec);
        } else if (getHost().getSelectedIndex() == 0) {
            this.scrollView.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.round(((float) getDimensionPixels(R.dimen.radio_list_item_height)) * this.scaleFactor), View.MeasureSpec.EXACTLY));
        } else {
            // The list may take up to the smaller of the
            // space below its parent and its full height.
            this.scrollView.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.min(computeMaxHeight(), computeListHeight()), View.MeasureSpec.AT_MOST));
            // the parent is not positioned yet on the first pass, so lay out again once
            if (getParentTop() == 0 && this.layoutPending) {
                this.layoutPending = false;
                // A Handler made here posts to the calling thread's looper, so the layout request
                // runs after the current pass finishes.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        RadioListControl.this.listView.requestLayout();
                    }
                });
            }
        }
    }

    @Override
    public void applyScale(float scale) {
        // Zero, negative and 1 are ignored; other values compound, so 2 then 1.5 leave scaleFactor
        // at 3.
        if (scale > 0.0f && scale != 1.0f) {
            this.scaleFactor *= scale;
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    private void applyTextStyle(ViewController vc, Geometry style, TextView textView) {
        if (style != null) {
            style.isSet("Bold");
            boolean isItalic = style.isSet("Italic");
            // Size is read in dp from the style when present, otherwise 10 dp is used, either way
            // rounded to whole pixels before the controller's ratio is applied.
            int textSize = style.hasProperty("Size")
                    ? Math.round(StyleUtils.readDimensionDp(vc.getContext(), style, "Size"))
                    : StyleUtils.roundDpToPxInt(10.0f, vc.getContext());
            boolean isStrikeout = style.isSet("Strikeout");
            boolean isUnderline = style.isSet("Underline");
            int textColor = Color.BLACK;
            if (style.hasProperty("color")) {
                textColor = StyleUtils.readColor(vc.getContext(), style, "color");
            }
            // The pixel size is scaled by the controller's
            // ratio.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((float) textSize) * vc.getScaleRatio());
            textView.setTextColor(textColor);
            FontUtils.applyFont(textView, style);
            int gravity = 0;
            // Horizontal 0 aligns left, 1 aligns right and any other value centers; the text is
            // always centered vertically.
            switch (style.toJson().optInt("Horizontal")) {
                case 0:
                    gravity = Gravity.LEFT;
                    break;
                case 1:
                    gravity = Gravity.RIGHT;
                    break;
                default:
                    gravity = Gravity.CENTER_HORIZONTAL;
                    break;
            }
            textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
            // Radio buttons are kept to one line, and right or centered ones are cut at the start
            // so the end of the label stays visible.
            if (textView instanceof RadioButton) {
                if (gravity == Gravity.RIGHT || gravity == Gravity.CENTER_HORIZONTAL) {
                    textView.setEllipsize(TextUtils.TruncateAt.START);
                }
                textView.setSingleLine();
            }
            // Each flag is
            // XORed off only when present, so a view that already carries it loses it when the
            // style no longer asks for it.
            if (isStrikeout) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if ((textView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
                textView.setPaintFlags(textView.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
            }
            if (isUnderline) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else if ((textView.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0) {
                textView.setPaintFlags(textView.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
            }
            if (isItalic) {
                textView.setText(StyleUtils.makeBold(textView.getText()));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> itemAdapterView, View view, int position, long id) {
        // Clicking the row already selected does nothing; the listener is called without a null
        // check, so setSelectionListener must come before the first click.
        if (this.selectedIndex != position) {
            setSelectedIndex(position);
            this.listener.onSelected((Pair) this.adapter.getItem(position));
        }
    }
}
