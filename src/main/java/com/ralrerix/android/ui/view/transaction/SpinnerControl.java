/*
 * Shows the items in a Spinner, with an optional empty placeholder entry at position 0 that stands
 * for no selection. setSelectedIndex(-1) inserts that placeholder into the adapter, and while it
 * is present, adapter positions are shifted back to data indices. The closed view shows the
 * display value for the selected row and the key for the others, styled by the host's controller
 * type. DropDownAdapter builds the open list with scaled sizes and hides the placeholder. Picks
 * other than the placeholder go to the selection listener.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.adapter.GenericListAdapter.ViewBinder;
import com.ralrerix.android.ui.adapter.PairListAdapter;
import com.ralrerix.android.ui.controller.DataInputControl;
import com.ralrerix.android.ui.controller.datainput.DataInputHost;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.utils.StyleUtils;

import java.util.List;

public class SpinnerControl extends InputControl implements AdapterView.OnItemSelectedListener {
    /**
     * This initializer runs after InputControl's constructor has called createContainer, so
     * container already holds the Spinner.
     */
    private Spinner spinner = ((Spinner) this.container);

    public class DropDownAdapter extends PairListAdapter {
        private int layoutResource;
        /**
         * Text size of the first inflated drop-down row, kept as the unscaled base; 0 means it has
         * not been captured yet.
         */
        private float textScale = 0.0f;

        public DropDownAdapter(Context context, List<Pair<String, String>> items, int itemLayout, ViewBinder<Pair<String, String>> itemRenderer) {
            super(context, items, itemLayout, itemRenderer);
        }

        private int getDimensionPixels(int resId) {
            return getContext().getResources().getDimensionPixelOffset(resId);
        }

        public void setLayoutResource(int resource) {
            this.layoutResource = resource;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup root) {
            TextView tv;
            if (SpinnerControl.this.isPlaceholder(position)) {
                // the empty placeholder entry is hidden in the drop-down list
                tv = new TextView(getContext());
                view = tv;
                tv.setHeight(0);
                tv.setVisibility(View.GONE);
                tv.setTag("tag_hide_view");
            } else {
                // A hidden placeholder view is never reused for a real row; a fresh row is
                // inflated from layoutResource instead.
                if (view == null || (view.getTag() != null && view.getTag().equals("tag_hide_view"))) {
                    view = this.inflater.inflate(this.layoutResource, root, false);
                    view.setBackgroundResource(R.drawable.mstr_selector_input_control_list_spinner_item);
                    if (this.textScale == 0.0f) {
                        this.textScale = ((TextView) view).getTextSize();
                    }
                }
                tv = (TextView) view;
                tv.setText((CharSequence) ((Pair) getItem(position)).first);
                // The selected row gets the primary theme color and the other rows the main text
                // color.
                tv.setTextColor(getContext().getResources().getColor(position == SpinnerControl.this.selectedIndex ? R.color.color_primary_theme : R.color.light_theme_main_text));
                // Width limits and row height are dimensions multiplied by the scale set through
                // setScale.
                tv.setMaxWidth(Math.round(((float) getDimensionPixels(R.dimen.input_control_list_spinner_item_maxwidth)) * SpinnerControl.this.scale));
                tv.setMinWidth(Math.round(((float) getDimensionPixels(R.dimen.input_control_list_spinner_item_minwidth)) * SpinnerControl.this.scale));
                tv.getLayoutParams().height = Math.round(((float) getDimensionPixels(R.dimen.input_control_list_spinner_dropdown_item_height)) * SpinnerControl.this.scale);
                // The size is scaled from the captured base each time, so repeated calls do not
                // compound: a 42 px base with scale 1.5 gives 63 px.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textScale * SpinnerControl.this.scale);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                view = tv;
            }
            return view;
        }
    }

    public SpinnerControl(Context context, ListDelegate host) {
        super(context, host);
        this.spinner.setOnItemSelectedListener(this);
        if (host.getController() instanceof GridCell3) {
            this.spinner.setBackgroundResource(R.drawable.mstr_selector_list_dic_grid_background);
        }
    }

    private boolean isPlaceholder(int position) {
        return position == 0 && hasPlaceholder();
    }

    private boolean hasPlaceholder() {
        // An adapter count larger than items.size() is taken as the sign that the placeholder was
        // inserted.
        return this.adapter.getCount() > this.items.size();
    }

    public int getItemLayout() {
        return R.layout.input_control_list_spinner_item;
    }

    public ViewBinder<Pair<String, String>> createItemRenderer() {
        return new ViewBinder<Pair<String, String>>() {
            @Override
            public void bind(View view, Pair<String, String> item, int position, ViewGroup root) {
                TextView tv = (TextView) view;
                String text = null;
                // The host's display mode picks the value source; the selected row shows its
                // display value and every other row shows its key.
                ValueSourceType source = ValueSourceType.fromCode(SpinnerControl.this.getHost().getDisplayMode());
                if (SpinnerControl.this.selectedIndex == position) {
                    text = source.getDisplayValue(SpinnerControl.this.getHost(), SpinnerControl.this.items, SpinnerControl.this.toDataIndex(position));
                } else {
                    text = source.getKeyAt(SpinnerControl.this.getHost(), SpinnerControl.this.items, SpinnerControl.this.toDataIndex(position));
                }
                tv.setText(text);
                DataInputHost d = SpinnerControl.this.host.getController();
                // Styling follows the controller type: DataInputControl uses its own style and
                // view, GridCell3 uses the grid cell's model style, and other controllers get
                // none.
                if (d instanceof DataInputControl) {
                    DataInputControl dataInputControl = (DataInputControl) d;
                    StyleUtils.applyTextStyle(dataInputControl.getDocView(), dataInputControl.getStyle(), tv);
                } else if (d instanceof GridCell3) {
                    GridCell3 cell = (GridCell3) d;
                    StyleUtils.applyGridCellStyle(cell.getMeasurer().model.style, tv, cell.getMeasurer().getUiController().getVisualization());
                }
            }
        };
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Re-selecting the same position is ignored; choosing the placeholder updates
        // selectedIndex without notifying the listener, which is otherwise called without a null
        // check.
        if (this.selectedIndex != position) {
            this.selectedIndex = position;
            if (!isPlaceholder(position)) {
                this.listener.onSelected((Pair) this.adapter.getItem(position));
            }
        }
    }

    private int toDataIndex(int position) {
        // With the placeholder at 0, adapter position 3 maps to data index 2.
        return hasPlaceholder() ? position - 1 : position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void setSelectedIndex(int index) {
        // setItems must run first, since the adapter is used here without a null check.
        if (index == -1) {
            // nothing selected: show an empty placeholder as the first entry
            if (!hasPlaceholder()) {
                this.adapter.insertItem(0, new Pair("", ""));
            }
            index = 0;
        }
        this.selectedIndex = index;
        this.spinner.setSelection(index);
        // Refreshing reruns the renderer, so the newly selected row switches from its key to its
        // display value.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public AdapterView createContainer() {
        return new Spinner(getContext());
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inside a grid cell the spinner takes exactly the host's bounds; elsewhere the
        // container's default measuring applies.
        if (this.host.getController() instanceof GridCell3) {
            Rect spinnerRect = this.host.getBounds();
            this.spinner.measure(View.MeasureSpec.makeMeasureSpec(spinnerRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(spinnerRect.height(), View.MeasureSpec.EXACTLY));
            return;
        }
        super.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setItems(List<Pair<String, String>> items) {
        this.items = items;
        DropDownAdapter dropDownAdapter = new DropDownAdapter(getContext(), this.items, getItemLayout(), createItemRenderer());
        // This layout resource id is read only by getDropDownView for the rows of the open list.
        dropDownAdapter.setLayoutResource(17367049);
        this.adapter = dropDownAdapter;
        this.spinner.setAdapter(this.adapter);
    }

    @Override
    public void applyScale(float scale) {
        // Padding scales from its current value, so calls compound: 10 px with 1.5 then 2 becomes
        // 15 and then 30 px.
        if (scale > 0.0f && scale != 1.0f) {
            this.container.setPadding(Math.round(((float) this.container.getPaddingLeft()) * scale), Math.round(((float) this.container.getPaddingTop()) * scale), Math.round(((float) this.container.getPaddingRight()) * scale), Math.round(((float) this.container.getPaddingBottom()) * scale));
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }
    }
}
