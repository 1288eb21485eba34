/*
 * Abstract vertical LinearLayout base for selector viewers: the constructor pulls a TableNode
 * model and its MessageNode definition from the SelectorController, styles the background and
 * padding, and adds the subclass-built content view once the model's data is loaded. Option names
 * are cached lazily from the controller. getSelections, updateSelection and serializeSelection
 * turn controller indices and clicks into the index sets and strings that dispatchPopupAnchor
 * hands to the ResultListener. Several helpers measure option text to size vertical items and
 * horizontal columns. initView must have found a model before most methods run, since they
 * dereference selectorDef and reportModel.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.share.ColorUtils;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.filter.model.TableNode;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.ui.controller.Commander.ResultListener;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.utils.StyleUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import com.ralrerix.android.resources.DimenRes;

public abstract class SelectorViewerBase extends LinearLayout implements Clearable {
	
	/**
	 * Supplies the model, option names, selected indices and layout holder; it must be non-null at
	 * construction because initView calls getModel on it.
	 */
	protected SelectorController viewerController;
	
	/**
	 * Receives selections from dispatchPopupAnchor; while it is null, submitted selections are
	 * dropped.
	 */
	protected ResultListener manipulationDelegate;
	
	/**
	 * Set in initView from reportModel.getBounds(); it stays null when the controller had no
	 * model.
	 */
	protected MessageNode selectorDef;
	
	protected int selectedBackgroundColor;
	
	protected View contentView;
	
	/**
	 * Filled lazily by getOptions; a null or empty array triggers a reload from the controller,
	 * which resetOptions relies on.
	 */
	protected String[] options; // as cache for selector options
	
	protected TableNode reportModel;
	
	protected Context context;
	
	/**
	 * Static, so a change here is seen by every instance.
	 */
	public static int defaultSelectionMode = 1;
	
	public static interface PopupDismissListener {	
		void onDismiss();
	}
		
	/**
	 * Computed in the constructor after initView, so it is true only when a model was found and it
	 * is sorted; when false, dispatchPopupAnchor sends no popup info.
	 */
	protected boolean usePopupAnchor = false;
	
	protected int defaultColor = 0xFF60B1F6;
	
	public static int instanceCount;
	
	/**
	 * initView runs before usePopupAnchor is computed, so reportModel is already set (or still
	 * null when the controller has no model) at that point.
	 */
	public SelectorViewerBase(Context context, SelectorController viewerController) {
		super(context);
		this.viewerController = viewerController;
		this.context = context;
		initView();
		this.setContentDescription("SelectorViewer");
		
		usePopupAnchor = reportModel != null && reportModel.isSorted();
	}

	/**
	 * Builds an optional popup-info map (anchor view, anchor rect, preferred placements) and
	 * passes it with the selection string to the delegate. Example: a horizontal, non-style-9
	 * selector whose 80x30 view sits at (120, 8) in its parent yields anchor = parent and rect
	 * (120, 8, 200, 38); any other selector anchors on the view itself with rect (0, 0, width,
	 * height).
	 */
	protected void dispatchPopupAnchor(MessageNode def, String selection, View anchorView) {
		Rect anchorRect = new Rect();
		HashMap<String, Object> popupInfo;
		if (usePopupAnchor && anchorView != null) {
			popupInfo = new HashMap<>();
			// anchor the popup on the parent container, using the view's bounds inside it
			if (def.isHorizontal() && def.getControlStyle() != 9) {
				popupInfo.put("POPUP_ANCHOR_VIEW", anchorView.getParent());
				((ViewGroup) anchorView.getParent()).offsetDescendantRectToMyCoords(anchorView, anchorRect);
				anchorRect.offset(anchorView.getScrollX(), anchorView.getScrollY());
			} else {
				popupInfo.put("POPUP_ANCHOR_VIEW", anchorView);
			}
			int left = anchorRect.left;
			int top = anchorRect.top;
			popupInfo.put("POPUP_ANCHOR_RECT", new Rect(left, top, anchorView.getWidth() + left, anchorView.getHeight() + top));
			ArrayList<InfoWindow.WindowPlacement> placements = new ArrayList<>();
			// Same condition as the anchor choice: parent-anchored popups prefer the top,
			// view-anchored ones the right.
			if (def.isHorizontal() && def.getControlStyle() != 9) {
				placements.add(InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementTop);
			} else {
				placements.add(InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementRight);
			}
			popupInfo.put("POPUP_PREFERRED_PLACEMENTS", placements);
		} else {
			popupInfo = null;
		}
		// A null delegate makes the whole call a no-op, even after the map was built.
		ResultListener delegate = manipulationDelegate;
		if (delegate != null) {
			delegate.submitSelection(reportModel, selection, popupInfo);
		}
	}

	protected abstract View createContentView();
	
	/**
	 * Called from initView only when the model's data is loaded; the content view fills this
	 * layout in both directions.
	 */
	public void addContentView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		contentView = createContentView();
		addView(contentView, params);
	}
	
	public void refreshViewer() {	
		if(viewerController != null)
		{
			viewerController.updateVisibility();
		}
	}
	
	/**
	 * Decides in getTextColor whether the format's color or the theme's primary text color is
	 * used.
	 */
	protected boolean hasColorDefinition() {
		return selectorDef.getFormat().hasProperty("color");
	}
	
	/**
	 * Returns early, leaving reportModel and selectorDef null, when the controller has no model.
	 * Styling depends on the control style: 8 gets none; 5 that is not dismissed and has all five
	 * line styles at zero gets a filled bordered drawable; every other style except 9 gets the
	 * plain background from the format.
	 */
	protected void initView() {
		if (viewerController.getModel() == null) 
			return;
		reportModel = (TableNode) viewerController.getModel();
		selectorDef = (MessageNode) reportModel.getBounds();
		selectedBackgroundColor = StyleUtils.computeMaxTextWidth(selectorDef.getSelectionColor());
		this.setOrientation(LinearLayout.VERTICAL);
		// Stays true unless the style-5 border branch below applies, which then skips the plain
		// background.
		boolean flat = true;
		if (reportModel.isDataLoaded()) {
			addContentView();
		}
		if (selectorDef.getControlStyle() != 8) {
			if (selectorDef.getControlStyle() == 5 && !selectorDef.isDismissed()) {
				int leftStyle = (int) selectorDef.getFormat().getLongProperty("LeftStyle");
				int topStyle = (int) selectorDef.getFormat().getLongProperty("TopStyle");
				int rightStyle = (int) selectorDef.getFormat().getLongProperty("RightStyle");
				int bottomStyle = (int) selectorDef.getFormat().getLongProperty("BottomStyle");
				int lineStyle = (int) selectorDef.getFormat().getLongProperty("LineStyle");
				if (leftStyle == 0 && rightStyle == 0 && topStyle == 0 && bottomStyle == 0 && lineStyle == 0) {
					GradientDrawable shape = new GradientDrawable();
					// FillColor is used only when present and greater than zero; otherwise the
					// fill is transparent.
					int fillColor = selectorDef.getFormat().hasProperty("FillColor")
									   && selectorDef.getFormat().getLongProperty("FillColor") > 0 ? StyleUtils.readColor(context, selectorDef.getFormat(), "FillColor") : Color.TRANSPARENT;
					shape.setColor(fillColor);
					BorderDrawable shape2 = new BorderDrawable(shape,context);
					// The divider color is the text color at 30% alpha, used on all four sides
					// with the same width.
					int defaultDividerColor = ColorUtils.withAlpha(getTextColor(), 0.3f);
					int defaultDividerWidth = (int)getResources().getDimension( DimenRes.statebutton_selector_divider_width);
					shape2.setStyles(1, 1, 1, 1);
					shape2.setColors(defaultDividerColor, defaultDividerColor, defaultDividerColor, defaultDividerColor);
					shape2.setWidths(defaultDividerWidth, defaultDividerWidth, defaultDividerWidth, defaultDividerWidth);
					View layoutHolder = viewerController.getLayoutHolder();
					if (layoutHolder == null) {
						layoutHolder = this;
					}
					layoutHolder.setBackgroundDrawable(shape2);
					// Padding equal to the divider width keeps the content inside the border.
					layoutHolder.setPadding(defaultDividerWidth, defaultDividerWidth, defaultDividerWidth, defaultDividerWidth);
					flat = false;
				}
			} 
			if (flat && (selectorDef.getControlStyle() != 9)) 
			{
				Drawable background = StyleUtils.buildPlainBackground(selectorDef.getFormat(), context);
				LinearLayout parent = viewerController.getLayoutHolder();
				// With a holder, the background and border padding go on the holder and the
				// content padding is computed without the background. Otherwise the background
				// goes on the content view and feeds the padding calculation. A selector whose data
				// is not loaded yet has no content view, so only the holder is styled.
				if (parent != null) {
					parent.setBackgroundDrawable(background);
					if (background != null && background instanceof BorderDrawable)
					{
						BorderDrawable borderHander =  (BorderDrawable)background;
						parent.setPadding(borderHander.getLeftWidth(), borderHander.getTopWidth(), borderHander.getRightWidth(), borderHander.getBottomWidth());
					}
					if (contentView != null)
						StyleUtils.applyPaddingScaled(context, contentView, selectorDef.getFormat(), null, selectorDef.isDismissed(), viewerController);
				} else if (contentView != null) {
					contentView.setBackgroundDrawable(background);
					StyleUtils.applyPaddingScaled(context, contentView, selectorDef.getFormat(), background, selectorDef.isDismissed(), viewerController);
				}
				// Style 0 adds the dropdown body padding on top of whatever padding was applied
				// above; e.g. left padding 10 plus a dimension of 8 becomes 18, while top and
				// bottom stay as they are.
				if(selectorDef.getControlStyle() == 0 && contentView != null)
				{
					int leftPadding = contentView.getPaddingLeft() + (int)getResources().getDimension(DimenRes.dropdown_selector_body_left_padding);
					int rightPadding = contentView.getPaddingRight() + (int)getResources().getDimension(DimenRes.dropdown_selector_body_right_padding);
					int topPadding = contentView.getPaddingTop();
					int bottomPadding = contentView.getPaddingBottom();
					contentView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
				}
			}
		}
	}
	
	/**
	 * 0 when the definition shows an all entry, otherwise -1, which never equals a real option
	 * index.
	 */
	protected int getAllIndex() {
		return selectorDef.isShowAll() ? 0 : -1;
	}
	
	public String getAttributeName() {
		return selectorDef != null ? selectorDef.getAttributeName() : "";
	}
	
	public View getContentView() {
		return contentView;
	}
	
	/**
	 * Returns a new array {1, 0} on each call, independent of the current selection.
	 */
	public int[] getCurrentSelectionInfo() {
		int[] selectionInfo = new int[2];
		selectionInfo[0] = 1;
		selectionInfo[1] = 0;
		return selectionInfo;
	}
	
	public ResultListener getManipulationDelegate() {
		return manipulationDelegate;
	}
	
	protected int[] getMultipleSelectionIndex() {
		return viewerController.getSelectedIndices();
	}
	
	/**
	 * Reads the controller only when the cache is null or empty, so later calls return the same
	 * array.
	 */
	protected String[] getOptions() {
		if (options == null || options.length <= 0)
			options = viewerController.getSelectedNames();
		return options;
	}
	
	/**
	 * Parses each current element id with toDecimal, using the model's metric condition type; null
	 * when there are no rows, and entries are null for ids that do not parse. Example: id "0.25"
	 * with type 3 gives 25.00.
	 */
	protected BigDecimal[] getRangesForMetricSelector() {
		List<Element2> rows = reportModel.getCurrentElements();
		BigDecimal[] ranges = null;
		
		if (rows != null && rows.size() > 0) {
			ranges = new BigDecimal[rows.size()];
			for (int k = 0; k < ranges.length; k++) {
				ranges[k] = toDecimal(rows.get(k).getElementId(), reportModel.getMetricConditionType());
			}
		}
		
		return ranges;
	}
	
	
	/**
	 * Single mode wraps the initial selection index in a one-element array; multi mode takes the
	 * controller's indices. For style 1 with show-all and multi, the leading "u;" element is
	 * removed and indices are shifted down by one, or expanded to every option when the first one
	 * is the all index.
	 */
	public int[] getSelections() {
		boolean hasAllOption = false;
		boolean multiSelect = selectorDef.isMulti();
		
		int[] selections = null;
		if (!multiSelect) {
			int selectedIndex = getSingleSelectionIndex();
			
			selections = new int[] {selectedIndex};
		} else {
			selections = getMultipleSelectionIndex();
		}
		
		if (selectorDef.getControlStyle() == 1 && selectorDef.isShowAll() && multiSelect ) {
			List<Element2> columns = reportModel.getElements();
			
			// This mutates the list returned by getElements, then reloads options so they no longer
			// include the removed leading entry.
			if (columns != null && columns.size() > 0 && columns.get(0).getElementId().equals("u;")) {
				columns.remove(0);
				options = viewerController.getSelectedNames();
				hasAllOption = true;
			}
			
			if (selections != null && selections.length > 0 && hasAllOption) {
				// Example: with 5 options, {0, ...} becomes {0, 1, 2, 3, 4}; otherwise {2, 4}
				// becomes {1, 3}.
				if (selections[0] == getAllIndex()) {
					int optionCount = getOptions() == null ? 0 : getOptions().length;
					selections = new int[optionCount];
					for (int k = 0; k < optionCount; k++) {
						selections[k] = k;
					}
				} else {
					for (int k = 0; k < selections.length; k++) {
						selections[k] = selections[k] - 1;
					}
				}
			}
		}
		return selections;
	}

	/**
	 * Adds the current selection (see getSelections) to the given set; -1 (nothing selected) is left out.
	 */
	protected void collectSelectedIndexes(Set<Integer> indexes) {
		int[] selections = getSelections();
		if (selections != null) {
			for (int index : selections) {
				if (index >= 0) {
					indexes.add(index);
				}
			}
		}
	}
	
	public MessageNode getSelectorDef() {
		return selectorDef;
	}
	
	public SelectorController getSelectorViewerController() {
		return viewerController;
	}
	
	public int getSingleSelectionIndex() {
		return viewerController.getInitialSelectionIndex();
	}
	
	/**
	 * The theme fallback is black when textColorPrimary is not resolved; the TypedArray is
	 * recycled before returning.
	 */
	protected int getTextColor() {
		if (hasColorDefinition()) {
			return StyleUtils.readColor(context, selectorDef.getFormat(), "color");
		}
		else {
			int[] attrs = new int[] { android.R.attr.textColorPrimary };
			TypedArray ta = context.obtainStyledAttributes(attrs);
			int color = ta.getColor(0, Color.BLACK);
			ta.recycle();
			return color;
		}
	}
	
	/**
	 * True only when the model holds exactly one element and its id is "-1".
	 */
	public boolean isNoneSelected() {
		List<Element2> columns = reportModel.getElements();
		return columns.size() == 1 && columns.get(0).getElementId().equals("-1");
	}
	
	/**
	 * Reads the cache without reloading, so it returns 0 until getOptions has filled it.
	 */
	public int getOptionCount() {
		return options == null ? 0 : options.length;
	}
	
	/**
	 * A target key list that is null, empty, or holds a single empty string counts as having no
	 * items.
	 */
	protected boolean hasValidItems() {
		List<String> details = selectorDef.getTargetKeys();
		
		if (details == null || details.size() == 0)
			return false;
		else if (details.size() == 1 && details.get(0).isEmpty())
			return false;
		
		return true;
	}
	
	public void refreshSelection() {				
		viewerController.updateTitle();		
	}
	
	public void setManipulateDelegate(ResultListener delegate) {
		manipulationDelegate = delegate;
	}
	
	public void setSelectorViewerController(SelectorController viewerController) {
		this.viewerController = viewerController;
	}
	
	/**
	 * Returns null for horizontal selectors. Otherwise a throwaway view matching the control style
	 * measures the option text on one line; height is that plus 9 pixels and width is the format
	 * width scaled. Example: a measured height of 40 gives 49.
	 */
	public AbsListView.LayoutParams createItemLayoutParams(int index) {
		AbsListView.LayoutParams layoutParams = null;
		if(!selectorDef.isHorizontal()) {
			TextView view = null;
			int level = selectorDef.getControlStyle();
			if (level != 2) {
				if (level == 3) {
					view = new RadioButton(context);
				} else if (level == 4) {
					view = new CheckBox(context);
				} else if (level == 5 || level == 6) {
					view = new CheckedTextView(context);
				}
			} else {
				view = new CheckedTextView(context);
			}

			view.setText(options[index]);
			view.setSingleLine();
			StyleUtils.applyTextStyleWithFlags(viewerController, selectorDef.getFormat(), view, 0);
			int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(widthSpec, heightSpec);
			int textHeight = view.getMeasuredHeight();
			int height = textHeight + 9;

			int width = StyleUtils.roundDpToPxScaledInt(selectorDef.getFormat().getWidth(), viewerController);

			layoutParams = new AbsListView.LayoutParams(width, height);
		}
		return layoutParams;
	}
	
	protected String serializeSelection(Set<Integer> curSelection) {
		StringBuffer selectionBuffer = new StringBuffer();
		String[] options = getOptions();
		int optionCount = options == null ? 0 : getOptions().length;
		int allIndex = getAllIndex(); 
		int k = 0;
		while ( k < optionCount ) {
			if (k == allIndex && curSelection.contains(k)) {
				selectionBuffer.append(k);
				break;
			}
			if (curSelection.contains(k)) {
				if( selectionBuffer.length() != 0 )
				{
					selectionBuffer.append("\u001e");
				}
				selectionBuffer.append(k);
			}
			k++;
		}
		return selectionBuffer.toString();
	}
	
	/**
	 * Mutates curSelection and refills selectedItems and unSelectedItems with the change; returns
	 * false only when single mode clicks the item already chosen.
	 */
	protected boolean updateSelection(Set<Integer> curSelection, Set<Integer> selectedItems, Set<Integer> unSelectedItems,  int whichClicked) {
		int allIndex = getAllIndex();
		selectedItems.clear();
		unSelectedItems.clear();
		if (!selectorDef.isMulti()) { // single selection
			if (curSelection.contains(whichClicked)) {
				return false;
			} else {
				// Single mode requires curSelection to be a non-empty TreeSet, since first() gives
				// the item being replaced.
				unSelectedItems.add(((TreeSet<Integer>)curSelection).first());
				curSelection.clear();
				curSelection.add(whichClicked);
				selectedItems.add(whichClicked);
			}
		} else {
			// Clicking an item is a select unless it is already chosen. When there is an all
			// index, a click on it while the all entry is chosen counts as a deselect.
			boolean select = getAllIndex() != -1 ? !(curSelection.contains(whichClicked) || curSelection.contains(allIndex)): !curSelection.contains(whichClicked);
			// Example with show-all: current {0}, click 3 gives current {3}, selected {3},
			// unselected {0}.
			if (whichClicked != allIndex) {
				// Choosing a specific item drops the all entry first, so the all entry and
				// individual items are never selected together; the item becomes the selection.
				if (allIndex != -1 && curSelection.contains(allIndex)) {
					curSelection.remove(allIndex);
					unSelectedItems.add(allIndex);
					select = true;
				}
				if (select) {
					curSelection.add(whichClicked);
					selectedItems.add(whichClicked);
				} else {
					curSelection.remove(whichClicked);
					unSelectedItems.add(whichClicked);
				}
			} else {
				// Example with 4 options: current {1, 2}, click 0 gives selected {0, 3} and
				// current {0, 1, 2, 3}; clicking 0 while 0 is chosen clears everything into
				// unSelectedItems.
				if (!select) {
					unSelectedItems.addAll(curSelection);
					curSelection.clear();
				} else {
					for (int i = 0; i < getOptions().length; ++i) {
						selectedItems.add(i);
					}
					selectedItems.removeAll(curSelection);
					curSelection.addAll(selectedItems);
				}
			}
		}
		return true;
	}

	/**
	 * Checks selected and unchecks unselected children, toggling strike-through on each. Styles 5
	 * and 6 double the index, so index 2 maps to child 4; positions beyond the child count are
	 * skipped.
	 */
	protected void applyCheckedStates(ViewGroup listView, Set<Integer> selectedIndices, Set<Integer> unSelectedIndices) {
		Integer[] selectedIndexArray = selectedIndices.toArray(new Integer[0]);
		int selectedIndexCount = selectedIndexArray == null ? 0 : selectedIndexArray.length;
		int level = selectorDef.getControlStyle();
		for (int k = 0; k < selectedIndexCount; k++) {
			int pos = selectedIndexArray[k];
			if (level == 5 || level == 6) {
				pos *= 2;
			}
			if( pos < listView.getChildCount() ){
				if (level == 3
						|| level == 4) {
					CompoundButton view = (CompoundButton) listView.getChildAt(pos);
					view.setChecked(true);
				} else if (level == 5
						|| level == 6) {
					CheckedTextView view = (CheckedTextView) listView.getChildAt(pos);
					view.setChecked(true);
				}
				setStrikeThrough((TextView)(listView.getChildAt(pos)),true);
			}
		}

		Integer[] unselectedIndexArray = unSelectedIndices.toArray(new Integer[0]);
		int unselectedIndexCount = unselectedIndexArray != null? unselectedIndexArray.length:0;
		for (int k = 0; k < unselectedIndexCount; k++) {
			int pos = unselectedIndexArray[k];
			if (level == 5  || level == 6) {
				pos *= 2;
			}
			if( pos < listView.getChildCount() ){
				if (level == 3
						|| level == 4) {
					CompoundButton view = (CompoundButton) listView.getChildAt(pos);
					view.setChecked(false);
				} else if (level == 5
						|| level == 6) {
					CheckedTextView view = (CheckedTextView) listView.getChildAt(pos);
					view.setChecked(false);
				}
				setStrikeThrough((TextView)(listView.getChildAt(pos)),false);
			}
		}
	}

	/**
	 * Returns null for vertical selectors. Height: mode 0 uses the format height minus the header
	 * height, scaled; mode 2 wraps content; any other mode gives a scaled 0.
	 */
	public LinearLayout.LayoutParams computeColumnLayoutParams(int columnIndex,int paddingSpace,int columnGap){
		LinearLayout.LayoutParams layoutParams = null;
		if(selectorDef.isHorizontal()){
			int headerHeight = viewerController != null && viewerController.getHeader() != null ? viewerController.getHeader().getScaledHeight() : 0;
			int layoutMode = selectorDef != null ? selectorDef.getHeightMode() : -1;
			int height = StyleUtils.roundDpToPxScaledInt((layoutMode == 0 ? selectorDef.getFormat().getHeight() - headerHeight : 0), viewerController);
			if (layoutMode == 2) {
				height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
			}
			int rule = selectorDef.getItemWidthMode();
			int selectorWidth = StyleUtils.roundDpToPxScaledInt(selectorDef.getFormat().getWidth(), viewerController) - this.getPaddingLeft() - this.getPaddingRight();
			int numColumns = getOptions().length;
			int width = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
			// Example: width 310, gap 10, 3 columns gives 96, 96 and a last column of 310 - 106 *
			// 2 = 98.
			if( rule == 0){ //automatic
				int columnWidth = (selectorWidth - columnGap * (numColumns - 1)) / numColumns;
				// the last column takes the remaining width
				if (columnIndex == numColumns - 1) {
					width = selectorWidth - (columnWidth + columnGap) * (numColumns - 1);
				} else {
					width = columnWidth;
				}
			}else if(paddingSpace > 0){
				int textLength = measureTextWidth(getOptions()[columnIndex]);
				int padding = paddingSpace / numColumns;
				if(columnIndex < numColumns -1 ){
					width = textLength + padding;
				}else{
					width = textLength + (paddingSpace - padding * (numColumns - 1));
				}
			} 
			
			layoutParams =  new LinearLayout.LayoutParams(width,height);
		}
		return layoutParams;
	}
	
	/**
	 * Measures the option text unconstrained on one line, styled from the format, using a view
	 * matching control styles 3 to 6.
	 */
	protected int measureTextWidth(String text)
	{
		TextView view = null;
		int level = selectorDef.getControlStyle();
		if (level == 3) {
			view = new RadioButton(context);
		} else if (level == 4) {
			view = new CheckBox(context);
		} else if (level == 5 || level == 6) {
			view = new CheckedTextView(context);
		}

		view.setText(text);
		view.setSingleLine();
		StyleUtils.applyTextStyle(viewerController, selectorDef.getFormat(), view);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth();
	}
	
	/**
	 * Returns the horizontal width left after the measured option widths, plus a divider width
	 * between items for styles 5 and 6. It returns 0 as soon as the running sum exceeds the space,
	 * and -1 for vertical selectors or other styles. Example: 300 available, style 3, widths 80
	 * and 90 gives 130.
	 */
	public int computeRemainingWidth(int defaultWidth,String[] options,int level){
		if(selectorDef.isHorizontal()){
			int totalWidth = defaultWidth - this.getPaddingLeft() - this.getPaddingRight();
			if (level == 4
					|| level == 3
					|| level == 5  || level == 6) 
			{
				int colWidthSum = 0;
				for(int i = 0;i < options.length;i++) 
				{
					colWidthSum += measureTextWidth(options[i]);
					if( colWidthSum > totalWidth )
					{
						return 0;
					}
					else if( i != options.length - 1 
							&& (level == 5 
							|| level == 6))
					{
						colWidthSum += (int)getResources().getDimension( DimenRes.statebutton_selector_divider_width);
					}
				}
				return totalWidth - colWidthSum;		
			}
		}
		return -1;
	}
	
	/**
	 * Style 0 viewers are cast to DropDownSpinnerSelector and have any showing popups dismissed;
	 * style 9 viewers are cast to SearchSelectorView; other styles do nothing.
	 */
	@Override
	public void clearState(){
		if(selectorDef.getControlStyle() == 0){
			DropDownSpinnerSelector spinnerSel = (DropDownSpinnerSelector)this;
			ListPopupWindow listPopup = spinnerSel.getListPopUpWindow();
			if(listPopup != null && listPopup.isShowing()){
				listPopup.dismiss();
			}
			PopupWindow multiPopup = spinnerSel.getMultiSelectPopUpWindow();
			if(multiPopup != null && multiPopup.isShowing()){
				multiPopup.dismiss();
			}
		}else if(selectorDef.getControlStyle() == 9){
			((SearchSelectorView)this).dismissSearchView();
		}
	}
	/**
	 * This function is to set Line or StrikeThrough for subselector
	 * based on several properties of selector definition.
	 * @param view
	 * @param isSelected
	 */
	public void setStrikeThrough(TextView view,boolean isSelected){
		// Paint flags change only when the definition is not include and Strikeout is not set in
		// the format; otherwise the view is left as is.
		if(!(selectorDef.isInclude()) && !(selectorDef.getFormat().isSet("Strikeout"))){
			if(isSelected)
			{	//need to show linethru
				view.setPaintFlags(view.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else
			{	//need to hide linethru
				view.setPaintFlags(view.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}
		}
	}
	
	/**
	 * When the definition is selected, only the child at index 1 is replaced, keeping index 0;
	 * otherwise all children are removed. Unlike addContentView, the new view wraps its height.
	 */
	protected void setContentView(View subView)
	{
		if (selectorDef.isSelected()) {
			this.removeViewAt(1);
		} else {
			this.removeAllViews();
		}
		
		contentView = subView;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		if (selectorDef.isSelected()) {
			this.addView(subView, 1, params);
		} else {
			this.addView(subView, params);
		}
	}
	
	/**
	 * Returns null for an empty id or when parsing throws an Exception. Types 3 and 4 scale by
	 * 100, so "1.5" with type 4 gives 150.0. A Throwable that is not an Exception returns whatever
	 * value was built so far.
	 */
	public BigDecimal toDecimal(String elementId, int columnIndex) {
		if (TextUtils.isEmpty(elementId)) {
			return null;
		}
		BigDecimal decimal = null;
		try {
			decimal = new BigDecimal(elementId);
			if( columnIndex == 3 || columnIndex == 4){ // need convert
                decimal = decimal.multiply(new BigDecimal("100"));
            }
			return decimal;
		} catch (Exception e) {
			return null;
		} catch (Throwable e) {
			return decimal;
		}
	}
	
	
	/**
	 * The map is not read; emptying the cache makes getOptions reload from the controller.
	 */
	public void resetOptions(HashMap<String, Object> infoMap) {
		options = new String[0];
		getOptions();
	}
	
	/**
	 * Always 0.
	 */
	public int getCurrentSelectionNumber(){
		return 0;
	}
}
