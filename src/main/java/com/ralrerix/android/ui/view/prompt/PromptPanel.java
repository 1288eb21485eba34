/*
 * Builds a prompt panel from an inflated sub-panel layout and runs it in one of two modes fixed at
 * construction: search-only, with a single search bar and back and cross buttons, or full, with an
 * expandable search bar, a view-selected switch and select-all and clear-all checks. The field
 * selectionMode (ALL_ELEMENT, SELECTED or SEARCH) decides whether the adapter uses all items and
 * which of five content views showOnlyView reveals. Typed text goes through searchTextWatcher to
 * elementListView.onSearchTextChanged, and results come back through showElementList or
 * onLoadFailed. The constructor must set the mode, controller and multiSelect before init, because
 * initViews and setupAdapter read them.
 */
package com.ralrerix.android.ui.view.prompt;

import com.ralrerix.android.utils.toast.SafeToast;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.filter.CustAutoCompleteTextView;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.adapter.PromptItemAdapter;
import com.ralrerix.android.ui.adapter.SearchListAdapter;
import com.ralrerix.android.ui.controller.PagedItems;
import com.ralrerix.android.ui.controller.SearchController;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.utils.ToastUtils;

import java.util.List;

/**
 * Holds the view references and the selection state. It serves as its adapter's TextProvider:
 * setupAdapter registers it, and getCurrentText supplies the search box text.
 */
public class PromptPanel extends RelativeLayout implements PromptItemAdapter.TextProvider {

	LinearLayout searchBar;
	LinearLayout searchArea;
	LinearLayout searchInput;
	LinearLayout searchToExtend;
	LinearLayout elementPanel;
	LinearLayout scanBarcodeArea;

	PromptItemAdapter adapter;

	ListView elementList;

	CheckedTextView clearAllCheck;
	CheckedTextView selectAllCheck;

	TextView backButton;
	TextView crossButton;
	TextView searchIcon;
	TextView switchText;
	Switch toggleSwitch;

	CustAutoCompleteTextView searchBox;

	IconFontTextView scannerButton;
	IconFontTextView geoIcon;

	View elementListAndButtons;
	View noResultLayout;
	View searchHintLayout;
	View loadingLayout;
	View loadAllLayout;
	View viewSelectedPadding;

	TextView resultFoundText;

	SafeToast sizeConfig;
	Context context;

	AnswerControl elementModel;
	ElementListView elementListView;
	private SearchController elementListController;

	/**
	 * Latest text from the watcher. It starts empty, so the editor-action check can call isEmpty
	 * before anything is typed.
	 */
	String searchText = "";

	/**
	 * Taken from the model's max answer count. A value above 1 turns on multiSelect, and
	 * adjustLayout passes it on.
	 */
	int elementCount;

	boolean multiSelect = false;
	/**
	 * The constructor overwrites this default before init reads it.
	 */
	boolean searchOnly = true;

	/**
	 * While false, dispatchTouchEvent swallows every touch. showElementList and onLoadFailed set
	 * it back to true.
	 */
	private boolean touchEnabled = true;
	LinearLayout searchOnlyBar;

	/**
	 * ALL_ELEMENT and SEARCH pair with setUseAllItems(true) and SELECTED with false. In
	 * search-only mode, showOnlyView also reads it to toggle the padding and the result-count
	 * text.
	 */
	ElementMode selectionMode = ElementMode.ALL_ELEMENT;

	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Stored first, so the editor-action handler and later steps see the current text.
			searchText = s.toString();
			backButton.setVisibility(VISIBLE);

			// In full mode, an empty box falls back to all elements with the hint shown. In
			// search-only mode it leaves search, passing false because the text is already empty.
			if (s == null || s.length() == 0) {
				crossButton.setVisibility(GONE);
				if (!searchOnly) {
					selectionMode = ElementMode.ALL_ELEMENT;
					adapter.setUseAllItems(true);
					showOnlyView(searchHintLayout);
					adapter.notifyDataSetChanged();
				} else {
					exitSearch(false);
				}

			} else {

				// Each non-empty change sends the query at once. The loading view stays until
				// showElementList or onLoadFailed replaces it.
				selectionMode = ElementMode.SEARCH;
				adapter.setUseAllItems(true);
				crossButton.setVisibility(VISIBLE);
				showOnlyView(loadingLayout);
				elementListView.onSearchTextChanged(searchText);
				if (searchOnly) {
					searchIcon.setVisibility(GONE);
					backButton.setVisibility(VISIBLE);
				}
			}

		}

	};

	/**
	 * Fields are assigned before init because initViews branches on searchOnly and multiSelect,
	 * and setupAdapter needs elementListController. For example, a max answer count of 1 gives
	 * single select and 5 gives multi-select.
	 */
	public PromptPanel(Context context, ElementListView elementListView, AnswerControl model, boolean searchOnlyMode) {
		super(context);
		this.elementListView = elementListView;
		this.searchOnly = searchOnlyMode;
		elementListController = elementListView.getElementListController();
		this.elementModel = model;
		model.getAnswerCount();
		this.elementCount = model.getMaxAnswerCount();
		this.multiSelect = this.elementCount > 1;

		init(context);
	}

	/**
	 * Returns the controller's item list, or null when there is no controller. hasSelectedElements
	 * treats that null as nothing selected.
	 */
	private List<Element2> getCurrentSelectedElements() {
		if (elementListController == null) {
			return null;
		}
		return elementListController.getItems();
	}

	/**
	 * Sums the single-line width of the view-selected label, the gap dimension and the switch's
	 * measured width. The switch width is 0 until the switch has been measured.
	 */
	private int getViewSelectedTextAndToggleButtonWrapContentWidth() {
		TextView text = new TextView(context);
		float textSize = context.getResources().getDimension(DimenRes.ae_prompt_view_selected_text_single_line_text_size);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		text.setText(context.getResources().getString(StringResourceIds.VIEW_SELECTED));
		float space = context.getResources().getDimension(DimenRes.ae_prompt_space_between_switch_text_and_switch_button);
		return (int) (measureViewWidth(text) + space + toggleSwitch.getMeasuredWidth());
	}

	/**
	 * Only multi-select full mode can show the select-all and clear-all row, and it is hidden
	 * while search is active. When the row is shown, select-all still depends on canSelectAll.
	 */
	private void updateSelectAllBar(boolean searchActive) {
		if (multiSelect && !searchOnly) {
			findViewById(ViewIds.selectall_and_clearall).setVisibility(searchActive ? GONE : VISIBLE);
			if (!searchActive) {
				selectAllCheck.setVisibility(canSelectAll() ? VISIBLE : GONE);
				clearAllCheck.setVisibility(VISIBLE);
			}
		} else {
			findViewById(ViewIds.selectall_and_clearall).setVisibility(GONE);
		}
	}

	/**
	 * Requires full multi-select mode, ALL_ELEMENT, an unlimited answer count (Integer.MAX_VALUE)
	 * and between 2 and 100 loaded items. With 50 items it returns true; with 150 items, or a
	 * limit of 10, it returns false.
	 */
	private boolean canSelectAll() {

		return !searchOnly && elementListController.getItemCount() > 1 && elementListController.getItemCount() <= 100 && selectionMode == ElementMode.ALL_ELEMENT && multiSelect && elementModel.getMaxAnswerCount() == Integer.MAX_VALUE;
	}

	/**
	 * Without a selection listener, this only refreshes the list. It is called directly when every
	 * page is loaded, or from the load callback otherwise.
	 */
	private void onSelectAllConfirmed() {
		if (elementListView.getOnElementSelectionListener() != null) {
			// Each loaded element not chosen yet is passed on as a pick of an unchecked row.
			for (int i = 0; i < elementListController.getItemCount(); i++) {
				Element2 element = elementListController.getItem(i);
				if (element != null && !elementListController.containsItem(element)) {
					elementListView.getOnElementSelectionListener().onItemChosen(element, i, false);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only search-only mode changes the hint, and the text depends on whether anything is
	 * selected. It is refreshed on setup and after every item click.
	 */
	private void updateSearchHint() {
		if (searchOnly) {
			if (hasSelectedElements()) {
				searchBox.setHint("Search for more attribute elements");
			} else {
				String elementName = context.getResources().getString(StringResourceIds.SEARCH);
				searchBox.setHint(elementName);
			}
		}
	}

	/**
	 * Returning true marks the event as handled, so no child view receives it while touch is
	 * disabled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchEnabled) {
			return super.dispatchTouchEvent(ev);
		}

		return true;
	}

	/**
	 * Posted, so the work runs on the UI thread after the current message. Touch is re-enabled
	 * before the SELECTED early return, so it is restored on every path.
	 */
	public void showElementList() {
		PromptPanel.this.post(new Runnable() {
			public void run() {
				PromptPanel.this.setTouchEventEnabled(true);

				if (selectionMode == ElementMode.SELECTED) {
					return;
				}
				// With items present, the list is shown and search-only mode formats the item
				// count into the result text. With no items, the no-result view appears.
				if (elementListController.getItemCount() > 0) {
					if (searchOnly) {
						String message = context.getResources().getString(StringResourceIds.N_RESULTS_FOUND);
						resultFoundText.setVisibility(VISIBLE);
						resultFoundText.setText(String.format(message, elementListController.getItemCount()));
					}

					showOnlyView(elementListAndButtons);

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					selectAllCheck.setVisibility(canSelectAll() ? VISIBLE : GONE);

				} else {
					showOnlyView(noResultLayout);
				}
			}
		});
	}

	/**
	 * In search-only mode, clearing non-empty text goes through the watcher and so leaves search.
	 * In full mode, an expanded bar is collapsed by simulating the back button.
	 */
	public void clearSearch() {
		if (searchOnly) {
			if (!searchBox.getText().toString().isEmpty()) {
				searchBox.setText("");
			}
		} else if (searchToExtend.getVisibility() != VISIBLE) { // if the search bar is active
			if (searchInput.getVisibility() == VISIBLE) {
				backButton.performClick();
			}
		}
	}

	/**
	 * Never null once the constructor has finished, since init calls setupAdapter.
	 */
	public SearchListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public String getCurrentText() {
		return searchBox != null ? searchBox.getText().toString() : null;
	}

	/**
	 * Registers a one-shot pre-draw listener, and every layout change registers another. Returning
	 * false cancels the current draw pass, so the next pass uses the relaid-out selected text.
	 */
	public void adjustSearchBarWidth() {
		searchBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (!isSearchBarExpanded()) {
					float searchEntryWidth = context.getResources().getDimension(DimenRes.ae_prompt_search_bar_search_area_un_expand_width);
					int padding = (int) context.getResources().getDimension(DimenRes.ae_prompt_content_horizontal_padding);

					// Lays out the view-selected text and switch only while the bar is collapsed,
					// from the list's measured width and the collapsed search-area width.
					PromptPanelManager.layoutSelectedText(context, elementListView.getMeasuredWidth(), (int) searchEntryWidth,
					        switchText,
					        toggleSwitch, padding);
				}

				searchBar.getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});
	}

	public void setTouchEventEnabled(boolean enable) {
		touchEnabled = enable;
	}

	/**
	 * Called by both search-only buttons with true and by the watcher with false. Clearing the box
	 * when the flag is true also goes through the watcher.
	 */
	private void exitSearch(boolean resetText) {
		searchIcon.setVisibility(VISIBLE);
		backButton.setVisibility(GONE);
		ScreenUtils.hideSoftKeyboard(context, searchBox.getWindowToken());
		if (resetText) {
			searchBox.setText("");
		}
		resultFoundText.setVisibility(GONE);

		// Falls back to all elements with the hint when nothing is selected. Otherwise it shows
		// only the selected items.
		if (!hasSelectedElements()) {
			selectionMode = ElementMode.ALL_ELEMENT;
			showOnlyView(searchHintLayout);
			adapter.setUseAllItems(true);
		} else {
			selectionMode = ElementMode.SELECTED;
			adapter.setUseAllItems(false);
			showOnlyView(elementListAndButtons);
		}
		adapter.notifyDataSetChanged();
		// Search stays enabled only while the network is reachable.
		setSearchEnabled(MstrApplication.getInstance().isNetworkReachable());

	}

	/**
	 * Needs the confirm flag, ALL_ELEMENT and canLoadAllElements. It then shows the load-all view
	 * and asks elementListView for the elements.
	 */
	private void loadAllIfNeeded(boolean confirmSelectAll) {
		if (confirmSelectAll) {
			if (selectionMode == ElementMode.ALL_ELEMENT) {
				if (canLoadAllElements()) {
					showOnlyView(loadAllLayout);
					elementListView.searchElements();
				}
			}
		}
	}

	/**
	 * Colours and enabling change only while the search icon is visible. During an active search
	 * (back button shown), only the list is refreshed.
	 */
	private void setSearchEnabled(boolean enabled) {
		if (searchIcon.getVisibility() == VISIBLE) {
			searchBox.setEnabled(enabled);
			searchIcon.setTextColor(context.getResources().getColor(
			        enabled ? ColorRes.ae_prompt_search_icon_text_color_in_search_only : ColorRes.color_hint));
			searchBox.setHintTextColor(context.getResources().getColor(
			        enabled ? ColorRes.ae_prompt_search_icon_text_color_in_search_only : ColorRes.color_hint));
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The arguments are unused. If the last selection was removed while in SELECTED, search-only
	 * mode shows the hint, and full mode unchecks the switch, whose listener resets to all
	 * elements.
	 */
	public void onItemClicked(AdapterView<?> adapterview, View view, int position, long id) {

		if (selectionMode == ElementMode.SELECTED) {
			if (!hasSelectedElements()) {
				if (searchOnly) {
					showOnlyView(searchHintLayout);
				} else {

					setSelectAllChecked(false);
				}
			}
		}

		updateSearchHint();
		adapter.notifyDataSetChanged();
	}

	private boolean hasSelectedElements() {

		List<Element2> toreturn = getCurrentSelectedElements();

		return toreturn != null && toreturn.size() >= 1;
	}

	public void updateIconVisibility(boolean showScannerAndGeoIcon) {
		updateGeoIconVisibility(showScannerAndGeoIcon);
		updateScannerVisibility(showScannerAndGeoIcon);
	}

	public void updateGeoIconVisibility(boolean show) {
		if (elementListView != null && elementListView.isGeoEnabled()) {
			scanBarcodeArea.setVisibility(show ? VISIBLE : GONE);
			scanBarcodeArea.findViewById(ViewIds.ae_promt_geo_icon_view).setVisibility(show ? VISIBLE : GONE);
			boolean isSearchBarExpanded = isSearchBarExpanded();

			scanBarcodeArea.findViewById(ViewIds.vertical_divider_between_cross_and_barcode_or_geo_icon).setVisibility(
			        isSearchBarExpanded ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null item or one with an empty name counts as empty. The position indexes the adapter.
	 */
	public boolean isEmptyItem(AdapterView<?> adapterview, View view, int position, long id) {
		Element2 item = (Element2) adapter.getItem(position);
		String name = item != null ? item.getName() : "";
		return TextUtils.isEmpty(name);
	}

	/**
	 * INVISIBLE keeps the area's space in the layout for single-select panels.
	 */
	private void hideSearchBarOtherArea() {
		if (!multiSelect) {
			searchBar.findViewById(ViewIds.prompt_ae_panel_search_bar_other_area_except_searhview).setVisibility(INVISIBLE);
		}
	}

	/**
	 * The context is stored before initViews, which reads this.context throughout.
	 */
	private void init(Context context) {
		this.context = context;
		initViews();
		setupAdapter();
	}

	private void initViews() {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the layout to this panel, which is why findViewById on this finds
		// the sub-views.
		RelativeLayout tmp = (RelativeLayout) inflater.inflate(LayoutRes.prompt_subpanel, this, true);
		elementPanel = (LinearLayout) findViewById(ViewIds.ae_element_panel);
		elementPanel.setClickable(true);
		searchBar = (LinearLayout) elementPanel.findViewById(ViewIds.prompt_sub_panel_AE_search_bar);
		searchArea = (LinearLayout) (searchBar).findViewById(ViewIds.prompt_ae_panel_search_bar_search_area);
		searchInput = (LinearLayout) (searchArea).findViewById(ViewIds.prompt_ae_panel_search_bar_search_input);
		searchToExtend = (LinearLayout) elementPanel.findViewById(ViewIds.prompt_ae_panel_search_to_be_extend);
		scanBarcodeArea = (LinearLayout) elementPanel.findViewById(ViewIds.right_part_scan_or_barcode);
		searchOnlyBar = (LinearLayout) elementPanel.findViewById(ViewIds.prompt_search_only_search_bar);
		viewSelectedPadding = findViewById(ViewIds.prompt_ae_search_only_view_selected_padding_above_element_list);

		// In search-only mode, both back and cross leave search and clear the text.
		if (searchOnly) {

			searchOnlyBar.setVisibility(VISIBLE);
			searchBar.setVisibility(GONE);
			searchBox = (CustAutoCompleteTextView) searchOnlyBar.findViewById(ViewIds.prompt_search_only_search_search_box);
			searchBox.setText(null);
			searchIcon = (TextView) searchOnlyBar.findViewById(ViewIds.prompt_search_only_search_search_icon);
			backButton = (TextView) searchOnlyBar.findViewById(ViewIds.prompt_search_only_search_back);
			backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					exitSearch(true);
				}
			});

			crossButton = (TextView) searchOnlyBar.findViewById(ViewIds.prompt_search_only_search_cross);
			crossButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					exitSearch(true);
				}
			});
		} else {
			searchOnlyBar.setVisibility(GONE);
			searchBar.setVisibility(VISIBLE);
			findViewById(ViewIds.selectall_and_clearall).setVisibility(VISIBLE);
			searchBox = (CustAutoCompleteTextView) searchBar.findViewById(ViewIds.prompt_search_search_box);
			searchBox.setPadding(searchBox.getPaddingLeft(), 0, searchBox.getPaddingRight(), 0);
			searchIcon = (TextView) searchBar.findViewById(ViewIds.prompt_panel_search_bar_search_icon);
			backButton = (TextView) searchBar.findViewById(ViewIds.prompt_search_back);
			backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Collapsing unchecks the switch first. If multi-select has selections,
					// re-checking it then drives the listener to SELECTED; otherwise the panel
					// resets to all elements.
					setSearchActive(false);

					ScreenUtils.hideSoftKeyboard(context, searchBox.getWindowToken());

					if (multiSelect && hasSelectedElements()) {
						setSelectAllChecked(true);
					} else {
						resetToAllElements();

					}

					// Runs after the bar is collapsed, so searchToExtend is visible and the
					// controls really get enabled or disabled.
					setControlsEnabled(MstrApplication.getInstance().isNetworkReachable(), false);

				}
			});

			crossButton = (TextView) searchBar.findViewById(ViewIds.prompt_search_cross);
			crossButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The full-mode cross keeps the bar expanded. Clearing the text also fires the
					// watcher, which sets ALL_ELEMENT.
					searchBox.setText("");
					crossButton.setVisibility(GONE);
					showOnlyView(searchHintLayout);
				}
			});

			scannerButton = (IconFontTextView) searchBar.findViewById(ViewIds.ae_prompt_scanner_btn);

			geoIcon = (IconFontTextView) searchBar.findViewById(ViewIds.ae_promt_geo_icon_view);
		}
		// Overrides the earlier VISIBLE for single-select panels.
		if (!multiSelect || searchOnly) {
			findViewById(ViewIds.selectall_and_clearall).setVisibility(GONE);
		}

		searchBox.addTextChangedListener(searchTextWatcher);

		// The built-in suggestion popup is given zero height, and the box's text is not restored
		// from saved view state.
		searchBox.setDropDownHeight(0);
		searchBox.setThreshold(1);
		searchBox.setSaveEnabled(false);

		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Re-sends the current query and hides the keyboard, consuming the search action.
				// Other actions return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// in search-only mode an empty query triggers no search
					boolean searchTextIsEmpty = searchOnly && searchText.isEmpty();
					if (!searchTextIsEmpty) {
						elementListView.onSearchTextChanged(searchText);
					}
					ScreenUtils.hideSoftKeyboard(context, searchBox.getWindowToken());
					return true;
				}
				return false;
			}
		});
		searchBox.setBackground(null);

		// Tapping the collapsed bar expands it. setSearchQuery triggers this with performClick.
		searchToExtend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				setSearchActive(true);

			}

		});

		elementList = (ListView) elementPanel.findViewById(ViewIds.prompt_ae_panel_element_list);
		clearAllCheck = (CheckedTextView) elementPanel.findViewById(ViewIds.prompt_ae_panel_clearall);
		selectAllCheck = (CheckedTextView) elementPanel.findViewById(ViewIds.prompt_ae_panel_selectorall);
		toggleSwitch = (Switch) elementPanel.findViewById(ViewIds.promt_ae_panel_togglebutton);
		// The switch's checked state is not restored from saved state, so only setupAdapter and
		// the panel's own code set it.
		toggleSwitch.setSaveEnabled(false);

		switchText = (TextView) elementPanel.findViewById(ViewIds.prompt_ae_panel_switch__text);
		resultFoundText = (TextView) findViewById(ViewIds.prompt_search_only_result_found);
		clearAllCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Does nothing when isAtStart reports true and view-selected is off.
				if (elementListController.isAtStart() && !toggleSwitch.isChecked()) {
					return;
				}

				// Unchecking fires the switch listener, which resets to all elements before
				// onClearSelection runs.
				if (toggleSwitch.isChecked()) {
					setSelectAllChecked(false);
				}

				if (elementListView.getOnElementSelectionListener() != null) {
					elementListView.getOnElementSelectionListener().onClearSelection();
				}
				adapter.notifyDataSetChanged();
			}
		});

		selectAllCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Does nothing when isAtEnd reports true, and acts only in ALL_ELEMENT mode.
				if (elementListController.isAtEnd()) {
					return;
				}

				if (selectionMode == ElementMode.ALL_ELEMENT) {
					if (elementListController.isAllLoaded()) {
						onSelectAllConfirmed();
					} else {
						// Unloaded pages are fetched first and selection is confirmed in the
						// callback, so onSelectAllConfirmed sees every item. The context must be an
						// Activity.
						elementListController.load((Activity) context, new PagedItems.ResultCallback() {

							@Override
							public void onBlockLoaded(PagedItems block) {
								onSelectAllConfirmed();
							}

							@Override
							public void onError(String code) {
								onLoadFailed(code);
							}
						});
					}
				}

			}
		});

		toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes before setupAdapter creates the adapter are ignored. Checking shows only
				// selected items; unchecking reloads all elements.
				if (adapter != null) {
					if (isChecked) {
						selectAllCheck.setVisibility(View.GONE);
						selectionMode = ElementMode.SELECTED;
						adapter.setUseAllItems(false);
						switchText.setText(context.getString(StringResourceIds.VIEW_SELECTED));
						showOnlyView(elementListAndButtons);
						adapter.notifyDataSetChanged();
					} else {
						resetToAllElements();
					}
				}

			}
		});

		// These are the five content views that showOnlyView switches between.
		elementListAndButtons = findViewById(ViewIds.prompt_ae_panel_element_list_and_buttons);
		searchHintLayout = findViewById(ViewIds.prompt_ae_panel_search_element_hint_layout);
		noResultLayout = findViewById(ViewIds.prompt_ae_panel_search_element_no_result_layout);
		loadingLayout = findViewById(ViewIds.prompt_element_loading);
		loadAllLayout = findViewById(ViewIds.prompt_ae_panel_load_all_element);

		// Each layout change queues a fresh one-shot width adjustment.
		addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
			        int oldBottom) {
				adjustSearchBarWidth();
			}
		});
	}

	/**
	 * Select-all is only ever shown here, never hidden. The load-all view stays up until the empty
	 * query sent to elementListView comes back through showElementList or onLoadFailed.
	 */
	private void resetToAllElements() {
		selectionMode = ElementMode.ALL_ELEMENT;
		if (canSelectAll()) {
			selectAllCheck.setVisibility(View.VISIBLE);
		}
		adapter.setUseAllItems(true);
		showOnlyView(loadAllLayout);
		elementListView.onSearchTextChanged("");
		adapter.notifyDataSetChanged();
	}

	/**
	 * True only in full mode with the network reachable, in ALL_ELEMENT, with an adapter holding
	 * no items.
	 */
	public boolean canLoadAllElements() {

		// the all element mode && there is no loaded elements yet
		boolean shouldNotSearch = selectionMode == ElementMode.ALL_ELEMENT && adapter != null && adapter.getCount() == 0;
		boolean canSearch = MstrApplication.getInstance().isNetworkReachable() && !searchOnly && shouldNotSearch;
		return canSearch;
	}

	/**
	 * Reapplies enabling from network reachability without confirming a load-all.
	 */
	public void refreshState() {

		boolean canSearch = MstrApplication.getInstance().isNetworkReachable();
		setEnabledState(canSearch, false);
	}

	/**
	 * Uses the full-mode search bar views and always resets to ALL_ELEMENT. Expanding gives the
	 * search area weight 1 and width 0 so it fills the remaining row. Collapsing restores the
	 * fixed dimension width, clears the text and unchecks the switch.
	 */
	public void setSearchActive(boolean isSearchActive) {
		final View otherAreaExceptSearhview = searchBar.findViewById(ViewIds.prompt_ae_panel_search_bar_other_area_except_searhview);
		selectionMode = ElementMode.ALL_ELEMENT;
		adapter.setUseAllItems(true);

		View searchScanView = searchBar.findViewById(ViewIds.search_scan_and_barcode);
		LinearLayout.LayoutParams searchScanViewLp = (LinearLayout.LayoutParams) searchScanView.getLayoutParams();
		LinearLayout.LayoutParams searchAreaLp = (LinearLayout.LayoutParams) searchArea.getLayoutParams();

		if (isSearchActive) {
			otherAreaExceptSearhview.setVisibility(GONE);
			searchScanViewLp.width = LayoutParams.MATCH_PARENT;
			searchAreaLp.width = 0;
			searchAreaLp.weight = 1;

			searchInput.setVisibility(VISIBLE);
			searchToExtend.setVisibility(GONE);
			searchBox.requestFocus();
			adapter.notifyDataSetChanged();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is requested after the box takes focus, because it opens for the
			// focused view.
			imm.showSoftInput(searchBox, 0);

			showOnlyView(searchHintLayout);

		} else {
			searchInput.setVisibility(GONE);
			searchToExtend.setVisibility(VISIBLE);
			searchBox.setText("");

			otherAreaExceptSearhview.setVisibility(multiSelect ? VISIBLE : INVISIBLE);
			searchScanViewLp.width = LayoutParams.WRAP_CONTENT;
			searchAreaLp.width = (int) context.getResources().getDimension(DimenRes.ae_prompt_search_bar_search_area_un_expand_width);
			setSelectAllChecked(false);

			ScreenUtils.hideSoftKeyboard(context, searchBox.getWindowToken());

			if (searchOnly) {
				showOnlyView(searchHintLayout);
			} else {
				showOnlyView(elementListAndButtons);
			}
		}

		// Setting the modified params back requests a new layout; changing their fields alone
		// would not.
		searchArea.setLayoutParams(searchAreaLp);
		searchScanView.setLayoutParams(searchScanViewLp);

		updateSelectAllBar(isSearchActive);
		updateIconVisibility(true);

	}

	/**
	 * Creates the adapter once but reattaches it on every call. SELECTED requires selections plus
	 * multi-select or search-only mode, so single-select full mode with one selection stays in
	 * ALL_ELEMENT.
	 */
	public void setupAdapter() {
		if (adapter == null) {

			adapter = new PromptItemAdapter(context, elementListController, multiSelect, false);
			adapter.setTextProvider(this);
		}

		elementList.setAdapter(adapter);

		if (hasSelectedElements() && (multiSelect || searchOnly)) {
			selectionMode = ElementMode.SELECTED;
		} else {
			selectionMode = ElementMode.ALL_ELEMENT;
		}

		if (searchOnly && !hasSelectedElements()) {
			showOnlyView(searchHintLayout);
		} else {

			showOnlyView(elementListAndButtons);
		}

		if (searchOnly) {
			updateSearchHint();
		} else {
			hideSearchBarOtherArea();
		}

		if (selectionMode == ElementMode.SELECTED) {
			adapter.setUseAllItems(false);
			if (!searchOnly) {
				setSelectAllChecked(true);
			}

		} else {
			setSelectAllChecked(false);
			adapter.setUseAllItems(true);

			// An empty adapter in full mode with the network reachable shows the load-all view.
			if (!searchOnly && MstrApplication.getInstance().isNetworkReachable() && adapter.getCount() < 1) {
				showOnlyView(loadAllLayout);
			}
		}

		selectAllCheck.setVisibility(canSelectAll() ? VISIBLE : GONE);

		adapter.notifyDataSetChanged();

		// Passes false, so setup never starts a load-all.
		setEnabledState(MstrApplication.getInstance().isNetworkReachable(), false);
	}

	/**
	 * The null check covers calls made before initViews has found the input.
	 */
	public boolean isSearchBarExpanded() {
		return searchInput != null && searchInput.getVisibility() == VISIBLE;
	}

	/**
	 * Requires the context to be an Activity. It passes the answer limit held in elementCount.
	 */
	public void adjustLayout() {
		PromptPanelManager.showCanAddSomeAtMostMessage((Activity) context, searchInput, sizeConfig, elementCount);
	}

	/**
	 * Shows the content view whose id matches and turns the other visible ones INVISIBLE, keeping
	 * their space; GONE ones stay GONE. A null argument changes nothing, while a view with none of
	 * the five ids hides them all.
	 */
	private void showOnlyView(View viewToShow) {

		if (viewToShow == null) {
			return;
		}

		// put the other views into the not visible mode
		final int[] repeatedViewIds = {
		        ViewIds.prompt_ae_panel_element_list_and_buttons, ViewIds.prompt_ae_panel_search_element_hint_layout,
		        ViewIds.prompt_ae_panel_search_element_no_result_layout, ViewIds.prompt_element_loading,
		        ViewIds.prompt_ae_panel_load_all_element };

		for (int index = 0; index < repeatedViewIds.length; index++) {

			if (viewToShow.getId() == repeatedViewIds[index]) {
				findViewById(repeatedViewIds[index]).setVisibility(VISIBLE);
				if (searchOnly) {
					viewSelectedPadding.setVisibility(selectionMode == ElementMode.SELECTED ? VISIBLE : GONE);
					resultFoundText.setVisibility(selectionMode == ElementMode.SEARCH ? VISIBLE : GONE);
				}

			} else {
				if (findViewById(repeatedViewIds[index]).getVisibility() == VISIBLE) {
					findViewById(repeatedViewIds[index]).setVisibility(INVISIBLE);
				}

			}
		}
	}

	/**
	 * Search-only mode only toggles the search box; full mode toggles every control.
	 */
	public void setEnabledState(boolean enabled, boolean confirmToLoad) {
		if (searchOnly) {
			setSearchEnabled(enabled);
		} else {
			setControlsEnabled(enabled, confirmToLoad);
		}

	}

	/**
	 * A no-op in single-select or search-only mode. setChecked notifies the switch listener only
	 * when the value changes.
	 */
	private void setSelectAllChecked(boolean checked) {
		if (multiSelect && !searchOnly) {
			toggleSwitch.setChecked(checked);
		}

	}

	/**
	 * Controls change only while the bar is collapsed. A confirmed load runs only when enabled is
	 * true, since enabled is passed as its flag.
	 */
	private void setControlsEnabled(boolean enabled, boolean confirmToLoadAll) {
		if (searchToExtend.getVisibility() == VISIBLE) {
			toggleSwitch.setEnabled(enabled);

			clearAllCheck.setEnabled(enabled);
			clearAllCheck.setTextColor(context.getResources().getColor(
			        enabled ? ColorRes.color_primary_theme : ColorRes.color_hint));

			selectAllCheck.setEnabled(enabled);
			selectAllCheck.setTextColor(context.getResources().getColor(
			        enabled ? ColorRes.color_primary_theme : ColorRes.color_hint));

			searchToExtend.setEnabled(enabled);

			searchArea.setBackground(context.getResources().getDrawable(
			        enabled ? DrawableIds.filter_panel_searchbox_shape : DrawableIds.filter_panel_searchbox_shape_disabled,
			        context.getTheme()));
			searchIcon.setTextColor(context.getResources().getColor(
			        enabled ? ColorRes.ae_prompt_search_icon_text_color : ColorRes.color_hint));

			// scannerButton and geoIcon are found only in full mode, the only mode whose callers
			// reach this method.
			if (scannerButton.getVisibility() == VISIBLE) {
				scannerButton.setEnabled(enabled);
				scannerButton.setTextColor(context.getResources().getColor(
				        enabled ? ColorRes.color_primary_theme : ColorRes.color_hint));
			}

			if (geoIcon.getVisibility() == VISIBLE) {
				geoIcon.setEnabled(enabled);
				geoIcon.setTextColor(context.getResources().getColor(
				        enabled ? ColorRes.color_primary_theme : ColorRes.color_hint));
			}

			if (confirmToLoadAll) {
				loadAllIfNeeded(enabled);

			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Measures with UNSPECIFIED specs, giving the view's natural width; null gives 0.
	 */
	private int measureViewWidth(View view) {
		if (view == null) {
			return 0;
		}

		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
		        View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredWidth();
	}

	/**
	 * Can check the switch but never unchecks it.
	 */
	public void refreshSelection() {
		if (hasSelectedElements()) {
			setSelectAllChecked(true);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the checked state from the row's text view, so the row layout must contain that id.
	 */
	public boolean isItemChecked(AdapterView<?> adapterview, View view, int position, long id) {
		CheckedTextView ctv = ((CheckedTextView) view.findViewById(ViewIds.prompt_ae_panel_item_text));
		return ctv.isChecked();
	}

	/**
	 * The error code is ignored. Touch is always re-enabled, and a SELECTED view is kept rather
	 * than replaced by the no-result view.
	 */
	public void onLoadFailed(String code) {
		setTouchEventEnabled(true);

		if (selectionMode == ElementMode.SELECTED) {
			return;
		}
		showOnlyView(noResultLayout);
	}

	/**
	 * Acts only when elementListView allows scanning. The divider shows only while the bar is
	 * expanded.
	 */
	public void updateScannerVisibility(boolean show) {
		if (elementListView != null && elementListView.canScan()) {

			scanBarcodeArea.setVisibility(show ? VISIBLE : GONE);
			scanBarcodeArea.findViewById(ViewIds.ae_prompt_scanner_btn).setVisibility(show ? VISIBLE : GONE);

			boolean isSearchBarExpanded = isSearchBarExpanded();
			scanBarcodeArea.findViewById(ViewIds.vertical_divider_between_cross_and_barcode_or_geo_icon).setVisibility(
			        isSearchBarExpanded ? View.VISIBLE : View.GONE);
		}
	}

	public enum ElementMode {
		ALL_ELEMENT, SELECTED, SEARCH
	}

	/**
	 * In full mode this expands a collapsed bar first. A null query shows the no-result view;
	 * otherwise the text is quoted and set, which fires the watcher's search, and the cursor goes
	 * to the end: abc becomes 'abc' with the selection at 5.
	 */
	public void setSearchQuery(String searchText) {
		if (searchToExtend.getVisibility() == VISIBLE) {
			if (searchInput.getVisibility() != VISIBLE) {
				searchToExtend.performClick();
			}
		}

		if (searchText == null) {
			showOnlyView(noResultLayout);
		} else {
			String quoted = String.format("'%s'", searchText);
			searchBox.setText(quoted);
			searchBox.setSelection(quoted.length());
		}

	}
}
