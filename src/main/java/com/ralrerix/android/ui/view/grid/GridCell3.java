/*
 * Renders one grid cell as a ViewGroup whose geometry, style and content come from a GridCell2
 * measurer and its GridCell model. It also hosts child views for data input, HTML content,
 * transaction check boxes, a required-value marker, an edited indicator and a press-feedback
 * overlay. The constructor and replaceMeasurer link the measurer back to this view, apply style
 * changes to a lazily built BorderDrawable, then run the update methods that add or remove child
 * views to match the model. onMeasure sizes the children from the measurer bounds minus borders
 * and padding, onLayout places them, and onDraw paints the background, then either text with its
 * outline and sort icons or an image. Touches go through a GestureDetector built on attach, and
 * edits come back through setValue and setRawValue, which update the model and queue a data change
 * on the Commander.
 */
package com.ralrerix.android.ui.view.grid;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.TypefaceCache;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.LoadingErrorIcon;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.datainput.DataInputHost;
import com.ralrerix.android.ui.controller.datainput.InputControl;
import com.ralrerix.android.ui.controller.datainput.InputControlProxy;
import com.ralrerix.android.ui.controller.datainput.InputControlUtils;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.manipulation.DataChangeTransactionAction;
import com.ralrerix.android.ui.view.transaction.CheckBoxTransactionView;
import com.ralrerix.android.ui.view.transaction.ScaledCircleView;
import com.ralrerix.android.ui.view.grid.html.HtmlHost;
import com.ralrerix.android.ui.view.grid.html.HtmlView;
import com.ralrerix.android.ui.view.grid.html.WebHtmlView;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.data.validation.dictionary.CheckDefinition;
import com.ralrerix.android.data.validation.dictionary.FieldDefinition;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as both DataInputHost and HtmlHost, so input controls and HTML renderers query the cell's
 * content rectangle, alignment, font size, scale and values through the methods below, all of
 * which read the current measurer and its model.
 */
public class GridCell3 extends ViewGroup implements DataInputHost, HtmlHost {
    /*
     * Static member
     */

    private static final ArrayList<Layout> iconLayouts = new ArrayList<>();

    /**
     * Created lazily by applyDrawChanges, sized to the cell there and in updateBackgroundBounds,
     * and painted first in onDraw so everything else draws over it.
     */
    private BorderDrawable background;

    /*
     * Control flags
     */
    private boolean tempHighlight;


    /*
     * Layout members
     */
    public GridCell2 measurer;
    /**
     * Origin for the image or error icon, recomputed by computeDrawPoint on each image draw and
     * reused to avoid allocating; drawOutline reads it for image cells, so it must be computed
     * first.
     */
    private Point drawPoint;

    /*
     * Components
     */

    private InputControl editableController;

    /*
     * Accessory ImageView
     */
    private ImageView editableIndicator;

    /**
     * Required-value marker, built by updateRequiredIcon and placed by onLayout at the top right
     * inside the border and padding.
     */
    private View requiredIcon;

    /**
     * Stays null until the view is attached; onTouchEvent falls back to the default ViewGroup
     * handling while it is null.
     */
    private GestureDetector gestureDetector;

    /**
     * Holds the layout last drawn by drawOutline, or null once the cell is no longer
     * resizable-only.
     */
    private Layout outlineLayout;

    private Paint strokePaint;

    /**
     * Exists only for display mode 2 cells; onMeasure and onLayout recognise its view among the
     * children and size it from the renderer's own size.
     */
    private HtmlView htmlRenderer;
    /**
     * Built on the first sort-icon draw and then kept, so its typeface, color and size come from
     * the cell format in effect at that moment.
     */
    private Paint sortPaint;

    /**
     * ScaledCircleView that clearValue adds while the model is being edited and removes otherwise.
     */
    private View transactionView;
    private CheckBoxTransactionView transactionCheck;
    /**
     * Full-cell overlay for resizable-only cells whose pressed state follows touch down, up and
     * cancel in onTouchEvent.
     */
    private View feedbackView;
    /**
     * When non-null, getTextDrawPoint subtracts its intrinsic width from the width used to align
     * the text.
     */
    private Drawable textAreaIcon;
    /**
     * Together with actionPopoverHighlight and tempHighlight this decides, through hasHighlight,
     * whether applyDrawChanges builds the highlighted background.
     */
    private boolean selectionHighlight;
    private boolean actionPopoverHighlight;

    /**
     * Links the measurer and this view both ways, then builds everything from scratch: every
     * change flag is true, so layout params, background bounds, styles and rotation are all set
     * before any child view is created.
     */
    public GridCell3(Context context, GridCell2 cell) {
        super(context);

        // ViewGroup skips onDraw by default; without this the background, text and icons would
        // never be painted.
        setWillNotDraw(false);

        this.measurer = cell;
        // The back reference lets the measurer reach the view it is currently shown in;
        // replaceMeasurer clears it on the old measurer.
        this.measurer.view = this;

        measurer.getUiController().onCellTap(this);
        this.htmlRenderer = null;

        applyLayoutChanges(true, true, true, true, true);

        // Each update step adds a child view only when the model calls for it, so a plain text
        // cell ends up with no children.
        updateEditor();
        updateHtmlView();
        updateTransactionView();
        updateRequiredIcon();
        updateFeedbackView();

        // The image loads after the children exist; until measurer.image is set, onDraw draws no
        // image, and it draws the error icon only once loadDone is true.
        measurer.loadImage();

        // Input cells, editable or read-only, mark the dossier fragment active; a missing
        // commander or fragment simply skips this.
        if (isEditable() || isReadOnlyInput()) {
            Commander commander = measurer.getUiController().getCommander();
            if (commander != null) {
                DossierFragment dossierFragment = commander.getDossierFragment();
                if (dossierFragment != null) {
                    dossierFragment.setActive(true);
                }
            }
        }
    }

    /**
     * A cell has an input controller only when the grid allows transactions and the measurer
     * supplies a FieldDefinition; this null check guards isEditableCell, which dereferences that
     * definition.
     */
    private boolean hasController() {
        if (!measurer.getUiController().isTransactionEnabled()) {
            return false;
        }
        return measurer.getCellValue() != null;
    }

    /**
     * isEditable and isReadOnlyInput split controller cells on isEditableCell, so exactly one of
     * them is true whenever hasController is.
     */
    private boolean isEditable() {
        return hasController() && isEditableCell();
    }

    private boolean isReadOnlyInput() {
        return hasController() && !isEditableCell();
    }

    /**
     * Display mode 4 is the check-box mode handled by updateTransactionView, and its cells never
     * count as action cells even when the ACTION flag is set.
     */
    private boolean hasAction() {
        return (measurer.model.styleFlags & CellFlags.ACTION) != 0
                && measurer.model.displayMode != 4;
    }

    /**
     * Requires a non-null cell value, which callers guarantee by checking hasController first.
     * Type 1 is never editable inline; other types are editable only when their format kind is 1.
     */
    private boolean isEditableCell() {
        FieldDefinition cellValue = measurer.getCellValue();
        if (cellValue.getType() == 1) {
            return false;
        }
        int formatKind = InputControlUtils.getFormatKind(measurer.getCellValue());
        return 1 == formatKind;
    }

    /**
     * The checked-row list is indexed from the first non-frozen row: with 2 frozen rows, a cell at
     * row 5 reads entry 3.
     */
    private boolean isItemChecked() {
        GridController controller = measurer.getUiController();
        int selectedIndex = measurer.model.left - controller.getFrozenRowCount();
        return controller.getCheckedRows().get(selectedIndex);
    }

    /**
     * A null row list means no rows are selected; otherwise the row index is shifted past the
     * frozen rows the same way as in isItemChecked.
     */
    private boolean isInSelection() {
        List<Integer> rowIndexList = measurer.getUiController().getRowIndexes();
        if (rowIndexList == null) {
            return false;
        }
        int selectedRow = measurer.model.left - measurer.getUiController().getFrozenRowCount();
        return rowIndexList.contains(selectedRow);
    }

    /**
     * Type 8 marks a text-area field; drawTextAreaIcon relies on this check before casting to
     * CheckDefinition.
     */
    private boolean isTextArea() {
        FieldDefinition cellValue = measurer.getCellValue();
        return cellValue != null && cellValue.getType() == 8;
    }

    /**
     * A required value stays pending until setRawValue sets the model's underline flag, which
     * isEditing also reports as the editing state.
     */
    private boolean isPendingEdit() {
        return measurer.getCellValue() != null && measurer.getCellValue().isRequired() && !measurer.model.underline;
    }

    /*
     * Compute the drawing point for the image to draw.
     */
    private void computeDrawPoint() {
        // The size comes from the loaded image or, until it exists, from the error icon, so the
        // error icon lands where the image would. The start is the left and top border plus
        // padding; indices 0 and 2 are the horizontal sides, 1 and 3 the vertical ones.
        int w = 0;
        int h = 0;
        if (measurer.image != null) {
            w = measurer.image.getWidth();
            h = measurer.image.getHeight();
        } else {
            w = (int) LoadingErrorIcon.iconWidth;
            h = (int) LoadingErrorIcon.iconHeight;
        }
        int x = measurer.getPadding(0) + measurer.getPixelSize(0);
        int y = measurer.getPadding(1) + measurer.getPixelSize(1);

        // Reusing the field avoids allocating a Point on every draw.
        if (drawPoint == null) {
            drawPoint = new Point(x, y);
        } else {
            drawPoint.set(x, y);
        }

        /*
         * Added extra padding for resizable cells to account for outline state
         */
        if (measurer.model.isOnlyResizable()) {
            // Resizable-only cells shift right so the image clears the outline icon drawn in the
            // left inset.
            int inset = getHorizontalInset(measurer);
            drawPoint.x += inset;
        }

        /*
         * Horizontal centering
         */
        if (measurer.model.style.marginTop == 1) {
            // marginTop holds the horizontal alignment (1 center, 2 right, as getGravity maps it).
            // Example: width 100, each side border 1 plus padding 4, image 40 wide gives x = 5 +
            // (100 - 10 - 40) / 2 = 30.
            drawPoint.x += (measurer.getBounds().width() - (measurer.getPadding(0)
                    + measurer.getPixelSize(0)
                    + measurer.getPadding(2) + measurer.getPixelSize(2)) - w) / 2;
        }

        /*
         * Horizontal right alignment
         */
        if (measurer.model.style.marginTop == 2) {
            // Right alignment moves by the whole free width; with the numbers above, x = 5 + 50 =
            // 55.
            drawPoint.x += (measurer.getBounds().width() - (measurer.getPadding(0)
                    + measurer.getPixelSize(0)
                    + measurer.getPadding(2) + measurer.getPixelSize(2)) - w);
        }

        /*
         * Vertical center alignment
         */
        if (measurer.model.style.marginLeft == 1) {
            // marginLeft holds the vertical alignment in the same way: 1 centers, 2 aligns to the
            // bottom.
            drawPoint.y += (measurer.getBounds().height() - (measurer.getPadding(1)
                    + measurer.getPixelSize(1) + measurer.getPadding(3)
                    + measurer.getPixelSize(3)) - h) / 2;
        }

        /*
         * Vertical bottom alignment
         */
        if (measurer.model.style.marginLeft == 2) {
            drawPoint.y += (measurer.getBounds().height() - (measurer.getPadding(1)
                    + measurer.getPixelSize(1)
                    + measurer.getPadding(3)
                    + measurer.getPixelSize(3)) - h);
        }
    }

    /**
     * Adds the overlay only for resizable-only cells and removes it otherwise; calling it again
     * with an unchanged model does nothing.
     */
    private void updateFeedbackView() {
        if (feedbackView != null && !measurer.model.isOnlyResizable()) {
            removeView(feedbackView);
            feedbackView = null;
        } else if (feedbackView == null && measurer.model.isOnlyResizable()) {
            feedbackView = new View(getContext());
            feedbackView.setBackground(
                    getResources().getDrawable(DrawableIds.grid_cell_feedback_background));

            addView(feedbackView);
        }
    }

    /**
     * Creates the renderer once for display mode 2; replaceMeasurer releases it first, so a new
     * measurer gets a fresh renderer.
     */
    private void updateHtmlView() {
        if (measurer.model.displayMode != 2 || htmlRenderer != null) {
            return;
        }

        htmlRenderer = HtmlView.create(getContext(), this);

        addView(htmlRenderer.getView());
    }

    /**
     * Only editable cells get an inline control, and InputControl.create may yield null, in which
     * case no view is added. clearValue and the indicator update run for every cell.
     */
    private void updateEditor() {
        if (isEditable()) {
            // setEditableController resets the previous control's view before storing the new one.
            setEditableController(InputControl.create(measurer.getCellValue(), this));
            if (getEditableController() != null) {
                addView(getEditableController().getView());
            }
        }

        clearValue();
        updateEditableIndicator();
    }

    /**
     * Only check-box mode cells that are not the default type get a check box.
     */
    private void updateTransactionView() {
        if (measurer.model.displayMode != 4
                || measurer.model.type == GridCell.DEFAULT_MODE) {
            return;
        }
        GridController controller = measurer.getUiController();
        int index = measurer.model.left;
        int selectedRow = index - controller.getFrozenRowCount();
        // Rows inside the frozen area read the -1 entry of the checked list, and other rows read
        // their offset past it: with 1 frozen row, row 0 reads -1 and row 4 reads 3.
        boolean checked = index < controller.getFrozenRowCount()
                ? controller.getCheckedRows().get(-1)
                : controller.getCheckedRows().get(selectedRow);

        // The check box receives the absolute row index, the controller, and 1 or 0 for its
        // checked state.
        transactionCheck = new CheckBoxTransactionView(getContext(), checked ? 1 : 0, index, controller);
        addView(transactionCheck);
    }

    /**
     * Read-only input cells open their control through the shared proxy and not inline; a field
     * type without a control opens nothing. Returning true ends tap handling.
     */
    private boolean tryShowPopover() {
        InputControl control = isReadOnlyInput() ? InputControl.create(measurer.getCellValue(), this) : null;
        if (control != null) {
            InputControlProxy task = InputControlProxy.getInstance(2);
            task.setTask(control);
            task.beginRequest(true);
            task.getCurrentRequest().setCallback(measurer.getUiController());
            return true;
        } else {
            return false;
        }
    }

    private void updateRotation() {
        // marginRight holds the rotation: 0 means none, 1 gives -90 degrees, and any other
        // non-zero value gives 90.
        int rotation = measurer.model.style.marginRight;

        if (rotation != 0) {
            setRotation(rotation == 1 ? -90 : 90);
        } else {
            setRotation(0f);
        }
    }

    private void drawOutline(Canvas canvas) {
        // The icon is taken from the shared layouts by outline code. Selected displayable cells
        // center it against the image, and all others center it against the text line.
        if (measurer.model.isOnlyResizable()) {
            outlineLayout = getIconLayout(getOutlineCode());

            Point drawPoint;
            if (measurer.model.selected && measurer.model.isDisplayable()) {
                // center outline drill icon vertically relative to image
                drawPoint = new Point(this.drawPoint.x, this.drawPoint.y);
                drawPoint.y += (getBitmapHeight() - outlineLayout.getHeight()) / 2;
            } else {
                // center outline drill icon vertically relative to text
                drawPoint = getTextDrawPoint();
                // getTextDrawPoint returns a new Point, so shifting it here has no side effects;
                // it needs measurer.layout to be set.
                drawPoint.y += (measurer.layout.getHeight() - outlineLayout.getHeight()) / 2;
            }

            // left-align
            drawPoint.x = StyleUtils.dpToPx(getContext(), 5);

            // The layout draws at the origin, so the canvas is moved to the icon point and moved
            // back afterwards for the drawing that follows.
            canvas.translate(drawPoint.x, drawPoint.y);
            // The layouts are shared by all cells, so the color is set from this cell's text paint
            // on every draw; otherwise the last cell drawn would decide it.
            outlineLayout.getPaint().setColor(measurer.model.paint.getColor());
            outlineLayout.draw(canvas);
            canvas.translate(-drawPoint.x, -drawPoint.y);
        } else {
            outlineLayout = null;
        }
    }

    private static Layout getIconLayout(int code) {
        // Double-checked initialisation: the outer test avoids locking once the list is filled,
        // and the inner test stops a thread that waited on the lock from adding four more layouts.
        if (iconLayouts.isEmpty()) {
            synchronized (iconLayouts) {
                if (iconLayouts.isEmpty()) {
                    final int iconCodes[] = {StringResourceIds.dossier_expand_icon,
                            StringResourceIds.dossier_collapse_icon,
                            StringResourceIds.dossier_expand_all_icon,
                            StringResourceIds.dossier_collapse_all_icon};

                    TextPaint textPaint = new TextPaint();
                    Application app = MstrApplication.getInstance();
                    Resources resources = app.getResources();
                    textPaint.setTextSize(StyleUtils.spToPx(app, 10));

                    Typeface font = TypefaceCache.getTypeface(app, resources.getString(StringResourceIds.icon_font_file_name));
                    textPaint.setTypeface(font);

                    textPaint.setColor(resources.getColor(ColorRes.color_primary_theme));

                    textPaint.setAntiAlias(true);

                    // Layouts are appended in iconCodes order, giving index 0 the expand icon, 1
                    // collapse, 2 expand all and 3 collapse all, matching the values of
                    // getOutlineCode.
                    for (int code2 : iconCodes) {
                        // Each glyph is laid out centered in a box 10 sp wide, using the icon font
                        // at 10 sp.
                        StaticLayout layout = new StaticLayout(resources.getString(code2), textPaint,
                                StyleUtils.spToPx(app, 10), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                        iconLayouts.add(layout);
                    }
                }
            }
        }

        return iconLayouts.get(code);
    }

    /**
     * Uses the same size choice as computeDrawPoint, so the outline icon is centered against the
     * same height used for the image.
     */
    private int getBitmapHeight() {
        return measurer.image == null ? (int) LoadingErrorIcon.iconHeight : measurer.image.getHeight();
    }

    private Point getHtmlDrawPoint() {
        // Without a renderer the origin is returned; onLayout asks only when the renderer exists.
        if (htmlRenderer == null) {
            return new Point(0, 0);
        }
        Point htmlSize = htmlRenderer.getSize();
        // Uses the same alignment arithmetic as computeDrawPoint, with the renderer's reported
        // size in place of the image size and without the outline inset.
        Point drawPoint = new Point(measurer.getPadding(0) + measurer.getPixelSize(0),
                measurer.getPadding(1) + measurer.getPixelSize(1));
        if (measurer.model.style.marginTop == 1) {
            // horizontal centering
            drawPoint.x += (measurer.getBounds().width() - (measurer.getPadding(0)
                    + measurer.getPixelSize(0)
                    + measurer.getPadding(2) + measurer.getPixelSize(2))
                    - htmlSize.x) / 2;
        }

        if (measurer.model.style.marginTop == 2) {
            // horizontal right alignment
            drawPoint.x += (measurer.getBounds().width() - (measurer.getPadding(0)
                    + measurer.getPixelSize(0)
                    + measurer.getPadding(2) + measurer.getPixelSize(2))
                    - htmlSize.x);
        }

        if (measurer.model.style.marginLeft == 1) {
            // vertical center alignment
            drawPoint.y += (measurer.getBounds().height() - (measurer.getPadding(1)
                    + measurer.getPixelSize(1) + measurer.getPadding(3)
                    + measurer.getPixelSize(3)) - htmlSize.y) / 2;
        }

        if (measurer.model.style.marginLeft == 2) {
            // vertical bottom alignment
            drawPoint.y += (measurer.getBounds().height() - (measurer.getPadding(1)
                    + measurer.getPixelSize(1)
                    + measurer.getPadding(3)
                    + measurer.getPixelSize(3)) - htmlSize.y);
        }

        return drawPoint;
    }

    private int getSortIconDrawY() {
        // Returns a text baseline y for the sort glyph and needs sortPaint to be set, which
        // drawSortIcon does first.
        int gravity = getGravity();

        float fontHeight, offset = 0;

        // fit graphic height to text
        if (measurer.layout != null) {
            fontHeight = measurer.layout.getHeight();
        } else {
            fontHeight = 0;
        }
        if (fontHeight > 0) {
            // offset centers the glyph box within the text height. Example: text height 30, ascent
            // -12 and descent 4 give a glyph height of 16 and an offset of 7.
            offset = (fontHeight - (sortPaint.descent() - sortPaint.ascent())) / 2.0f;
        }

        // Default to vertical center alignment
        int y = (int) (getHeight() / 2 - (sortPaint.ascent() + sortPaint.descent()) / 2.0f);

        // Top alignment puts the glyph top at the top border plus padding plus offset: with a top
        // inset of 5 and the numbers above, y = 5 + 12 + 7 = 24. Bottom alignment mirrors this
        // from the bottom edge.
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            y = (int) (measurer.getPixelSize(1) + measurer.getPadding(1) - sortPaint.ascent() + offset);
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = (int) (getHeight() - measurer.getPixelSize(3) - measurer.getPadding(3) - sortPaint.descent() - offset);
        }

        return y;
    }

    private Point getTextDrawPoint() {
        // Needs measurer.layout to be set; the text origin starts at the left and top border plus
        // padding, as the image does.
        Point drawPoint = new Point(measurer.getPadding(0) + measurer.getPixelSize(0),
                measurer.getPadding(1) + measurer.getPixelSize(1));
        int width = measurer.getBounds().width();
        // Space taken by the text-area icon and the edited indicator is removed from the width
        // before alignment, so right-aligned or centered text does not run under them.
        if (null != textAreaIcon) {
            width -= textAreaIcon.getIntrinsicWidth();
        }
        if (editableIndicator != null) {
            width -= editableIndicator.getWidth();
        }
        /*
         * Added extra padding for resizable cells to account for outline state
         */
        if (measurer.model.isOnlyResizable()) {
            int inset = getHorizontalInset(measurer);
            drawPoint.x += inset;
        }


        // The sort icon width is subtracted as well, so the text and its glyph are aligned as one
        // unit.
        if (measurer.model.style.marginTop == 1) {
            // horizontal centering
            drawPoint.x += (width - (measurer.getPadding(0)
                    + measurer.getPixelSize(0)
                    + measurer.getPadding(2) + measurer.getPixelSize(2))
                    - measurer.layout.getWidth() - measurer.sortIconWidth) / 2;
        }

        // Example: bounds 120 with a 20 px indicator give width 100; with sides of 5 each, a
        // layout 60 wide and a sort icon of 15, right alignment gives x = 5 + (100 - 10 - 60 - 15)
        // = 20.
        if (measurer.model.style.marginTop == 2) {
            // horizontal right alignment
            drawPoint.x += (width - (measurer.getPadding(0)
                    + measurer.getPixelSize(0)
                    + measurer.getPadding(2) + measurer.getPixelSize(2))
                    - measurer.layout.getWidth() - measurer.sortIconWidth);
        }

        // Vertical placement uses the full bounds height, since no child takes vertical space from
        // the text.
        if (measurer.model.style.marginLeft == 1) {
            // vertical center alignment
            drawPoint.y += (measurer.getBounds().height() - (measurer.getPadding(1)
                    + measurer.getPixelSize(1) + measurer.getPadding(3)
                    + measurer.getPixelSize(3)) - measurer.layout.getHeight()) / 2;
        }

        if (measurer.model.style.marginLeft == 2) {
            // vertical bottom alignment
            drawPoint.y += (measurer.getBounds().height() - (measurer.getPadding(1)
                    + measurer.getPixelSize(1)
                    + measurer.getPadding(3)
                    + measurer.getPixelSize(3)) - measurer.layout.getHeight());
        }

        return drawPoint;
    }

    private void releaseHtmlRenderer() {
        // The host is detached before the view is removed, so the renderer stops calling back into
        // this cell, and a WebHtmlView is also recycled. The field is cleared last so that
        // updateHtmlView can build a new renderer.
        if (htmlRenderer != null) {
            htmlRenderer.setHost(null);
            removeView(htmlRenderer.getView());
            if (htmlRenderer instanceof WebHtmlView) {
                ((WebHtmlView) htmlRenderer).recycle();
            }
            htmlRenderer = null;
        }
    }

    private void releaseEditor() {
        // The control's input data is cleared before the reference is dropped;
        // setEditableController(null) also resets its view.
        if (editableController != null) {
            removeView(editableController.getView());
            editableController.setInputData(null);
            setEditableController(null);
        }
    }

    private void releaseTransactionCheck() {
        // Clearing the delegate first stops the check box from reporting to the controller after
        // it leaves the cell.
        if (transactionCheck != null) {
            transactionCheck.setDelegate(null);
            removeView(transactionCheck);
            transactionCheck = null;
        }
    }

    private void releaseRequiredIcon() {
        // The icon is dropped only while attached; a detached icon is kept for updateRequiredIcon
        // to reuse.
        if (requiredIcon != null && requiredIcon.getParent() != null) {
            removeView(requiredIcon);
            requiredIcon = null;
        }
    }

    private Paint createSortPaint() {
        // The glyph font is loaded from the app assets. The format's borderStyle gives the color
        // and borderWidth gives the size in points, scaled for the viewer as getFontSize does;
        // without a format the paint keeps its defaults.
        Paint paint = new Paint();
        Typeface fontFamily = Typeface.createFromAsset(getContext().getAssets(),
                getContext().getString(StringResourceIds.icon_font_file_name));

        paint.setTypeface(fontFamily);

        CellFormat format = getCellFormats();
        if (format != null) {
            paint.setColor(format.borderStyle);
            float ptFont = format.borderWidth;
            paint.setTextSize(StyleUtils.ptToPxScaled(ptFont, getViewerController()));
        }

        return paint;
    }

    private boolean expandRectForHtml() {
        if (htmlRenderer == null) {
            return false;
        }
        Point htmlSize = htmlRenderer.getSize();
        // The renderer size plus borders and padding on both sides is the outer size the HTML
        // needs.
        htmlSize.x += measurer.getPadding(0) + measurer.getPadding(2) + measurer.getPixelSize(0) + measurer.getPixelSize(2);
        htmlSize.y += measurer.getPadding(1) + measurer.getPadding(3) + measurer.getPixelSize(1) + measurer.getPixelSize(3);

        Rect bounds = measurer.getBounds();

        boolean changed = false;
        // Only sizes set to grow automatically are enlarged, and only outward. Example: HTML 80
        // wide plus 10 of borders and padding needs 90, so a 70-wide cell with auto column width
        // gets right = left + 90, and the method returns true.
        if (measurer.getUiController().isAutoColumnWidth() && htmlSize.x > bounds.width()) {
            // The new edge is written into the Rect that getBounds returned.
            bounds.right = bounds.left + htmlSize.x;
            changed = true;
        }

        if (measurer.getUiController().isRowsAutoSized() && htmlSize.y > bounds.height()) {
            bounds.bottom = bounds.top + htmlSize.y;
            changed = true;
        }

        return changed;
    }

    private void flashHighlight() {
        // Each invalidate makes onDraw rebuild the background, which takes the highlighted look
        // while tempHighlight is set; the delayed task turns the highlight off after 100 ms.
        setTempHighlight(true);
        invalidate();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                setTempHighlight(false);
                invalidate();
            }
        }, 100L);
    }

    private void handleTap() {
        // Disabled and draggable cells ignore taps. After that the first matching case wins:
        // read-only input popover, action, outline toggle, inline editor, link, then drill.
        if (!isEnabled() || measurer.model.isDraggable()) {
            return;
        }
        // If cell has a controller show popover
        if (tryShowPopover()) {
            return;
        } else if (hasAction()) {
            measurer.getUiController().onCellSelect(this);
        } else {
            if (measurer.model.isOnlyResizable()) {
                measurer.getUiController().toggleOutline(measurer.model);
            } else {
                if (measurer.model.isEditable(false)) {
                    // Editable models flash before the controller opens the editor, as visible tap
                    // feedback.
                    flashHighlight();
                    measurer.getUiController().openEditor(measurer.model);
                } else if ((measurer.model.styleFlags & CellFlags.LINK) != 0) {
                    // Links of type 0 are not opened from a tap.
                    if (measurer.model.type != 0) {
                        measurer.getUiController().openDefaultLink(measurer.model);
                    }
                } else if (!measurer.getUiController().isTransactionEnabled()) {
                    // Drilling applies only when transactions are off and the controller reports
                    // the cell as sortable.
                    GridController controller = measurer.getUiController();
                    if (controller.isSortable(measurer.model)) {
                        controller.onCellDrill(this, measurer.model);
                    }
                }
            }
        }
    }

    public void invalidateHtml() {
        // Releases the renderer's content but keeps the renderer and its view attached, unlike
        // releaseHtmlRenderer.
        if (htmlRenderer != null) {
            htmlRenderer.release();
        }
    }

    public void resetEditor() {
        // Releases only the control's view; the control itself stays assigned.
        if (editableController != null) {
            editableController.releaseView();
        }
    }

    /**
     * The data-input dialog opened for this cell was dismissed: the editor's view is released.
     */
    @Override
    public void onEditorDismissed() {
        resetEditor();
    }

    public boolean isEditingCell() {
        // True only for resizable-only cells that are read-only input cells or action cells.
        return (isReadOnlyInput() || hasAction()) && measurer.model.isOnlyResizable();
    }

    public boolean hasHighlight() {
        return selectionHighlight || tempHighlight || actionPopoverHighlight;
    }

    public boolean isSelectionHighlighted() {
        return selectionHighlight;
    }

    @Override
    public CellFormat getCellFormats() {
        // The model's style is the format read by createSortPaint and by every alignment and
        // border calculation in this class.
        return measurer.model.style;
    }

    @Override
    public Commander getCommander() {
        return measurer.getUiController().getCommander();
    }

    @Override
    public int getDataType() {
        return measurer.getCellValue().getDataType();
    }

    public InputControl getEditableController() {
        return editableController;
    }

    @Override
    public Bitmap getFailedImagePlaceHolder() {
        return measurer.getUiController().getCloseIcon();
    }

    @Override
    public float /* px */ getFontSize() {
        // The style's borderWidth holds the font size in points, converted here with the viewer's
        // scaling.
        return StyleUtils.ptToPxScaled(measurer.model.style.borderWidth, measurer.getUiController().getVisualization());
    }

    /**
     * Returns the gravity used to align the cell's content.
     */
    @Override
    public int getGravity() {
        // Alignment 0 maps to left or top, 2 to right or bottom, and any other value to center.
        // Example: marginTop 2 and marginLeft 0 give RIGHT | TOP.
        int xGravity = Gravity.CENTER_HORIZONTAL;

        switch (measurer.model.style.marginTop) {
            case 0:
                xGravity = Gravity.LEFT;
                break;
            case 2:
                xGravity = Gravity.RIGHT;
                break;
        }

        int yGravity = Gravity.CENTER_VERTICAL;

        switch (measurer.model.style.marginLeft) {
            case 0:
                yGravity = Gravity.TOP;
                break;
            case 2:
                yGravity = Gravity.BOTTOM;
                break;
        }

        return xGravity | yGravity;
    }

    @Override
    public int getHorizontalAlignment() {
        return measurer.model.style.marginTop;
    }

    @Override
    public String getHtmlString() {
        return measurer.model.getHtml();
    }

    public GridCell2 getMeasurer() {
        return measurer;
    }

    /**
     * Only resizable-only cells draw the outline icon (drawOutline) and toggle it on a tap.
     */
    public boolean hasOutline() {
        return measurer.model.isOnlyResizable();
    }

    public int getOutlineCode() {
        // Bit 0 is set for non-collapsible models and bit 1 for type 0, so the code runs from 0 to
        // 3 and indexes the shared icon layouts. Example: a non-collapsible type 0 cell yields 3.
        int result = !measurer.model.isCollapsible() ? 1 : 0;

        if (measurer.model.type == 0) {
            result |= 2;
        }

        return result;
    }

    @Override
    public int getParentHeight() {
        // Returns -1 instead of the cell height when rows size automatically, in the same way
        // getParentWidth does for auto column width.
        if (measurer.getUiController().isRowsAutoSized()) {
            return -1;
        }
        return measurer.getBounds().height();
    }

    @Override
    public int getParentWidth() {
        if (measurer.getUiController().isAutoColumnWidth()) {
            return -1;
        }
        return measurer.getBounds().width();
    }

    @Override
    public String getRawValue() {
        return measurer.model.link;
    }

    @Override
    public float /* px */ getScaleRatio() {
        return measurer.getUiController().getVisualization().getScaleRatio();
    }

    @Override
    public String getValue() {
        return measurer.model.html;
    }

    public int getVerticalAlignment() {
        return measurer.model.style.marginLeft;
    }

    @Override
    public ViewController getViewerController() {
        // A missing measurer or controller yields null rather than throwing.
        GridController controller = measurer == null ? null : measurer.getUiController();
        return controller != null ? controller.getVisualization() : null;
    }

    public GridCell2 getmGridCellMeasurer() {
        return measurer;
    }

    public void layoutCell() {
        // Positions this view at the measurer's bounds in parent coordinates; the same bounds fix
        // the measured size in onMeasure.
        final Rect bounds = measurer.getBounds();
        layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void releaseMeasurer() {
        // Releases the measurer and the HTML renderer; the editor and the check box stay in place.
        measurer.release();
        releaseHtmlRenderer();
    }

    public void onLongPressed() {
        measurer.getUiController().showActionPopover(this);
    }

    public void updateRequiredIcon() {
        // The marker shows only for a pending required value in a selected row, and in check-box
        // mode only when that row is checked. It is never removed here, so callers that need it
        // re-evaluated call releaseRequiredIcon first.
        if (isPendingEdit() && isInSelection()) {
            if (measurer.getUiController().hasCheckBoxFlag() && !isItemChecked()) {
                return;
            }
            if (requiredIcon == null) {
                requiredIcon = new View(getContext());
                requiredIcon.setBackground(
                        getResources().getDrawable(DrawableIds.mstr_txn_required_validation));
            }
            // An attached marker is brought to the front, so views added later do not cover it.
            if (requiredIcon.getParent() == null) {
                addView(requiredIcon);
            } else {
                requiredIcon.bringToFront();
            }
        }
    }

    public void updateEditableIndicator() {
        // The indicator follows the controller's hasDicValue answer for this model and is added or
        // removed only when that answer changes.
        boolean isEdited = measurer.getUiController().hasDicValue(measurer.model);
        if (!isEdited && editableIndicator != null) {
            removeView(editableIndicator);
            editableIndicator = null;
        }
        if (isEdited && editableIndicator == null) {
            editableIndicator = new ImageView(getContext());
            editableIndicator.setImageResource(DrawableIds.mstr_txn_editable_indicator);
            addView(editableIndicator);
        }

    }

    public void registerCell() {
        measurer.getUiController().moveActionPopover(this);
    }

    @Override
    public boolean isEditing() {
        // underline doubles as the edited flag, which setRawValue sets.
        return measurer.model.underline;
    }

    @Override
    protected void onAttachedToWindow() {
        // A new detector is built on each attach with the view's handler, which is only available
        // once the view is attached.
        super.onAttachedToWindow();

        // Ensure the GestureDetector is initialized with a handler
        gestureDetector = new GestureDetector(getContext(), new CellGestureListener(), getHandler());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Layout is rebuilt on every draw so highlight changes show without a separate call;
        // bounds, colors and border styles are left unchanged.
        applyDrawChanges(false, true, false, false);

        background.draw(canvas);

        // HTML content without an inline editor takes the text path. drawTextAreaIcon runs first
        // because it sets textAreaIcon, which getTextDrawPoint uses to narrow the text.
        if (measurer.model.isHtmlContent() && !isEditable()) {
            drawTextAreaIcon(canvas);
            drawOutline(canvas);
            Point drawPoint = getTextDrawPoint();
            drawUnderlinedText(canvas, drawPoint);

            // The sort glyph starts from the text's x, so it follows the text under any alignment.
            drawSortIcon(canvas, drawPoint.x);

        } else if (measurer.model.isDisplayable()) {
            // computeDrawPoint must run before drawOutline, which reads drawPoint for selected
            // image cells.
            computeDrawPoint();

            if (measurer.model.selected) {
                drawOutline(canvas);
            }

            if (measurer.image != null) {
                canvas.drawBitmap(measurer.image, drawPoint.x, drawPoint.y, null);
            } else if (!TextUtils.isEmpty(measurer.model.getPlainText()) && measurer.loadDone) {
                if (strokePaint == null) {
                    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    strokePaint.setStyle(Paint.Style.STROKE);
                }

                Bitmap errImg = LoadingErrorIcon.getErrorIcon();
                canvas.drawBitmap(errImg, drawPoint.x, drawPoint.y, null);
            }
        } else {
            int displayMode = measurer.model.displayMode;
        }
    }

    /**
     * Returning true for disabled cells withholds every touch from child views such as the editor
     * and the check box; enabled cells let children receive them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // If not enabled, disable touch events
        return !isEnabled();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child is placed by identity: the HTML view at its aligned point with the full cell
        // height, the feedback overlay over the whole cell, the required marker and edited
        // indicator at the top right inside border and padding, and any other child at the
        // content's top left with its measured size.
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE) {
                continue;
            }

            if (htmlRenderer != null && child.equals(htmlRenderer.getView())) {
                Point drawPoint = getHtmlDrawPoint();
                int left = drawPoint.x;
                int top = drawPoint.y;
                int width = htmlRenderer.getSize().x;
                int height = measurer.getBounds().height();

                child.layout(left, top, left + width, top + height);
            } else if (feedbackView != null && child == feedbackView) {
                child.layout(0, 0, measurer.getBounds().width(), measurer.getBounds().height());
            } else if (requiredIcon != null && child == requiredIcon) {
                // Example: cell width 100, right border 1, right padding 4 and a marker 16 wide
                // make the marker span x 79 to 95.
                int x = measurer.getBounds().width();
                int paddingRight = measurer.getPixelSize(2)
                        + measurer.getPadding(2);
                int paddingTop = measurer.getPixelSize(1)
                        + measurer.getPadding(1);
                x -= paddingRight;
                child.layout(x - child.getMeasuredWidth(), paddingTop, x, paddingTop + child.getMeasuredHeight());
            } else if (editableIndicator != null && child == editableIndicator) {
                int width = measurer.getBounds().width();
                int paddingRight = measurer.getPixelSize(2)
                        + measurer.getPadding(2);
                int paddingTop = measurer.getPixelSize(1)
                        + measurer.getPadding(1);
                width -= paddingRight;
                int left = width - child.getMeasuredWidth();
                child.layout(left, paddingTop, width, paddingTop + child.getMeasuredHeight());
            } else {
                int left = measurer.getPixelSize(0) + measurer.getPadding(0);
                int top = measurer.getPixelSize(1) + measurer.getPadding(1);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cell's own size is fixed to the measurer bounds whatever the parent asks; children
        // are measured against the content rectangle from getBoundsFor.
        setMeasuredDimension(measurer.getBounds().width(), measurer.getBounds().height());

        Rect boundsFor = getBoundsFor(null);

        int autoWidthMeasureSpec = MeasureSpec.makeMeasureSpec(boundsFor.width(), MeasureSpec.UNSPECIFIED);
        int autoHeightMeasureSpec = MeasureSpec.makeMeasureSpec(boundsFor.height(), MeasureSpec.UNSPECIFIED);
        int fixedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(boundsFor.width(), MeasureSpec.EXACTLY);
        int fixedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(boundsFor.height(), MeasureSpec.EXACTLY);

        int htmlWidthMeasureSpec;
        int htmlHeightMeasureSpec;

        // With auto column width the HTML view gets size 0 and mode 0, which is
        // MeasureSpec.UNSPECIFIED, so it reports its natural width; otherwise it gets the exact
        // content width. Height follows the same rule with row auto-sizing.
        htmlWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measurer.getUiController().isAutoColumnWidth() ? 0
                : measurer.getBounds().width() - (measurer.getPadding(0)
                        + measurer.getPadding(2) + measurer.getPixelSize(
                        0) + measurer.getPixelSize(2)),
                measurer.getUiController().isAutoColumnWidth() ? 0 : MeasureSpec.EXACTLY);

        htmlHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measurer.getUiController().isRowsAutoSized() ? 0
                : measurer.getBounds().height() - (measurer.getPadding(1)
                        + measurer.getPadding(3)
                        + measurer.getPixelSize(1) + measurer.getPixelSize(
                        3)),
                measurer.getUiController().isRowsAutoSized() ? 0 : MeasureSpec.EXACTLY);

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (htmlRenderer != null && child.equals(htmlRenderer.getView())) {
                child.measure(htmlWidthMeasureSpec, htmlHeightMeasureSpec);
            } else if (child instanceof ScaledCircleView || child instanceof CheckBoxTransactionView) {
                child.measure(fixedWidthMeasureSpec, fixedHeightMeasureSpec);
            } else if (child == editableIndicator) {
                int size = measurer.getUiController().getCommander().getActivity().getResources()
                        .getDimensionPixelSize(DimenRes.txn_indicator_size);
                child.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            } else {
                child.measure(autoWidthMeasureSpec, autoHeightMeasureSpec);
            }
        }

        // grow the cell to fit the HTML content and notify the controller
        if (measurer.model.displayMode == 2) {
            // The controller is notified only when the bounds grew, so repeated measures of an
            // HTML cell that already fits do not notify it again.
            if (expandRectForHtml()) {
                measurer.getUiController().onViewMeasured(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before attach there is no detector, so touches go to the default ViewGroup handling.
        if (gestureDetector == null) {
            return super.onTouchEvent(event);
        }

        // switch feedback state on tap down/up
        if (feedbackView != null) {
            // The overlay is pressed on down and released on up or cancel; moves leave it
            // unchanged.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    feedbackView.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    feedbackView.setPressed(false);
            }
        }

        // Because the listener's onDown returns true, the detector claims the down event, which
        // keeps the rest of the gesture coming to this view.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void updateBackgroundBounds() {
        // Keeps the background the same size as the cell after its bounds change.
        background.setBounds(0, 0, measurer.getBounds().width(), measurer.getBounds().height());
    }

    public void refreshContent() {
        // A displayable cell without an image retries loading it; otherwise display mode 2 cells
        // make sure they have a renderer.
        if ((measurer.model.isDisplayable()) && measurer.image == null) {
            measurer.loadImage();
        } else {
            if (measurer.model.displayMode == 2) {
                updateHtmlView();
            }
        }
    }

    public void updateLayoutParams() {
        Rect bounds = measurer.getBounds();
        // Layout params always follow the bounds. When the controller knows its size, cells that
        // ScreenUtils judges large switch to a software layer and others to none; the type is set
        // only when it changes, using the model paint.
        setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));

        if (measurer.getUiController().isSizeKnown()) {
            int newLayerType = ScreenUtils.isLargeScreen(getContext(), bounds.width(), bounds.height())
                    ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE;
            if (newLayerType != this.getLayerType()) {
                this.setLayerType(newLayerType, measurer.model.paint);
            }
        }
    }

    public void setActionPopoverHighlight(boolean isActionPopoverHighlight) {
        this.actionPopoverHighlight = isActionPopoverHighlight;
    }

    public void setEditableController(InputControl editableController) {
        // The old control's view is released before the reference is replaced.
        resetEditor();
        this.editableController = editableController;
    }

    public void setSelectionHighlight(boolean isSelectionHighlighted) {
        this.selectionHighlight = isSelectionHighlighted;
    }

    public void setTempHighlight(boolean isTempHighlighted) {
        this.tempHighlight = isTempHighlighted;
    }

    private void drawUnderlinedText(Canvas canvas, Point drawPoint) {
        // The text layout draws at the origin, so the canvas moves to the text point and back
        // afterwards.
        canvas.translate(drawPoint.x, drawPoint.y);

        // Links and editable models are drawn underlined. The paint's previous underline setting
        // is saved and restored afterwards, so the forced underline lasts only for this draw.
        boolean isUnderline = measurer.model.paint.isUnderlineText();
        if ((measurer.model.styleFlags & CellFlags.LINK) != 0 || measurer.model.isEditable(false)) {
            measurer.model.paint.setUnderlineText(true);
        }

        measurer.layout.draw(canvas);
        measurer.model.paint.setUnderlineText(isUnderline);

        canvas.translate(-drawPoint.x, -drawPoint.y);
    }

    private void drawTextAreaIcon(Canvas canvas) {
        // Drawn only for text-area fields whose definition asks for input when checked; the choice
        // between the empty icon and the ellipsis icon follows whether the value is empty.
        if (isTextArea() && ((CheckDefinition) measurer.getCellValue()).isShowInputWhenChecked()) {
            // draw ellipsis icon to indicate a TextArea
            if (getValue().isEmpty()) {
                textAreaIcon = getContext().getResources()
                        .getDrawable(DrawableIds.mstr_txn_text_area_empty_icon);
            } else {
                textAreaIcon = getContext().getResources()
                        .getDrawable(DrawableIds.mstr_txn_text_area_ellipsis_icon);
            }

            // The icon's intrinsic size is scaled by the viewer's ratio, then placed by
            // getIndicatorPoint at the right and centered vertically.
            int width = Math.round(textAreaIcon.getIntrinsicWidth() * getScaleRatio());
            int height = Math.round(textAreaIcon.getIntrinsicHeight() * getScaleRatio());
            Point drawPoint = getIndicatorPoint(width, height);
            textAreaIcon.setBounds(drawPoint.x, drawPoint.y, drawPoint.x + width, drawPoint.y + height);
            textAreaIcon.draw(canvas);
        }
    }

    private int getHorizontalInset(GridCell2 measurer) {
        // The outline icon needs 22 dp at the left, and the inset adds whatever the left border
        // and padding do not already give. Example: at 3 px per dp, 22 dp is 66 px, so 10 px of
        // border and padding leave an inset of 56. The same 22 dp is the outline tap zone in
        // onSingleTapUp.
        return Math.max(0, StyleUtils.dpToPx(getContext(), 22)
                - measurer.getPadding(0) - measurer.getPixelSize(0));
    }

    @Override
    public void setRawValue(String rawValue) {
        // Ignored while the measurer has no controller. Otherwise it marks the model edited, sets
        // its text, re-lays out the measurer and redraws; the marker is released and re-evaluated
        // so it disappears once the required value is filled.
        if (measurer.getUiController() != null) {
            measurer.model.underline = true;
            measurer.model.setText(rawValue);
            measurer.relayout();
            releaseRequiredIcon();
            updateRequiredIcon();
            invalidate();
        }
    }

    private Point getIndicatorPoint(int width, int height) {
        // Right-aligns an item of the given size inside the right border and padding and centers
        // it vertically. Example: width 100, sides of 5 each and an icon 12 wide give x = 5 + (100
        // - 10 - 12) = 83.
        Point drawPoint = new Point(measurer.getPadding(0) + measurer.getPixelSize(0),
                measurer.getPadding(1) + measurer.getPixelSize(1));

        drawPoint.x += measurer.getBounds().width() - (measurer.getPadding(0)
                + measurer.getPixelSize(0)
                + measurer.getPadding(2) + measurer.getPixelSize(2))
                - width;

        drawPoint.y += (measurer.getBounds().height() - (measurer.getPadding(1)
                + measurer.getPixelSize(1) + measurer.getPadding(3)
                + measurer.getPixelSize(3)) - height) / 2;

        return drawPoint;
    }

    private void drawSortIcon(Canvas canvas, int startX) {
        // Drawn only when the measurer reserved width for it, after the text plus the
        // quick_sort_horizontal_padding spacing.
        if (measurer.sortIconWidth > 0) {
            int sortSpacing = (int) getContext().getResources()
                    .getDimension(DimenRes.quick_sort_horizontal_padding);
            int sortStartX = startX + measurer.layout.getWidth() + sortSpacing;

            if (sortPaint == null) {
                sortPaint = createSortPaint();
            }

            int y = getSortIconDrawY();

            // actionMode 0 draws the ascending glyph and 1 the descending one; any other value
            // draws nothing.
            int sortOrder = measurer.getUiController().actionState.actionMode;
            if (sortOrder == 0) {
                canvas.drawText(getContext().getString(StringResourceIds.ascend_sort_icon), sortStartX, y, sortPaint);
            } else if (sortOrder == 1) {
                canvas.drawText(getContext().getString(StringResourceIds.descend_sort_icon), sortStartX, y, sortPaint);
            }
        }
    }

    @Override
    public Rect getBoundsFor(InputControl controller) {
        // The controller argument is not used. The result is the content size at origin 0,0:
        // bounds from 10 to 110 with 5 of border and padding on each side give a rectangle 90
        // wide.
        Rect rect = measurer.getBounds();
        int left = rect.left + measurer.getPixelSize(0) + measurer.getPadding(0);
        int top = rect.top + measurer.getPixelSize(1) + measurer.getPadding(1);
        int right = rect.right - measurer.getPixelSize(2) - measurer.getPadding(2);
        int bottom = rect.bottom - measurer.getPixelSize(3) - measurer.getPadding(
                3);
        return new Rect(0, 0, right - left, bottom - top);
    }

    public void setMarked(boolean marked) {
        if (transactionCheck != null) {
            transactionCheck.setMarked(marked);

        }
    }

    @Override
    public int toVerticalPixels(int dp) {
        return StyleUtils.roundDpToPxScaledInt(dp, measurer.getUiController().getVisualization());
    }

    public void replaceMeasurer(GridCell2 replacementMeasurer) {
        // Children tied to the old measurer are released first; then the old and new styles are
        // compared, so only the drawing steps that changed are repeated.
        releaseEditor();
        releaseTransactionCheck();
        releaseHtmlRenderer();

        // Any change to the bounds, not only to the width, sets this flag.
        boolean widthChanged = !replacementMeasurer.getBounds().equals(measurer.getBounds());

        CellFormat styleFrom = measurer.model.style;
        CellFormat styleTo = replacementMeasurer.model.style;
        // These six style fields are the ones applyDrawChanges passes to createDrawable.
        boolean layoutChanged = styleFrom.fontIndex != styleTo.fontIndex
                || styleFrom.marginBottom != styleTo.marginBottom
                || styleFrom.fontSize != styleTo.fontSize
                || styleFrom.lineSpacing != styleTo.lineSpacing
                || styleFrom.indent != styleTo.indent
                || styleFrom.wrapWidth != styleTo.wrapWidth;

        // rowHeights feed setColors and columnWidths feed setStyleValues in applyDrawChanges.
        boolean borderHeightChanged = styleFrom.rowHeights[0] != styleTo.rowHeights[0]
                || styleFrom.rowHeights[1] != styleTo.rowHeights[1]
                || styleFrom.rowHeights[2] != styleTo.rowHeights[2]
                || styleFrom.rowHeights[3] != styleTo.rowHeights[3];

        boolean borderWidthChanged = styleFrom.columnWidths[0] != styleTo.columnWidths[0]
                || styleFrom.columnWidths[1] != styleTo.columnWidths[1]
                || styleFrom.columnWidths[2] != styleTo.columnWidths[2]
                || styleFrom.columnWidths[3] != styleTo.columnWidths[3];

        int rotate = replacementMeasurer.model.style.marginRight;
        // A non-zero rotation is reapplied even when unchanged, and a change back to 0 also resets
        // it.
        boolean rotationChanged = rotate != measurer.model.style.marginRight || rotate != 0;

        // The old measurer is unlinked and, if it holds an image, released before the switch.
        measurer.view = null;

        if (measurer.image != null) {
            measurer.release();
        }

        measurer = replacementMeasurer;
        // The new measurer loads its image only if it does not already have one.
        if (measurer.image == null) {
            measurer.loadImage();
        }
        measurer.view = this;

        applyLayoutChanges(widthChanged, layoutChanged, borderHeightChanged, borderWidthChanged, rotationChanged);
        invalidate();

        updateEditor();
        updateHtmlView();
        updateTransactionView();
        // The marker is released before it is re-evaluated, since updateRequiredIcon never removes
        // it.
        releaseRequiredIcon();
        updateRequiredIcon();
        updateFeedbackView();
    }

    @Override
    public void setValue(String value) {
        // The value is first stored on the model, then sent as a single change request.
        measurer.model.setLink(value);

        CellValueRequest request;
        GridCell cell = measurer.model;
        // Type 1 cells send the attribute form, with the model's text, altText and minWidth as ids
        // and unit index; other cells send column and row ordinals counted past the frozen area.
        // Example: top 3 with 1 frozen column and left 6 with 2 frozen rows give colOrdinal 2 and
        // rowOrdinal 4.
        if (cell.type == 1) {
            request = new CellValueRequest(cell.text, cell.altText, cell.minWidth,
                    cell.left - measurer.getUiController().getFrozenRowCount(),
                    measurer.getCellValue().getDataType(), value);
        } else {
            request = new CellValueRequest(measurer.model.top
                    - measurer.getUiController().getFrozenColCount(),
                    measurer.model.left - measurer.getUiController().getFrozenRowCount(),
                    measurer.getCellValue().getDataType(), value);
        }
        ArrayList<JSONObject> requests = new ArrayList<>();
        requests.add(request.toJson());
        // In check-box mode the rows from left to right are checked as well.
        if (measurer.getUiController().hasCheckBoxFlag()) {
            measurer.getUiController().checkRows(measurer.model.left,
                    measurer.model.right);
        }

        // Mirroring follows hasDicCells, but the value types listed below never mirror.
        boolean isMirror = measurer.getUiController().hasDicCells();
        if (measurer.getValueType() == 2
                || measurer.getValueType() == 7
                || measurer.getValueType() == 12
                || measurer.getValueType() == 14
                || measurer.getValueType() == 10
                || measurer.getValueType() == 9) {
            isMirror = false;
        }

        // The change is queued on the commander with the report key and slice id; the report must
        // be a ReportState.
        DataChangeTransactionAction dataChangeTransactionAction =
                new DataChangeTransactionAction(measurer.getUiController().getReport().getKey(),
                        requests, isMirror, "",
                        ((ReportState) measurer.getUiController().getReport()).getSliceID(), null,
                        measurer.getUiController().getVisualization(), null);

        getCommander().addManipulation(dataChangeTransactionAction);
    }

    @Override
    public void clearValue() {
        // Acts only while the controller's sortable-headers flag is set. The circle view is then
        // added once while the model is being edited and removed once editing has ended.
        if (!isModified()) {
            return;
        }

        boolean isEditing = isEditing();

        if (isEditing && transactionView == null) {
            transactionView = new ScaledCircleView(getContext(), getScaleRatio());
            addView(transactionView);
        } else if (!isEditing && transactionView != null) {
            removeView(transactionView);
            transactionView = null;
        }
    }

    private void applyLayoutChanges(boolean dimensions, boolean layout, boolean borderHeight,
                                    boolean borderWidth, boolean rotation) {

        // Layout params change only when the bounds do; the draw changes always run with the given
        // flags, and rotation is applied last.
        if (dimensions) {
            updateLayoutParams();
        }

        applyDrawChanges(dimensions, layout, borderHeight, borderWidth);

        if (rotation) {
            updateRotation();
        }
    }

    private void applyDrawChanges(boolean dimensions, boolean layout, boolean borderHeight,
                                  boolean borderWidth) {

        /* lazy init */
        if (this.background == null) {
            this.background = new BorderDrawable(getContext());
        }

        // Background bounds follow the cell only when the bounds changed.
        if (dimensions) {
            background.setBounds(0, 0, measurer.getBounds().width(), measurer.getBounds().height());
        }

        CellFormat style = measurer.model.style;

        // Highlighted cells other than draggable ones get createDrawable with the display row
        // count and zeros in place of the style values.
        if (layout) {
            if (hasHighlight() && !measurer.model.isDraggable()) {
                background.createDrawable(0, measurer.getUiController().getDisplayRowCount(), 0, 0, 0, 0);
            } else {
                background.createDrawable(style.fontIndex, style.marginBottom, style.fontSize,
                        style.lineSpacing, style.indent, style.wrapWidth);
            }
        }

        if (borderWidth) {
            background.setStyleValues(
                    style.columnWidths[0],
                    style.columnWidths[1],
                    style.columnWidths[2],
                    style.columnWidths[3]);
        }

        if (borderHeight) {
            background.setColors(
                    style.rowHeights[0],
                    style.rowHeights[1],
                    style.rowHeights[2],
                    style.rowHeights[3]);
        }
    }

    @Override
    public int toHorizontalPixels(int dp) {
        return StyleUtils.roundDpToPxScaled(dp, measurer.getUiController().getVisualization());

    }

    @Override
    public boolean isValid() {
        return false;
    }

    /*
     * Places content of the given size inside the cell bounds according to the cell alignment.
     */
    @Override
    public Rect getBoundsAt(int width, int height) {
        // Example: a 90 by 40 content area with an item 30 by 10 centered both ways gives left 30,
        // top 15, right 60 and bottom 25. Alignment values other than 1 and 2 keep the item at 0.
        Rect bounds = getBoundsFor(null);
        int availableWidth = bounds.width();
        int availableHeight = bounds.height();

        int left = 0;
        switch (getHorizontalAlignment()) {
            case 1:
                left = (availableWidth - width) / 2;
                break;
            case 2:
                left = availableWidth - width;
                break;
        }

        int top = 0;
        switch (getVerticalAlignment()) {
            case 1:
                top = (availableHeight - height) / 2;
                break;
            case 2:
                top = availableHeight - height;
                break;
        }

        return new Rect(left, top, width + left, height + top);
    }

    @Override
    public JSONArray getJsonData(String controlKey) {
        // The report must be an XtabNode; CellValueRequest.toJson uses this lookup to find element
        // ids.
        return ((XtabNode) getMeasurer().getUiController().getReport()).getDatasetArray(controlKey);
    }

    public void updateEnabled(boolean showInCurrentView) {
        // The cell is enabled outright when showInCurrentView is true; otherwise canEnable
        // decides, and a disabled cell fades to 30% alpha. State, alpha and redraw change only
        // when the result differs from the current state.
        int drillSectionIndex = measurer.getUiController().getDrillIndex(measurer.model);
        DossierLink linkRef = measurer.getUiController().getDrillLink(measurer.model,
                drillSectionIndex);
        boolean canEnable = showInCurrentView ? true : canEnable(linkRef);
        if (canEnable != isEnabled()) {

            setEnabled(canEnable);
            setAlpha(canEnable ? 1.0f : 0.3f);
            invalidate();
        }
    }

    public static boolean isDataLink(GridCell cell) {
        // A null cell or null html counts as not a data link.
        if (cell == null || cell.html == null) {
            return false;
        }

        boolean validToClick = false;
        boolean hasAvailableResource = false;
        Document html = Jsoup.parse(cell.html);
        Element body = html.body();
        Elements aElems = body.getElementsByTag("a");
        // Only html with exactly one anchor and a non-empty href is considered; a link that fails
        // to parse, or whose event differs from the expected one, is not a data link.
        if (aElems.size() == 1) {
            String href = aElems.first().attributes().get("href");
            if (!href.isEmpty()) {
                DossierLink link = new DossierLink();
                try {
                    link.setLinkURL(href);
                } catch (Exception e) {
                    MstrLog.ignoreThrowable(e);
                    return false;
                }
                if (!link.getEvent().equals("2048001")) {
                    return false;
                }
                validToClick = true;
                HashMap<String, Object> map = new HashMap<>();
                map.putAll(link.getLinkParams());
                // The matching project is looked up from the link parameters. A cached document or
                // a cached subscription for its id makes a resource available, with the flag
                // chosen by whether the link is navigable.
                Project project = MstrApplication.getInstance().getAppConfig().findObjectFromParams(map);
                if (project != null) {
                    String pid = project.getProjectId();
                    String did = link.getDid();
                    int flag = link.isDossierNavigable() ? 768 : 14081;
                    hasAvailableResource |= RequestHelper.isDocumentCached(project, did, flag, true, true);
                    hasAvailableResource |= RequestHelper.isSubscriptionCached(project, did, flag, true);
                }
            }
        }
        // A valid data link counts only when nothing is cached for it, which includes the case
        // where no project matched.
        if (validToClick && !hasAvailableResource) {
            return true;
        }
        return false;
    }

    private boolean canEnable(DossierLink linkRef) {
        // Data links without cached content are disabled, and cells without a drill link stay
        // enabled.
        if (isDataLink(measurer.model)) {
            return false;
        }
        if (linkRef == null) {
            return true;
        }
        // Cells with an action or a controller stay enabled even when the link cannot be opened
        DossierFragment dossierFragment = measurer.getUiController().getCommander().getDossierFragment();
        return hasAction()
                || hasController()
                || (dossierFragment != null
                        && linkRef.canBeOpenedBy(MstrApplication.getInstance(), dossierFragment.getDataSource()));
    }

    @Override
    public void attachController(InputControl ctrl) {
    }

    @Override
    public void attachView(HtmlView htmlView) {
    }

    @Override
    public void detachController(InputControl ctrl) {

    }

    @Override
    public boolean isModified() {
        // Tied to the controller's sortable-headers flag; clearValue does nothing while the flag
        // is false.
        return measurer.getUiController().hasSortableHeadersFlag();
    }

    @Override
    public String getFormatString() {
        return null;
    }

    @Override
    public String getPlaceholder() {
        return null;
    }

    @Override
    public int getDataInputControlRenderStyle() {
        return 0;
    }

    public Rect getEditingFrame() {
        return null;
    }

    public View getEditingView() {
        return null;
    }

    /**
     * Routes gestures from the detector: a long press opens the action popover, and a single tap
     * goes to the outline zone or to handleTap.
     */
    private class CellGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The onDown event is required to trigger the other events
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongPressed();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // A tap in the left 22 dp of a resizable-only cell toggles the outline directly, in
            // the same zone getHorizontalInset reserves for the icon, and skips the enabled and
            // draggable checks in handleTap. Every tap is reported as consumed.
            if (measurer.model.isOnlyResizable() && e.getX() < StyleUtils.dpToPx(getContext(), 22)) {
                measurer.getUiController().toggleOutline(measurer.model);
                return true;
            }

            handleTap();

            return true;
        }
    }

    /**
     * An inner class rather than a static one, so toJson can read the cell's measurer and dataset.
     * The first constructor builds the attribute form and the second the ordinal form, and
     * isAttribute picks which keys toJson writes.
     */
    public class CellValueRequest {
        protected String attId;
        protected String formId;
        protected int unitIndex;
        protected int rowOrdinal;
        protected int colOrdinal;
        protected int dataType;
        protected String newValue;
        protected boolean isAttribute;

        public CellValueRequest(String attId, String formId, int unitIndex, int rowOrdinal, int dataType,
                                String newValue) {
            this.isAttribute = true;
            this.attId = attId;
            this.formId = formId;
            this.unitIndex = unitIndex;
            this.rowOrdinal = rowOrdinal;
            this.dataType = dataType;
            this.newValue = newValue;
        }

        public CellValueRequest(int colOrdinal, int rowOrdinal, int dataType, String newValue) {
            this.isAttribute = false;
            this.colOrdinal = colOrdinal;
            this.rowOrdinal = rowOrdinal;
            this.dataType = dataType;
            this.newValue = newValue;
        }

        public JSONObject toJson() {
            // Writes only the keys of the chosen form; rowOrdinal, dataType and newValue are
            // common to both.
            Map<String, Object> map = new HashMap<String, Object>();
            if (isAttribute) {
                map.put("attId", this.attId);
                map.put("formId", this.formId);
                map.put("unitIndex", this.unitIndex);
                map.put("rowOrdinal", this.rowOrdinal);
                map.put("dataType", this.dataType);
                map.put("newValue", this.newValue);
            } else {
                map.put("colOrdinal", this.colOrdinal);
                map.put("rowOrdinal", this.rowOrdinal);
                map.put("dataType", this.dataType);
                map.put("newValue", this.newValue);
            }

            FieldDefinition cellValue = measurer.getCellValue();
            // Input-only fields add their control key and, from the dataset array, the eid of the
            // first entry whose k equals the new value. Example: new value "B" with an entry
            // having k "B" and eid "e2" adds elementId "e2". Malformed entries are skipped.
            if (cellValue != null && cellValue.isInputOnly()) {
                map.put("controlKey", cellValue.getKey());
                JSONArray dataJson = getJsonData(cellValue.getKey());
                if (dataJson != null) {
                    for (int i = 0; i < dataJson.length(); i++) {
                        try {
                            JSONObject subAttr = dataJson.getJSONObject(i);
                            if (newValue.equals(subAttr.opt("k"))) {
                                String elementId = subAttr.optString("eid");
                                map.put("elementId", elementId);
                                break;
                            }
                        } catch (JSONException e) {
                            MstrLog.ignoreThrowable(e);
                        }
                    }
                }
            }
            return new JSONObject(map);
        }
    }
}
