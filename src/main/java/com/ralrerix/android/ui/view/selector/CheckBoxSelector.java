/*
 * Shows a selector's options as check boxes, using one of two layouts chosen by
 * selectorDef.isHorizontal(). When that is false, the options go in a ListView driven by
 * CheckBoxAdapter; when it is true, they go in a CheckBoxLayout whose boxes are sized to a
 * computed column width. Both layouts share three sorted index sets. A tap or toggle passes all
 * three sets to the base class's updateSelection, then calls refreshSelection, serializes
 * selectedIndices and sends the result through dispatchPopupAnchor. createContentView builds the
 * sets before it builds any view, so getView and addItemsRange can read them without null checks.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.ui.adapter.StringListAdapter;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * CheckBoxSelector
 * Shows the options as check boxes, in a list or, when the selector is locked, in columns.
 *
 */
public class CheckBoxSelector extends SelectorViewerBase {

    /**
     * Filled by collectSelectedIndexes and changed by updateSelection; every row reads it to
     * decide whether it shows as checked, and it may hold getAllIndex().
     */
    private Set<Integer> selectedIndices; // sorted selected indices
    /**
     * Working sets handed to updateSelection together with selectedIndices; in the column layout
     * applyCheckedStates also uses them to re-sync the other boxes after a toggle.
     */
    private Set<Integer> changedIndices;
    private Set<Integer> partialIndices;

    /**
     * Created only on the list path, so the list branches of resetOptions and refreshViewer depend
     * on createView having taken that path.
     */
    private CheckBoxAdapter optionAdapter;

    /**
     * Set in createView and again in resetOptions; refreshViewer reuses the stored value without
     * recomputing it.
     */
    private int columnWidth; // for locked selector only

    public CheckBoxSelector(Context context, SelectorController viewerController) {
        super(context, viewerController);
    }

    /**
     * On the horizontal path columnWidth is set before CheckBoxLayout is built, because
     * addItemsRange uses it for every box's layout params.
     */
    private View createView() {
        View result = null;

        if (selectorDef.isHorizontal()) {
            // The format width is in dp; it is turned into scaled pixels through the controller
            // before the column width is derived from it.
            int maxInnerWidth = StyleUtils.roundDpToPxScaledInt(selectorDef.getFormat().getWidth(),
                    this.viewerController);
            columnWidth = computeRemainingWidth(maxInnerWidth, getOptions(), 4);

            result = new CheckBoxLayout(context, getOptions());
        } else {
            ListView listView = new ListView(context);
            setupContentforListView(listView);

            result = listView;
        }

        return result;
    }

    /**
     * The adapter is given selectorDef as its selection listener, and the click handler is
     * attached before the adapter is set on the list.
     */
    private void setupContentforListView(final ListView listView) {
        optionAdapter = new CheckBoxAdapter(context, LayoutRes.checkbox_selector_item, getOptions());
        optionAdapter.setSelectionListener(selectorDef);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // The row position is used directly as the option index.
                updateSelection(selectedIndices, changedIndices, partialIndices, position);
                refreshSelection();

                String serial = serializeSelection(selectedIndices);
                // Redraws every row after the update, so rows affected by getAllIndex() change
                // state along with the tapped one.
                optionAdapter.notifyDataSetChanged();

                dispatchPopupAnchor(selectorDef, serial, view);
            }
        });
        listView.setAdapter(optionAdapter);
    }

    @Override
    public int[] getCurrentSelectionInfo() {
        // The mode stays SelectorViewerBase.instanceCount unless show-all is enabled and the set
        // holds getAllIndex(); the method returns the pair {count, mode}.
        int selectionMode = SelectorViewerBase.instanceCount;
        if (selectorDef.isShowAll() && selectedIndices != null && selectedIndices.contains(getAllIndex())) {
            selectionMode = SelectorViewerBase.defaultSelectionMode;
        }
        return new int[] { getCurrentSelectionNumber(), selectionMode };
    }

    @Override
    public int getCurrentSelectionNumber() {
        // Counts zero when the set is null or holds only getOptions().length, the index one past
        // the last option: with 5 options, {5} gives 0 and {1, 3} gives 2.
        return (selectedIndices == null
                || selectedIndices.size() == 1 && selectedIndices.contains(getOptions().length)) ? 0
                : selectedIndices.size();
    }

    @Override
    protected View createContentView() {
        // Fresh sets are made on each rebuild, so earlier selection state is dropped and taken
        // again from collectSelectedIndexes.
        selectedIndices = new TreeSet<Integer>();
        changedIndices = new TreeSet<Integer>();
        partialIndices = new TreeSet<Integer>();
        collectSelectedIndexes(selectedIndices);

        View view = createView();

        return view;
    }

    @Override
    public void refreshViewer() {
        // In horizontal mode, an existing scroll view is restyled in place; its first child is
        // cast to LinearLayout and each of that child's children to CheckBox, and each box gets
        // the stored columnWidth again.
        if (selectorDef.isHorizontal()) {
            if (contentView instanceof HorizontalScrollView) {
                ViewGroup scrollView = (ViewGroup) contentView;
                LinearLayout layout = (LinearLayout) scrollView.getChildAt(0);
                if (scrollView != null) {
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        CheckBox checkBox = (CheckBox) layout.getChildAt(i);
                        StyleUtils.applyTextStyleWithFlags(this.viewerController,
                                selectorDef.getFormat(), checkBox, 0);
                        checkBox.setLayoutParams(computeColumnLayoutParams(i, columnWidth, 0));
                    }
                }
            } else {
                // Content that is not the kind of view this mode expects is replaced with a newly
                // built one.
                setContentView(createView());
            }
        } else {
            if (contentView instanceof ListView) {
                optionAdapter.notifyDataSetChanged();
                invalidate();
            } else {
                setContentView(createView());
            }
        }
        // The base refresh runs only after the content view has been updated.
        super.refreshViewer();
    }

    @Override
    public void resetOptions(HashMap<String, Object> reportStatus) {
        // Read before super.resetOptions, so the branch below follows the layout mode in effect
        // before the reset.
        boolean locked = selectorDef.isHorizontal();

        super.resetOptions(reportStatus);

        if (locked) {
            int maxInnerWidth = StyleUtils.roundDpToPxScaledInt(selectorDef.getFormat().getWidth(),
                    this.viewerController);

            // Recomputed before the new options reach the layout, so boxes created for them get
            // the new width.
            columnWidth = computeRemainingWidth(maxInnerWidth, getOptions(), 4);

            ((CheckBoxLayout) contentView).setOptions(getOptions());
            invalidate();
        } else {
            // The list adapter is emptied and refilled only when options exist, so a null or empty
            // options array leaves an empty list; the selection is collected again afterwards.
            optionAdapter.clear();
            if (this.options != null && this.options.length > 0) {
                optionAdapter.setItems(this.options);
            }
            optionAdapter.notifyDataSetChanged();
            collectSelectedIndexes(selectedIndices);
        }
    }

    /**
     * Recycles convertView and inflates checkbox_selector_item only when it is null; the inflated
     * root is cast to CheckBox, and context must be an Activity for the inflater lookup.
     */
    private class CheckBoxAdapter extends StringListAdapter {
        CheckBoxAdapter(Context context, int type, String[] options) {
            super(context, type, options);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(LayoutRes.checkbox_selector_item, parent, false);
            }

            CheckBox checkBox = (CheckBox) convertView;

            // A height from createItemLayoutParams is applied only when it is positive; otherwise
            // the inflated height stays.
            final AbsListView.LayoutParams itemLayoutParams = createItemLayoutParams(position);
            if (itemLayoutParams != null && itemLayoutParams.height > 0) {
                checkBox.setHeight(itemLayoutParams.height);
            }

            checkBox.setText(getItem(position));
            StyleUtils
                    .applyTextStyleWithFlags(viewerController, selectorDef.getFormat(), checkBox, 0);

            // The tag records the row's option index.
            checkBox.setTag(position);

            checkBox.setSingleLine(true);
            checkBox.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

            boolean selected;
            // When acknowledged, every row shows checked once the set contains getAllIndex().
            if (selectorDef.isMulti()) {
                selected = selectedIndices.contains(getAllIndex())
                        || selectedIndices.contains(position);
            } else {
                selected = selectedIndices.contains(position);
            }
            checkBox.setChecked(selected);

            // The strike-through follows the checked state just set.
            setStrikeThrough(checkBox, selected);

            return convertView;
        }
    }

    /**
     * A LazyScrollView that adds check boxes for index ranges; setOptions collects the selection
     * again before the base class rebuilds, so new boxes reflect the current selection.
     */
    private class CheckBoxLayout extends LazyScrollView {

        public CheckBoxLayout(Context context, String[] options) {
            super(context, options);
        }

        @Override
        public void setOptions(String[] options) {
            collectSelectedIndexes(selectedIndices);
            super.setOptions(options);
        }

        @Override
        protected void addItemsRange(int begin, int end, final LinearLayout layout) {
            // Covers the half-open range begin to end-1.
            for (int i = begin; i < end; i++) {
                final CheckBox c = new CheckBox(context);
                c.setText(options[i]);
                StyleUtils.applyTextStyleWithFlags(CheckBoxSelector.this.viewerController,
                        selectorDef.getFormat(), c, 0);
                c.setTag(i);
                // Unlike the list adapter, getAllIndex() checks every box here whether or not the
                // selector is multi.
                c.setChecked(selectedIndices.contains(getAllIndex()) || selectedIndices.contains(i));
                c.setSingleLine();

                setStrikeThrough(c, selectedIndices.contains(i)
                        || selectedIndices.contains(getAllIndex()));
                LinearLayout.LayoutParams layoutParams = computeColumnLayoutParams(i, columnWidth, 0);
                c.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                c.setLayoutParams(layoutParams);
                c.setFocusable(true);
                c.setClickable(true);
                c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The loop variable changes and cannot be captured, so the box's index is
                        // read back from its tag.
                        final int i = (Integer) c.getTag();
                        // Checking a box whose index is already selected is ignored; unchecking,
                        // or checking an unselected index, updates the selection.
                        if (!selectedIndices.contains(i) || !isChecked) {
                            if (!checkListenerEnabled) {
                                return;
                            }
                            // applyCheckedStates changes the checked state of other boxes, which
                            // fires their listeners; the flag is off during that call so those
                            // echoes return early.
                            checkListenerEnabled = false;
                            updateSelection(selectedIndices, changedIndices, partialIndices, i);

                            applyCheckedStates(layout, changedIndices, partialIndices);
                            checkListenerEnabled = true;
                            refreshSelection();

                            String serial = serializeSelection(selectedIndices);
                            dispatchPopupAnchor(selectorDef, serial, buttonView);
                        }
                    }
                });
                layout.addView(c);
            }
        }
    }

    /**
     * Shared by every box in the column layout and true except while applyCheckedStates is
     * running.
     */
    private boolean checkListenerEnabled = true;
}
