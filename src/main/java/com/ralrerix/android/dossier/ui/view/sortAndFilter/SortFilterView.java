/*
 * Shows a sort-and-filter panel that loads the saved library settings from LibrarySortFilter,
 * shows them in its controls, and enables OK only while the current choices differ from what was
 * loaded. Sorting uses four rows, each with a radio button and a direction toggle, encoded as one
 * value: row index times two, plus one when that row's toggle is unchecked. The filter type is an
 * index from a radio group, and the filter condition is a bitmask from a certified switch and two
 * status toggles. initView builds the id arrays, reads the saved values and applies them in order;
 * saveFilterSettings writes the three current values back.
 */
package com.ralrerix.android.dossier.ui.view.sortAndFilter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralrerix.android.cache.LibrarySortFilter;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;

@SuppressWarnings("deprecation")
public class SortFilterView extends LinearLayout{

    private TextView title;
    /**
     * Snapshot read once in initView; updateOkButtonState compares the live values against these
     * three, and saving does not refresh them.
     */
    private int savedSortValue;
    private int savedFilterType;
    private int savedFilterCondition;

    /**
     * Row ids; index i in this and the other parallel sort arrays names the same row, and that
     * index equals the sort value divided by two.
     */
    int[] sortIds;

    int[] sortLabelIds;

    int[] sortModeIds;

    int[] sortRadioIds;

    int[] statusIds;

    /**
     * Position in this array is the filter type value, 0 to 2.
     */
    int[] filterTypeIds;

    View[] sortRows;

    TextView[] sortLabels;

    SortToggleButton[] sortModeButtons;

    RadioButton[] sortRadioButtons;

    Button okButton;
    Switch certifiedSwitch;

    public SortFilterView(Context context) {
        super(context);
        initView();
    }

    private void updateOkButtonState() {
        // Turning a control back to its saved state disables OK again, because it compares values
        // rather than tracking changes.
        boolean enabled = (savedSortValue != getSortValue()) || (savedFilterType != getFilterTypeValue()) || (savedFilterCondition != getFilterConditionValue());
        this.okButton.setEnabled(enabled);
    }

    private int getSelectedSortRow() {
        for (int i = 0; i < this.sortIds.length; i++) {
            // Returns the first checked row, falling back to the name row when no radio is
            // checked.
            if(this.sortRadioButtons[i].isChecked())
                return this.sortIds[i];
        }
        return this.sortIds[0];
    }


    // Bit 1: certified only, bit 8: new, bit 16: updated.
    private void setFilterCondition(int filterCondition) {
        Switch certifiedToggleButton = (Switch)findViewById(ViewIds.filterByCertifiedButton);
        ToggleButton newStatusButton = (ToggleButton) findViewById(ViewIds.statusNew);
        ToggleButton updatedStatusButton = (ToggleButton) findViewById(ViewIds.statusUpdated);
        // Each control is checked only when all bits of its constant are set; other bits in the
        // mask are ignored.
        certifiedToggleButton.setChecked(( (filterCondition & LibrarySortFilter.FILTER_CERTIFIED_ONLY) == LibrarySortFilter.FILTER_CERTIFIED_ONLY));
        newStatusButton.setChecked(( (filterCondition & LibrarySortFilter.FILTER_NO_DATE) == LibrarySortFilter.FILTER_NO_DATE));
        updatedStatusButton.setChecked(( (filterCondition & LibrarySortFilter.FILTER_MODIFIED_AFTER_LAST_VIEW) == LibrarySortFilter.FILTER_MODIFIED_AFTER_LAST_VIEW));
    }

    private void setFilterType(int filterType) {
        // Values past the array end leave the radio group as the layout set it.
        if (filterType < this.filterTypeIds.length) {
            RadioButton filterTypeRadioButton = (RadioButton) findViewById(this.filterTypeIds[filterType]);
            filterTypeRadioButton.setChecked(true);
        }
    }

    private void setSortValue(int sortValue) {
        // For example 5 selects row 2, the date-updated row, and since 5 is odd its toggle is
        // unchecked; values of 8 or more change nothing.
        int i = sortValue / 2;
        if(i < this.sortIds.length) {

            for (int j = 0; j < this.sortIds.length; j++) {
                if (j == i) {
                    sortLabels[j].setTextColor(getContext().getResources().getColor(ColorRes.color_primary_theme));
                    sortRadioButtons[j].setChecked(true);
                    sortModeButtons[j].setIsSelected(true);
                    sortModeButtons[j].setChecked(sortValue % 2 == 0);
                    sortModeButtons[j].setTextAppearance(getContext(), StyleResources.sortButtonSelectedFont);
                } else {
                    sortLabels[j].setTextColor(getContext().getResources().getColor(ColorRes.color_primary_text));
                    sortRadioButtons[j].setChecked(false);
                    sortModeButtons[j].setIsSelected(false);
                    sortModeButtons[j].setTextAppearance(getContext(), StyleResources.sortButtonDefaultFont);
                }
            }
        }
    }

    int getFilterConditionValue() {
        Switch certifiedToggleButton = (Switch) findViewById(ViewIds.filterByCertifiedButton);
        ToggleButton newStatusButton = (ToggleButton) findViewById(ViewIds.statusNew);
        ToggleButton updatedStatusButton = (ToggleButton) findViewById(ViewIds.statusUpdated);
        // For example, certified on and only the updated toggle on gives FILTER_CERTIFIED_ONLY |
        // FILTER_MODIFIED_AFTER_LAST_VIEW.
        int filterCondition = certifiedToggleButton.isChecked() ? LibrarySortFilter.FILTER_CERTIFIED_ONLY : 0;
        filterCondition |= newStatusButton.isChecked() ? LibrarySortFilter.FILTER_NO_DATE : 0;
        filterCondition |= updatedStatusButton.isChecked() ? LibrarySortFilter.FILTER_MODIFIED_AFTER_LAST_VIEW : 0;
        return filterCondition;
    }

    int getFilterTypeValue() {
        RadioGroup rgFilterType = (RadioGroup) findViewById(ViewIds.rgFilterType);
        int checkedId = rgFilterType.getCheckedRadioButtonId();
        // With no radio checked the group reports -1, which filterTypeFromId maps to 0.
        return filterTypeFromId(checkedId);
    }

    int getSortValue() {
        int checkedId = getSelectedSortRow();
        // Combines the selected row with that row's toggle state, so toggling an unselected row's
        // direction does not change the result.
        return sortValueForRow(checkedId);
    }

    private void initView() {
        LinearLayout.inflate(getContext(), LayoutRes.dossier_sort_filter_layout, this);
        this.title = (TextView) findViewById(ViewIds.title);
        this.title.setText(StringResourceIds.SORT_AND_FILTER);
        // On screens that are not large, the title size is overridden from a dimension resource.
        if (!ScreenUtils.isLargeScreen()) {
            this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(DimenRes.sort_and_filter_title_text_size));
        }
        this.okButton = (Button) findViewById(ViewIds.okButton);
        // All four sort arrays must stay in the same row order, since initView and setSortValue
        // index them together.
        this.sortIds = new int[]{ViewIds.sortByName,
                ViewIds.sortByDateAdded,
                ViewIds.sortByDateUpdated,
                ViewIds.sortByDateViewed};
        this.sortLabelIds = new int[]{
                ViewIds.sortByNameLabel,
                ViewIds.sortByDateAddedLabel,
                ViewIds.sortByDateUpdatedLabel,
                ViewIds.sortByDateViewedLabel};
        this.sortModeIds = new int[]{
                ViewIds.sortByNameMode,
                ViewIds.sortByDateAddedMode,
                ViewIds.sortByDateUpdatedMode,
                ViewIds.sortByDateViewedMode};
        this.sortRadioIds = new int[]{
                ViewIds.sortByNameRb,
                ViewIds.sortByDateAddedRb,
                ViewIds.sortByDateUpdatedRb,
                ViewIds.sortByDateViewedRb};
        this.sortRows = new View[this.sortIds.length];
        this.sortLabels = new TextView[this.sortIds.length];
        this.sortModeButtons = new SortToggleButton[this.sortIds.length];
        this.sortRadioButtons = new RadioButton[this.sortIds.length];
        this.statusIds = new int[]{
                ViewIds.statusNew,
                ViewIds.statusUpdated};
        for (int i=0; i< this.sortIds.length; i++) {
            this.sortRows[i] = findViewById(this.sortIds[i]);
            this.sortLabels[i] = (TextView) findViewById(this.sortLabelIds[i]);
            this.sortModeButtons[i] = (SortToggleButton) findViewById(this.sortModeIds[i]);
            // Only the first row's toggle starts checked; setSortValue later sets the toggle of
            // the saved row.
            this.sortModeButtons[i].setChecked(i == 0);
            this.sortModeButtons[i].setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    updateOkButtonState();
                }
            });

            this.sortRadioButtons[i] = (RadioButton) findViewById(this.sortRadioIds[i]);
            // A row click reads the clicked row's id, turns it into a sort value using that row's
            // current toggle, and selects it.
            this.sortRows[i].setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    int checkedId = v.getId();
                    int sortValue = sortValueForRow(checkedId);
                    setSortValue(sortValue);

                    updateOkButtonState();
                }
            });
        }
        for (int j=0; j< this.statusIds.length; j++) {
            findViewById(this.statusIds[j]).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    updateOkButtonState();
                }
            });
        }
        final RadioGroup rgFilterType = (RadioGroup) findViewById(ViewIds.rgFilterType);
        rgFilterType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                updateOkButtonState();
            }
        });

        certifiedSwitch = (Switch) findViewById(ViewIds.filterByCertifiedButton);
        certifiedSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                updateOkButtonState();
            }
        });

        // The saved values are read and applied here, after every sort array is filled, because
        // setSortValue indexes them.
        this.savedSortValue = LibrarySortFilter.getInstance().getSortMode();
        setSortValue(this.savedSortValue);

        // Built before setFilterType, which indexes into it.
        this.filterTypeIds = new int[]{
                ViewIds.rbALL,
                ViewIds.rbDossiers,
                ViewIds.rbDocuments};
        this.savedFilterType = LibrarySortFilter.getInstance().getFilterType();
        // Checking a radio here fires the group listener while savedFilterCondition is still
        // unloaded, so OK may be enabled here.
        setFilterType(this.savedFilterType);

        this.savedFilterCondition = LibrarySortFilter.getInstance().getFilterCondition();
        setFilterCondition(this.savedFilterCondition);

        // Resets OK after the set-up calls above, so the panel always opens with it disabled.
        this.okButton.setEnabled(false);
    }

    /**
     * Writes the live values; the saved snapshot and the OK state are left unchanged.
     */
    public void saveFilterSettings() {
        int sortValue = getSortValue();
        int filterType = getFilterTypeValue();
        int filterCondition = getFilterConditionValue();
        LibrarySortFilter.getInstance().saveSettings(sortValue, filterType, filterCondition);
    }

    private int filterTypeFromId(int checkedId) {
        if(checkedId == ViewIds.rbALL) {
            return 0;
        }else if (checkedId == ViewIds.rbDossiers) {
            return 1;
        }else if (checkedId == ViewIds.rbDocuments) {
            return 2;
        }
        // Unknown ids, including no selection, fall back to 0, the all type.
        return 0;
    }

    // Each row maps to a pair of values: the even one when its mode button is checked, the odd one otherwise.
    private int sortValueForRow(int row) {
        // For example, the date-added row with its toggle unchecked gives 3, and setSortValue(3)
        // again selects row 1 with the toggle unchecked; an unknown row gives 0.
        if(row == ViewIds.sortByName) {
            ToggleButton toggleButton = (ToggleButton) findViewById(ViewIds.sortByNameMode);
            return toggleButton.isChecked()? 0 : 1;
        }else if(row == ViewIds.sortByDateAdded) {
            ToggleButton toggleButton = (ToggleButton) findViewById(ViewIds.sortByDateAddedMode);
            return toggleButton.isChecked()? 2 : 3;
        }else if(row == ViewIds.sortByDateUpdated) {
            ToggleButton toggleButton = (ToggleButton) findViewById(ViewIds.sortByDateUpdatedMode);
            return toggleButton.isChecked()? 4 : 5;
        }else if(row == ViewIds.sortByDateViewed) {
            ToggleButton toggleButton = (ToggleButton) findViewById(ViewIds.sortByDateViewedMode);
            return toggleButton.isChecked()? 6 : 7;
        }
        return 0;
    }
}
