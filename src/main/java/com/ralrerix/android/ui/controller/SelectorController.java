/*
 * Drives one selector control in a document view: it picks a selector view class from the control
 * style number, sizes it, places it with an optional header in the layout, and turns user picks
 * into queued manipulations. User choices arrive through submitSelection, which maps index strings
 * to elements through applySelectionIndices and queues a SelectorLoadTask. onSelectionStart sets
 * pendingSubmit, and submitPendingSelection then queues a SubmitTransactionAction either at once
 * or after the offline transaction queue calls onTransactionFinish. The controller registers with
 * the offline queue in its constructor and unregisters in invalidateLayout. onPause builds the
 * view that onAttach measures; until that view exists and data is loaded, onAttach only derives a
 * provisional size from defaultRect.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.utils.toast.SafeToast;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.filter.model.TableNode;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.manipulation.SelectorLoadTask;
import com.ralrerix.android.ui.manipulation.SubmitTransactionAction;
import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.ui.view.ScrollingPanelLayout;
import com.ralrerix.android.ui.view.selector.CalendarSelector;
import com.ralrerix.android.ui.view.selector.ButtonBarSelector;
import com.ralrerix.android.ui.view.selector.CheckBoxSelector;
import com.ralrerix.android.ui.view.selector.DropDownSpinnerSelector;
import com.ralrerix.android.ui.view.selector.LinkBarSelector;
import com.ralrerix.android.ui.view.selector.ListBoxSelector;
import com.ralrerix.android.ui.view.selector.MetricConditionSelector;
import com.ralrerix.android.ui.view.selector.MetricSliderSelectorViewer;
import com.ralrerix.android.ui.view.selector.RadioSelectorView;
import com.ralrerix.android.ui.view.selector.SearchSelectorView;
import com.ralrerix.android.ui.view.selector.SelectorViewerBase;
import com.ralrerix.android.ui.view.selector.SliderSelector;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectorController extends ControllerNode implements Commander.ResultListener,
        OfflineTransactionQueue.TransactionListener {
    /**
     * Built by createSelectorForType in onPause; null before that, or when the control style has
     * no matching class, so each use below checks it first.
     */
    SelectorViewerBase selectorView;
    /**
     * The controlled model cast to TableNode; its getBounds() supplies selectorProperties, and
     * getKeys reassigns both fields from model.
     */
    TableNode selectorModel;
    MessageNode selectorProperties;
    /**
     * Snapshot of the current elements, taken by applySelectionIndices just before they are
     * replaced.
     */
    List<Element2> previousSelection = new ArrayList<Element2>();
    /**
     * Set by onSelectionStart and cleared only when submitPendingSelection actually queues the
     * submit, so a submit that was held back can be retried from onTransactionFinish.
     */
    private boolean pendingSubmit = false;
    Context context;

    /**
     * Set by openSelector while data is not loaded; onConfigChanged consumes it once.
     */
    boolean popupShown = false;
    /**
     * Static, so it is shared by every controller: when true, indices come from the model's spans
     * and headers instead of from matching element lists.
     */
    public static boolean useNativeSelection = true;

    /**
     * Created in the constructor only when hasHeader() is true there; otherwise it stays null.
     */
    ControlViewBuilder header;

    /**
     * The casts throw ClassCastException if the model is not a TableNode or its bounds are not a
     * MessageNode, and context comes from the commander's activity.
     */
    SelectorController(Commander commander, BaseNode model) {
        super(commander, model);
        selectorModel = (TableNode) model;
        selectorProperties = (MessageNode) selectorModel.getBounds();
        context = getCommander().getActivity();

        if (hasHeader()) {
            header = new ControlViewBuilder(model, this);
        }

        reportSelectorType();
        // Paired with the removal in invalidateLayout; until then the queue singleton holds this
        // controller and calls onTransactionStart and onTransactionFinish on it.
        OfflineTransactionQueue.getInstance().addTransactionListener(this);
    }

    private void reportSelectorType() {
        // Fatal (docked) selectors are not reported. Level 11 and unknown levels are reported as
        // "none".
        if (isDocked() || getCommander() == null) return;

        // Uses the same style codes as createSelectorForType; for example, 5 gives "Button Bar"
        // here and a ButtonBarSelector there.
        String fieldValue = "none";
        switch (selectorProperties.getControlStyle()) {

            case 0:
                fieldValue = "Drop down";
                break;
            case 1:
                fieldValue = "Slider";
                break;
            case 2:
                fieldValue = "List Box";
                break;
            case 3:
                fieldValue = "Radio Button";
                break;
            case 4:
                fieldValue = "Check Box";
                break;
            case 5:
                fieldValue = "Button Bar";
                break;
            case 6:
                fieldValue = "Link Bar";
                break;
            case 7:
                fieldValue = "Metric Slider";
                break;
            case 8:
                fieldValue = "Metric Qualification";
                break;
            case 9:
                fieldValue = "Search Box";
                break;
        }

        String name = selectorModel.getLayoutKey();
        String key = selectorModel.getKey();
        String action = "Stand Alone Selector";
        // trackEvent is the fallback, used when logUsage returns false.
        if (!getCommander().logUsage(name, key, action, null, fieldValue)) {
            Commander.trackEvent(name, key, action, null, fieldValue, 1L, false);
        }
    }

    /**
     * Only the drop-down style (0) owns popups, so only then is the view cast to
     * DropDownSpinnerSelector; each popup is closed only if it is showing.
     */
    private void dismissPopups() {
        if (selectorProperties.getControlStyle() == 0) {
            DropDownSpinnerSelector selector = (DropDownSpinnerSelector) selectorView;
            if (null != selector) {
                ListPopupWindow popupWindow = selector.getListPopUpWindow();
                if (null != popupWindow && popupWindow.isShowing())
                    popupWindow.dismiss();

                PopupWindow multiSelectPopUpWindow = selector.getMultiSelectPopUpWindow();

                if (null != multiSelectPopUpWindow && multiSelectPopUpWindow.isShowing()) {
                    multiSelectPopUpWindow.dismiss();
                }
            }
        }
    }

    /**
     * Refreshes the header and applies its scaled height.
     */
    private void resizeHeader() {
        if (hasHeader()) {
            header.refreshView();
            View headerView = header.getView();
            ViewGroup.LayoutParams headerLayoutParams = headerView.getLayoutParams();
            // The header height is a scaled dp value; it is rounded to pixels and written into the
            // header's layout params.
            int titleHeight = StyleUtils.roundDpToPxInt(header.getScaledHeight(), context);
            // New params are LinearLayout params because onPause adds the header to the selector
            // view with LinearLayout params.
            if (headerLayoutParams == null) {
                headerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
            }
            headerLayoutParams.height = titleHeight;
            headerView.setLayoutParams(headerLayoutParams);
        }
    }

    /**
     * Styles whose title can carry a selection count: drop down (0) and list box, radio button,
     * check box, button bar and link bar (2 to 6); sliders, metric, search and calendar styles are
     * left out.
     */
    private boolean hasSelectionCount() {
        int level = selectorProperties.getControlStyle();
        return level == 0 || level == 2
                || level == 3
                || level == 4 || level == 5
                || level == 6;
    }


    /**
     * Whether this selector view need a header
     *
     * @return true if this selector view need a header
     */
    private boolean hasHeader() {
        // When the commander is enabled the selector counts as inline (see isInlineSelector) and
        // gets no separate header.
        if (isCommanderEnabled()) {
            return false;
        }

        return canShowSelector();
    }

    /**
     * Reads the parent selector model from getModel().getBounds(): the selector shows only when
     * that model is selected and not docked.
     */
    private boolean canShowSelector() {
        MessageNode selectorProperties = getParentSelectorModel();
        return selectorProperties.isSelected() && !selectorProperties.isDocked();
    }

    // true while the offline queue is processing and still holds transactions for the current document
    private boolean hasPendingUpdate() {
        boolean processing = OfflineTransactionQueue.getInstance().isSubmitting();
        if (!processing) {
            return false;
        }
        // A null activity is treated as having nothing pending.
        DocumentViewerActivity activity = (DocumentViewerActivity) getActivityCompat();
        return activity != null && OfflineTransactionQueue.getInstance()
                .countPending(activity.getDocumentManager(), activity.getCurrentPageKey()) > 0;
    }

    /**
     * Queues the submit only after onSelectionStart has set pendingSubmit. For action type 8 it
     * waits while the offline queue is still submitting work for this page; for example, with 2
     * pending transactions pendingSubmit stays true, and a later call from onTransactionFinish
     * queues the submit once the count is 0 or the queue has stopped.
     */
    private void submitPendingSelection(TableNode model) {
        MessageNode modelBounds = (MessageNode) model.getBounds();
        int warningId = modelBounds.getActionType();
        if (pendingSubmit && !(warningId == 8 && hasPendingUpdate())) {
            SubmitTransactionAction submit = new SubmitTransactionAction(model, null, this, null);
            getCommander().addManipulation(submit);
            pendingSubmit = false;
        }
    }

    /**
     * get currently selected element indices
     */
    public int[] getSelectedIndices() {
        int[] selections = new int[]{};

        if (useNativeSelection) {
            return selectorModel.getSpans();
        } else {

            List<Element2> selected = selectorModel.getCurrentElements();
            List<Element2> all = selectorModel.getElements();

            if (selected != null && selected.size() > 0) {
                selections = new int[selected.size()];
                int i = 0;
                for (Element2 element : selected) {
                    for (int j = 0; j < all.size(); j++) {
                        Element2 e2 = all.get(j);

                        if (element.equals(e2)) {
                            selections[i++] = j;
                        }
                    }
                }
            }
            return selections;
        }
    }

    /**
     * Returns the names of all elements in model order, not only the selected ones, and an empty
     * array when there are no elements.
     */
    public String[] getSelectedNames() {
        String[] selections = new String[]{};
        List<Element2> all = selectorModel.getElements();

        if (all != null && all.size() > 0) {
            selections = new String[all.size()];
            int i = 0;
            for (Element2 element : all) {
                String name = element.getName();
                selections[i++] = name;
            }
        }
        return selections;
    }

    /**
     * The model's bounds hold this selector's properties; without a model there are none.
     */
    public MessageNode getParentSelectorModel() {
        if (getModel() == null) {
            return null;
        } else {
            return (MessageNode) (getModel().getBounds());
        }
    }

    /**
     * Returns the first selected index, or the element count as a past-the-end marker when nothing
     * is selected; for example, 4 elements with no selection give 4. The non-native path matches
     * by element id rather than by equals.
     */
    public int getInitialSelectionIndex() {
        if (useNativeSelection) {
            int[] spans = selectorModel.getSpans();
            return spans != null && spans.length >= 1 ? spans[0] : selectorModel.getElements().size();
        } else {
            List<Element2> rows = selectorModel.getCurrentElements();
            List<Element2> columns = selectorModel.getElements();

            if (rows != null && rows.size() > 0) {
                Element2 currentRow = rows.get(0);

                for (int i = 0; i < columns.size(); i++) {
                    if (currentRow.getElementId().equals(columns.get(i).getElementId())) {
                        return i;
                    }
                }
            }
            return columns.size();
        }
    }

    public ControlViewBuilder getHeader() {
        return header;
    }

    public boolean isDocked() {
        return selectorProperties.isDocked();
    }

    @Override
    public ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(model.getKey());

        selectorModel = (TableNode) model;
        selectorProperties = (MessageNode) selectorModel.getBounds();
        keys.add(selectorProperties.getAction());
        return keys;
    }

    /**
     * Chooses the view class from the control style; any style without a case, such as 10, returns
     * null, and onPause then skips all view setup. The calendar style 11 is built with the
     * activity rather than the passed context.
     */
    public SelectorViewerBase createSelectorForType(Context context, SelectorController commander) {
        SelectorViewerBase view = null;

        switch (selectorProperties.getControlStyle()) {
            case 0:
                view = new DropDownSpinnerSelector(context, this);
                break;
            case 1:
                view = new SliderSelector(context, this);
                break;
            case 2:
                view = new ListBoxSelector(context, this);
                break;
            case 3:
                view = new RadioSelectorView(context, this);
                break;
            case 4:
                view = new CheckBoxSelector(context, this);
                break;
            case 5:
                view = new ButtonBarSelector(context, this);
                break;
            case 6:
                view = new LinkBarSelector(context, this);
                break;
            case 7:
                view = new MetricSliderSelectorViewer(context, this);
                break;
            case 9:
                view = new SearchSelectorView(context, this);
                break;
            case 8:
                view = new MetricConditionSelector(context, this);
                break;
            case 11:
                view = new CalendarSelector(getActivityCompat(), this);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * refresh selecor view
     */
    public void refreshSelector() {
        // Order matters: the viewer content is refreshed, then the header is refreshed and
        // resized, then a layout pass is requested.
        if (selectorView != null) {
            selectorView.refreshViewer();
            resizeHeader();
            selectorView.requestLayout();
        }
    }

    /**
     * Update selector view visibility
     */
    public void updateVisibility() {
        if (selectorView != null) {
            // The view shows only when both the selector properties and the table model are
            // visible; INVISIBLE keeps the view's space in the layout.
            boolean visible = selectorProperties.isVisible() && selectorModel.isVisible();

            int type = visible ? View.VISIBLE : View.INVISIBLE;

            selectorView.setVisibility(type);
        }
    }

    @Override
    public void relayout() {
        super.relayout();
        if (selectorView != null) {
            refreshSelector();
        }
    }

    public void updateTitle() {
        // Builds the title from the selector title plus an optional count suffix, then sets it on
        // the header view.
        if (hasHeader() || isInlineSelector()) {
            String title = selectorProperties != null ? selectorProperties.getTitle() : "";

            if (selectorProperties.isShowElementCount() && hasSelectionCount()) {
                if (selectorView != null) {
                    int[] currentSelectionInfo = selectorView.getCurrentSelectionInfo();
                    // The first entry of getCurrentSelectionInfo is the selected count; a count of
                    // 0 adds no suffix.
                    int count = currentSelectionInfo[0];

                    if (count != 0) {       // N/N
                        int nCount;
                        if (selectorModel.getElements() == null) {
                            nCount = 0;
                        } else {
                            nCount = selectorModel.getElements().size();
                        }

                        // Only the bracketed total is shown when the view reports the default
                        // selection mode, when count equals the element count, or with show-all
                        // when every element but the All entry is selected. Show-all also removes
                        // one element from the total; for example, 6 elements with show-all and 5
                        // selected give "(5)".
                        boolean countOnly = currentSelectionInfo[1] == SelectorViewerBase.defaultSelectionMode;
                        countOnly = countOnly || (selectorProperties.isShowAll() && (count == (nCount - 1)));
                        countOnly = countOnly || count == nCount;

                        if (selectorProperties.isShowAll()) {
                            nCount = nCount - 1;
                        }
                        if (!countOnly) {
                            // Otherwise the N_OF_N format is filled with the current selection
                            // number and the adjusted total; for example, 2 picked of 6 with
                            // show-all gives the values 2 and 5.
                            String strSelectionCount = context.getString(StringResourceIds.N_OF_N);

                            // replace "7684" with "的"
                            strSelectionCount = strSelectionCount.replace("7684", "\u7684");

                            String formattedSelectionText = String.format(strSelectionCount, String.valueOf(selectorView.getCurrentSelectionNumber()),
                                    String.valueOf(nCount));

                            title = title + formattedSelectionText;
                        } else {
                            title = title + "(" + nCount + ")";
                        }
                    }
                }
            }

            // A shown header always gets the title; an inline selector gets it only if a header
            // view exists.
            if (hasHeader()) {
                if (header.getView() != null)
                    header.getView().setTitle(title);
            } else if (isInlineSelector() && header != null && header.getView() != null) {
                header.getView().setTitle(title);
            }
        }
    }

    /**
     * compute the measurements for the viewer
     */
    @Override
    public void onAttach() {
        // When isSelectable is true, no content rect is computed here.
        if (isSelectable()) {
            return;
        }
        int selectorLevel = selectorProperties.getControlStyle();

        // Before the view exists or data is loaded, only a provisional contentRect is set, and
        // only when none is set yet. The drop-down uses the default width with the computed
        // height; the metric slider widens the default to at least the range bar's minimum width
        // plus two paddings and the info icon; the other styles defer to the base class.
        if (selectorView == null || !selectorModel.isDataLoaded()) {
            if (defaultRect != null && getContentRect() == null) {
                if (selectorProperties.getControlStyle() == 0) {
                    int[] selectorSize = computeSelectorSize();
                    contentRect = new RectF(defaultRect.left, defaultRect.top, defaultRect.left + defaultRect.width(), defaultRect.top + selectorSize[1]);
                } else if (selectorLevel == 7) {
                    Resources res = context.getResources();
                    float fPaddingBetween = res.getDimension(DimenRes.metric_slider_selector_padding_between_slider_and_info_image);
                    float fInfoWidth = res.getDrawable(DrawableIds.mstr_slider_info).getIntrinsicWidth();
                    float metricSliderSelectorMinWidth = new RangeSeekBar<Integer>(context).getMinRequiredWidth() + 2 * fPaddingBetween + fInfoWidth;
                    float widthByDPs = Math.max(metricSliderSelectorMinWidth, defaultRect.width());
                    contentRect = new RectF(defaultRect.left, defaultRect.top, defaultRect.left + widthByDPs, defaultRect.top + defaultRect.height());
                } else {
                    super.onAttach();
                }
            }
            return;
        }

        // The format width and height are in dp and are scaled to pixels here; a zero means that
        // size comes from measuring the view.
        float width = StyleUtils.dpToPxScaled(getModel().getBounds().getFormat().getWidth(), this);
        float height = StyleUtils.dpToPxScaled(getModel().getBounds().getFormat().getHeight(), this);

        if (selectorProperties.getControlStyle() == 0) {
            // computeSelectorSize returns scaled dp values, placed at defaultRect's corner or at
            // the origin.
            int scaledDP[] = computeSelectorSize();

            if (defaultRect == null) {
                contentRect = new RectF(0, 0, scaledDP[0], scaledDP[1]);
            } else {
                contentRect = new RectF(defaultRect.left, defaultRect.top, defaultRect.left + scaledDP[0],
                        defaultRect.top + scaledDP[1]);
            }

        } else if (selectorLevel == 7) {
            // The metric slider is measured without limits; its width is at least the format
            // width, and both sizes are converted back to dp so contentRect uses the format's
            // units.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            selectorView.measure(widthMeasureSpec, heightMeasureSpec);

            float widthByDPs = Math.max(width, selectorView.getMeasuredWidth());
            float heightByDPs = selectorView.getMeasuredHeight();
            widthByDPs = StyleUtils.pxToDpScaled(widthByDPs, this);
            heightByDPs = StyleUtils.pxToDpScaled(heightByDPs, this);
            if (defaultRect == null) {
                contentRect = new RectF(0, 0, widthByDPs, heightByDPs);
            } else {
                contentRect = new RectF(defaultRect.left, defaultRect.top, defaultRect.left + widthByDPs, defaultRect.top + heightByDPs);
            }
        } else {
            // The other styles are measured only when a format dimension is zero, and a non-zero
            // dimension is passed as EXACTLY; when both are set, contentRect is left unchanged.
            if ((width == 0) || (height == 0)) {
                int widthMeasureSpec = View.MeasureSpec
                        .makeMeasureSpec(Math.round(width), width == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(height),
                        height == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
                selectorView.measure(widthMeasureSpec, heightMeasureSpec);

                float cHeight;

                if (selectorProperties.getControlStyle() == 0) {
                    height = context.getResources().getDimension(DimenRes.dropdown_selector_body_height);
                }
                // For a vertical list box with height mode 0, the measured height minus the header
                // is multiplied by min(3, option count) and the header is added back; for example,
                // 140 px measured, a 40 px header and 5 options give (140-40)*3+40 = 340 px before
                // the conversion to dp.
                if (selectorProperties.getHeightMode() == 0 && !selectorProperties.isHorizontal()
                        && selectorProperties.getControlStyle() == 2) {
                    cHeight = StyleUtils.pxToDpScaled((selectorView.getMeasuredHeight()
                            - (selectorProperties.isSelected() && header != null ? StyleUtils.roundDpToPxInt(header.getScaledHeight(),
                            context) : 0)) * Math.min(3, selectorView.getOptionCount())
                            + (selectorProperties.isSelected() && header != null ? StyleUtils.roundDpToPxInt(header.getScaledHeight(), context) : 0), this);
                } else if (!selectorProperties.isHorizontal()) {
                    // Height mode 2 takes the measured height when the format height is zero,
                    // using the unscaled pxToDp with the context.
                    if (selectorProperties.getHeightMode() == 2) {
                        if (height == 0) {
                            cHeight = StyleUtils.pxToDp(selectorView.getMeasuredHeight(), getContext());
                        } else {
                            cHeight = getModel().getBounds().getFormat().getHeight();
                        }
                    } else if (selectorProperties.getHeightMode() != 0) {
                        // The remaining non-zero height modes apply the same three-option formula
                        // to list box, radio button, check box, button bar and link bar; any other
                        // style uses the measured or format height.
                        int level = selectorProperties.getControlStyle();

                        if (level == 2 || level == 3
                                || level == 4 || level == 5
                                || level == 6) {
                            cHeight = StyleUtils.pxToDpScaled((selectorView.getMeasuredHeight()
                                    - (selectorProperties.isSelected() && header != null ? StyleUtils.roundDpToPxInt(header.getScaledHeight(), context) : 0))
                                    * Math.min(3, selectorView.getOptionCount())
                                    + (selectorProperties.isSelected() && header != null ? StyleUtils.roundDpToPxInt(header.getScaledHeight(), context) : 0), this);
                        } else if (height == 0) {
                            cHeight = StyleUtils.pxToDpScaled(selectorView.getMeasuredHeight(), this);
                        } else {
                            cHeight = getModel().getBounds().getFormat().getHeight();
                        }
                    } else {
                        if (height == 0) {
                            cHeight = StyleUtils.pxToDpScaled(selectorView.getMeasuredHeight(), this);
                        } else {
                            cHeight = getModel().getBounds().getFormat().getHeight();
                        }
                    }
                } else {
                    // Horizontal selectors use the measured height only when the format gives
                    // none.
                    if (height == 0) {
                        cHeight = StyleUtils.pxToDpScaled(selectorView.getMeasuredHeight(), this);
                    } else {
                        cHeight = getModel().getBounds().getFormat().getHeight();
                    }
                }

                float cWidth;
                // Width follows the same rule: measured when the format width is zero, otherwise
                // the format value in dp.
                if (width == 0) {
                    cWidth = StyleUtils.pxToDpScaled(selectorView.getMeasuredWidth(), this);
                } else {
                    cWidth = getModel().getBounds().getFormat().getWidth();
                }

                if (defaultRect == null) {
                    contentRect = new RectF(0, 0, cWidth, cHeight);
                } else {
                    contentRect = new RectF(defaultRect.left, defaultRect.top, defaultRect.left + cWidth, defaultRect.top + cHeight);
                }
            }
        }
    }

    /**
     * Returns {width, height} in scaled dp for the drop-down style and {-1, -1} for every other
     * style. Height is a fixed 25 dp body, plus the header when the selector is selected, plus top
     * and bottom padding; for example, a 50 px body, a 30 px header and 4 px padding on each side
     * give 88 px before conversion.
     */
    private int[] computeSelectorSize() {
        int scaledDP[] = new int[2];
        int selectorWidth = -1;
        int selectorHeight = -1;
        scaledDP[0] = selectorWidth;
        scaledDP[1] = selectorHeight;

        int pl, pr, pt, pb;

        if (selectorProperties.getControlStyle() == 0) {

            float specifiedWidth = StyleUtils.dpToPxScaled(getModel().getBounds().getFormat().getWidth(), this);
            StyleUtils.dpToPxScaled(getModel().getBounds().getFormat().getHeight(), this);
            int defaultPrefheight = StyleUtils.roundDpToPx(25.0F, context);

            // The view is measured with the fixed body height only when the format gives no width.
            if (selectorView != null) {
                if (specifiedWidth == 0.0F) {
                    int spec;
                    spec = specifiedWidth == 0.0F ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY;
                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(specifiedWidth), spec);
                    spec = View.MeasureSpec.makeMeasureSpec(defaultPrefheight, View.MeasureSpec.EXACTLY);
                    selectorView.measure(widthMeasureSpec, spec);
                }
            }
            int titleHeight = selectorProperties.isSelected() && header != null ? StyleUtils.roundDpToPxInt(header.getScaledHeight(),
                    context) : 0;
            int cHeight = defaultPrefheight + titleHeight;

            // paddings from the format plus the border insets
            if (selectorProperties != null && getModel().getBounds().getFormat() != null && selectorView != null) {
                Drawable bkg = selectorView.getBackground();
                BorderDrawable bdd = bkg instanceof BorderDrawable ? (BorderDrawable) bkg : null;
                pl = Math.round(StyleUtils.readDimensionDp(context, getModel().getBounds().getFormat(), "LeftPadding")
                        + (bdd != null ? bdd.getLeftWidth() : 0));
                pt = Math.round(StyleUtils.readDimensionDp(context, getModel().getBounds().getFormat(), "TopPadding")
                        + (bdd != null ? bdd.getTopWidth() : 0));
                pr = Math.round(StyleUtils.readDimensionDp(context, getModel().getBounds().getFormat(), "RightPadding")
                        + (bdd != null ? bdd.getRightWidth() : 0));
                pb = Math.round(StyleUtils.readDimensionDp(context, getModel().getBounds().getFormat(), "BottomPadding")
                        + (bdd != null ? bdd.getBottomWidth() : 0));
            } else {
                pl = 0;
                pr = 0;
                pt = 0;
                pb = 0;
            }
            float ftHeight = StyleUtils.pxToDpScaled(cHeight + pt + pb, this);

            // Width is the format width plus the left and right padding, with border insets
            // included.
            selectorWidth = (int) StyleUtils.pxToDpScaled(specifiedWidth + (pl + pr), this);
            selectorHeight = (int) ftHeight;
            scaledDP[0] = selectorWidth;
            scaledDP[1] = selectorHeight;
        }
        return scaledDP;

    }

    @Override
    public void postAction(Runnable runMstrCommand, boolean animated) {
        // Popups are closed before the action so that none outlives the change it triggers.
        dismissPopups();

        // On phones, a visible search fragment of a search box selector first has the screen state
        // restored and the content top margin reset.
        if (!MstrApplication.getInstance().isTablet() && selectorProperties.getControlStyle() == 9) {
            SearchSelectorView view = (SearchSelectorView) selectorView;
            if (null != view) {
                if (view.getSearchViewFragment() != null && view.getSearchViewFragment().isVisible()) {
                    ScreenUtils.of(getActivityCompat()).restore();
                    ((DocumentViewerActivity) getActivityCompat()).setContentTopMargin(false);
                }
            }
        }

        // The base call always receives animated=false; the command is run here afterwards only
        // when animation was asked for.
        super.postAction(runMstrCommand, false);

        if (getFlagN() && selectorView != null) {
            refreshSelector();
        }

        if (animated && runMstrCommand != null) {
            runMstrCommand.run();
        }
    }

    @Override
    public void invalidateLayout() {
        super.invalidateLayout();
        // Pairs with the registration in the constructor, so the offline queue stops calling this
        // controller.
        OfflineTransactionQueue.getInstance().removeTransactionListener(this);
    }

    public boolean isInlineSelector() {
        // Uses the same canShowSelector condition as hasHeader but requires the commander to be
        // enabled, so at most one of the two is true.
        return isCommanderEnabled() && canShowSelector();
    }

    public void openSelector() {
        // Records a popup request only while the data is not loaded; onConfigChanged acts on it.
        if (!selectorModel.isDataLoaded()) {
            selectorModel.isReadOnly();
            popupShown = true;
        }
    }

    @Override
    public void onPause() {
        // Docked selectors get no view here; only the elevation is updated.
        if (!isDocked()) {
            if (isSelectable()) {
                // A scroll panel wraps the selector only when isSelectable is true. Otherwise
                // the field is cleared so that a panel from an earlier pass is not reused.
                this.layout = createLayoutHolder();
                this.layout.setNeedScroll(false);
            } else {
                this.layout = null;
            }

            // A new view is created on every call, replacing any earlier one.
            selectorView = createSelectorForType(context, this);

            // For warning selectors, the view host gets a dismiss callback that shows a short,
            // centred toast with the search-box-not-supported text.
            if (selectorProperties.isWarning()) {
                commander.getViewHost().setSelectorCallback(new SelectorViewerBase.PopupDismissListener() {
                    @Override
                    public void onDismiss() {
                        SafeToast toast = SafeToast
                                .makeText(context, StringResourceIds.SEARCH_BOX_SELECTOR_NOT_SUPPORT, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
            if (selectorView != null) {
                updateTitle();
                selectorView.setManipulateDelegate(this);

                ChildContainer container = getLayout();

                // With a scroll panel, the panel becomes this controller's view and wraps the
                // selector; otherwise the selector itself is the view.
                if (this.layout != null) {
                    setView(this.layout);
                    this.layout.addChild(selectorView);
                    container.addChild(this.layout);
                } else {
                    setView(selectorView);
                    container.addChild(selectorView);
                }

                // The header is inserted as child 0 with full width and its scaled height in
                // pixels.
                if (hasHeader()) {
                    AppCompatActivity ca = commander.getActivity();
                    int titleHeight = StyleUtils.roundDpToPxInt(header.getScaledHeight(),
                            ca);
                    LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            titleHeight);

                    View vheader = header.getView();

                    selectorView.addView(vheader, 0, hl);
                }

                // A layout pass is needed when a format dimension is zero and the size must come
                // from measuring, and for the drop-down and metric slider styles, which onAttach
                // sizes separately.
                boolean layoutRequestNeeded =
                        getModel().getBounds().getFormat().getWidth() == 0 || getModel().getBounds().getFormat().getHeight() == 0 ||
                                selectorProperties.getControlStyle() == 0 ||
                                selectorProperties.getControlStyle() == 7;
                if (layoutRequestNeeded) {
                    layout();
                }
            }
            updateVisibility();
        }
        updateElevation();
    }

    @Override
    public void onConfigChanged() {
        // Acts once per openSelector request: the content view is re-added and laid out, and the
        // flag is cleared even when no view exists.
        if (popupShown) {
            if (selectorView != null) {
                selectorView.addContentView();
                layout();
            }

            popupShown = false;
        }

    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        // Gives match-parent params of the type the holder expects: FrameLayout params inside a
        // scroll container, LinearLayout params otherwise, and null when there is no holder.
        ScrollingPanelLayout holder = getLayoutHolder();
        if (holder != null) {
            ViewGroup.LayoutParams ll;
            if (holder.hasScrollContainer()) {
                ll = new FrameLayout.LayoutParams(0, 0);
            } else {
                ll = new LinearLayout.LayoutParams(0, 0);
            }
            ll.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ll.height = ViewGroup.LayoutParams.MATCH_PARENT;

            return ll;
        }
        return null;
    }

    @Override
    public void onSelectionStart(TableNode model) {
        // Sets pendingSubmit, blocks document interaction with an overlay, clears queued offline
        // targets for the current fragment's object and session, then tries to submit at once.
        pendingSubmit = true;
        AppCompatActivity activity = getActivityCompat();
        // disable document interactions while the selection transaction is submitted
        Commander.showOverlay(activity, Commander.DisableType.EnumDisableTypeSubmitTransaction);
        if (activity != null && activity instanceof DocumentViewerActivity) {

            DocumentViewerActivity dva = (DocumentViewerActivity) activity;
            DossierFragment fragment = dva.getCurrentFragment();
            if (fragment != null) {
                OfflineTransactionQueue.getInstance().clearTarget(dva.getDocumentManager(), fragment.getObjectId(),
                        fragment.getSessionKey());
            }
        }
        submitPendingSelection(model);
    }

    /**
     * Submits a pending selection once a queued transaction finishes.
     */
    @Override
    public void onTransactionFinish(boolean success, String documentId, String packageName, String packagePath, int mode, String projectId, String status) {
        // The parameters are ignored, so any finished transaction triggers the check, and
        // submitPendingSelection decides whether to act.
        submitPendingSelection(selectorModel);
    }

    /**
     * update the selection result
     */
    private String applySelectionIndices(String selection) {
        // The current elements are saved first, because they are cleared below.
        previousSelection.clear();
        previousSelection.addAll(selectorModel.getCurrentElements());

        // Parses indices separated by U+001E, replaces the model's current elements with the
        // matching elements, and returns their element ids joined by the same separator. Empty
        // items and out-of-range indices are skipped; a non-numeric item throws
        // NumberFormatException.
        String[] selections = selection.split("\u001e");

        if (useNativeSelection) {
            // With native selection the raw index strings also become the model's headers, before
            // any filtering.
            selectorModel.setHeaders(selections);
        }

        selectorModel.getCurrentElements().clear();
        StringBuffer selBuffer = new StringBuffer();
        int nCount = selectorModel.getElements().size();

        for (int i = 0; i < selections.length; i++) {
            String item = selections[i];

            if (item == null || item.length() == 0) {
                continue;
            }

            // For example, "2", "9", "0" with 5 elements selects elements 2 and 0 and returns
            // their ids as "id2", U+001E, "id0".
            int index = Integer.parseInt(item);
            if (index >= 0 && index < nCount) {
                Element2 element = selectorModel.getElements().get(index);
                selectorModel.getCurrentElements().add(element);
                if (selectorModel.getCurrentElements().size() > 1) {
                    selBuffer.append("\u001e");
                }
                selBuffer.append(element.getElementId());
            }
        }

        return selBuffer.toString();
    }

    @Override
    public void onTransactionStart(String documentId, String packageName, String packagePath, int mode, String projectId, String status) {

    }

    /**
     * apply parameters to selector
     */
    @Override
    public void applyParams(HashMap<String, Object> params) {
        // An optional listener stored under HANDLE_EVENT_CALLBACK is read from params; a null map
        // means no listener, and a value of another type throws ClassCastException.
        ViewController.CommanderListener listener;
        final String callbackKey = "HANDLE_EVENT_CALLBACK";
        if (params != null) {
            listener = (ViewController.CommanderListener) params.get(callbackKey);
        } else {
            listener = null;
        }

        if (params != null) {
            params.get(callbackKey);
        }

        if (selectorView != null) {
            selectorView.resetOptions(params);
        }

        updateTitle();

        // The listener is called last, after the options are reset and the title updated, so it
        // sees the new state.
        if (listener != null) {
            listener.dispatchAll(this);
        }
    }

    @Override
    public void submitSelection(TableNode model, String action, HashMap<String, Object> params) {
        int level = selectorProperties.getControlStyle();
        // search box (9) and calendar (11) selectors, and metric selectors (isRepeatable), whose value is an expression, send the value as it is
        String selection = (level == 9 || level == 11 ||
                selectorProperties.isRepeatable()) ? action : applySelectionIndices(action);

        Manipulation task = new SelectorLoadTask(model, selection, params, this, null);
        // When target keys are set, they are copied into a new list and set as the task's pending
        // keys.
        if (selectorProperties.getTargetKeys() != null) {
            ArrayList<String> keys = new ArrayList<String>(1);
            keys.addAll(selectorProperties.getTargetKeys());
            task.setPendingKeys(keys);
        }
        getCommander().addManipulation(task);
    }

}
