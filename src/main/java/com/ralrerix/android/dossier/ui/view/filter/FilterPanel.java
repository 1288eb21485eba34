/*
 * Shows an overlay filter panel with a main list of selectors and a detail list of the item names
 * of the selector the user taps. Working selections live in selectedIndexes, keyed by selector
 * position, holding item indexes. show rebuilds that map from each TableNode's current elements
 * through getSelectedIndexes. Clicks in the detail list, the clear buttons and select-all edit the
 * map. Apply compares it against the nodes again in getChangedSelections and passes only the
 * differing selectors to dataService.setSelections. The detail list shows all items, only the
 * selected items (toggle switch) or search results, and in the last two modes row positions are
 * mapped back to item indexes through selectedItems or searchResultIndexes.
 */
package com.ralrerix.android.dossier.ui.view.filter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.cache.FilterPageController;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.filter.model.TableNode;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.adapter.StringListAdapter;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class FilterPanel extends FrameLayout
{
    /**
     * Used for inflating, resources and system services; when the constructor receives null, no
     * view is built.
     */
    Activity activity;
    android.view.View bottomDivider;
    /**
     * Position in getSelectors() of the selector whose items fill the detail list and whose row is
     * highlighted. show and the non-animated hide set it to -1, so no row matches until one is
     * tapped.
     */
    int currentSelectorIndex = 0;
    FilterPageController dataService;
    /**
     * Static, so it applies to every panel: selectors are repeated four times and each shows
     * demoItems instead of its element names.
     */
    public static boolean isDemoMode;
    CustAutoCompleteTextView  searchBox;
    CheckedTextView applyButton;
    ListView detailListView;
    android.widget.RelativeLayout mainPanelView;
    LinearLayout detailPanel;
    SelectorAdapter selectorAdapter;
    /**
     * Key i is the position of a selector in getSelectors(); the value holds indexes into that
     * selector's getItemNames array. initSelectedMap creates a list for every key from 0 to
     * size-1, and loops elsewhere rely on those contiguous keys.
     */
    HashMap<Integer, LinkedList<Integer>> selectedIndexes;

    LinearLayout searchBar;
    LinearLayout searchArea;
    LinearLayout searchInputArea;
    LinearLayout searchExpandArea;

    LinearLayout mainPanel;

    Switch toggleSwitch;

    android.widget.TextView backIcon;

    android.widget.TextView crossIcon;
    android.widget.TextView searchIcon;

    /**
     * Filled only when the toggle switch turns on: display name to a pair of (item index, empty
     * string). In SELECTED mode it turns a shown name back into its item index; two items with the
     * same name share one entry.
     */
    HashMap<String, Pair<Integer, String>> selectedItems;

    SuggestionAdapter suggestionAdapter;

    ListView mainListView;

    CheckedTextView clearButton;
    CheckedTextView clearAllButton;
    CheckedTextView selectAllButton;

    /**
     * Pixel sizes from initDimensions: 74dp and 46dp rows in the main list, 48dp rows in the
     * detail list, and 48dp/60dp list paddings.
     */
    int selectedItemHeight;
    int selectorItemHeight;
    int detailItemHeight;
    int selectorLeftWidth;
    int selectorRightWidth;

    /**
     * Last text seen by the text watcher; search results that arrive while it is empty are
     * ignored.
     */
    String searchText;

    FrameLayout parentContainer;

    /**
     * Written only by the detail branch of computeListHeight and read by updateDividerVisibility.
     */
    int layoutMode; //1: list shorter than the minimum height; 2: list fits without scrolling; 3: list scrolls

    /**
     * In SEARCH mode, entry n is the index in the full item list of the n-th result row.
     */
    ArrayList<Integer> searchResultIndexes;


    DetailAdapter detailAdapter;
    /**
     * True from show until the panel is removed, either directly in hidePanel or after the exit
     * animation.
     */
    boolean isShowing = false;

    /**
     * Returned by getItemNames for every selector while isDemoMode is set.
     */
    String[] demoItems = new String[]{"All", "hangzhou", "shaoxing", "wenzhou", "ningbo", "huzhou", "jiaxing", "jinhua", "quzhou", "lishui", "taizhou"};

    /**
     * -1 marks "not measured"; computeListHeight falls back to the full display height if it is
     * still negative.
     */
    int availableHeight = -1;
    int detailHeight = -1;

    /**
     * SelectorAdapter.getView resizes the main list only while this is false and then sets it;
     * every action that can change a row between 46dp and 74dp resets it so the next bind resizes
     * again.
     */
    boolean layoutDone = false;
    /**
     * Set by hidePanel and cleared only by show, so repeated hide requests during one showing do
     * nothing.
     */
    boolean isHiding = false;
    /**
     * Cached by updateClearState; the clear button handler returns at once while it is false.
     */
    boolean hasAnySelection = false;
    /**
     * Computed by updateApplyButton; the apply handler does nothing while it is false.
     */
    boolean hasChanges = false;


    /**
     * Decides what the detail adapter lists and how a row position becomes an item index: the
     * position itself in ALL_ELEMENT, a selectedItems lookup by name in SELECTED, and
     * searchResultIndexes in SEARCH.
     */
    public enum FilterMode{
        ALL_ELEMENT,
        SELECTED,
        SEARCH;
    }

    FilterMode filterMode = FilterMode.ALL_ELEMENT;

    /**
     * The order matters: initViews calls computeListHeight, which needs the sizes from
     * initDimensions and, for the main list, the map built by initSelectedMap.
     */
    public FilterPanel(FilterPageController dataService, Activity activity){
        super(activity);
        this.dataService = dataService;
        this.activity = activity;

        if (this.activity != null) {
            this.initDimensions();
            this.initSelectedMap();
            this.initViews();
        }
    }

    /**
     * Set when a selector row is tapped: true for 12 or more items. It decides whether the search
     * bar shows, which detail sizes getLayoutSizes returns and whether the divider depends on
     * scrolling.
     */
    boolean hasLongList;
    private void showKeyboard() {
        // The soft keyboard is requested for searchBox, which switchSearchMode has just focused.
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchBox,0);
    }

    private void applyTypeface(){
        // The icon font is loaded from assets and applied to the three icon text views; initViews
        // calls this once after those views are found.
        Typeface iconTypeface = Typeface.createFromAsset(this.activity.getAssets(), "mobile_dossier_android.ttf");
        this.backIcon.setTypeface(iconTypeface);
        this.crossIcon.setTypeface(iconTypeface);
        this.searchIcon.setTypeface(iconTypeface);
    }

    private MessageNode getCurrentSelectedSelectorDef() {
        // The bounds object of a selector is cast to MessageNode, which supplies its isMulti and
        // isShowAll flags.
        return (MessageNode) this.getCurrentSelectedSelector().getBounds();
    }

    private String[] getCurrentSelections() {

        // Names come out in the stored list order. hasSelectionChanged sorts these lists in place,
        // so after an apply-button update the order is ascending.
        LinkedList<Integer> indexes = this.selectedIndexes.get(this.currentSelectorIndex);
        int selectionNumber = indexes.size();
        String[] names = new String[selectionNumber];

        for(int i = 0; i < selectionNumber; i++){
            names[i] = this.getSelectorItemNames(this.currentSelectorIndex)[indexes.get(i)];
        }

        return names;
    }

    private void updateClearState() {
        this.hasAnySelection = false;
        if(this.selectedIndexes != null) {
            // Walks keys 0 to size-1, which initSelectedMap guarantees. Checked means at least one
            // selector has something to clear.
            for (int i = 0; i < this.selectedIndexes.size(); i++) {
                LinkedList<Integer> selectionList = this.selectedIndexes.get(i);
                if (selectionList != null && selectionList.size() > 0) {
                    this.hasAnySelection = true;
                    break;
                }
            }
        }

        if (!this.hasAnySelection) {
            this.clearButton.setChecked(false);
        } else {
            this.clearButton.setChecked(true);
        }
    }

    private void updateDividerVisibility(){
        // Mode 1 (padded short list) never needs the divider. With a long list the divider stays
        // only when rows overflow: e.g. a 480px list with 96px rows fits 5, so 7 rows keep it and
        // 4 hide it. The count is the adapter's, so in SELECTED or SEARCH mode it is the filtered
        // row count.
        if(this.layoutMode == 1){
            this.bottomDivider.setVisibility(GONE);
        }
        else{
            this.bottomDivider.setVisibility(VISIBLE);
            if(this.hasLongList){
                int selectionNumber = this.detailAdapter.getCount();
                int listHeight = this.detailListView.getHeight();
                int optionNumberOnScreen = listHeight/this.detailItemHeight;

                if(optionNumberOnScreen < selectionNumber){
                    this.bottomDivider.setVisibility(VISIBLE);
                }
                else{
                    this.bottomDivider.setVisibility(GONE);
                }
            }
        }
    }

    protected int getCurrentSelecorOptionNumber(){
        if(this.isDemoMode){
            return this.demoItems.length;
        }
        else{
            // Outside demo mode the count is the number of elements, one less for isShowAll
            // selectors (11 elements give 10), matching the array size in getItemNames.
            int optionNum = (this.getCurrentSelectedSelector().getElements() == null ? 0 : this.getCurrentSelectedSelector().getElements().size());

            boolean isSticky = ((MessageNode)((this.getCurrentSelectedSelector().getBounds()))).isShowAll();
            if (isSticky && optionNum > 0) {
                optionNum --;
            }

            return optionNum;
        }
    }

    protected TableNode getCurrentSelectedSelector() {
        return this.getSelectors().get(this.currentSelectorIndex);
    }
    protected int getSelectorNumber(){
        // In demo mode the count is four times the real number of selectors, matching the list
        // getSelectors builds.
        ArrayList<TableNode> tableNodeList = (ArrayList<TableNode>)this.dataService.getElementGroup().getItems();
        if(this.isDemoMode){
            return (tableNodeList.size()*4);
        }
        else {
            return tableNodeList.size();
        }
    }

    protected ArrayList<TableNode> getSelectors() {

        // Demo mode repeats the real selectors: with 3 nodes the result has 12 entries and entry i
        // is node i % 3, so repeated entries are the same node objects.
        if (this.isDemoMode) {
            ArrayList<TableNode> tableNodeList = (ArrayList<TableNode>)this.dataService.getElementGroup().getItems();
            ArrayList<TableNode> demoSelectorList = new ArrayList<TableNode>();
            for(int i = 0; i < tableNodeList.size()*4; i++){
                demoSelectorList.add(tableNodeList.get(i%tableNodeList.size()));
            }
            return demoSelectorList;
        }
        else{
            return (ArrayList<TableNode>)this.dataService.getElementGroup().getItems();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        /**
        * The filter panel only handle ACTION_DOWN & ACTION_UP, if other action type need to be handled. The code
         need be updated.
        * */
        boolean result = super.onTouchEvent(ev);
        // Touches reach this handler only when they are not consumed by a child; both panels are
        // made clickable in initViews, so in practice these are touches outside them.
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Returning true for ACTION_DOWN is what makes the framework deliver the matching
                // ACTION_UP to this view.
                result = result || true;
            }
            break;
            case MotionEvent.ACTION_UP: {
                // Lifting a finger outside the panels closes the panel with the exit animation and
                // without calling the data service.
                this.hidePanel(false, true);

                result = result || true;
            }
            break;
        }

        return result;
    }

    /**
     * With checkAll false the current selector is compared first and then the others, so hasChanges
     * always reflects every selector. The apply handler returns early whenever hasChanges is false.
     */
    private void updateApplyButton(boolean checkAll) {
        int backgroundId;
        // hasSelection compares the working list with what the node currently holds, so hasChanges
        // means "differs from the applied state", not "has a selection". Re-picking the already
        // applied item leaves it false.
        this.hasChanges = false;

        if(checkAll){
            int selectorNumber = (this.selectedIndexes == null ? 0 : this.selectedIndexes.size());
            for (int i = 0; i < selectorNumber; i++) {
                if (this.hasSelection(i)) {
                    this.hasChanges = true;
                    break;
                }
            }
        }
        else{
            if(this.hasSelection(this.currentSelectorIndex)){
                this.hasChanges = true;
            }
            int selectorCount = (this.selectedIndexes == null ? 0 : this.selectedIndexes.size());
            for (int i = 0; !this.hasChanges && i < selectorCount; i++) {
                if (this.hasSelection(i)) {
                    this.hasChanges = true;
                }
            }
        }

        // The checked state and the background both follow hasChanges so the button looks disabled
        // when there is nothing to apply.
        if(this.hasChanges){
            backgroundId = DrawableIds.filter_panel_apply_button_selected_shape;
        }
        else{
            backgroundId = DrawableIds.filter_panel_apply_button_default_shape;
        }

        this.applyButton.setChecked(this.hasChanges);
        this.applyButton.setBackgroundResource(backgroundId);
    }

    private void initDimensions() {
        // Example: a 2000px display with an 80px status bar gives 1920px; at density 3 the 10dp
        // margin makes detailHeight 1890px.
        this.availableHeight = ScreenUtils.getDisplayHeight(this.activity, false) - ScreenUtils.getStatusBarHeight(this.activity);
        int margin = StyleUtils.roundDpToPx(10, activity);
        this.detailHeight = availableHeight - margin;

        this.selectorLeftWidth = StyleUtils.roundDpToPx(48, activity);
        this.selectorRightWidth = StyleUtils.roundDpToPx(60, activity);
        this.selectedItemHeight = StyleUtils.roundDpToPx(74, activity);
        this.selectorItemHeight = StyleUtils.roundDpToPx(46, activity);
        this.detailItemHeight = StyleUtils.roundDpToPx(48, activity);
    }

    /**
     *
     * @param isMainList whether the sizes are for the selector list or for the detail list
     * @return {leftPadding, rightPadding, itemHeight, secondary item height or margin, minimumListHeight}
     */
    private int[] getLayoutSizes(boolean isMainList){
        if(isMainList){
            // The last entry is the minimum height: 260dp minus the 48dp and 60dp paddings, i.e.
            // 152dp for the main list.
            int maxHeight = StyleUtils.roundDpToPx(260, activity);
            return new int[]{this.selectorLeftWidth, this.selectorRightWidth, this.selectedItemHeight, this.selectorItemHeight, maxHeight - this.selectorLeftWidth - this.selectorRightWidth};
        }
        else{
            if(this.hasLongList) {
                // A long detail list keeps both paddings, leaving 370 - 108 = 262dp as its minimum
                // height.
                int maxHeight = StyleUtils.roundDpToPx(370, activity);
                return new int[]{this.selectorLeftWidth, this.selectorRightWidth, this.detailItemHeight, StyleUtils.roundDpToPx(10, activity), maxHeight - this.selectorLeftWidth - this.selectorRightWidth};
            }
            else{
                int maxHeight = StyleUtils.roundDpToPx(370, activity);
                // A short detail list has no left padding, leaving 370 - 60 = 310dp as its minimum
                // height.
                return new int[]{0, this.selectorRightWidth, this.detailItemHeight, StyleUtils.roundDpToPx(10, activity), maxHeight - this.selectorRightWidth};
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the search box's window token, so the search box must be attached.
        imm.hideSoftInputFromWindow(this.searchBox.getWindowToken(), 0);
    }

    boolean hasSelection(int selectorIndex){

        // Even with a null stored list the node's indexes are still read, so a node with a current
        // selection still counts as changed.
        LinkedList<Integer> lastList = this.selectedIndexes == null?null:this.selectedIndexes.get(selectorIndex);
        int [] currentSelections = this.getSelectedIndexes(this.getSelectors().get(selectorIndex));



        // hasSelectionChanged sorts the stored list in place, so this check leaves selectedIndexes
        // entries in ascending order.
        return this.hasSelectionChanged(currentSelections, lastList);
    }

    /**
     * Both directions set filterMode to ALL_ELEMENT; SEARCH only starts once filter results
     * arrive. On exit, clearing the text makes the watcher restore the full list, and unchecking the
     * switch fires its listener only if it was on.
     */
    private void switchSearchMode(boolean isSearchMode) {
        LinearLayout otherAreaExceptSearchview = (LinearLayout) searchBar.findViewById(ViewIds.detail_filter_panel_search_bar_other_area_except_searhview);

        filterMode = FilterMode.ALL_ELEMENT;
        if(isSearchMode) {
            // Entering search hides the rest of the bar and stretches the search area to the full
            // width; leaving restores a 130dp width.
            otherAreaExceptSearchview.setVisibility(GONE);
            LinearLayout.LayoutParams otherAreaExceptSearchviewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            searchArea.setLayoutParams(otherAreaExceptSearchviewLp);
            searchInputArea.setVisibility(VISIBLE);
            searchExpandArea.setVisibility(GONE);
            searchBox.requestFocus();
            this.selectAllButton.setVisibility(INVISIBLE);
            this.clearAllButton.setVisibility(INVISIBLE);

            // The full item list is restored here, because search results replace it only after
            // they arrive.
            this.detailAdapter.setItems(this.getSelectorItemNames(this.currentSelectorIndex));
            this.detailAdapter.notifyDataSetChanged();

            showKeyboard();
        } else {
            searchInputArea.setVisibility(GONE);
            searchExpandArea.setVisibility(VISIBLE);
            // Clearing the text fires the watcher, which refills the detail list and sets
            // ALL_ELEMENT.
            searchBox.setText("");
            otherAreaExceptSearchview.setVisibility(VISIBLE);
            LinearLayout.LayoutParams otherAreaExceptSearchviewLp = new LinearLayout.LayoutParams(StyleUtils.roundDpToPx(130, activity),
                    LayoutParams.MATCH_PARENT);
            searchArea.setLayoutParams(otherAreaExceptSearchviewLp);
            this.toggleSwitch.setChecked(false);
            this.selectAllButton.setVisibility(VISIBLE);
            this.clearAllButton.setVisibility(VISIBLE);

            hideKeyboard();
        }
    }

    /**
     * Returns a pixel height, or -2 (the value of WRAP_CONTENT) when the list fits between its
     * minimum and maximum. Callers apply only positive results; size[3] doubles as the margin when
     * availableHeight has not been measured.
     */
    protected int computeListHeight(boolean isMainList, HashMap<Integer, LinkedList<Integer>> selectedIndexes,int[]size){
        int leftPadding = size[0];
        int rightPadding = size[1];
        int newHeight = 0;

        if (this.availableHeight < 0){
            this.availableHeight = ScreenUtils.getDisplayHeight(this.activity, true);
            this.detailHeight = ScreenUtils.getDisplayHeight(this.activity, true) - size[3];
        }

        // The main list is bounded by availableHeight and the detail list by detailHeight, each
        // reduced by the two paddings.
        int layoutHeightOfOneElement = isMainList?this.availableHeight:this.detailHeight;
        int maxListHeight = layoutHeightOfOneElement - leftPadding - rightPadding;

        if(isMainList){

            // Each selector with selections adds a tall row (size[2]) and the others a short one
            // (size[3]). At density 1 with a 700px limit the maximum is 592: 4 selectors, one of
            // them selected, need 212px and wrap; 13 unselected need 598px and are capped at 592.
            for(int i = 0; i < this.getSelectorNumber(); i++){
                LinkedList<Integer> currentSelectoins = selectedIndexes.get(i);

                if(currentSelectoins != null && currentSelectoins.size() > 0){
                    newHeight += size[2];
                }
                else{
                    newHeight += size[3];
                }
            }

            if(maxListHeight <= newHeight){
                newHeight = maxListHeight;
            }
            else if(newHeight < size[4]){
                newHeight = size[4];
            }
            else{
                newHeight = -2;
            }
        }
        else{
            // Example at density 1 with detailHeight 690 and a short list: max 630, so 13 rows
            // fit. 20 options give mode 3 at 630px; 3 options need 144px, below the 310px minimum,
            // and give mode 1; 10 options need 480px and give mode 2.
            int berforeScrollingOptionNumber = maxListHeight / size[2];

            if(berforeScrollingOptionNumber<this.getCurrentSelecorOptionNumber()){
                newHeight = maxListHeight;
                this.layoutMode = 3;
            }
            else if(this.getCurrentSelecorOptionNumber()*size[2] < size[4]){
                newHeight = size[4];
                this.layoutMode = 1;
            }
            else{
                newHeight = -2;
                this.layoutMode = 2;
            }
        }

        return newHeight;
    }

    private void initViews() {
        // Inflated without a parent and added as the only child; the list adapters are not created
        // here but in show.
        this.mainPanelView = (RelativeLayout) this.activity.getLayoutInflater().inflate(LayoutRes.filter_panel_view, null);
        this.addView(this.mainPanelView);

        this.mainPanel = (LinearLayout) this.mainPanelView.findViewById(ViewIds.main_filter_panel);
        this.mainPanel.setClickable(true);
        this.mainListView = (ListView) this.mainPanel.findViewById(ViewIds.filter_panel_main_selector_list);


        this.mainListView.setDivider(null);

        // currentSelectorIndex is still 0 during construction, so outside demo mode the detail
        // height below reads the first selector.
        int newHeight = this.computeListHeight(true,this.selectedIndexes, this.getLayoutSizes(true));
        if (newHeight > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    newHeight);

            this.mainListView.setLayoutParams(lp);
        }


        this.detailPanel = (LinearLayout) this.mainPanelView.findViewById(ViewIds.detail_filter_panel);
        this.detailPanel.setClickable(true);

        this.searchBar = (LinearLayout)this.detailPanel.findViewById(ViewIds.detail_filter_panel_search_bar);
        this.searchArea = (LinearLayout)this.searchBar.findViewById(ViewIds.detail_filter_panel_search_bar_search_area);
        this.searchInputArea = (LinearLayout)this.searchArea.findViewById(ViewIds.detail_filter_panel_search_bar_search_input);
        this.searchExpandArea = (LinearLayout)this.detailPanel.findViewById(ViewIds.detail_filter_panel_search_to_be_extend);

        String[] items = {};

        // Starts empty; a selector row tap loads that selector's names into it.
        this.suggestionAdapter = new SuggestionAdapter(this.activity, android.R.layout.simple_list_item_1, items);
        this.searchBox = (CustAutoCompleteTextView) this.searchBar.findViewById(ViewIds.detail_filter_panel_search_bar_search_box);

        this.searchBox.setAdapter(suggestionAdapter);
        // A zero drop-down height hides the suggestion popup; filter results are shown in the
        // detail list through the listener below instead. Threshold 1 starts filtering from the
        // first typed character.
        this.searchBox.setDropDownHeight(0);
        this.searchBox.setThreshold(1);

        this.searchBox.setOnFilterCompleteListener(new CustAutoCompleteTextView.FilterCompleteListener() {
            @Override
            public void onResultsReady(ArrayList<Pair<String, Integer>> itemList) {
                // The text may have been cleared after filtering began; the watcher has already
                // restored the full list, so late results must not replace it.
                if ((FilterPanel.this.searchText == null || FilterPanel.this.searchText.length() <= 0))
                    return;

                FilterPanel.this.filterMode = FilterMode.SEARCH;

                if (FilterPanel.this.searchResultIndexes == null) {
                    FilterPanel.this.searchResultIndexes = new ArrayList<Integer>();

                }
                // Each result pairs a name with its index in the full item list; keeping the index
                // lets a click on result row n select the right item.
                FilterPanel.this.searchResultIndexes.clear();

                String[] result = null;
                if (itemList != null && itemList.size() > 0) {
                    result = new String[itemList.size()];
                    for (int i = 0; i < itemList.size(); i++) {
                        result[i] = itemList.get(i).first;
                        FilterPanel.this.searchResultIndexes.add(itemList.get(i).second);
                    }
                }

                //In search mode, search from all elements
                FilterPanel.this.detailAdapter.setItems(result);
                FilterPanel.this.detailAdapter.notifyDataSetChanged();
            }
        });

        this.searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key runs the filter on the current text and hides the keyboard; true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchString = v.getText().toString();
                    FilterPanel.this.searchBox.performFilter(searchString);
                    FilterPanel.this.hideKeyboard();

                    return true;
                }
                return false;
            }
        });

        this.searchBox.addTextChangedListener(searchTextWatcher);
        this.searchBox.setBackground(null);
        this.searchIcon = (android.widget.TextView) this.searchBar.findViewById(ViewIds.detail_filter_panel_search_bar_search_icon);
        this.searchIcon.setGravity(Gravity.CENTER_VERTICAL);

        // Tapping the collapsed search area switches to the search input.
        this.searchExpandArea.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                FilterPanel.this.switchSearchMode(true);
            }
        });

        this.backIcon = (android.widget.TextView) this.searchBar.findViewById(ViewIds.detail_filter_panel_search_bar_back_icon);
        this.backIcon.setGravity(Gravity.CENTER_VERTICAL);
        this.backIcon.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // Leaving search mode also clears the text and unchecks the switch, so the full
                // list comes back in ALL_ELEMENT mode.
                FilterPanel.this.switchSearchMode(false);
                FilterPanel.this.hideKeyboard();
                FilterPanel.this.searchBox.clearFocus();
            }
        });

        this.crossIcon = (android.widget.TextView) this.searchBar.findViewById(ViewIds.detail_filter_panel_search_bar_cross_icon);
        this.crossIcon.setGravity(Gravity.CENTER_VERTICAL);
        this.crossIcon.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Empty text triggers the watcher, which restores the full list and hides this
                // icon as well.
                FilterPanel.this.searchBox.setText("");
                FilterPanel.this.crossIcon.setVisibility(GONE);
            }
        });

        applyTypeface();

        this.detailListView = (ListView) this.detailPanel.findViewById(ViewIds.filter_panel_detail_list);

        // Uses the constructor's currentSelectorIndex of 0; a row tap recomputes this height for
        // the chosen selector.
        int newListHeight = this.computeListHeight(false,this.selectedIndexes,this.getLayoutSizes(false));
        if (newListHeight > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    newListHeight);

            this.detailListView.setLayoutParams(lp);
        }


        this.clearButton = (CheckedTextView) this.mainPanelView.findViewById(ViewIds.main_filter_panel_clear);
        this.applyButton = (CheckedTextView) this.mainPanelView.findViewById(ViewIds.main_filter_panel_apply);
        this.clearButton.setGravity(Gravity.CENTER);
        this.applyButton.setGravity(Gravity.CENTER);

        // Shown or hidden by updateDividerVisibility according to layoutMode and scrolling.
        this.bottomDivider = this.detailPanel.findViewById(ViewIds.filter_panel_detail_bottom_divider);

        this.clearAllButton = (CheckedTextView) this.detailPanel.findViewById(ViewIds.filter_panel_detail_panel_clearall);
        this.selectAllButton = (CheckedTextView) this.detailPanel.findViewById(ViewIds.filter_panel_detail_panel_selectorall);
        this.clearAllButton.setGravity(Gravity.CENTER);
        this.selectAllButton.setGravity(Gravity.CENTER);

        this.toggleSwitch = (android.widget.Switch) this.detailPanel.findViewById(ViewIds.filter_panel_detail_panel_togglebutton);
        android.widget.TextView switchText = (android.widget.TextView) this.detailPanel.findViewById(ViewIds.filter_panel_detail_switch__text);

        this.mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the current selector again does nothing.
                if (position == FilterPanel.this.currentSelectorIndex) {
                    return;
                }

                // Unlike the row click listener set in SelectorAdapter.getView, this path does not
                // resize the detail list or change the search bar.
                FilterPanel.this.currentSelectorIndex = position;
                FilterPanel.this.detailPanel.setVisibility(View.VISIBLE);

                FilterPanel.this.detailAdapter.setItems(FilterPanel.this.getSelectorItemNames(position));
                FilterPanel.this.detailAdapter.notifyDataSetChanged();

                FilterPanel.this.selectorAdapter.notifyDataSetChanged();

            }

        });

        this.detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list is created on first use so the selection code below always has one to
                // edit.
                LinkedList<Integer> selections = FilterPanel.this.selectedIndexes.get(FilterPanel.this.currentSelectorIndex);
                if(selections == null){
                    selections = new LinkedList<Integer>();
                    FilterPanel.this.selectedIndexes.put(FilterPanel.this.currentSelectorIndex, selections);
                }

                // In SELECTED mode every row is selected, so a tap deselects: the row disappears
                // from the adapter and its item index, found through the row's name, leaves the
                // selections.
                if(filterMode == FilterMode.SELECTED) {
                    String selectedItem = FilterPanel.this.detailAdapter.getItem(position);
                    int valueIndex = FilterPanel.this.selectedItems.get(selectedItem).first;
                    FilterPanel.this.removeDetailItem(position);
                    selections.remove(Integer.valueOf(valueIndex));
                } else {
                    // Single-choice selectors replace the selection and multi-choice selectors
                    // toggle the tapped item.
                    boolean isSticky = FilterPanel.this.getCurrentSelectedSelectorDef().isShowAll();

                    if(FilterPanel.this.filterMode == FilterMode.SEARCH){
                        // A search result row position is turned into its index in the full list
                        // before it is stored.
                        position = FilterPanel.this.searchResultIndexes.get(position);
                    }

                    FilterPanel.this.updateSelection(selections, position,
                            FilterPanel.this.getCurrentSelectedSelectorDef().isMulti(), isSticky);
                }

                FilterPanel.this.updateApplyButton(false);
                FilterPanel.this.updateClearState();
                FilterPanel.this.updateDividerVisibility();

                FilterPanel.this.detailAdapter.notifyDataSetChanged();
                FilterPanel.this.selectorAdapter.notifyDataSetChanged();

                // The selector's row may switch between the 46dp and 74dp heights, so the main
                // list must be measured again.
                FilterPanel.this.layoutDone = false;

            }
        });

        this.clearAllButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only the current selector is cleared; initSelectedMap gives every selector a
                // list, so get() is not null here.
                FilterPanel.this.selectedIndexes.get(FilterPanel.this.currentSelectorIndex).clear();


                FilterPanel.this.detailAdapter.notifyDataSetChanged();

                if(FilterPanel.this.filterMode == FilterMode.SELECTED) {
                    // Unchecking fires the switch listener, which leaves SELECTED mode and shows
                    // the full list.
                    FilterPanel.this.toggleSwitch.setChecked(false);
                }
                FilterPanel.this.updateApplyButton(false);
                updateClearState();

                FilterPanel.this.selectorAdapter.notifyDataSetChanged();
                FilterPanel.this.layoutDone = false;
            }
        });

        this.selectAllButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Change is judged by count only: if the selection already has as many entries as
                // there are options, nothing is rebuilt.
                LinkedList<Integer> selections = FilterPanel.this.selectedIndexes.get(FilterPanel.this.currentSelectorIndex);
                boolean hasChange = false;

                if(FilterPanel.this.filterMode == FilterMode.SELECTED) {
                    int count = selections.size();


                    // Rebuilds the selection from the first selectedItems.size() rows of the
                    // adapter, mapping each name back to its item index.
                    if(count != FilterPanel.this.selectedItems.size()) {
                        hasChange = true;
                        selections.clear();
                        for(int i=0; i<FilterPanel.this.selectedItems.size(); i++) {
                            String selectedItem = FilterPanel.this.detailAdapter.getItem(i);
                            int id = FilterPanel.this.selectedItems.get(selectedItem).first;
                            selections.add(id);
                        }
                    }
                } else {
                    int allSize = FilterPanel.this.getCurrentSelecorOptionNumber();

                    if (allSize != selections.size()) {
                        hasChange = true;
                        selections.clear();
                        // For 10 options the selection becomes 0 through 9 in order.
                        for (int i = 0; i < allSize; i++) {
                            selections.add(i);
                        }
                    }
                }

                FilterPanel.this.updateApplyButton(false);
                updateClearState();
                if(hasChange) {
                    FilterPanel.this.selectorAdapter.notifyDataSetChanged();
                    FilterPanel.this.layoutDone = false;
                    FilterPanel.this.detailAdapter.notifyDataSetChanged();
                }
            }
        });

        this.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // Checked switches to SELECTED mode: search and select-all are hidden and the list
                // shows only the current selections.
                if (isChecked) {
                    FilterPanel.this.searchArea.setVisibility(INVISIBLE);
                    FilterPanel.this.selectAllButton.setVisibility(GONE);

                    FilterPanel.this.filterMode = FilterMode.SELECTED;

                    // selectedItems is rebuilt from scratch so that names from a previously shown
                    // selector do not remain.
                    if(FilterPanel.this.selectedItems == null) {
                        FilterPanel.this.selectedItems = new HashMap<String, Pair<Integer, String>>();
                    }
                    FilterPanel.this.selectedItems.clear();

                    LinkedList<Integer> selections = FilterPanel.this.selectedIndexes.get(FilterPanel.this.currentSelectorIndex);

                    for(int i=0; i<selections.size(); i++) {
                        FilterPanel.this.selectedItems.put(FilterPanel.this.getSelectorItemNames(
                                FilterPanel.this.currentSelectorIndex)[selections.get(i)], Pair.create(selections.get(i), ""));
                    }

                    switchText.setText(FilterPanel.this.activity.getString(StringResourceIds.VIEW_SELECTED));

                    String[] items = FilterPanel.this.getCurrentSelections();

                    FilterPanel.this.detailAdapter.setItems(items);
                    FilterPanel.this.detailAdapter.notifyDataSetChanged();
                } else {
                    FilterPanel.this.searchArea.setVisibility(VISIBLE);
                    FilterPanel.this.selectAllButton.setVisibility(VISIBLE);
                    // Unchecked returns to the full item list of the current selector.
                    FilterPanel.this.filterMode = FilterMode.ALL_ELEMENT;

                    String[] items = FilterPanel.this.getSelectorItemNames(FilterPanel.this.currentSelectorIndex);

                    FilterPanel.this.detailAdapter.setItems(items);
                    FilterPanel.this.detailAdapter.notifyDataSetChanged();
                }

                FilterPanel.this.updateDividerVisibility();
            }
        });

        this.clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Relies on the last updateClearState result rather than rescanning.
                if(!FilterPanel.this.hasAnySelection){
                    return;
                }

                for(int i = 0; i < FilterPanel.this.selectedIndexes.size(); i++){
                    LinkedList<Integer> selectionList = FilterPanel.this.selectedIndexes.get(i);
                    // initSelectedMap creates a list for every key, so none is null here.
                    selectionList.clear();
                }


                FilterPanel.this.selectorAdapter.notifyDataSetChanged();
                FilterPanel.this.layoutDone = false;

                // The switch listener also sets ALL_ELEMENT; the explicit assignment keeps the
                // mode right even when the listener does not fire.
                if(FilterPanel.this.filterMode == FilterMode.SELECTED) {
                    FilterPanel.this.toggleSwitch.setChecked(false);
                    FilterPanel.this.filterMode = FilterMode.ALL_ELEMENT;
                }

                updateClearState();
                // Every selector may have changed, so all of them are checked.
                FilterPanel.this.updateApplyButton(true);

                FilterPanel.this.detailAdapter.notifyDataSetChanged();
            }

        });

        this.applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!FilterPanel.this.hasChanges){
                    return;
                }

                // Only selectors that differ from the nodes' current elements are sent, with
                // indexes shifted back for isShowAll selectors.
                HashMap<Integer,LinkedList<Integer>> changedSelections = FilterPanel.this.getChangedSelections(FilterPanel.this.getSelectors(),
                        FilterPanel.this.selectedIndexes);

                if (changedSelections != null && changedSelections.size() > 0) {
                    FilterPanel.this.dataService.setSelections(changedSelections);

                }
                else{
                    SafeToast.makeText(FilterPanel.this.getContext(), "No changes on filters", Toast.LENGTH_SHORT).show();

                }

                // The panel closes whether or not anything was sent.
                FilterPanel.this.hidePanel(true, true);

            }
        });

        // The detail panel stays hidden until a selector is tapped.
        this.detailPanel.setVisibility(View.GONE);

    }

    private void setFilterButtonSelected(boolean isSelected){
        // Looks up the activity's filter button by id and does nothing if the activity has none.
        android.widget.TextView filterButton = (android.widget.TextView)this.activity.findViewById(ViewIds.filter);
        if(filterButton != null) {
            filterButton.setSelected(isSelected);
        }
    }

    private void initSelectedMap() {
        int indexes[];
        // The map is filled from each node's current elements, so unapplied edits from an earlier
        // showing are dropped.
        ArrayList<TableNode> nodeList = this.getSelectors();
        int selectorNumber = nodeList.size();

        if (this.selectedIndexes == null) {
            this.selectedIndexes = new HashMap<Integer, LinkedList<Integer>>();
        } else{
            this.selectedIndexes.clear();
        }

        for (int i = 0; i < selectorNumber; i++) {
            indexes = getSelectedIndexes(nodeList.get(i));
            LinkedList<Integer> currentIndexes = new LinkedList<Integer>();

            if (indexes.length > 0) {
                for (int j = 0; j < indexes.length; j++) {
                    currentIndexes.add(indexes[j]);
                }
            }

            // Every selector gets a list, even an empty one, which the click handlers rely on.
            this.selectedIndexes.put(i, currentIndexes);
        }
    }

    private String buildSelectorTitle(int index){
        String title = "";
        ArrayList<TableNode> nodeList = this.getSelectors();
        TableNode currentNode = nodeList.get(index);
        // The title reads "title (selected/total)", e.g. "(2/10)" for 2 selections among 11
        // elements of an isShowAll selector.
        MessageNode def = (MessageNode) currentNode.getBounds();
        title += def.getTitle();

        int selectionNumber = 0;
        if(this.selectedIndexes.get(index) != null){
            selectionNumber = this.selectedIndexes.get(index).size();
        }

        int elementNumber = 0;
        boolean isExclude = def.isMulti();
        boolean isSticky = def.isShowAll();

        if(this.isDemoMode){
            elementNumber = this.demoItems.length;
        }
        else {
            elementNumber = currentNode.getElements() == null ? 0 : currentNode.getElements().size();
            if(isSticky && (elementNumber > 0)){
                elementNumber--;
            }
        }

        title += " (" + selectionNumber + "/" + elementNumber + ")";

        return title;
    }

    public void show(FrameLayout parentContainer, boolean animate){
        this.setFilterButtonSelected(true);
        this.parentContainer = parentContainer;
        // -1 means no selector is current, so no row is highlighted and the first tap on any row
        // opens the detail list.
        this.currentSelectorIndex = -1;

        // The panel may still be attached from an earlier showing, e.g. during an exit animation,
        // and must be detached before it is added again.
        if (this.getParent() != null) {
            ((ViewGroup) this.getParent()).removeView(this);
        }

        this.initSelectedMap();
        // Fresh adapters bind to the rebuilt selector list and map.
        this.selectorAdapter = new SelectorAdapter(this.activity, LayoutRes.filter_panel_selector_item, this.getSelectors());
        this.mainListView.setAdapter(this.selectorAdapter);

        this.detailAdapter = new DetailAdapter(this.activity, LayoutRes.checkedtextview_item, new String[0]);
        this.detailListView.setAdapter(detailAdapter);
        this.selectorAdapter.notifyDataSetChanged();
        this.layoutDone = false;
        this.detailPanel.setVisibility(GONE);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        this.parentContainer.addView(this, lp);

        this.isHiding = false;
        if(animate) {
            this.animatePanels(true, true);
        }

        // The buttons are updated after the map and adapters exist, since both handlers rely on
        // the cached flags.
        this.updateApplyButton(true);
        this.updateClearState();
        isShowing = true;
    }

    void removeDetailItem(int position){
        if(this.detailAdapter == null){
            return;
        }

        // Only the adapter's row is removed; the caller updates selectedIndexes.
        this.detailAdapter.removeItem(position);
    }


    /**
     * Starts the enter or exit set on the main panel or on the detail panel; when exiting, the
     * detail panel is animated only while it is visible.
     */
    private void animatePanels(boolean animateMainPanel, boolean enter) {
        AnimationSet set = this.createAnimation(enter);
        if (animateMainPanel) {
            this.mainPanel.startAnimation(set);
        } else {
            if (enter) {
                this.detailPanel.startAnimation(set);
            } else {
                if (this.detailPanel.getVisibility() == View.VISIBLE) {
                    this.detailPanel.startAnimation(set);
                }
            }
        }
    }

    private String[] getItemNames(TableNode node){
        // In demo mode every selector uses the same demo names.
        if (this.isDemoMode) {
            return this.demoItems;
        }

        String[] items = new String[0];

        if(node != null) {
            List<Element2> columns = node.getElements();
            if(columns != null && columns.size() > 0){
                int index = 0;

                boolean isSticky = ((MessageNode)(node.getBounds())).isShowAll();
                // isShowAll selectors get an array one shorter than their element list; elements
                // whose id is "u;" are skipped, so indexes here are the item indexes stored in
                // selectedIndexes.
                if(isSticky){
                    items = new String[columns.size() - 1];
                }
                else{
                    items = new String[columns.size()];
                }

                for (Element2 ele : columns) {
                    if(ele.getElementId().equals("u;")){
                        continue;
                    }
                    items[index] = ele.getName();
                    index++;
                }
            }
        }

        return items;
    }

    /**
     * @param selector
     * @param isSticky
     * @return the column index of the first selected row element, one less for sticky selectors;
     * the number of columns when no single element is selected.
     */
    protected int getSelectedPosition(TableNode selector, boolean isSticky){
        List<Element2>rows = selector.getCurrentElements();
        List<Element2>columns = selector.getElements();
        // Only the first current element is looked at, which fits single-choice selectors.
        if(rows != null && rows.size() > 0){
            Element2 ele = rows.get(0);

            //support select sticky filter
            if(rows.get(0).getElementId().equals("u;")){
                return columns.size();
            }

            for(int i = 0; i<columns.size(); i++){
                if(ele.getElementId().equals(columns.get(i).getElementId()) ){
                    if(isSticky){
                        // For isShowAll selectors the position is one lower, matching item
                        // indexes; a match at column 3 returns 2.
                        return i-1;
                    }
                    else{
                        return i;
                    }
                }
            }
        }

        return columns.size();

    }

    AnimationSet createAnimation(final boolean enter) {
        AnimationSet set;
        // The animation resources are cast to AnimationSet, so each must define a set.
        if (enter) {
            set = (AnimationSet) AnimationUtils.loadAnimation(this.activity, AnimRes.dossier_filter_panel_enter);
        } else {
            set = (AnimationSet) AnimationUtils.loadAnimation(this.activity, AnimRes.dossier_filter_panel_exit);
        }

        set.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                if(!enter) {
                    // Removal is posted to the handler queue rather than done inside the animation
                    // callback; it also re-enables the panel and clears isShowing.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            FilterPanel.this.parentContainer.removeView(FilterPanel.this);
                            FilterPanel.this.setEnabled(true);
                            FilterPanel.this.isShowing = false;
                        }
                    });
                }
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {
                // The panel is disabled while an animation runs.
                FilterPanel.this.setEnabled(false);
            }

        });

        return set;
    }

    public void hidePanel(boolean applyResult, boolean animate) {
        // isHiding is set before the isShowing check, so once a hide is requested further calls
        // return until show clears it.
        if(this.isHiding){
            return;
        }

        this.isHiding = true;
        if(!this.isShowing()){
            return;
        }

        this.setFilterButtonSelected(false);

        // The animated path hides the detail panel at once and leaves removal and isShowing to the
        // exit animation's end.
        if (animate) {
            this.animatePanels(true, false);
            this.detailPanel.setVisibility(GONE);
        } else {
            this.detailPanel.setVisibility(GONE);
            // The immediate path clears the current selector, refreshes the rows and removes the
            // panel now.
            this.currentSelectorIndex = -1;
            this.selectorAdapter.notifyDataSetChanged();
            this.parentContainer.removeView(this);
            isShowing = false;

        }
    }

    protected boolean updateSelection(LinkedList<Integer> selections, int position, boolean isExclude,
                                      boolean isSticky) {
        boolean hasUpdated = false;

        // A single-choice selector keeps one item: tapping the selected item changes nothing and
        // returns false, and any other item replaces it.
        if (!isExclude) {
            if (selections.contains(position)) {
                return hasUpdated;
            } else {
                selections.clear();
                selections.add(position);
            }

            hasUpdated = true;
        } else {

            // A multi-choice selector toggles: [1,3] with position 3 becomes [1], and with
            // position 5 becomes [1,3,5]. Position -1 clears the list and, when -1 was not in it,
            // selects every item.
            boolean itemToBeSelected = !selections.contains(position);
            if (position != -1) {
                if (itemToBeSelected) {
                    selections.add(position);
                } else {
                    selections.remove(Integer.valueOf(position));
                }
            } else {
                selections.clear();

                if (itemToBeSelected) {
                    for (int i = 0; i < this.getItemNames(this.getCurrentSelectedSelector()).length; i++) {
                        selections.add(i);
                    }
                }
            }

            hasUpdated = true;
        }

        return hasUpdated;
    }

    private String[] getSelectorItemNames(int position) {
        return this.getItemNames(this.getSelectors().get(position));
    }

    protected LinkedList<Integer> shiftIndexes(boolean isSticky, LinkedList<Integer> selections){
        // Without isShowAll the caller's list itself is returned. Otherwise a new list is built
        // with every index one higher, e.g. [0,2] becomes [1,3].
        if(!isSticky){
            return selections;
        }

        LinkedList<Integer> shiftedIndexes = new LinkedList<Integer>();
        if (selections != null) {
            int size = selections.size();
            for (int i = 0; i < size; i++) {
                shiftedIndexes.add(selections.get(i) + 1);
            }
        }
        return shiftedIndexes;
    }

    protected HashMap<Integer, LinkedList<Integer>> getChangedSelections(List<TableNode> newSelectors,
                                                                         HashMap<Integer, LinkedList<Integer>> newSelections) {
        HashMap<Integer, LinkedList<Integer>> changedSelections = null;

        // Returns null both for empty input and when nothing changed; callers check for null and
        // for size.
        if (newSelectors == null || newSelectors.size() == 0 || newSelections == null || newSelections.size() == 0) {
            return changedSelections;
        } else {
            int size = newSelectors.size();
            int index[];
            for (int i = 0; i < size; i++) {
                TableNode newSelector = newSelectors.get(i);
                index = this.getSelectedIndexes(newSelector);

                LinkedList<Integer> newSelection = newSelections.get(i);

                // Key i in the result is the selector's position, so the data service receives the
                // same keys as selectedIndexes.
                if(FilterPanel.hasSelectionChanged(index,newSelection)){
                    if(changedSelections == null){
                        changedSelections = new HashMap<Integer, LinkedList<Integer>>();
                    }

                    MessageNode selectorDef = (MessageNode) newSelector.getBounds();
                    boolean isSticky = selectorDef.isShowAll();


                    LinkedList<Integer> newCopyOfNewSelections = this.shiftIndexes(isSticky, newSelection);

                    changedSelections.put(i, newCopyOfNewSelections);
                }
            }
        }

        return changedSelections;
    }

    protected static boolean hasSelectionChanged(int []oldSelections, LinkedList<Integer> newSelections){
        boolean selectionNeedChanged = false;

        // Both empty means unchanged; exactly one empty, or different sizes, means changed.
        if(((oldSelections == null || oldSelections.length == 0)&&
                (newSelections == null || newSelections.size() == 0))){
            return  selectionNeedChanged;
        } else if ((oldSelections == null && newSelections != null && newSelections.size() > 0) ||
                (oldSelections != null && oldSelections.length > 0&&
                        (newSelections == null || newSelections.size() == 0))) {
            selectionNeedChanged = true;

            return selectionNeedChanged;
        } else if (newSelections.size() != oldSelections.length) {
            selectionNeedChanged = true;

            return selectionNeedChanged;
        }


        // Sorting makes the comparison order-free: old {3,1} and new [1,3] are equal. It sorts the
        // caller's list in place.
        Collections.sort(newSelections);
        LinkedList<Integer> oldSelectionList = new LinkedList<Integer>();
        if (oldSelections != null) {
            for(int i = 0; i < oldSelections.length; i++){
                oldSelectionList.add(Integer.valueOf(oldSelections[i]));
            }
        }
        Collections.sort(oldSelectionList);

        for (int i = 0; i < newSelections.size(); i++) {
            if (!Objects.equals(oldSelectionList.get(i), newSelections.get(i))) {
                selectionNeedChanged = true;
                break;
            }
        }

        return selectionNeedChanged;
    }

    protected int[] getSelectedIndexes(TableNode selector){
        int []selectedIndexes = null;

        MessageNode selectorDef = (MessageNode) selector.getBounds();
        boolean isExclude = selectorDef.isMulti();
        boolean isSticky = selectorDef.isShowAll();

        // A multi-choice selector reports all its current elements; a single-choice one reports
        // one index, or none when everything is selected.
        if (isExclude) {
            selectedIndexes = this.getSelectedIndexesShifted(selector, isSticky);
        } else {
            boolean isAllSelected = this.isAllSelected(selector,isExclude, isSticky);
            if(isAllSelected == false) {
                int index = this.getSelectedPosition(selector, isSticky);
                selectedIndexes = new int[]{index};
            }
            else{
                //all the elements are selected.
                selectedIndexes = new int[0];
            }
        }

        return selectedIndexes;
    }

    protected boolean isAllSelected(TableNode selector, boolean isExclude, boolean isSticky){

        if (isExclude) {
            return false;
        }

        int index = this.getSelectedPosition(selector, isSticky);
        // The column count is the "nothing specific" value from getSelectedPosition, so it means
        // all selected.
        return (index== selector.getElements().size());
    }

    protected int[] getSelectedIndexesShifted(TableNode selector, boolean isSticky){
        int[] allSelectedIndex = new int[0];

        List<Element2> rows = selector.getCurrentElements();
        List<Element2> columns = selector.getElements();

        if (rows != null && rows.size() > 0) {
            boolean containsSticky = false;
            for(int i = 0; i< rows.size(); i++) {
                // If any current element has id "u;", the selector is treated as having no
                // individual selections.
                if (rows.get(i).getElementId().equals("u;")) {
                    containsSticky = true;
                    break;
                }
            }

            if (containsSticky == true) {
                return allSelectedIndex;
            }

            allSelectedIndex = new int[rows.size()];
            int counter = 0;
            for (Element2 row : rows) {
                for(int i = 0; i< columns.size(); i++) {
                    if (row.equals(columns.get(i))) {
                        if (isSticky) {
                            // Positions are matched with equals against the columns and lowered by
                            // one for isShowAll selectors, like getSelectedPosition.
                            allSelectedIndex[counter++] = i - 1;
                        } else {
                            allSelectedIndex[counter++] = i;
                        }
                        break;
                    }
                }
            }
        }

        return allSelectedIndex;
    }

    /**
     * Binds one row per selector with a count title and a horizontal strip of selected names, and
     * puts the handler that opens a selector's detail list on each row.
     */
    private class SelectorAdapter extends ArrayAdapter<TableNode> {

        public SelectorAdapter(Context context, int layoutId, ArrayList<TableNode> data) {
            super(context, layoutId, data);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public TableNode getItem(int position) {
            return super.getItem(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = FilterPanel.this.activity.getLayoutInflater();
                v = inflater.inflate(LayoutRes.filter_panel_selector_item, parent, false);
            }
            // Rows are reused, so the click handler reads the position from the tag instead of
            // capturing it.
            v.setTag(position);
            TextView txtSelector = (TextView) v.findViewById(ViewIds.filter_panel_selector_item_title);
            txtSelector.setText(FilterPanel.this.buildSelectorTitle(position));

            // build recyclerview of selected items
            CustRecyclerView recyclerView = (CustRecyclerView)v.findViewById(ViewIds.filter_panel_selector_selected_recyclerview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(FilterPanel.this.activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            // A new chip adapter is attached on every bind so the strip shows this selector's
            // current selections.
            recyclerView.setAdapter(new SelectedItemsAdapter(position));

            LinkedList<Integer> selections = FilterPanel.this.selectedIndexes.get(position);
            if ((position == FilterPanel.this.currentSelectorIndex)) {
                v.setBackgroundColor(Color.WHITE);
                txtSelector.setTextColor(Color.BLACK);
            } else {
                v.setBackgroundColor(-2009315761);
                txtSelector.setTextColor(-1776412);
            }

            android.view.View paddingTopView = v.findViewById(ViewIds.filter_panel_main_item_padding_above);
            android.view.View paddingMiddleView = v.findViewById(ViewIds.filter_panel_main_item_padding_between);
            android.view.View paddingBottomView = v.findViewById(ViewIds.filter_panel_main_item_padding_below);
            // Rows with selections are 74dp and show the chip strip; others are 46dp. These match
            // the heights computeListHeight adds up for the main list.
            if (selections != null && selections.size() > 0 ) {
                paddingTopView.setVisibility(VISIBLE);
                paddingMiddleView.setVisibility(VISIBLE);
                paddingBottomView.setVisibility(VISIBLE);

                AbsListView.LayoutParams viewParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StyleUtils.roundDpToPx(74, FilterPanel.this.activity));
                v.setLayoutParams(viewParams);
                recyclerView.setVisibility(VISIBLE);

            }
            else{
                recyclerView.setVisibility(GONE);
                AbsListView.LayoutParams viewParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StyleUtils.roundDpToPx(46, FilterPanel.this.activity));
                v.setLayoutParams(viewParams);

                paddingTopView.setVisibility(GONE);
                paddingMiddleView.setVisibility(GONE);
                paddingBottomView.setVisibility(GONE);

                LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
                txtSelector.setLayoutParams(tvLp);
                txtSelector.setGravity(Gravity.CENTER_VERTICAL);
            }

            v.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    int selectorIndex = (Integer) view.getTag();

                    // Tapping the current selector again does nothing.
                    if (FilterPanel.this.currentSelectorIndex > -1 && selectorIndex == FilterPanel.this.currentSelectorIndex) {
                        return;
                    } else {

                        FilterPanel.this.currentSelectorIndex = selectorIndex;
                        // Switching selectors always starts in ALL_ELEMENT mode.
                        FilterPanel.this.filterMode = FilterMode.ALL_ELEMENT;
                        FilterPanel.this.detailPanel.setVisibility(View.VISIBLE);

                        // show the search bar only for long lists
                        int listHeight = FilterPanel.this.getSelectorItemNames(selectorIndex).length;
                        // Fewer than 12 items hide the search bar. Longer lists show it, leave
                        // search mode and uncheck the switch, so no search or selected-only state
                        // carries over from another selector.
                        if(listHeight < 12){
                            FilterPanel.this.searchBar.setVisibility(GONE);
                            FilterPanel.this.hasLongList = false;
                        }
                        else{
                            FilterPanel.this.searchBar.setVisibility(VISIBLE);
                            FilterPanel.this.switchSearchMode(false);
                            FilterPanel.this.hasLongList = true;
                            FilterPanel.this.toggleSwitch.setChecked(false);
                        }
                        FilterPanel.this.selectAllButton.setVisibility(VISIBLE);
                        FilterPanel.this.clearAllButton.setVisibility(VISIBLE);

                        // Recomputed after hasLongList is set, because the paddings and minimum
                        // depend on it; layoutMode from this call feeds updateDividerVisibility.
                        int newListHeight = FilterPanel.this.computeListHeight(false,
                                FilterPanel.this.selectedIndexes, FilterPanel.this.getLayoutSizes(false));

                        FilterPanel.this.updateDividerVisibility();

                        LinearLayout.LayoutParams lp = null;
                        if (newListHeight > 0) {
                            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newListHeight);
                        }
                        else {
                            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }

                        FilterPanel.this.detailListView.setLayoutParams(lp);

                        FilterPanel.this.detailAdapter.setItems(FilterPanel.this.getSelectorItemNames(selectorIndex));
                        FilterPanel.this.detailAdapter.notifyDataSetChanged();

                        ArrayList<String> items =
                                new ArrayList<String>(Arrays.asList(FilterPanel.this.getSelectorItemNames(selectorIndex)));
                        // Suggestions filter the names of the selector just opened.
                        FilterPanel.this.suggestionAdapter.setItems(items);
                        FilterPanel.this.selectorAdapter.notifyDataSetChanged();
                    }
                }
            });

            // parent is the main list. It is resized only on the first bind after layoutDone is
            // reset, so a full pass of binds does not resize it repeatedly.
            int newListHeight = FilterPanel.this.computeListHeight(true,
                    FilterPanel.this.selectedIndexes, FilterPanel.this.getLayoutSizes(true));

            LinearLayout.LayoutParams lp = null;
            if(!layoutDone){

                if (newListHeight > 0) {
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newListHeight);
                }
                else {
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                parent.setLayoutParams(lp);
                FilterPanel.this.requestLayout();
                FilterPanel.this.invalidate();

                FilterPanel.this.invalidate();
                layoutDone  = true;
            }

            FilterPanel.this.requestLayout();
            FilterPanel.this.invalidate();
            FilterPanel.this.invalidate();

            return v;
        }

    }


    /**
     * Shows the item names of the current selector with check marks; whether a row is checked
     * comes from selectedIndexes, not from the adapter.
     */
    private class DetailAdapter extends StringListAdapter {
        DetailAdapter(Context context, int textViewResourceId, String[] items) {
            super(context, textViewResourceId, items);
        }

        protected void bindDetailItem(View convertView, String s, boolean checked) {
            // Checked rows use the theme color and show the check sign; a new background drawable
            // is built for each bind.
            int color = FilterPanel.this.getResources().getColor(checked? ColorRes.color_primary_theme: ColorRes.color_primary_text);
            android.graphics.drawable.Drawable bg = createItemBackground();
            convertView.setBackground(bg);
            CheckedTextView txt = (CheckedTextView) convertView.findViewById(ViewIds.filter_panel_detail_item_text);


                txt.setText(s);
                txt.setTextColor(color);
                txt.setChecked(checked);
                txt.setGravity(Gravity.CENTER);

            TextView checkSign = (android.widget.TextView) convertView.findViewById(ViewIds.filter_panel_detail_check);
            checkSign.setVisibility(checked ? VISIBLE : INVISIBLE);
            // In SEARCH mode the text set above is replaced by a copy with matches in bold.
            if (FilterPanel.this.filterMode == FilterMode.SEARCH){
                highlightMatches(txt, s);
            }
        }

        public void removeItem(int position){
            // Out-of-range positions are ignored.
            if(position < 0 || position >= this.getCount()){
                return;
            }

            this.items.remove(position);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = FilterPanel.this.activity.getLayoutInflater();
                v = inflater.inflate(LayoutRes.filter_panel_detail_item, parent, false);
            }
            // The row position is mapped to an item index according to filterMode, then looked up
            // in the current selections.
            LinkedList<Integer> currentSelectionList = FilterPanel.this.selectedIndexes.get(FilterPanel.this.currentSelectorIndex);

            int index = position;

            if (FilterPanel.this.filterMode == FilterMode.SELECTED) {
                String selectedItem = this.getItem(position);
                index = FilterPanel.this.selectedItems.get(selectedItem).first;
            } else if (FilterPanel.this.filterMode == FilterMode.SEARCH) {
                index = FilterPanel.this.searchResultIndexes.get(position);
            }

            boolean currentSelected = false;
            if (currentSelectionList != null) {
                currentSelected = currentSelectionList.contains(index);
            }
                this.bindDetailItem(v, this.getItem(position), currentSelected);

            return v;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected Drawable createItemBackground() {
            int pressColor = FilterPanel.this.getResources().getColor(ColorRes.detail_filter_panel_pressed_background_color);
            StateListDrawable stateColor = new StateListDrawable();
            ColorDrawable pressDrawable = new ColorDrawable(pressColor);
            ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

            stateColor.addState(new int[] {android.R.attr.state_checked}, pressDrawable);
            stateColor.addState(new int[] {android.R.attr.state_pressed}, pressDrawable);
            stateColor.addState(new int[] {android.R.attr.state_selected}, pressDrawable);
            stateColor.addState(new int[] {}, transparentDrawable);

            // A ripple is used where supported; otherwise a state list shows the pressed color for
            // checked, pressed or selected states and transparent otherwise.
            return ScreenUtils.isRippleSupported()
                    ? new RippleDrawable(ColorStateList.valueOf(pressColor), transparentDrawable, null)
                    : stateColor;
        }

        private void highlightMatches(TextView textView, String content) {
            SpannableStringBuilder sb = new SpannableStringBuilder(content);
            String searchstr = FilterPanel.this.searchBox.getText().toString();
            // Matching ignores case and bolds every non-overlapping hit: searching "ning" in
            // "Ningbo" bolds characters 0 to 3.
            if (!searchstr.isEmpty()) {
                String contentLower = content.toLowerCase();
                String searchstrLower = searchstr.toLowerCase();
                int index = contentLower.indexOf(searchstrLower, 0);
                while (index != -1) {
                    sb.setSpan(new StyleSpan(Typeface.BOLD), index, index + searchstr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    index = contentLower.indexOf(searchstrLower, index + searchstr.length());
                }
            }
            textView.setText(sb);
        }
    }

    /**
     * Empty text restores every element of the current selector; SEARCH starts only when filter
     * results arrive.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            FilterPanel.this.searchText = s.toString();
            // Any text change shows the back icon; the cross icon shows only while there is text.
            FilterPanel.this.backIcon.setVisibility(View.VISIBLE);
            if(s == null || s.length() == 0){
                FilterPanel.this.crossIcon.setVisibility(GONE);
                FilterPanel.this.detailAdapter.setItems(FilterPanel.this.getSelectorItemNames(FilterPanel.this.currentSelectorIndex));
                FilterPanel.this.detailAdapter.notifyDataSetChanged();
                FilterPanel.this.filterMode = FilterMode.ALL_ELEMENT;
            }
            else{
                FilterPanel.this.crossIcon.setVisibility(VISIBLE);
            }

        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

    };

    public boolean isShowing(){
        return isShowing;
    }
    /**
     * Builds the chip strip of one selector row with 2n-1 items for n selections: even positions
     * are chips and odd positions are spacers, e.g. 3 selections give chip, spacer, chip, spacer,
     * chip.
     */
    public class SelectedItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int selectorIndex;
        SelectedItemsAdapter(int selectorIndex){
            this.selectorIndex = selectorIndex;
        }

        @Override
        public int getItemCount(){
            LinkedList<Integer> selections = FilterPanel.this.selectedIndexes.get(selectorIndex);
            return selections == null ? 0:selections.size() * 2 - 1;
        }

        @Override
        public int getItemViewType(int position) {
            if(position % 2 == 0){
                return 0;
            }
            else{
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // View type 0 is a chip built in code; type 1 is a blank 10dp by 26dp spacer.
            if (viewType == 0) {
                holder = new SelectedTextHolder(new CheckedTextView(activity));

            }
            else{
                View v = new View(activity);
                v.setLayoutParams(new android.view.ViewGroup.LayoutParams(StyleUtils.roundDpToPx(10, activity), StyleUtils.roundDpToPx(26, activity)));
                holder = new SpacerHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (position % 2 == 0){
                CheckedTextView selectedItemTextView = ((SelectedTextHolder)holder).checkedView;
                selectedItemTextView.setBackground(getResources().getDrawable(DrawableIds.filter_panel_selected_item_shape));
                selectedItemTextView.setClickable(false);
                float textSize = getResources().getDimension(DimenRes.filter_main_panel_selected_item_text_size);
                selectedItemTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
                selectedItemTextView.setSingleLine(true);
                selectedItemTextView.setEllipsize(TextUtils.TruncateAt.END);

                // Chip k is at position 2k, so position / 2 picks the selection whose item name it
                // shows.
                String name = getSelectorItemNames(this.selectorIndex)[FilterPanel.this.selectedIndexes.get(Integer.valueOf(this.selectorIndex)).get(position / 2)];
                selectedItemTextView.setText(name);

                // Chips in the current selector's white row use a dark text color; other rows use
                // the lighter color of their titles.
                if(this.selectorIndex == FilterPanel.this.currentSelectorIndex){
                    selectedItemTextView.setTextColor(0xff555555);
                }
                else{
                    selectedItemTextView.setTextColor(-1776412);
                }

                selectedItemTextView.setPadding((int) getResources().getDimension(DimenRes.filter_main_panel_selected_item_text_left_padding),
                        (int) getResources().getDimension(DimenRes.filter_main_panel_selected_item_text_top_padding), 
                        (int) getResources().getDimension(DimenRes.filter_main_panel_selected_item_text_right_padding),
                        (int) getResources().getDimension(DimenRes.filter_main_panel_selected_item_text_bottom_padding));
                selectedItemTextView.setMaxWidth(StyleUtils.roundDpToPx(140, activity));
                selectedItemTextView.setHeight(StyleUtils.roundDpToPx(22, activity));

                selectedItemTextView.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Holds the blank spacer between chips; nothing is bound to it.
     */
    static class SpacerHolder extends RecyclerView.ViewHolder {
        SpacerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps the chip view already cast, so onBindViewHolder can style it directly.
     */
    static class SelectedTextHolder extends RecyclerView.ViewHolder {
        CheckedTextView checkedView;
        SelectedTextHolder(View itemView) {
            super(itemView);
            checkedView = (CheckedTextView)itemView;
        }
    }

}
