/*
 * Shows the current selection of a selector in a text box and opens a search fragment when the
 * text or icon is tapped. The fragment reports chosen names and ids back through its selection
 * listener, which applySelections stores and turns into box text. The history listener pushes this
 * view's stored names, ids and history queries into the fragment on first load, after the fragment
 * was dismissed, or after a change flagged from the dialog. Selections come from option indexes
 * for single-select and from the model's current elements for multi-select. resetOptions reloads
 * them from the model's current elements in either mode.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This UI is used to present the selected values by search dialog. This UI
 * depends on the search dialog.
 */
public class SearchSelectorView extends SelectorViewerBase {
    ImageView searchIcon;
    TextView inputText;

    /**
     * History queries last saved by the fragment, handed back to it when its history is reloaded.
     */
    String[] dialogNames = new String[0];
    /**
     * Names and element ids of the current selection, kept in matching order; lastSelections and
     * lastSelectedKeys are copies taken each time the fragment reloads its history.
     */
    String[] selectedNames = new String[0];
    String[] lastSelections = new String[0];
    String[] selectedKeys = new String[0];
    String[] lastSelectedKeys = new String[0];

    SearchViewFragment searchViewFragment;
    LinearLayout container; // the top view panel

    /**
     * Set from outside through their setters; either one makes onHistoryCleared push state into
     * the fragment again, and both are cleared there.
     */
    boolean manipulationFromDialog = false;
    boolean dismissLastTime = false;
    
    // indicate whether the data loading is needed when history list is fetched
    // at the first time.
    boolean firstLoad = true;

    public SearchSelectorView(Context context,
            SelectorController selectorController) {
        super(context, selectorController);
        firstLoad = true;
    }

    private void loadSelections() {
        // Single-select maps selection indexes to option names and to model element ids.
        if (!this.selectorDef.isMulti()) {
            if (getSelections() != null
                    && getSelections().length > 0) {
                int[] selectedIndex = new int[getSelections().length];
                for (int i = 0; i < getSelections().length; i++) {
                    selectedIndex[i] = getSelections()[i];
                }

                selectedNames = new String[getSelections().length];
                boolean allElementsAreNull = true;
                for (int i = 0; i < getSelections().length; i++) {
                    // An index past the options leaves a null entry; if no index fits, for example
                    // selections [5] with 3 options, selectedNames becomes null.
                    if (getOptions().length > selectedIndex[i]) {
                        selectedNames[i] = getOptions()[selectedIndex[i]];
                        allElementsAreNull = false;
                    }
                }

                if (allElementsAreNull) {
                    selectedNames = null;
                }

                selectedKeys = new String[getSelections().length];
                allElementsAreNull = true;
                for (int i = 0; i < getSelections().length; i++) {
                    // Ids come from the model's element list at the same indexes, with the same
                    // null handling as the names.
                    if (this.reportModel.getElements().size() > selectedIndex[i]) {
                        selectedKeys[i] = this.reportModel.getElements()
                                .get(selectedIndex[i]).getElementId();
                        allElementsAreNull = false;
                    }
                }

                if (allElementsAreNull) {
                    selectedKeys = null;
                }
            }
        } else {
            int count = -1;
            
            if (this.reportModel.getCurrentElements() != null
                    && this.reportModel.getCurrentElements().size() > 0) {
                
                count = this.reportModel.getCurrentElements().size();
            }

            // Multi-select reads the model's current elements; with none, the previous names and
            // keys are kept.
            if (count > 0) {
                selectedNames = new String[count];

                for (int i = 0; i < count; i++) {
                    selectedNames[i] = this.reportModel.getCurrentElements().get(i).getName();
                }

                selectedKeys = new String[count];

                for (int i = 0; i < count; i++) {
                    selectedKeys[i] = this.reportModel.getCurrentElements().get(i)
                            .getElementId();
                }
            }
        }
    }

    private void openSearch() {
        // Tablets show the fragment through a new transaction, other devices as a dialog.
        if (MstrApplication.getInstance().isTablet()) {
            showSearchFragment();
        } else {
            showSearchDialog();
        }
    }

    private void showSearchDialog() {
        // The dialog is shown only when the fragment is not already added.
        if (!this.getSearchViewFragment().isAdded()) {
            this.getSearchViewFragment().show(
                    this.viewerController.getActivityCompat()
                            .getSupportFragmentManager(), "search_dialog");
        }
    }

    private void showSearchFragment() {
        // A new transaction is begun on each call, with no check for an added fragment.
        androidx.fragment.app.FragmentTransaction transaction = this.viewerController.getActivityCompat()
                .getSupportFragmentManager().beginTransaction();
        
        this.getSearchViewFragment().show(transaction, "search_dialog");
    }

    /** saved current selections during opening search dialog */
    private void saveLastSelections() {
        // Null or empty arrays become empty copies, so getLastSelections never returns null.
        if (this.selectedNames != null && this.selectedNames.length > 0) {
            this.lastSelections = new String[this.selectedNames.length];

            for (int i = 0; i < this.selectedNames.length; i++) {
                this.lastSelections[i] = this.selectedNames[i];
            }
        } else {
            this.lastSelections = new String[0];
        }

        if (this.selectedKeys != null && this.selectedKeys.length > 0) {
            this.lastSelectedKeys = new String[this.selectedKeys.length];

            for (int i = 0; i < this.selectedKeys.length; i++) {
                this.lastSelectedKeys[i] = this.selectedKeys[i];
            }
        } else {
            this.lastSelectedKeys = new String[0];
        }
    }

    // get the saved current selections when opening search dialog
    public String[] getLastSelections() {
        return this.lastSelections;
    }
    
    public boolean getManipulationFromDialogFlag() {
        return this.manipulationFromDialog;
    }

    // Get the default search hint text
    public String getSearchHintText() {
        // The SEARCH string resource, a space, then the attribute name.
        return this.context.getString(StringResourceIds.SEARCH) + " "
                + this.getAttributeName();
    }

    public SearchViewFragment getSearchViewFragment() {
        // The fragment is built and wired once and kept until dismissSearchView drops it;
        // setSearchModel(this) still runs on every call.
        if (searchViewFragment == null) {
            searchViewFragment = new SearchViewFragment();
            searchViewFragment
                    .setSelectionListener(new SearchViewFragment.SelectionListener() {

                        @Override
                        public void onSelectionChanged(String[] selectedNames,
                                String[] selectedKeys) {
                            // Results from the fragment update this view's arrays and text before
                            // its popup state is reset.
                            applySelections(selectedNames, selectedKeys);
                            searchViewFragment.resetPopupState();
                        }
                    });

            searchViewFragment
                    .setHistoryListener(new SearchViewFragment.HistoryListener() {

                        @Override
                        public void onHistoryCleared() {
                            // The work needs the fragment's search view; the flags at the end are
                            // cleared whether it exists or not.
                            if (searchViewFragment.getSearchView() != null) {
                                searchViewFragment.getSearchView()
                                        .setContainerFragment(searchViewFragment);

                                // load selections when opening dialog at the first time
                                if (firstLoad) {
                                    // Only the first load reads from the model; later loads use
                                    // the arrays kept up to date by applySelections.
                                    loadSelections();
                                }
                                // The copy is taken before the state is pushed, so it holds what
                                // was selected when the fragment opened.
                                saveLastSelections();
                                // load data and set the view mode
                                if (firstLoad
                                        || (!firstLoad && dismissLastTime)
                                        || manipulationFromDialog) {
                                    
                                    // State is pushed on first load, after the fragment was
                                    // dismissed, or after a flagged dialog change; otherwise the
                                    // fragment keeps what it already shows.
                                    searchViewFragment
                                            .setHistoryQueries(dialogNames);
                                    searchViewFragment
                                            .setSelectedNames(selectedNames);
                                    searchViewFragment
                                            .setSelectedIds(selectedKeys);

                                    // With nothing selected the list opens on history queries;
                                    // otherwise on the selected items with a count hint, for
                                    // example 2 names give SELECTED_NUMBER formatted with 2.
                                    if (selectedNames == null
                                            || selectedNames.length == 0) {

                                        searchViewFragment
                                                .getSearchView()
                                                .setListShowMode(
                                                        CustSearchView.ListShowMode.HISTORY_QUERYS);

                                        searchViewFragment
                                                .applySearchMode(
                                                        CustSearchView.ListShowMode.HISTORY_QUERYS,
                                                        true);
                                    } else {
                                        
                                        searchViewFragment
                                                .getSearchView()
                                                .setListShowMode(
                                                        CustSearchView.ListShowMode.SELECTED_ITEMS);

                                        String text = String.format(
                                                context.getString(StringResourceIds.SELECTED_NUMBER),
                                                selectedNames.length);
                                        searchViewFragment.getSearchView()
                                                .setHint(text);
                                        searchViewFragment
                                                .applySearchMode(
                                                        CustSearchView.ListShowMode.SELECTED_ITEMS,
                                                        true);
                                    }
                                }
                            }

                            if (firstLoad) {
                                firstLoad = false;
                            }

                            manipulationFromDialog = false;
                            dismissLastTime = false;
                        }

                        @Override
                        public void onHistorySaved(String[] items) {
                            // The saved queries are copied, and null becomes an empty array.
                            if (items != null && items.length > 0) {
                                dialogNames = new String[items.length];
                                
                                for (int i = 0; i < items.length; i++) {
                                    dialogNames[i] = items[i];
                                }
                            } else {
                                dialogNames = new String[0];
                            }
                        }
                    });
        }

        // Set the model
        searchViewFragment.setSearchModel(this);

        return searchViewFragment;
    }

    @Override
    protected View createContentView() {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with this view for layout params but not attached to it.
        container = (LinearLayout) inflater.inflate(
                LayoutRes.search_box_selector_document_view, this, false);

        this.inputText = (TextView) container
                .findViewById(ViewIds.selector_search_box_input_text);
        searchIcon = (ImageView) container.findViewById(ViewIds.selector_search);

        // The text and the icon each open the search; each listener's check always matches the
        // view it is set on.
        inputText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((v == searchIcon) || (v == inputText)) {
                    openSearch();
                }
            }
        });

        searchIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((v == searchIcon) || (v == inputText)) {
                    openSearch();
                }
            }
        });

        boolean hintNeeded = true;
        // Multi-select shows a count for several current elements and the name for one; with none,
        // or a null single element, the hint stays.
        if (this.selectorDef.isMulti()) {
            ArrayList<Element2> tempElms = (ArrayList<Element2>) this.reportModel
                    .getCurrentElements();

            if (tempElms != null && tempElms.size() > 0) {
                if (tempElms.size() > 1) {
                    this.inputText.setText(String.format(
                            this.context
                                    .getString(StringResourceIds.SELECTED_NUMBER),
                            tempElms.size()));
                    hintNeeded = false;
                } else {
                    if (tempElms.get(0) != null) {
                        this.inputText.setText(tempElms.get(0).getName());
                        hintNeeded = false;
                    }
                }
            }
        } else {
            // Single-select does the same from selection indexes, using the option text only when
            // the single index is within the options.
            if (getSelections() != null
                    && getSelections().length > 0) {
                if (getSelections().length > 1) {
                    this.inputText.setText(String.format(
                            this.context
                                    .getString(StringResourceIds.SELECTED_NUMBER),
                            getSelections().length));
                    hintNeeded = false;
                } else if (getSelections().length == 1) {
                    if (getOptions() != null
                            && getOptions().length > getSelections()[0]) {
                        this.inputText.setText(getOptions()[getSelections()[0]]);
                        hintNeeded = false;
                    }
                } else {
                    hintNeeded = false;
                }
            }
        }

        // The hint text is used only when nothing above set the box text.
        if (hintNeeded) {
            inputText.setHint(this.getSearchHintText());
        }

        StyleUtils.applyTextStyleWithFlags(viewerController, this.selectorDef.getFormat(), inputText, 0);
        return container;
    }

    void notifySearchView() {
        if (searchViewFragment != null) {
            // A pending request in the fragment is cancelled; nothing happens if no fragment was
            // built.
            searchViewFragment.cancelRequest();
        }
    }

    public void dismissSearchView() {
        if (searchViewFragment != null) {
            // Only a visible fragment is reset and released; the next getSearchViewFragment call
            // builds a new one with new listeners, while firstLoad stays false.
            if (searchViewFragment.isVisible()) {
                searchViewFragment.resetPopupState();
                searchViewFragment = null;
            }
        }
    }

    public boolean isMultiSelect() {
        return this.selectorDef.isMulti();
    }

    /**
     * True when the definition searches on the server as the user types (ControlNode's
     * "searchOnServer", which MessageNode exposes as isSearchOnServer()); otherwise the loaded results are
     * filtered locally.
     */
    public boolean isAutoSearch() {
        return this.selectorDef.isSearchOnServer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (searchViewFragment != null) {
            // Leaving the window resets the fragment's popup state without releasing it.
            searchViewFragment.resetPopupState();
        }
    }

    public void setDialogDismissLastTimeFlag(boolean flag) {
        this.dismissLastTime = flag;
    }

    public void setManipulationFromDialogFlag(boolean flag) {
        this.manipulationFromDialog = flag;
    }

    public void applySelections(String[] names, String[] ids) {
        // Inputs are copied, and null or empty becomes an empty array.
        if (names != null && names.length > 0) {
            selectedNames = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                selectedNames[i] = names[i];
            }
        } else {
            selectedNames = new String[0];
        }

        if (ids != null && ids.length > 0) {
            selectedKeys = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                selectedKeys[i] = ids[i];
            }
        } else {
            selectedKeys = new String[0];
        }

        // One name shows that name, none puts the hint text in as real text, and more show a
        // count, for example 3 names give SELECTED_NUMBER formatted with 3.
        String text = "";

        // update the input text
        if (selectedNames.length == 1) {
            text = selectedNames[0];
        } else if (selectedNames.length == 0) {
            text = this.getSearchHintText();
        } else {
            text = String.format(
                    context.getString(StringResourceIds.SELECTED_NUMBER),
                    selectedNames.length);
        }

        inputText.setText(text);
        StyleUtils.applyTextStyleWithFlags(viewerController, this.selectorDef.getFormat(), inputText, 0);
    }

    @Override
    public void resetOptions(HashMap<String, Object> input) {
        // Names and ids are rebuilt from the model's current elements in both single and
        // multi-select mode; with none the selection is cleared.
        ArrayList<Element2> tempElms = (ArrayList<Element2>) this.reportModel
                .getCurrentElements();

        if (tempElms != null && tempElms.size() > 0) {
            int count = tempElms.size();
            String[] cks = new String[count];
            String[] cns = new String[count];
            for (int i = 0; i < count; i++) {
                cns[i] = tempElms.get(i).getName();
                cks[i] = tempElms.get(i).getElementId();
            }
            applySelections(cns, cks);
        } else {
            applySelections(null, null);
        }
        // Any pending fragment request is cancelled before the base class applies the new input.
        this.notifySearchView();
        super.resetOptions(input);
    }
}
