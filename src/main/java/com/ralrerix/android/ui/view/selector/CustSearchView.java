/*
 * Implements a selector search bar whose list switches between three modes: past queries, live
 * search results and the items already selected. Typing flows from the text watcher into
 * handleTextChange, which changes mode, records history and forwards the text to an
 * OnQueryTextListener. The buttons lead to back, done, clear, add-search and clear-all actions.
 * Most work goes to the SearchViewFragment given through setContainerFragment, which must be set
 * before buttons or the search key are used. updateForMode shows and hides buttons per mode, and a
 * one-shot flag lets setQueryText change the text without running that handling.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Each constructor calls initViews, so every view field below is assigned once construction ends;
 * all lookups assume the inflated layout contains each id.
 */
public class CustSearchView extends LinearLayout {
    LinearLayout rootLayout;

    LinearLayout leftLayout;
    LinearLayout backDoneLayout;
    ImageView backButton;
    ImageView doneButton;
    CustAutoCompleteTextView queryInput;

    LinearLayout crossHistoryLayout;
    ImageView crossButton;
    ImageView addSearchButton;
    LinearLayout countTrashLayout;
    ImageView trashButton;
    CircleNumberView countNumberView;

    /**
     * Last text seen by handleTextChange, compared with the new text so the listener is only told
     * of real changes.
     */
    private CharSequence previousText = "";
    /**
     * Multiple-selection mode; it gates the count badge, the done-button tint and the count click.
     */
    boolean isMultiple = false;
    /**
     * One-shot flag: when false, the next text change is ignored and the flag is set back to true.
     */
    private boolean textChangeEnabled = true;

    /**
     * Which content the fragment's list shows: live results, the current selection, or past
     * queries.
     */
    public static enum ListShowMode {
        AUTO_SEARCH, SELECTED_ITEMS, HISTORY_QUERYS
    }
    
    /**
     * Records which mode the view left when it moved into or out of the selected-items view; it
     * stays null until one of the click handlers sets it.
     */
    public static enum SwitchMode {
        NONE, FROM_SELECTED_MODE, FROM_AUTO_SEACH_MODE, FROM_HISTORY_MODE
    }

    /**
     * The view starts in HISTORY_QUERYS, so the first typed character switches it to AUTO_SEARCH.
     */
    ListShowMode listShowMode = ListShowMode.HISTORY_QUERYS;
    SearchViewFragment searchFragment;
    private SearchView.OnQueryTextListener queryTextListener;

    Context context;
    SwitchMode switchMode;

    /**
     * Only onTextChanged is used; every edit of the input, typed or set in code, goes to
     * handleTextChange.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            handleTextChange(s);
        }
    };

	public SwitchMode getSwitchMode() {
		return this.switchMode;
	}

	public void setSwitchMode(SwitchMode switchMode) {
		this.switchMode = switchMode;
	}

	public void setIsMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;
	}

	public ListShowMode getListShowMode() {
		return listShowMode;
	}

	/**
	 * updateForMode runs first, so buttons match the new mode before the hint is reset. Leaving
	 * SELECTED_ITEMS turns the input back on, because setHint disables it in that mode.
	 */
	public void setListShowMode(ListShowMode listShowMode) {
		this.listShowMode = listShowMode;
		updateForMode(listShowMode);
		if (listShowMode != ListShowMode.SELECTED_ITEMS) {
			setHint(null);
			queryInput.setEnabled(true);
		}
	}

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    /**
     * Example: in HISTORY_QUERYS, typing "a" switches to AUTO_SEARCH and stores "a" as a history
     * query. The cross button then shows, the listener gets "a", and loading is shown. Clearing
     * the text again goes back to HISTORY_QUERYS and reopens the keyboard.
     */
    private void handleTextChange(CharSequence s) {
        // Without a fragment nothing is handled, and a pending skip flag is left as it is.
        if (searchFragment  == null) {
            return;
        }
       
        // a text change made by setQueryText is skipped once
        if (!textChangeEnabled) {
            setTextChange(true);
            return;
        }

        boolean switchedToAutoSearch = false;
        CharSequence queryText = queryInput.getText();
        boolean hasText = !TextUtils.isEmpty(queryText);

        if (listShowMode == ListShowMode.HISTORY_QUERYS && hasText == true) {
            setListShowMode(ListShowMode.AUTO_SEARCH);
            switchedToAutoSearch = true;
        }

        // Runs right after the switch above, so the first character is also stored as a history
        // query.
        if (listShowMode == ListShowMode.AUTO_SEARCH && hasText == true) {
            searchFragment.addHistoryQuery(queryText.toString());
        }

        // Going back to history calls setQueryText("") through updateForMode. That nested text
        // change only consumes the skip flag.
        if (listShowMode == ListShowMode.AUTO_SEARCH && hasText == false) {
            setListShowMode(ListShowMode.HISTORY_QUERYS);
            searchFragment.applySearchMode(ListShowMode.HISTORY_QUERYS, true);
            showKeyboard();
        }

        updateButtons();

        // A switch into auto search always counts as new, even when the text equals previousText.
        boolean newText = switchedToAutoSearch || !TextUtils.equals(s, previousText);

        if (queryTextListener != null && newText) {
            this.queryTextListener.onQueryTextChange(s.toString());
        }
        previousText = s.toString();

        // After the switches above, the mode is AUTO_SEARCH only when there is text, so loading
        // shows only while a live search is pending.
        if (s != null && !s.equals("") && getListShowMode() == ListShowMode.AUTO_SEARCH) {
        	searchFragment.showLoading();
        }

    }
    
    private void showKeyboard(){
    	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(queryInput, 0);
    }
    
    /**
     * Only multiple-selection mode tints. The done button gets the theme colour only when enabled
     * is true and loses its filter otherwise; any other button is always tinted.
     */
    private void tintButton(ImageView view, boolean enabled) {

        if (!this.isMultiple) {
            return;
        }

        int mstrColor = getResources().getColor(com.ralrerix.android.resources.ColorRes.color_primary_theme);
        boolean shouldTint = true;
        
        if (view == doneButton) {
            shouldTint = enabled; 
        }

        if (!shouldTint) {
            view.clearColorFilter();
        } else {
            view.setColorFilter(mstrColor);
        }
    }

    public String getCurrentInputText() {
        return queryInput.getText().toString();
    }

    /**
     * These accessors pass through to the fragment and need setContainerFragment to have run.
     */
    public LinkedList<String> getHistorySearchQuery() {
        return searchFragment.getHistoryQueries();
    }

    public AutoCompleteTextView getQueryTextView() {
        return queryInput;
    }

    public SearchViewFragment getSearchViewFragment() {
        return searchFragment;
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
    }

    /**
     * True only in multiple-selection mode with at least one selected name; it guards the
     * count-badge click.
     */
    private boolean hasSelectedItems() {
        return (isMultiple && searchFragment.getSelectedNames() != null && (searchFragment.getSelectedNames().size() > 0));
    }
    
   /**
    * Dispatches by view identity against the fields set in initViews. A click on the count badge
    * does nothing while no item is selected.
    */
   private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view == backButton) {
                onBackClick();
            } else if (view == doneButton) {
                onDoneClick();
            } else if (view == crossButton) {
                onCrossClick();
            } else if (view == addSearchButton) {
                onAddSearchClick();
            } else if (view == queryInput) {
            	// clicks on the input field need no handling
            } else if (view == trashButton) {
                onTrashClick();
            } else if (view == countNumberView) {
                if (hasSelectedItems()) {
                    onCountClick();
                }
            }
        }
    };

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(com.ralrerix.android.resources.LayoutRes.searchbox_selector, this, false);

        LayoutInflater inflaterTwo = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, inflate returns this view. So rootLayout is this view, and the
        // lookups below search the newly attached children.
        rootLayout = (LinearLayout) inflaterTwo.inflate(com.ralrerix.android.resources.LayoutRes.searchbox_selector, this, true);

        leftLayout = (LinearLayout) rootLayout.findViewById(com.ralrerix.android.resources.ViewIds.left_image);

        ImageView selectorIcon = (ImageView) leftLayout.findViewById(com.ralrerix.android.resources.ViewIds.selector_search);

        backDoneLayout = (LinearLayout) rootLayout.findViewById(com.ralrerix.android.resources.ViewIds.back_or_done_buttom);
        
        backButton = (ImageView) backDoneLayout.findViewById(com.ralrerix.android.resources.ViewIds.search_box_back_buttom);
        doneButton = (ImageView) backDoneLayout.findViewById(com.ralrerix.android.resources.ViewIds.search_box_done_buttom);
        
        queryInput = (CustAutoCompleteTextView) rootLayout.findViewById(com.ralrerix.android.resources.ViewIds.search_content_box);

        boolean isTablet = MstrApplication.getInstance().isTablet();
        
        // Tablets keep the input's background and tint its underline. Phones drop the background
        // further down.
        if (isTablet) {
            queryInput.getBackground().setColorFilter(getResources().getColor(com.ralrerix.android.resources.ColorRes.search_box_selector_search_fragment_underline_color_in_tablet), PorterDuff.Mode.SRC_ATOP);
        }

        crossHistoryLayout = (LinearLayout) rootLayout.findViewById(com.ralrerix.android.resources.ViewIds.cross_or_history_buttom);

        crossButton = (ImageView) crossHistoryLayout.findViewById(com.ralrerix.android.resources.ViewIds.search_box_cross_buttom);
        addSearchButton = (ImageView) crossHistoryLayout.findViewById(com.ralrerix.android.resources.ViewIds.search_box_add_search_buttom);
        
        countTrashLayout = (LinearLayout) rootLayout.findViewById(com.ralrerix.android.resources.ViewIds.count_number_or_trash);
        trashButton = (ImageView) countTrashLayout.findViewById(com.ralrerix.android.resources.ViewIds.selector_trash);

        // Filtering of the autocomplete adapter starts after a single typed character.
        queryInput.setThreshold(1);
        
        countNumberView = (CircleNumberView) countTrashLayout.findViewById(com.ralrerix.android.resources.ViewIds.search_count_number);

        backButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);
        
        crossButton.setOnClickListener(clickListener);
        addSearchButton.setOnClickListener(clickListener);
        queryInput.setOnClickListener(clickListener);
        trashButton.setOnClickListener(clickListener);
        countNumberView.setOnClickListener(clickListener);

        queryInput.addTextChangedListener(textWatcher);

        if (!isTablet) {
            queryInput.setBackground(null);
        }
        
        // Tablets get fixed widths for the left block and spacers from dimension resources. Both
        // form factors set the input height.
        if (isTablet) {
            LayoutParams linearParams = (LayoutParams)leftLayout.getLayoutParams();
            linearParams.width = (int)getResources().getDimension(com.ralrerix.android.resources.DimenRes.search_box_selector_leftpadding_of_autosearch_in_tablet);
            leftLayout.setLayoutParams(linearParams);
            
            View leftTestSpace = leftLayout.findViewById(com.ralrerix.android.resources.ViewIds.lefttest_space);
            LayoutParams linearParamsSpace = (LayoutParams)leftTestSpace.getLayoutParams();
            linearParamsSpace.width = (int)getResources().getDimension(com.ralrerix.android.resources.DimenRes.search_box_selector_rightpadding_of_countTip_in_tablet);
            leftTestSpace.setLayoutParams(linearParamsSpace);
            
            View spaceAfterText = rootLayout.findViewById(com.ralrerix.android.resources.ViewIds.space_after_queryTextView);
            LayoutParams linearParamsSpaceText = (LayoutParams)spaceAfterText.getLayoutParams();
            linearParamsSpaceText.width = (int)getResources().getDimension(com.ralrerix.android.resources.DimenRes.search_box_selector_padding_between_input_text_and_countTip_in_tablet);
            spaceAfterText.setLayoutParams(linearParamsSpaceText);
            
            View rightTestSpace = rootLayout.findViewById(com.ralrerix.android.resources.ViewIds.righttest_space);
            LayoutParams linearParamsSpaceRight = (LayoutParams)rightTestSpace.getLayoutParams();
            linearParamsSpaceRight.width = (int)getResources().getDimension(com.ralrerix.android.resources.DimenRes.search_box_selector_rightpadding_of_countTip_in_tablet);
            rightTestSpace.setLayoutParams(linearParamsSpaceRight);
            
            LayoutParams queryViewParams = (LayoutParams)queryInput.getLayoutParams();
            queryViewParams.height = (int)getResources().getDimension(com.ralrerix.android.resources.DimenRes.search_box_selector_dialog_search_input_height_in_tablet);
            queryInput.setLayoutParams(queryViewParams);
            
        } else {
        	LayoutParams queryViewParams = (LayoutParams)queryInput.getLayoutParams();
            queryViewParams.height = (int)getResources().getDimension(com.ralrerix.android.resources.DimenRes.search_box_selector_dialog_search_input_height_in_phone);
            queryInput.setLayoutParams(queryViewParams);
        }
        
        queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The search key either schedules a remote search or filters the local adapter,
                // depending on the fragment's mode. Returning true consumes the action, so the
                // keyboard is hidden and no default handling follows.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchFragment.isAutoSearch()) {
                        String autoSearch = textView.getText().toString();
                        searchFragment.scheduleSearch(autoSearch);
                    } else {
                        queryInput.filterText(textView.getText().toString());
                    }
                    
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Makes the keyboard show a search action, which the listener above handles, and plain
        // text input.
        queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryInput.setInputType(InputType.TYPE_CLASS_TEXT);

        InputMethodManager inputManager = (InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE));

    }

    /**
     * Stops any running search and resets the fragment's popup state. The keyboard is hidden only
     * on phones.
     */
    private void onBackClick() {
        searchFragment.stopSearch();
        searchFragment.resetPopupState();
        searchFragment.getSearchModel().setManipulationFromDialogFlag(true);
        
        if (!MstrApplication.getInstance().isTablet()) {
            hideKeyboard();
        }
    }

    /**
     * With empty text the cross drops focus. Otherwise it clears the text, which through the
     * watcher returns AUTO_SEARCH to history, and keeps focus for new typing.
     */
    private void onCrossClick() {
        CharSequence query = queryInput.getText();
        if (TextUtils.isEmpty(query)) {
            clearFocus();
        } else {
            queryInput.setText("");
            queryInput.requestFocus();
        }

    }

    /**
     * The current mode is kept in switchMode before switching; from SELECTED_ITEMS the old value
     * stays. The single-selection branch reads get(0), so it needs at least one selected name.
     */
    private void onCountClick() {

        hideKeyboard();

        if (listShowMode == ListShowMode.HISTORY_QUERYS) {
            switchMode = SwitchMode.FROM_HISTORY_MODE;
        } else if (listShowMode == ListShowMode.AUTO_SEARCH) {
            switchMode = SwitchMode.FROM_AUTO_SEACH_MODE;
        }

        setListShowMode(ListShowMode.SELECTED_ITEMS);

        if (isMultiple) {
            // In SELECTED_ITEMS mode, setHint clears the text and disables the input, so the count
            // string shows as a grey hint. Example: 3 selected names format the SELECTED_NUMBER
            // string with 3.
            setHint(String.format(context.getString(com.ralrerix.android.resources.StringResourceIds.SELECTED_NUMBER), searchFragment.getSelectedNames().size()));
        } else {
            setQueryText(searchFragment.getSelectedNames().get(0),false);
        }

        showSelectedMode();
    }

    /**
     * Asks for confirmation before clearing. Cancel only dismisses the dialog.
     */
    private void showClearAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(com.ralrerix.android.resources.StringResourceIds.CLEAR_ALL_CONFIRM_MESSAGE));
        String ctClear = context.getString(com.ralrerix.android.resources.StringResourceIds.CLEAR);
        String ctCancel = context.getString(com.ralrerix.android.resources.StringResourceIds.CANCEL);

        builder.setPositiveButton(ctClear, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Names, ids and objects are cleared together so the three selection collections
                // stay the same length.
                if (searchFragment.getSelectedNames() != null) {
                    searchFragment.getSelectedNames().clear();
                    searchFragment.getSelectedIds().clear();
                    searchFragment.getSelectedObjects().clear();
                    searchFragment.updateSelectedCount();
                }

                if (listShowMode == ListShowMode.SELECTED_ITEMS) {
                	switchMode = SwitchMode.FROM_SELECTED_MODE;
                }
                setListShowMode(ListShowMode.HISTORY_QUERYS);

                // Set after setListShowMode, whose updateDoneButton may have chosen otherwise.
                // This forces the done button to show, since the selection has just been emptied.
                backButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);

                showHistoryMode();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(ctCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Commits the selection in the fragment first, then reports an empty submit to the listener.
     */
    private void onDoneClick() {

        searchFragment.updateSelectedCount();
        searchFragment.applySelection();

        // Runs before the switch to SELECTED_ITEMS, so it acts on the previous mode's hint rules.
        setHint(null);

        if (queryTextListener != null) {

            queryTextListener.onQueryTextSubmit("");
        }

        // Hiding the whole count/trash container hides the trash button that updateForMode makes
        // visible next.
        countTrashLayout.setVisibility(View.GONE);

        setListShowMode(ListShowMode.SELECTED_ITEMS);
        // Must follow setListShowMode, which sets this layout visible for SELECTED_ITEMS.
        crossHistoryLayout.setVisibility(View.GONE);

        searchFragment.resetPopupState();

        if (!MstrApplication.getInstance().isTablet()) {
            hideKeyboard();
        }
    }
    
    private void showSelectedMode() {
        searchFragment.applySearchMode(ListShowMode.SELECTED_ITEMS, true);
    }

    private void onTrashClick() {
        showClearAllDialog();
    }

    
    private void showHistoryMode() {
        searchFragment.applySearchMode(ListShowMode.HISTORY_QUERYS, true);

    }

    /**
     * The done button replaces the back button only while the fragment reports a changed
     * selection.
     */
    void updateDoneButton() {
        if (searchFragment.hasSelectionChanged()) {
            backButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            tintButton(doneButton, true);
        } else {
            backButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the selected view to start a new search. Entering HISTORY_QUERYS also empties and
     * re-enables the input.
     */
    private void onAddSearchClick() {

        switchMode = SwitchMode.FROM_SELECTED_MODE;
        setListShowMode(ListShowMode.HISTORY_QUERYS);
        setQueryText("", false);
        showHistoryMode();

    }

    /**
     * The cross shows only in AUTO_SEARCH with text. Its drawable state follows whether the input
     * has text, so a state-list drawable can look different when empty.
     */
    private void updateButtons() {
        boolean hasText = !TextUtils.isEmpty(getQueryTextView().getText());

        if (listShowMode == ListShowMode.AUTO_SEARCH || listShowMode == ListShowMode.SELECTED_ITEMS) {
            crossHistoryLayout.setVisibility(View.VISIBLE);
        }

        boolean crossShouldVisibility = (listShowMode == ListShowMode.AUTO_SEARCH) && hasText;
        crossButton.setVisibility(crossShouldVisibility ? View.VISIBLE : View.GONE);

        crossButton.getDrawable().setState(hasText ? ENABLED_STATE_SET : EMPTY_STATE_SET);

    }

    /**
     * Blank or whitespace-only text is never submitted. Example: "  " has trimmed length 0 and is
     * dropped.
     */
    private void submitQuery() {
        CharSequence query = getQueryTextView().getText();
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            if (queryTextListener != null) {
                queryTextListener.onQueryTextSubmit(query.toString());
            }
        }
    }

    /**
     * In SELECTED_ITEMS the given hint is shown in the selected colour, the text is cleared and
     * input is disabled. In other modes the argument is not used: an empty input shows the
     * fragment's default hint, and any text removes the hint.
     */
    public void setHint(String hintString) {
        if (queryInput == null) {
            return;
        }

        if (listShowMode == ListShowMode.SELECTED_ITEMS) {

            setQueryText("", false);

            int hintTextColor = getResources().getColor(com.ralrerix.android.resources.ColorRes.search_box_selector_search_fragment_input_selected_text_color);
            queryInput.setHint(hintString);
            queryInput.setHintTextColor(hintTextColor);
            queryInput.setEnabled(false);
            return;
        }

        if (queryInput.getText().toString().isEmpty()) {
            int hintTextColor = getResources().getColor(com.ralrerix.android.resources.ColorRes.search_box_selector_search_fragment_input_hint_text_color);
            String defaultHintString = searchFragment.getHintText();
            queryInput.setHint(defaultHintString);
            queryInput.setHintTextColor(hintTextColor);
        } else {
            queryInput.setHint(null);
        }
    }

    /**
     * Must be called before user interaction, since most handlers use searchFragment without a
     * null check. In local (non-auto) search mode the input filters the fragment's result objects
     * itself.
     */
    public void setContainerFragment(SearchViewFragment fragment) {
        searchFragment = fragment;
        
        if (!searchFragment.isAutoSearch()) {
            
            SearchListAdapter adapter = new SearchListAdapter(context, android.R.layout.simple_list_item_1, searchFragment.getSearchOptions());
            adapter.setAllItems(searchFragment.getResultObjects());
            queryInput.setAdapter(adapter);
            // A drop-down height of 0 keeps the built-in suggestion list out of sight; filter
            // results go to the fragment's list instead.
            queryInput.setDropDownHeight(0);
            queryInput.setOnFilterCompleteListener(new CustAutoCompleteTextView.OnFilterCompleteListener() {
                @Override
                public void onResults(ArrayList<Element2> results) {

                    // Filter results are applied only while in AUTO_SEARCH, so late results cannot
                    // overwrite the history or selected list.
                    if (getListShowMode() != ListShowMode.AUTO_SEARCH) {
                        return;
                    }

                    boolean hasResult = results != null && results.size() >= 1 ? true : false;
                    searchFragment.showResults(hasResult);
                    searchFragment.setResultObjects(results);
                    searchFragment.applySearchMode(ListShowMode.AUTO_SEARCH, true);
                }
            });

        }
    }

    /**
     * Shows and hides buttons for the given mode, then picks back or done. Nothing happens before
     * a fragment is set. The count badge is INVISIBLE rather than GONE in single selection, so its
     * space stays.
     */
    public void updateForMode(ListShowMode listShowMode) {
        if (searchFragment == null) {
            return;
        }

        if (listShowMode == ListShowMode.AUTO_SEARCH) {
            
            crossHistoryLayout.setVisibility(View.VISIBLE);
            
            updateButtons();
            
            addSearchButton.setVisibility(View.GONE);
            if (isMultiple) {
                countNumberView.setVisibility(View.VISIBLE);
            } else {
                countNumberView.setVisibility(View.INVISIBLE);
            }
            
            trashButton.setVisibility(View.GONE);
            
            updateCountNumber();
        } else if (listShowMode == ListShowMode.SELECTED_ITEMS) {
            crossHistoryLayout.setVisibility(View.VISIBLE);
            
            crossButton.setVisibility(View.GONE);
            
            addSearchButton.setVisibility(View.VISIBLE);
            trashButton.setVisibility(View.VISIBLE);
            countNumberView.setVisibility(View.GONE);
            tintButton(doneButton, true);
        } else if (listShowMode == ListShowMode.HISTORY_QUERYS) {
            crossHistoryLayout.setVisibility(View.GONE);
            
            trashButton.setVisibility(View.GONE);
            if (isMultiple) 
            	countNumberView.setVisibility(View.VISIBLE);
            else countNumberView.setVisibility(View.INVISIBLE);
            updateCountNumber();
            // Entering history always empties the input, using the skip flag so no second mode
            // switch happens.
            setQueryText("", false);
        }
        
        updateDoneButton();
    }

    /**
     * Zero selected names, or none at all, makes the badge inactive and leaves its number
     * unchanged. Example: 4 names set it active with the text "4".
     */
    private void updateCountNumber() {
        if(searchFragment == null){
            return;
        }
        
        int count = 0;
        if (searchFragment.getSelectedNames() != null) {
            count = searchFragment.getSelectedNames().size();
        }
        
        if (count < 1) {
            countNumberView.setActiviteFlag(false);
        } else {
            countNumberView.setActiviteFlag(true);
            countNumberView.setNumber(count + "");
        }
       
    }
    
    public CustSearchView(Context context) {
        super(context);
        this.context = context;
        initViews();
        // A LinearLayout skips its own drawing by default; this enables it.
        this.setWillNotDraw(false);
    }

    public CustSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        this.setWillNotDraw(false);
    }

    public CustSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
        this.setWillNotDraw(false);
    }

    /**
     * Setting false makes handleTextChange skip exactly one following text change.
     */
    public void setTextChange(boolean enabled) {
        textChangeEnabled = enabled;
    }

    /**
     * The text is set with the skip flag on, so no mode switch, history entry or listener call
     * follows and previousText stays unchanged. The cursor moves to the end. A submit happens only
     * when requested and the text is non-empty.
     */
    public void setQueryText(CharSequence inQuery, boolean isSubit) {

        CharSequence query = inQuery;

        setTextChange(false);

        queryInput.setText(query);

        if (query != null) {
            
            queryInput.setSelection(queryInput.length());
        }

        if (isSubit && !TextUtils.isEmpty(inQuery)) {
            submitQuery();
        }

    }

    /**
     * Maps modes to fixed codes 0, 1 and 2; the -1 default matches none of the current constants.
     */
    public int getShowModeInt() {
        switch (getListShowMode()) {
         case AUTO_SEARCH:
             return 0;
         case SELECTED_ITEMS:
             return 1;
         case HISTORY_QUERYS:
             return 2;
        default:
            return -1;
         }
    }

}
