/*
 * Shows a multi-select option picker in one of three forms: a single action button, a scrolling
 * multi-column table of checkable cells, or a ListView of checked rows. createContentView resets
 * the selected, locked and hidden index sets and builds the form that selectorDef asks for. A tap
 * on a row or cell goes through updateSelection on those shared sets, then refreshSelection,
 * serializeSelection and dispatchPopupAnchor. In button mode, the click on the container may first
 * check privileges and ask for confirmation, then hands the report model to the manipulation
 * delegate. refreshViewer and resetOptions restyle or rebind the existing content, and rebuild it
 * when its type no longer matches the mode.
 */
package com.ralrerix.android.ui.view.selector;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrerix.android.share.ColorUtils;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.infrastructure.PrivilegeChecker;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.adapter.StringListAdapter;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.ui.controller.datainput.InputControlUtils;
import com.ralrerix.android.ui.fragment.ErrorDialogFragment;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Also acts as the listener of its own confirmation dialog: onConfirm applies the selection and
 * onCancel does nothing.
 */
public class MultiSelectorView extends SelectorViewerBase implements ErrorDialogFragment.ErrorDialogListener {

    /**
     * Indices excluded from display; passed to updateSelection and applyCheckedStates together
     * with the other two sets.
     */
    private Set<Integer> hiddenIndices;

    /**
     * Indices that cannot be toggled; always passed to updateSelection next to selectedIndices and
     * hiddenIndices.
     */
    private Set<Integer> lockedIndices;

    /**
     * Currently selected option indices, kept ordered by the TreeSet. It may contain the
     * all-option index, which styleItem treats as checking every cell and
     * getCurrentSelectionNumber counts as no selection when alone.
     */
    private Set<Integer> selectedIndices;

    /**
     * Set only in list mode by setupContentforListView; it stays unset in table and button modes,
     * so only the list paths may use it.
     */
    private ItemAdapter itemAdapter;

    /**
     * Number of table columns, recomputed from the format width before each table build or restyle
     * and read by styleItem for cell layout.
     */
    int columnCount;

    /**
     * Returns 0 in this class, so selected backgrounds and the ripple color are fully transparent
     * unless a subclass overrides this.
     */
    protected int getBackgroundSelectedColor() {
        return 0;
    }

    protected int getBackgroundUnselectedColor() {
        // Uses the geometry's fill color when one is set, otherwise the blank-fill color.
        int unSelectedColor = getUnSelectedColorForBlankFill();
        return hasFillColor() ? StyleUtils.readColor(context, this.selectorDef.getFormat(),
                "FillColor") : unSelectedColor;
    }

    /**
     * Text color at 30% opacity, the same tint styleDivider gives the table dividers, so list and
     * table separators match.
     */
    private int getDividerColor() {
        return ColorUtils.withAlpha(getTextColor(), .30f);
    }

    protected Drawable getSelectedBackground() {
        return new ColorDrawable(this.getBackgroundSelectedColor());
    }

    /**
     * ColorStateList takes the first state set that matches, so checked, pressed and selected all
     * map to colors[0], and the empty set in last place catches every other state with colors[1].
     * With the base getTextSelectedColorAndUnselectedColor both entries are 0.
     */
    private ColorStateList getSelectionColorStateList() {
        int[] colors = this.getTextSelectedColorAndUnselectedColor();
        int selectedColor = colors[0];
        int[] defaultColor = {selectedColor, selectedColor, selectedColor, colors[1]};
        int[][] states = new int[4][];
        states[0] = new int[]{
                android.R.attr.state_checked
        };
        states[1] = new int[]{
                android.R.attr.state_pressed
        };
        states[2] = new int[]{
                android.R.attr.state_selected
        };
        states[3] = new int[0];
        return new ColorStateList(states, defaultColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected Drawable getSelectionDrawable() {
        // Order matters: StateListDrawable also picks the first matching entry, so the empty
        // catch-all state must be added last or it would hide the checked and selected
        // backgrounds.
        StateListDrawable stateDrawable = new StateListDrawable();
        int bgColorSelected = this.getBackgroundSelectedColor();
        int bgColorUnselected = this.getBackgroundUnselectedColor();
        Drawable drawableSelected = this.getSelectedBackground();
        Drawable drawableUnselected = this.getUnselectedBackground();
        // The pressed state is only added without ripple support,
        // or when the unselected color is transparent.
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, drawableSelected);
        // When ripple is available and the unselected color is not transparent, no pressed entry
        // is added and the ripple alone shows the press.
        if (!ScreenUtils.isRippleSupported() || bgColorUnselected == 0) {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, drawableSelected);
        }
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, drawableSelected);
        stateDrawable.addState(new int[0], drawableUnselected);
        if (ScreenUtils.isRippleSupported()) {
            // Ripple with the selected color, using the state-based list as content
            ColorStateList colors =
                    ColorStateList.valueOf(bgColorSelected);
            // The null mask lets the ripple spread over the whole bounds of the state-list
            // content.
            return new RippleDrawable(colors, stateDrawable, null);
        }
        return stateDrawable;
    }

    protected Drawable getUnselectedBackground() {
        return new ColorDrawable(this.getBackgroundUnselectedColor());
    }

    /**
     * The selection is collected before the table or list is built so styleItem sees the current
     * checked state when the first cells are made. Button mode skips this because a button has no
     * per-option state.
     */
    private View createOptionsView() {
        boolean showPulldown = this.selectorDef.isMultiColumn();
        if (this.selectorDef.isButtonMode()) {
            return this.createButton();
        } else {
            ViewGroup result;
            if (showPulldown) {
                // The format width is in dp and is turned into pixels before computeRemainingWidth
                // derives the column count from it, the options and the constant 5.
                int totalWidth = StyleUtils.roundDpToPxScaledInt(this.selectorDef.getFormat()
                        .getWidth(), this.viewerController);
                this.columnCount = this.computeRemainingWidth(totalWidth, getOptions(), 5);
                this.collectSelectedIndexes(this.selectedIndices);
                result = new TableAdapter(this.context, this.getOptions());
            } else {
                this.collectSelectedIndexes(this.selectedIndices);
                ListView lv = new ListView(this.context);

                result = lv;
                // Same divider tint as the table mode, with the height taken from the shared
                // divider-width dimension.
                lv.setDivider(new ColorDrawable(this.getDividerColor()));
                int height = (int) getResources().getDimension(
                        DimenRes.statebutton_selector_divider_width);
                lv.setDividerHeight(height);

                this.setupContentforListView(lv);
            }
            return result;
        }
    }

    /**
     * Sends the report model to the delegate. When the node's bounds carry action type 4 this
     * happens at once. Otherwise there must be target keys and their panels must all be loaded, or
     * nothing happens.
     */
    private void applySelection() {
        BaseNode node = this.reportModel;
        // This checks the action type on the report model's bounds, not selectorDef.getActionType,
        // which the button click and the dialog use.
        if (((MessageNode) node.getBounds()).getActionType() == 4) {
            this.manipulationDelegate.onSelectionStart(this.reportModel);
        } else {
            List pendingItems =
                    this.selectorDef.getTargetKeys();
            if (pendingItems.isEmpty()) {
                return;
            }
            // verifyPanelsLoaded gets its own copy of the target keys rather than the list from
            // selectorDef.
            List panelNames =
                    new ArrayList(pendingItems);
            boolean ready =
                    InputControlUtils.verifyPanelsLoaded(
                            this.viewerController.getCommander().getViewHost().getPanelContainer(),
                            panelNames, true);
            if (!ready) {
                return;
            }
            BaseNode filterNode = this.reportModel;
            // Bit 8 of the subsequent action starts the performance monitor before the delegate
            // runs. For example 12 & 8 == 8 starts it, while 4 & 8 == 0 does not.
            if (filterNode != null && filterNode.getBounds() instanceof MessageNode &&
                    (((MessageNode) this.reportModel.getBounds()).getSubsequentAction() & 8) == 8) {
                PerformanceMonitor.getInstance().start();
            }
            this.manipulationDelegate.onSelectionStart(this.reportModel);
        }
    }

    private void showConfirmationDialog() {
        ErrorDialogFragment confirmDialog = new ErrorDialogFragment();
        confirmDialog.setListener(this);
        String message = "";
        // Action type 8 gets the submit text and 4 the discard text. Any other type shows the
        // dialog with an empty message.
        if (this.selectorDef.getActionType() == 8) {
            message = this.context.getString(StringResourceIds.SUBMIT_CONFIRMATION);
        } else if (this.selectorDef.getActionType() == 4) {
            message = this.context.getString(StringResourceIds.DISCARD_CONFIRMATION);
        }
        confirmDialog.setMessage(message);
        // The delegate is cast to SelectorController to reach the hosting activity's fragment
        // manager. The answer comes back through onConfirm or onCancel.
        confirmDialog.show(((SelectorController) this.manipulationDelegate).getCommander().getActivity()
                .getSupportFragmentManager(), "");
    }

    private void setupContentforListView(ListView lv) {
        this.itemAdapter = new ItemAdapter(this.context, LayoutRes.checkedtextview_item, this.getOptions());
        this.itemAdapter.setSelectionListener(this.selectorDef);

        // A row tap toggles its position through updateSelection. The UI work runs only if the
        // selection changed or a popup anchor is in use.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                boolean changed =
                        MultiSelectorView.this.updateSelection(MultiSelectorView.this.selectedIndices,
                                MultiSelectorView.this.lockedIndices, MultiSelectorView.this.hiddenIndices,
                                position);
                if (MultiSelectorView.this.usePopupAnchor || changed) {
                    MultiSelectorView.this.refreshSelection();
                    String displaySelectionText =
                            MultiSelectorView.this.serializeSelection(MultiSelectorView.this.selectedIndices);
                    // Rebinding makes getView call styleItem again, so every row's checked and
                    // strike-through state follows the new selection.
                    MultiSelectorView.this.itemAdapter.notifyDataSetChanged();
                    MultiSelectorView.this.dispatchPopupAnchor(
                            MultiSelectorView.this.selectorDef, displaySelectionText, v);
                }
            }
        });
        lv.setAdapter(this.itemAdapter);
    }

    @Override
    protected void initView() {
        super.initView();
        // Without a model, only the base initialisation runs.
        if (this.viewerController.getModel() == null) {
            return;
        }
        if (this.selectorDef.isButtonMode()) {
            // The button's own background is stripped: a BorderDrawable keeps its border but loses
            // its inner fill, and any other background is removed. The pressed and checked
            // feedback then comes from the container's selection drawable.
            Drawable background = this.contentView.getBackground();
            if (background != null) {
                if (background instanceof BorderDrawable) {
                    ((BorderDrawable) background).setInnerDrawable(null);
                } else {
                    background = null;
                }
                this.contentView.setBackgroundDrawable(background);
            }
            setBackgroundDrawable(getSelectionDrawable());
            setClickable(true);
            StyleUtils.applyClipping(this);
            // Let touches on this container reach the button's hit area
            post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    Button button = (Button) MultiSelectorView.this.contentView;
                    button.getHitRect(rect);
                    MultiSelectorView.this.setTouchDelegate(new TouchDelegate(rect, button));
                }
            });
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectorViewerBase base = MultiSelectorView.this;
                    // Clicks are ignored until a manipulation delegate is present.
                    if (base.manipulationDelegate == null) {
                        return;
                    }
                    // Submit actions (type 8) stop here if the privilege checker shows its
                    // no-privilege dialog for the data source.
                    if (base.selectorDef.getActionType() == 8) {
                        Project project = MultiSelectorView.this.getSelectorViewerController().getCommander()
                                .getDossierFragment().getDataSource();
                        if (PrivilegeChecker.getInstance().showNoPrivilegeDialogIfNeeded(MultiSelectorView.this.getContext(), project)) {
                            return;
                        }
                    }
                    if (MultiSelectorView.this.selectorDef.needsConfirmation()) {
                        MultiSelectorView.this.showConfirmationDialog();
                    } else {
                        MultiSelectorView.this.applySelection();
                    }
                }
            });
        }
    }

    // Returns the number of selected items and the all-option flag.
    @Override
    public int[] getCurrentSelectionInfo() {
        // Starts from instanceCount and switches to defaultSelectionMode only when show-all is on
        // and the all index is among the selections.
        int allOptionMask = SelectorViewerBase.instanceCount;
        if (this.selectorDef.isShowAll() && this.selectedIndices.contains(this.getAllIndex())) {
            allOptionMask = SelectorViewerBase.defaultSelectionMode;
        }
        return new int[]{this.getCurrentSelectionNumber(), allOptionMask};
    }

    @Override
    public int getCurrentSelectionNumber() {
        int currentSelectionNumber = 0;
        if (this.selectedIndices != null) {
            // Example: with 5 options, a selection of {5} returns 0, while {0, 5} returns 2,
            // because the all index counts as one item when other items are selected too.
            if (this.selectedIndices.size() == 1 &&
                    this.selectedIndices.contains(this.getOptions().length)) {
                // only the SELECTALL index is selected, counted as no selection
                currentSelectionNumber = 0;
            } else {
                currentSelectionNumber = this.selectedIndices.size();
            }
        }
        return currentSelectionNumber;
    }

    protected String getDisplayText() {
        // A non-empty parent key is always used as the label. Outside button mode it is returned
        // even when empty.
        String displayText = this.selectorDef.getParentKey();
        if (!this.selectorDef.isButtonMode() || !this.selectorDef.getParentKey().isEmpty()) {
            return displayText;
        }
        // A button with an empty parent key gets a default label by action type: 4 discard, 8
        // submit, 16 recalculate. Other types keep the empty key.
        if (this.selectorDef.getActionType() == 4) {
            displayText = this.getResources().getString(StringResourceIds.DISCARD);
        } else if (this.selectorDef.getActionType() == 8) {
            displayText =
                    this.getResources().getString(StringResourceIds.SUBMIT_DEFAULT);
        } else if (this.selectorDef.getActionType() == 16) {
            displayText =
                    this.getResources().getString(StringResourceIds.RECALCULATE_DEFAULT);
        }

        return displayText;
    }

    /**
     * Returns {0, 0} here, so the text color list is transparent for every state unless a subclass
     * overrides this.
     */
    protected int[] getTextSelectedColorAndUnselectedColor() {
        return new int[2];
    }

    protected int getUnSelectedColorForBlankFill() {
        return 0;
    }

    public MultiSelectorView(Context context, SelectorController selectorController) {
        super(context, selectorController);
    }

    @Override
    protected View createContentView() {
        // All three index sets start empty on every content creation. createOptionsView alone
        // does not reset them.
        this.selectedIndices = new TreeSet<Integer>();
        this.lockedIndices = new TreeSet<Integer>();
        this.hiddenIndices = new TreeSet<Integer>();
        return this.createOptionsView();
    }

    /**
     * The fill color counts only when the property exists and its long value is above zero.
     */
    protected boolean hasFillColor() {
        return this.selectorDef.getFormat().hasProperty("FillColor") &&
                this.selectorDef.getFormat().getLongProperty("FillColor") > 0;
    }

    protected boolean hasSelectedValue() {
        // A selection color of -1 means no selection color is set.
        return this.selectorDef.getSelectionColor() != -1;
    }

    Button createButton() {
        Button button = new Button(this.context);
        // initView casts contentView back to Button for the touch delegate, so this button must
        // remain the content view in button mode.
        button.setId(0);
        button.setText(this.getDisplayText());
        button.setSingleLine();
        // The button takes no clicks itself. The click listener set on this container in initView
        // handles them.
        button.setClickable(false);
        StyleUtils.applyButtonStyle(this.viewerController,
                this.selectorDef.getFormat(), button);
        return button;
    }

    /**
     * Dividers are one divider-width wide and fill the row height, tinted with the text color at
     * 30% opacity.
     */
    private void styleDivider(View divider) {
        int w = (int) this.getResources()
                .getDimension(DimenRes.statebutton_selector_divider_width);
        divider.setBackgroundColor(ColorUtils.withAlpha(this.getTextColor(), .30f));
        divider.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Restyles the existing content when its type matches the current mode and rebuilds it
     * otherwise. The base refresh runs last in every case.
     */
    @Override
    public void refreshViewer() {
        boolean showPulldown = this.selectorDef.isMultiColumn();
        if (this.selectorDef.isButtonMode()) {
            Button button = (Button) this.contentView;
            StyleUtils.applyButtonStyle(this.viewerController,
                    this.selectorDef.getFormat(), button);
        } else if (this.contentView != null) {
            if (showPulldown) {
                // In-place restyling needs the table already built inside the horizontal scroll
                // view. Any other content is replaced by a fresh createOptionsView.
                if (this.contentView instanceof HorizontalScrollView) {
                    ViewGroup scrollView = (ViewGroup) this.contentView;
                    // the table is the scroll view's first child
                    LinearLayout table = (LinearLayout) scrollView.getChildAt(0);
                    // Apply style to each cell.
                    if (scrollView != null) {
                        int totalWidth = StyleUtils.roundDpToPxScaledInt(this.selectorDef
                                .getFormat().getWidth(), this.viewerController);
                        this.columnCount = this.computeRemainingWidth(totalWidth, getOptions(), 5);
                        // Table children alternate cell, divider, cell, so even children are cells
                        // for option i / 2. For example, child 4 is option 2 and child 5 is the
                        // divider after it.
                        for (int i = 0; i < table.getChildCount(); i++) {
                            if (i % 2 == 0) {
                                CheckedTextView ctv =
                                        (CheckedTextView) table.getChildAt(i);
                                StyleUtils.applyTextStyleWithFlags(this.viewerController,
                                        this.selectorDef.getFormat(), ctv, 0);
                                this.applyTextColor(ctv);
                                this.styleItem(ctv, i / 2, true);
                            } else {
                                View divider = table.getChildAt(i);
                                this.styleDivider(divider);
                            }
                        }
                    }
                } else {
                    this.setContentView(this.createOptionsView());
                }
            } else {
                // List mode only needs a rebind when the ListView already exists; otherwise the
                // view is built again.
                if (this.contentView instanceof ListView) {
                    // Rebind the list rows and redraw the list view.
                    this.itemAdapter.notifyDataSetChanged();
                    this.invalidate();
                } else {
                    this.setContentView(this.createOptionsView());
                }
            }
        }
        super.refreshViewer();
    }

    /**
     * Gives a cell or row its selection background, single-line ellipsized text, checked state,
     * size and strike-through. The same method serves both the table and the list.
     */
    private void styleItem(CheckedTextView ctv, int index, boolean showPulldown) {
        ctv.setBackgroundDrawable(this.getSelectionDrawable());
        ctv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        ctv.setSingleLine();

        boolean checked = false;
        // With show-all on, a selected all index checks every option. Otherwise only the option's
        // own index counts.
        if (this.selectorDef.isShowAll()) {
            if (this.selectedIndices.contains(index) || this.selectedIndices.contains(this.getAllIndex())) {
                checked = true;
            } else {
                checked = false;
            }
        } else {
            checked = this.selectedIndices.contains(index);
        }

        ctv.setChecked(checked);
        // Table cells take column layout params from the index, columnCount and divider width.
        // List rows only get a fixed height when createItemLayoutParams yields one above zero.
        if (showPulldown) {
            ctv.setLayoutParams(
                    this.computeColumnLayoutParams(
                            index,
                            this.columnCount,
                            (int) this.getResources()
                                    .getDimension(DimenRes.statebutton_selector_divider_width)));
        } else {
            AbsListView.LayoutParams params = this.createItemLayoutParams(index);
            int height = params != null ? params.height : 0;
            if (height > 0) {
                ctv.setHeight(height);
            }
        }
        // Strike-through is applied from the same checked value, so it always agrees with the
        // check mark.
        this.setStrikeThrough(ctv, checked);
    }

    /**
     * Binds option strings to checked-text rows for the list mode. Each bind restyles the row from
     * the current selection.
     */
    private class ItemAdapter extends StringListAdapter {
        ItemAdapter(Context context, int col, String[] options) {
            super(context, col, options);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Reuses the recycled row when there is one. Inflating with attach set to false leaves
            // adding the row to the ListView.
            if (v == null) {
                v = ((Activity) this.context).getLayoutInflater()
                        .inflate(LayoutRes.checkedtextview_item, parent, false);
            }
            CheckedTextView ctv = (CheckedTextView) v;
            ctv.setText(this.getItem(position));
            // List rows are tagged with their plain position, unlike table cells, which are tagged
            // with twice the index.
            ctv.setTag(position);
            StyleUtils.applyTextStyleWithFlags(MultiSelectorView.this.viewerController,
                    MultiSelectorView.this.selectorDef.getFormat(), ctv, 0);
            MultiSelectorView.this.applyTextColor(ctv);
            MultiSelectorView.this.styleItem(ctv, position, false);
            return v;
        }
    }

    /**
     * Multi-column form that fills a table lazily in index ranges and handles cell taps itself.
     */
    private class TableAdapter extends LazyScrollView {
        public TableAdapter(Context context, String[] options) {
            super(context, options);
        }

        @Override
        public void setOptions(String[] options) {
            // The selection is re-collected before the base class rebuilds, so newly added cells
            // are styled with the current checked state.
            MultiSelectorView.this.collectSelectedIndexes(MultiSelectorView.this.selectedIndices);
            super.setOptions(options);
        }

        @Override
        protected void addItemsRange(int startIndex, int endIndex, final LinearLayout table) {
            // totalCount marks the last option, the only one with no divider after it.
            int lastIndex = this.totalCount;
            for (int i = startIndex; i < endIndex; i++) {
                CheckedTextView ctv = new CheckedTextView(this.context);
                ctv.setText(this.options[i]);
                // The cell tag is 2i and its divider's tag is 2i + 1, the same even/odd layout
                // refreshViewer reads. For example, option 3 gets tag 6 and its divider 7, and a
                // tap decodes 6 back to option 3.
                ctv.setTag(i * 2);

                StyleUtils.applyTextStyleWithFlags(MultiSelectorView.this.viewerController,
                        MultiSelectorView.this.selectorDef.getFormat(), ctv, 0);
                MultiSelectorView.this.styleItem(ctv, i, true);
                MultiSelectorView.this.applyTextColor(ctv);

                final View divider = new View(this.context);
                divider.setTag(((i * 2) + 1));
                MultiSelectorView.this.styleDivider(divider);
                ctv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (Integer) v.getTag();
                        // Odd tags belong to dividers, so they are ignored.
                        if (index % 2 != 0) {
                            return;
                        }
                        boolean changed =
                                MultiSelectorView.this.updateSelection(MultiSelectorView.this.selectedIndices,
                                        MultiSelectorView.this.lockedIndices, MultiSelectorView.this.hiddenIndices,
                                        index / 2);
                        // Checked states are pushed to every table cell right away, even when the
                        // selection did not change.
                        MultiSelectorView.this.applyCheckedStates(table,
                                MultiSelectorView.this.lockedIndices, MultiSelectorView.this.hiddenIndices);
                        if (MultiSelectorView.this.usePopupAnchor || changed) {
                            MultiSelectorView.this.refreshSelection();
                            String text =
                                    MultiSelectorView.this.serializeSelection(MultiSelectorView.this.selectedIndices);
                            MultiSelectorView.this.dispatchPopupAnchor(MultiSelectorView.this.selectorDef, text, v);
                        }
                    }
                });
                table.addView(ctv);
                if (i != lastIndex - 1) {
                    // Add Divider after each entry unless it's the last one
                    table.addView(divider);
                }
            }
        }
    }

    @Override
    public void onConfirm() {
        // The confirmed action is applied only when a delegate is still present.
        if (this.manipulationDelegate != null) {
            this.applySelection();
        }
    }

    @Override
    public void onCancel() {
    }

    private void applyTextColor(CheckedTextView ctv) {
        ctv.setTextColor(this.getSelectionColorStateList());
    }

    @Override
    public void resetOptions(HashMap<String,Object> map) {
        boolean showPulldown = this.selectorDef.isMultiColumn();
        super.resetOptions(map);

        // The base class has already taken the new options by this point.
        if (this.selectorDef.isButtonMode()) {
            // Button selectors have no option list to update.
            return;
        }

        if (showPulldown) {
            int totalWidth = StyleUtils.roundDpToPxScaledInt(this.selectorDef.getFormat()
                    .getWidth(), this.viewerController);
            // Columns are recomputed for the new option set before the table is rebuilt;
            // setOptions also re-collects the selection.
            this.columnCount = this.computeRemainingWidth(totalWidth, getOptions(), 5);
            ((TableAdapter) this.contentView).setOptions(this.getOptions());
            this.invalidate();
        } else {
            // The adapter is always cleared first. A null or empty option array leaves the list
            // empty, and the selection is collected again after the rebind.
            this.itemAdapter.clear();
            if (this.options != null && this.options.length > 0) {
                this.itemAdapter.setItems(this.options);
            }
            this.itemAdapter.notifyDataSetChanged();

            this.collectSelectedIndexes(this.selectedIndices);
        }
    }
}
