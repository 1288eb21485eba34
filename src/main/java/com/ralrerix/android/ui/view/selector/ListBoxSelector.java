/*
 * Shows options in a ListView of CheckedTextView rows whose text color and background change with
 * the checked and pressed states. Colors are worked out once in the constructor from the selector
 * format. Taps go through updateSelection on three sorted index sets and are dispatched only when
 * the value changed or a popup anchor is in use. A touch listener keeps the parent from
 * intercepting gestures while a finger is down on the list.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.ui.adapter.StringListAdapter;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * ListBoxSelector
 */
@SuppressWarnings("deprecation")
public class ListBoxSelector extends SelectorViewerBase {
    private Set<Integer> selectedIndices; // sorted selected indices
    private Set<Integer> changedIndices;
    private Set<Integer> partialIndices;

    private CheckedTextAdapter optionAdapter;

    /**
     * Text color of rows in the default state: the format's "color" if present, else black.
     */
    private int textColor = Color.BLACK;

    /**
     * Text color for checked, pressed or selected rows, chosen to contrast with
     * selectedBackgroundColor.
     */
    private int selectedTextColor;

    /**
     * Background of rows that are neither checked nor pressed: transparent for FillStyle 1,
     * otherwise FillColor, or white when FillColor is absent.
     */
    private int selectedFillColor = Color.WHITE;

    public ListBoxSelector(Context context, SelectorController viewerController) {
        super(context, viewerController);

        // Runs right after super(...), reading selectorDef and selectedBackgroundColor as the base
        // constructor leaves them.
        initColors();
    }

    private ColorStateList getSelectionColorStateList() {
        // ColorStateList uses the first matching state set, so the empty set, which matches any
        // state, must come last as the fallback to textColor.
        int[] colors = { selectedTextColor, selectedTextColor, selectedTextColor, textColor };
        int[][] states = { {
                android.R.attr.state_checked }, { android.R.attr.state_pressed }, {
                android.R.attr.state_selected }, {} };

        return new ColorStateList(states, colors);
    }

    private void initColors() {
        textColor = selectorDef.getFormat().hasProperty("color") ? StyleUtils
                .readColor(context, selectorDef.getFormat(), "color") : Color.BLACK;

        // With fill style 1 the unselected background is transparent.
        boolean isTransparent = selectorDef.getFormat().hasProperty("FillStyle")
                && selectorDef.getFormat().getLongProperty("FillStyle") == 1L;

        selectedFillColor = isTransparent ? Color.TRANSPARENT : selectorDef.getFormat()
                .hasProperty("FillColor") ? StyleUtils.readColor(
                context, selectorDef.getFormat(), "FillColor") : Color.WHITE;

        selectedTextColor = StyleUtils.contrastTextColor(selectedBackgroundColor);
    }

    @Override
    public int[] getCurrentSelectionInfo() {
        int selectionMode = SelectorViewerBase.instanceCount;
        if (selectorDef.isShowAll() && selectedIndices != null && selectedIndices.contains(getAllIndex())) {
            selectionMode = SelectorViewerBase.defaultSelectionMode;
        }
        return new int[] { getCurrentSelectionNumber(), selectionMode };
    }

    @Override
    public int getCurrentSelectionNumber() {
        return (selectedIndices == null
                || selectedIndices.size() == 1 && selectedIndices.contains(getOptions().length)) ? 0
                : selectedIndices.size();
    }

    @SuppressWarnings("deprecation")
    protected Drawable getSelectionDrawable() {
        // Checked and pressed rows get selectedBackgroundColor and all others get
        // selectedFillColor; unlike the text colors, the selected state has no entry of its own.
        StateListDrawable selectionDrawable = new StateListDrawable();

        selectionDrawable.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(
                selectedBackgroundColor));
        selectionDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(
                selectedBackgroundColor));
        selectionDrawable.addState(new int[0], new ColorDrawable(selectedFillColor));

        return selectionDrawable;
    }

    @Override
    protected View createContentView() {
        ListView listView = new ListView(context);
        listView.setDivider(null);

        optionAdapter = new CheckedTextAdapter(context, LayoutRes.listboxselector_item,
                this.getOptions());
        optionAdapter.setSelectionListener(selectorDef);
        selectedIndices = new TreeSet<Integer>();
        changedIndices = new TreeSet<Integer>();
        partialIndices = new TreeSet<Integer>();
        collectSelectedIndexes(selectedIndices);

        listView.setAdapter(optionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // updateSelection reports whether the value changed; the list redraws and
                // dispatches only then, or whenever a popup anchor is in use.
                boolean valueChanged = updateSelection(selectedIndices, changedIndices,
                        partialIndices, position);
                if (usePopupAnchor || valueChanged) {
                    String serial = serializeSelection(selectedIndices);
                    optionAdapter.notifyDataSetChanged();

                    refreshSelection();
                    dispatchPopupAnchor(selectorDef, serial, view);
                }
            }
        });

        // The parent is blocked from intercepting touches from ACTION_DOWN until ACTION_UP. Each
        // event is passed to the list by hand and then consumed by returning true.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });

        return listView;
    }

    @Override
    public void resetOptions(HashMap<String, Object> reportStatus) {
        super.resetOptions(reportStatus);
        // The adapter is emptied and refilled only when options exist, after which the selection
        // is collected again.
        optionAdapter.clear();
        if (this.options != null && this.options.length > 0) {
            optionAdapter.setItems(this.options);
        }
        optionAdapter.notifyDataSetChanged();
        collectSelectedIndexes(selectedIndices);
    }

    @Override
    public void refreshViewer() {
        super.refreshViewer();
        // Rows are redrawn only when the content is still a ListView; invalidate runs in every
        // case.
        if (contentView instanceof ListView) {
            optionAdapter.notifyDataSetChanged();
        }
        invalidate();
    }

    /**
     * The layout listboxselector_item must produce a CheckedTextView, since getView casts the base
     * class's row to one; text style comes from the selectionListener set to selectorDef in
     * createContentView.
     */
    private class CheckedTextAdapter extends StringListAdapter {
        public CheckedTextAdapter(Context context, int type, String[] options) {
            super(context, type, StringListAdapter.toList(options));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
            StyleUtils.applyTextStyleWithFlags(
                ListBoxSelector.this.viewerController, selectionListener.getFormat(),
                    view, 0);
            // Fixed 5 px top and bottom padding; the left and right padding from the layout are
            // kept.
            view.setPadding(view.getPaddingLeft(), 5, view.getPaddingRight(), 5);
            // Each call builds a new background drawable and a new color state list for the row.
            view.setBackgroundDrawable(getSelectionDrawable());

            view.setTextColor(getSelectionColorStateList());

            boolean selected;
            if (selectorDef.isMulti()) {
                selected = selectedIndices.contains(getAllIndex())
                        || selectedIndices.contains(position);
            } else {
                selected = selectedIndices.contains(position);
            }
            view.setChecked(selected);

            setStrikeThrough(view, selected);

            int itemHeight = 0;
            final AbsListView.LayoutParams itemLayoutParams = createItemLayoutParams(position);
            if (itemLayoutParams != null) {
                itemHeight = itemLayoutParams.height;
            }
            // A height from createItemLayoutParams is applied only when it is positive.
            if (itemHeight > 0) {
                view.setHeight(itemHeight);
            }

            return view;
        }
    }
}
