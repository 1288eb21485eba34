/*
 * Presents a selector as a DropDownSpinner, storing the choice in the ordered list
 * selectedIndices. Selections come in through onOptionSelected from the list popup (one choice) or
 * onSelectionsChanged from the multi-select popup. Either callback rewrites the list, updates the
 * spinner text, calls refreshSelection and sends the choice through dispatchPopupAnchor.
 * createContentView must run first, because it creates the spinner and fetches the two popup
 * windows the callbacks dismiss. resetOptions reloads the selection from the controller and pushes
 * it back to the spinner while notifyEnabled is off.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.ralrerix.android.document.Element2;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.share.ColorUtils;
import com.ralrerix.android.ui.adapter.StringListAdapter;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DropDownSpinnerSelector extends SelectorViewerBase implements
        DropDownSpinner.SelectionListener {
    /**
     * Order is kept as given; the first entry is treated as the single selection.
     */
    protected List<Integer> selectedIndices;

    private ListPopupWindow listPopUpWindow;

    private PopupWindow multiSelectPopUpWindow;

    DropDownSpinner spinner;

    protected StringListAdapter spinnerAdapter;

    /**
     * Cleared in resetOptions while the spinner is re-synced; onOptionSelected then only closes
     * the list popup, but only when usePopupAnchor is false.
     */
    private boolean notifyEnabled = true;

    public DropDownSpinnerSelector(Context context, SelectorController viewerController) {
        super(context, viewerController);
    }

    /**
     * A null or empty selection yields getOptions().length, one past the last index; with 4
     * options and nothing chosen, the result is 4.
     */
    private Integer getSingleSelection() {
        if (selectedIndices == null || selectedIndices.isEmpty()) {
            return getOptions().length;
        } else {
            return selectedIndices.get(0);
        }
    }

    /**
     * Text shown on the spinner: the selected option, the number of selected options, or the
     * selector's description when nothing is selected.
     */
    private String getSpinnerShowText() {
        // Starts from the selector's attribute name and replaces it only when options exist and a
        // selection is present; for {2, 5} the text is the SELECTED_NUMBER string formatted with
        // 2.
        String text = "";
        MessageNode node = selectorDef;
        if (node != null) {
            text = node.getAttributeName();
        }
        if (getOptions() != null && getOptions().length > 0 && !isNoneSelected()
                && !isSelectionEmpty()) {
            if (selectedIndices.size() == 1) {
                text = getOptions()[selectedIndices.get(0)];
            } else {
                text = context.getString(StringResourceIds.SELECTED_NUMBER,
                        selectedIndices.size());
            }
        }
        return text;
    }

    private boolean isSelectionEmpty() {
        return selectedIndices == null || selectedIndices.isEmpty();
    }

    private void refreshOptions() {
        // The displayed options come from viewerController.getSelectedNames(), not from this
        // element list; the spinner receives them only once it exists.
        List<Element2> options = reportModel.getElements();

        if (options != null && !options.isEmpty()
                && options.get(0).getElementId().equals("-1")) {
            // drop a leading element whose id is -1
            options.remove(0);
        }
        this.options = viewerController.getSelectedNames();

        if (null != spinner) {
            spinner.setOptions(this.options);
        }
    }

    private void setCurrentSelections(int[] indices) {
        // Boxes the int array with commons-lang ArrayUtils.toObject; the list overload then copies
        // the entries into selectedIndices.
        List<Integer> indexList = Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(indices));
        setCurrentSelections(indexList);
    }

    /**
     * Creates the list when absent and replaces only its first entry.
     */
    private void setSingleSelection(Integer selection) {
        if (selectedIndices == null) {
            selectedIndices = new ArrayList<Integer>();
        }
        if (selectedIndices.isEmpty()) {
            selectedIndices.add(selection);
        } else {
            selectedIndices.set(0, selection);
        }
    }

    @Override
    public void onOptionSelected(int position) {
        // A tap is ignored entirely while isNoneSelected() holds. Without a popup anchor,
        // re-picking the current option or a tap during resetOptions only closes the popup.
        if (isNoneSelected())
            return;
        if (!usePopupAnchor) {
            if (getSingleSelection() == position || !notifyEnabled) {
                if (listPopUpWindow.isShowing()) {
                    listPopUpWindow.dismiss();
                }
                return;
            }
        }

        setSingleSelection(position);
        spinner.setText(getSpinnerShowText());
        // The adapter is fetched lazily because it may not have been cached yet.
        if (spinnerAdapter == null) {
            spinnerAdapter = spinner.getAdapter();
        }
        spinnerAdapter.notifyDataSetChanged();

        refreshSelection();

        // The dispatched value is the position as plain decimal text (3 becomes "3"), unlike the
        // multi path, which serializes a set.
        dispatchPopupAnchor(selectorDef, "" + position, spinner);
    }

    @Override
    public void refreshViewer() {
        super.refreshViewer();
        invalidate();
    }

    @Override
    public int[] getCurrentSelectionInfo() {
        // The mode switches to defaultSelectionMode only when show-all is enabled and the single
        // selection equals getAllIndex().
        int selectionMode = SelectorViewerBase.instanceCount;
        if (selectorDef.isShowAll() && getSingleSelection() == getAllIndex()) {
            selectionMode = SelectorViewerBase.defaultSelectionMode;
        }
        return new int[] { getCurrentSelectionNumber(), selectionMode };
    }

    @Override
    public int getCurrentSelectionNumber() {
        // The list is not null-checked, so it must have been created by createContentView or
        // resetOptions first.
        return selectedIndices.size();
    }

    public ListPopupWindow getListPopUpWindow() {
        return listPopUpWindow;
    }

    public PopupWindow getMultiSelectPopUpWindow() {
        return multiSelectPopUpWindow;
    }

    @Override
    protected int[] getMultipleSelectionIndex() {
        int[] selections = viewerController.getSelectedIndices();
        boolean isMulti = selectorDef.isMulti();
        // A single-select selector accepts at most one index: [1, 3] becomes an empty array,
        // while [3] is kept.
        if (!isMulti && selections.length > 1) {
            selections = new int[0];
        }
        return selections;
    }

    @Override
    protected View createContentView() {
        // The selection is loaded before any text is computed, so the first getSpinnerShowText
        // call already reflects it.
        spinner = new DropDownSpinner(context);
        setCurrentSelections(getMultipleSelectionIndex());

        // set style on spinner
        if (selectorDef.getFormat().hasProperty("FillColor")
                && selectorDef.getFormat().getLongProperty("FillColor") > 0) {
            // Used only when FillColor is present and positive as a long; the stroke is the same
            // color passed through ColorUtils.withAlpha with .8f.
            int fillColor = StyleUtils.readColor(context, selectorDef.getFormat(), "FillColor");
            spinner.setSpinnerTextBackgroundColor(fillColor);
            int strokeColor = ColorUtils.withAlpha(fillColor, .8f);
            spinner.setInnerStrokeColor(strokeColor);
        } else {
            // Without a fill, both the background and the stroke are set to 0.
            spinner.setSpinnerTextBackgroundColor(0);
            spinner.setInnerStrokeColor(0);
        }
        // to set text color
        if (selectorDef.getFormat().hasProperty("color")) {
            int fontColor = StyleUtils.readColor(context, selectorDef.getFormat(), "color");
            spinner.setTextColor(fontColor);
            spinner.setSpinnerArrowColor(fontColor);
        }

        spinner.setText(this.getSpinnerShowText());
        StyleUtils.applyTextStyleWithFlags(viewerController, selectorDef.getFormat(), spinner, 0);
        spinner.setSingleLine(true);
        spinner.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        Resources resources = getResources();
        float leftPadding = resources.getDimension(DimenRes.dropdown_selector_body_left_padding);
        // Left padding comes from a dimension resource truncated to int; the other sides are 0.
        spinner.setPadding((int) leftPadding, 0, 0, 0);
        spinner.setGravity(Gravity.CENTER_VERTICAL);

        setStrikeThrough(spinner, true);

        spinner.setSelectorDef(selectorDef);

        spinner.createPopup();
        spinner.setSelectorViewerInfo(getSelectorViewerController());

        // Runs after the popup is created and before the adapter is read, so setOptions reaches a
        // spinner that already has its popup.
        refreshOptions();
        spinnerAdapter = spinner.getAdapter();

        // This class receives item clicks, and the initial selection is pushed to the spinner
        // before the popup windows are read.
        spinner.setOnItemClickListener(this);
        spinner.setSelections(selectedIndices);

        // Get these windows after initialization
        listPopUpWindow = spinner.getListPopupWindow();
        multiSelectPopUpWindow = spinner.getMultiSelectPopupWindow();

        // Reset the text when the selector has no valid items
        if (!hasValidItems()) {
            spinner.setText(this.getSpinnerShowText());
        }
        return spinner;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not touch selectedIndices.
     */
    private void setCurrentSelections(List<Integer> indices) {
        if (selectedIndices == null) {
            selectedIndices = new ArrayList<Integer>();
        }
        selectedIndices.clear();
        selectedIndices.addAll(indices);
    }

    @Override
    public void onSelectionsChanged(List<Integer> indices) {
        if (isNoneSelected()) {
            return;
        }

        // The multi popup is closed before the new selection is stored and announced.
        if (multiSelectPopUpWindow.isShowing()) {
            multiSelectPopUpWindow.dismiss();
        }

        setCurrentSelections(indices);
        String text;
        // An empty list gets the count text with 0; getSpinnerShowText would show the attribute
        // name in that case.
        if (indices.size() == 1) {
            text = getOptions()[indices.get(0)];
        } else {
            text = context.getString(StringResourceIds.SELECTED_NUMBER, indices.size());
        }
        spinner.setText(text);

        refreshSelection();

        // The TreeSet sorts and de-duplicates before serializing, so [4, 1, 4] becomes {1, 4}.
        Set<Integer> indexSet = new TreeSet<Integer>(indices);
        String selectedStr = serializeSelection(indexSet);
        dispatchPopupAnchor(selectorDef, selectedStr, spinner);
    }

    @Override
    public void resetOptions(HashMap<String, Object> reportStatus) {
        super.resetOptions(reportStatus);
        setCurrentSelections(getMultipleSelectionIndex());
        refreshOptions();

        // The adapter is filled here only if none was cached; a cached adapter relies on
        // spinner.setOptions from refreshOptions.
        if (spinnerAdapter == null) {
            spinnerAdapter = spinner.getAdapter();
            if (spinnerAdapter != null) {
                if (this.options != null && this.options.length > 0) {
                    spinnerAdapter.setItems(this.options);
                }
                spinnerAdapter.notifyDataSetChanged();
            }
        }

        // Pushing selections may fire onOptionSelected; with the flag off, that call closes the
        // popup instead of dispatching again.
        notifyEnabled = false;
        spinner.setSelections(selectedIndices);
        spinner.setText(getSpinnerShowText());
        notifyEnabled = true;
        invalidate();
    }
}
