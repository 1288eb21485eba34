/*
 * A text view drawn as a drop-down box that opens either a single-choice list popup or a
 * multi-choice popup with a done button, and reports choices through SelectionListener.
 * setSelectorDef sets the mode, so it must run before createPopup, which builds only that mode's
 * popup; in single mode, setOptions and onClick then need listPopupWindow to exist. The selections
 * list is shared state: its first entry is the single choice, the popups read it to mark and
 * scroll to rows, and row clicks or the done button write it back.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.MultiSelectAdapter;
import com.ralrerix.android.ui.adapter.StringListAdapter;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropDownSpinner extends TextView implements View.OnClickListener{
    Context context;

    int arrowColor = 0x99333333;
    int fillColor = 0xCCE3E3E3;

    int triangleWidth;
    int triangleHeight;
    int trianglePadding;

    int innerStrokeColor = 0xCCCDCDCD;
    int innerStrokeWidth;

    int bodyHeight;

    protected StringListAdapter adapter;
    /**
     * Chosen option indices; index 0 is the single-select choice that getSingleSelection returns.
     */
    protected List<Integer> selections;
    SelectionListener itemClickListener;
    String[] options;
    MessageNode selectorDef;
    SelectorController selectorViewerInfo;

    /**
     * createPopup builds only one of the two popups, depending on multiSelect, and leaves the
     * other null.
     */
    public ListPopupWindow listPopupWindow;
    Path trianglePath;
    Paint paint;
    Drawable popupBackground;

    // multi select
    private PopupWindow multiSelectPopupWindow;
    private MultiSelectAdapter multiSelectAdapter;
    boolean multiSelect = false;

    public DropDownSpinner(Context context) {
        super(context);

        init(context);
    }

    public DropDownSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public DropDownSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Resource dimensions are loaded first; the stroke width is then set to roundDpToPx(1),
     * replacing the value that loadDimensions read. The view is its own click listener, so a tap
     * opens the popup.
     */
    private void init(Context context) {
        this.context = context;

        loadDimensions();
        loadColors();

        innerStrokeWidth = StyleUtils.roundDpToPx(1, context);

        paint = new Paint();

        this.setOnClickListener(this);

        setBackgroundColor(fillColor);
    }

    public interface SelectionListener {
        void onOptionSelected(int position);
        void onSelectionsChanged(List<Integer> selections);
    }

    @Override
    public void onClick(View v) {
        // Multi mode defers to showMultiSelectPopup, which checks on its own whether its popup is
        // showing. Single mode needs createPopup to have run first.
        if (multiSelect) {
            showMultiSelectPopup();
        }
        else {

            if (!listPopupWindow.isShowing()) {

                // set list popup window position
                popupBackground = listPopupWindow.getBackground();
                // The background's top and bottom padding are summed, then used to widen the popup
                // and shift it left by half that sum. A padding sum of 16px makes the popup 16px
                // wider than getPopupWindowWidth and offsets it by -8px.
                Rect rect = new Rect();
                popupBackground.getPadding(rect);
                // get the padding of background
                int padding = rect.top+rect.bottom;

                // offset to align to left of the selector view
                listPopupWindow.setHorizontalOffset((int) (-0.5*padding));
                //set width for frame
                listPopupWindow.setWidth(getPopupWindowWidth()+padding);

                // The selection is applied after show, once the popup list is in place.
                // getSingleSelection returns options.length when nothing is chosen, and the check
                // maps that to 0. For example, with 3 options and no selection it returns 3, so
                // row 0 is selected.
                listPopupWindow.show();

                // May be called with an invalid position, hence the check
                listPopupWindow.setSelection(getSingleSelection() < options.length ? getSingleSelection() : 0);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        buildTrianglePath();

        // The Paint object is reset before each use because drawBorder shares it and leaves it in
        // stroke style.
        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // arrow background
        paint.setColor(Color.WHITE);
        canvas.drawPath(trianglePath, paint);

        // arrow
        paint.setColor(arrowColor);
        // The arrow is painted over a white fill of the same path, so any transparency in
        // arrowColor blends with white rather than with the fill behind it.
        canvas.drawPath(trianglePath, paint);

        drawBorders(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so the width from the normal measure pass is kept, and only the height
        // is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is fixed to the body height
        setMeasuredDimension(getMeasuredWidth(), bodyHeight);
    }

    public void setInnerStrokeColor(int innerStrokeColor) {
        this.innerStrokeColor = innerStrokeColor;

        invalidate();
    }

    public void setOnItemClickListener(SelectionListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * In single mode the adapter is created and bound to listPopupWindow only once, then refreshed
     * with each new array. In multi mode the array is just stored, and showMultiSelectPopup builds
     * its adapter from it when the popup opens.
     */
    public void setOptions(String[] options) {
        this.options = options;

        // Single selection
        if (!multiSelect) {

            if (adapter == null) {
                adapter = new OptionAdapter(context,
                        com.ralrerix.android.resources.LayoutRes.dropdown_selector_option, options);
                listPopupWindow.setAdapter(adapter);
            }

            adapter.setItems(options);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the indices into the shared list, then moves the list popup to the first index, or to
     * 0 when that index is out of range or nothing is chosen. options must already be set, because
     * the bounds check reads its length.
     */
    public void setSelections(List<Integer> selectedIndices) {

        setCurrentSelections(selectedIndices);

        if (listPopupWindow != null) {
            listPopupWindow.setSelection(getSingleSelection() < options.length ? getSingleSelection() : 0);
        }
    }

    /**
     * Must run before createPopup and setOptions, because the mode set here decides which popup is
     * built and whether setOptions touches the list adapter.
     */
    public void setSelectorDef(MessageNode selectorDef) {
        this.selectorDef = selectorDef;
        this.multiSelect = selectorDef.isMulti();
    }

    public void setSelectorViewerInfo(SelectorController selectorViewerInfo) {
        this.selectorViewerInfo = selectorViewerInfo;

        setCurrentSelections(this.selectorViewerInfo.getSelectedIndices());
        setOptions(this.selectorViewerInfo.getSelectedNames());
    }

    public void setSpinnerArrowColor(int color) {
        this.arrowColor = color;

        invalidate();
    }

    public void setSpinnerTextBackgroundColor(int backgroundColor) {
        this.fillColor = backgroundColor;

        setBackgroundColor(fillColor);
        invalidate();
    }

    /**
     * Builds a right triangle in the bottom-right corner, inset by trianglePadding. The path runs
     * from the lower-left point up to the upper-right point, then down to the lower-right point.
     * With a 200x40 view, side 10 and padding 4, the points are (186,36), (196,26) and (196,36).
     */
    private void buildTrianglePath() {
        trianglePath = new Path();

        int triangleBaseXCoordinate = getWidth() - triangleWidth - trianglePadding;
        int triangleBaseYCoordinate = getHeight() - trianglePadding;

        trianglePath.moveTo(triangleBaseXCoordinate, triangleBaseYCoordinate);
        trianglePath.lineTo(triangleBaseXCoordinate + triangleWidth,
                triangleBaseYCoordinate - triangleHeight);
        trianglePath.lineTo(triangleBaseXCoordinate + triangleWidth, triangleBaseYCoordinate);
        trianglePath.close();
    }

    /**
     * Strokes a rectangle from innerStrokeWidth - 1 at the left and top to one pixel inside the
     * right and bottom edges. For a 2px stroke on a 200x40 view that is (1,1) to (199,39).
     */
    private void drawBorder(Canvas canvas, int color) {
        paint.reset();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(innerStrokeWidth);

        // Draw the border rectangle in the given color
        Rect rect = new Rect(innerStrokeWidth - 1, innerStrokeWidth - 1,
                getWidth() - 1, getHeight() - 1);
        canvas.drawRect(rect, paint);
    }

    /**
     * A stroke color of 0 turns the border off. Otherwise a white pass goes down first and the
     * stroke color is drawn over it in the same rectangle.
     */
    private void drawBorders(Canvas canvas) {
        if (innerStrokeColor != 0) {
            drawBorder(canvas, Color.WHITE);
            drawBorder(canvas, innerStrokeColor);
        }
    }

    /**
     * On a 1600px-wide tablet screen this gives 1200px; on a phone it is the screen width minus
     * roundDpToPx(20).
     */
    private int getMaxWidthForPopUpWindow(){
        int maxPxWidth = 0;
        int screenWidth =  getResources().getDisplayMetrics().widthPixels;

        // For tablet: screen width * 3/4
        if(MstrApplication.getInstance().isTablet()){
            maxPxWidth = 3*screenWidth/4;
        }
        // For phone: screen width with padding
        else {
            int padding = StyleUtils.roundDpToPx(20, context);
            maxPxWidth = screenWidth - padding;
        }

        return maxPxWidth;
    }

    /**
     * Width rule shared by both popups. A view narrower than roundDpToPx(150) gets that minimum
     * with no maximum check; a wider view is capped at getMaxWidthForPopUpWindow. For example, if
     * the minimum is 300px, a 100px view yields 300px.
     */
    private int getPopupWindowWidth() {
        int viewWidth = getWidth();
        int minPxWidth = StyleUtils.roundDpToPx(150, context);
        int maxPxWidth = getMaxWidthForPopUpWindow();

        if (viewWidth < minPxWidth) {
            return minPxWidth;
        }
        return Math.min(viewWidth, maxPxWidth);
    }

    private void loadColors() {
        innerStrokeColor = getResources().getColor(com.ralrerix.android.resources.ColorRes.dropdown_selector_body_inner_stroke_default_color);
        arrowColor = getResources().getColor(com.ralrerix.android.resources.ColorRes.dropdown_selector_body_triangle_default_color);
        fillColor = getResources().getColor(com.ralrerix.android.resources.ColorRes.dropdown_selector_body_default_fill_color);
    }

    private void loadDimensions() {
        trianglePadding = (int) getResources().getDimension(com.ralrerix.android.resources.DimenRes.dropdown_selector_triangle_padding_to_edge);
        triangleHeight = (int) getResources().getDimension(com.ralrerix.android.resources.DimenRes.dropdown_selector_triangle_length_of_side);
        triangleWidth = (int) getResources().getDimension(com.ralrerix.android.resources.DimenRes.dropdown_selector_triangle_length_of_side);

        innerStrokeWidth = (int) getResources().getDimension(com.ralrerix.android.resources.DimenRes.dropdown_selector_body_inner_stroke_width);

        bodyHeight = (int) getResources().getDimension(com.ralrerix.android.resources.DimenRes.dropdown_selector_body_height);
    }

    /**
     * Keeps the same list object and refills it, so code holding this reference sees the new
     * values. Entries are copied in order, with duplicates kept.
     */
    private void setCurrentSelections(List<Integer> selections) {
        if (this.selections == null) {
            this.selections = new ArrayList<>();
        }
        this.selections.clear();
        this.selections.addAll(selections);
    }

    private void setCurrentSelections(int[] selections) {
        setCurrentSelections(Arrays.asList(ArrayUtils.toObject(selections)));
    }

    /**
     * Checked, pressed and selected rows use the theme's primary color. The empty state set comes
     * last and matches every other case, using the theme's textColorPrimary or black if the theme
     * lacks it. The order matters because a ColorStateList uses the first entry that matches.
     */
    private ColorStateList getSelectionColorStateList() {
        int selectedColor = getResources().getColor(com.ralrerix.android.resources.ColorRes.color_primary_theme);
        int[] attrs = new int[] {android.R.attr.textColorPrimary};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        int unselectedColor = typedArray.getColor(0, Color.BLACK);
        typedArray.recycle();

        int[] colors = new int[] {selectedColor, selectedColor, selectedColor, unselectedColor};
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked},
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_selected},
                new int[] {}
        };

        return new ColorStateList(states, colors);
    }

    // SINGLE SELECTION

    private Integer getSingleSelection() {

        // Callers treat any returned value that is not below options.length as no selection.
        // options must be non-null whenever the list is empty.
        if (selections != null && !selections.isEmpty()) {
            return selections.get(0);
        }

        // Default to invalid value
        return options.length;
    }

    /**
     * Only the first entry is replaced and any later entries stay as they were. An empty list gets
     * the index appended.
     */
    private void setSingleSelection(Integer item) {
        if (selections == null) {
            selections  = new ArrayList<>();
        }
        if (selections.isEmpty()) {
            selections.add(item);
        }
        else {
            selections.set(0, item);
        }
    }

    /**
     * Each row from the base adapter is cast to CheckedTextView. A row is checked when its
     * position equals the single selection.
     */
    protected class OptionAdapter extends StringListAdapter {

        public OptionAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView itemView = (CheckedTextView)super.getView(position, convertView, parent);
            itemView.setChecked(getSingleSelection() == position);

            itemView.setTextColor(getSelectionColorStateList());

            return itemView;
        }
    }

    // MULTI SELECTION

    private void createMultiSelectPopup() {
        multiSelectPopupWindow = new PopupWindow(context);
        View contentView = LayoutInflater.from(context).inflate(com.ralrerix.android.resources.LayoutRes.dropdown_multi_select_layout, null);
        multiSelectPopupWindow.setContentView(contentView);
        multiSelectPopupWindow.setOutsideTouchable(true);
        multiSelectPopupWindow.setFocusable(true);
        multiSelectPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        multiSelectPopupWindow.setElevation(StyleUtils.dpToPxValue(4f, context));

        IconFontTextView doneButton = (IconFontTextView) multiSelectPopupWindow.getContentView().findViewById(com.ralrerix.android.resources.ViewIds.dropdown_layout_done_button);
        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playSoundEffect(SoundEffectConstants.CLICK);
                // multiSelectAdapter is assigned only in showMultiSelectPopup, so this read
                // depends on the popup having been shown. The chosen indices are stored, passed to
                // onSelectionsChanged and the popup is closed.
                List<Integer> selections = multiSelectAdapter.getSelectedIndices();
                setCurrentSelections(selections);

                if (itemClickListener != null) {
                    itemClickListener.onSelectionsChanged(selections);
                }
                if (multiSelectPopupWindow.isShowing()) {
                    multiSelectPopupWindow.dismiss();
                }

            }
        });
    }

    private void createSingleSelectPopup() {
        // The popup is anchored to this view and is modal. A row click stores the position as the
        // single selection, reports it through onOptionSelected, then closes the popup. The
        // adapter is attached later, in setOptions.
        listPopupWindow = new ListPopupWindow(context);
        listPopupWindow.setAnchorView(this);
        listPopupWindow.setModal(true);
        listPopupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playSoundEffect(SoundEffectConstants.CLICK);
                // When the row view is null, only the accessibility event is skipped; the
                // selection still goes through.
                if(view != null) {
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                }
                setSingleSelection(position);
                if (itemClickListener != null) {
                    itemClickListener.onOptionSelected(position);
                }
                if (listPopupWindow.isShowing()) {
                    listPopupWindow.dismiss();
                }

            }
        });
    }

    /**
     * Call after setSelectorDef. Calling again replaces the earlier popup object.
     */
    public void createPopup() {
        if (multiSelect) {
            createMultiSelectPopup();
        }
        else {
            createSingleSelectPopup();
        }
    }

    public ListPopupWindow getListPopupWindow() {
        return listPopupWindow;
    }

    public PopupWindow getMultiSelectPopupWindow() {
        return multiSelectPopupWindow;
    }

    public StringListAdapter getAdapter() {
        return adapter;
    }

    private void showMultiSelectPopup() {
        if (!multiSelectPopupWindow.isShowing() && options.length > 0) {
            multiSelectPopupWindow.setWidth(getPopupWindowWidth());
            // Estimated popup height is one row per option plus one extra row, plus
            // ScreenUtils.dpToPx(1). With 5 options and 48px rows that is 6*48 = 288px plus that
            // amount.
            float popupheight = (options.length + 1 ) * context.getResources().getDimension(com.ralrerix.android.resources.DimenRes.dropdown_selector_item_height)  + ScreenUtils.dpToPx(1);
            Rect anchorViewCoordinateRect = new Rect();
            this.getGlobalVisibleRect(anchorViewCoordinateRect);
            // The context must be a DocumentViewerActivity for this cast. The gap between screen
            // height and content-view height is treated as the status bar height. Both free-space
            // values are measured from the anchor's on-screen rectangle.
            int totalHeight = ((DocumentViewerActivity) context).findViewById(android.R.id.content).getHeight();
            int screenHeight = ScreenUtils.getScreenHeight();
            int statusBarHeight = screenHeight - totalHeight;
            int freeSpaceAboveAnchor = anchorViewCoordinateRect.top - statusBarHeight;
            int anchorBottomOffset = anchorViewCoordinateRect.bottom - statusBarHeight;
            int freeSpaceBelowAnchor = screenHeight - anchorViewCoordinateRect.bottom;
            // When there is more room above the anchor, the popup opens upward. A tie or more room
            // below opens it downward at its natural height.
            if(freeSpaceAboveAnchor > freeSpaceBelowAnchor){
                if(popupheight < freeSpaceAboveAnchor){
                    multiSelectPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The y offset moves the popup from below the anchor to just above it. Anchor
                    // top 800, bottom 850 and popup height 290 give 800 - 850 - 290 = -340.
                    multiSelectPopupWindow.showAsDropDown(this, 0, anchorViewCoordinateRect.top - anchorViewCoordinateRect.bottom - (int) popupheight);
                }else{

                    // If the popup doesn't fit above, its height is capped to the free space above
                    // and it is shifted up by the anchor's bottom minus the status bar height.
                    multiSelectPopupWindow.setHeight(freeSpaceAboveAnchor);
                    multiSelectPopupWindow.showAsDropDown(this, 0, -anchorBottomOffset);
                }

            }else{
                multiSelectPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                multiSelectPopupWindow.showAsDropDown(this);
            }

            if (multiSelectAdapter != null) {
                multiSelectAdapter = null;
            }

            // A fresh adapter is built on each opening from the current options, the shared
            // selections list and the show-all flag. Changes from setOptions or setSelections
            // therefore appear the next time the popup opens.
            multiSelectAdapter = new MultiSelectAdapter(context, multiSelectPopupWindow, options, this.selections, selectorDef.isShowAll());

            RecyclerView list = (RecyclerView) multiSelectPopupWindow.getContentView().findViewById(com.ralrerix.android.resources.ViewIds.dropdown_layout_recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            list.setLayoutManager(linearLayoutManager);
            list.setAdapter(multiSelectAdapter);

            // Scroll to first selected item
            if (selections != null && !selections.isEmpty()) {
                linearLayoutManager.scrollToPositionWithOffset(selections.get(0), 0);
            }
        }
    }

}
