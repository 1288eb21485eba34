/*
 * Turns actions on grid header cells into work for the controller layer. It looks up each cell's
 * ControlTargetInfo through the GridModel, builds GridSelectionManipulation objects for selections
 * and info windows, and queues them on the Commander. It also attaches popup listeners to, or
 * detaches them from, InfoWindowViewerController instances. Each lookup first resolves the axis
 * index through the model. It then indexes the section's ControlTargetInfo list directly on the
 * row axis, or on the column axis after adding the frozen count and removing the padding slot. The
 * handler keeps no state beyond the collaborators set in the constructor.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.document.ControlTargetInfo;
import com.ralrerix.android.document.GridHeaderCell;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.WidgetController;
import com.ralrerix.android.ui.manipulation.GridSelectionManipulation;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.view.multimedia.GridModel.AxisType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CellActionHandler {

    /**
     * Joins element ids in the selection string built by selectItems; it is public and not final,
     * so reassigning it changes every later join.
     */
    static public String SEPARATOR = "\u001e";

    /**
     * Receives every manipulation built here and resolves view controllers by target key.
     */
    protected Commander viewerController;
    /**
     * Source of header cells, axis indexes, frozen counts and per-section ControlTargetInfo lists.
     */
    protected GridModel gridModel;
    /**
     * Supplies the controller passed to each manipulation and used to look up info window viewers.
     */
    protected WidgetController widgetViewerController;

    public CellActionHandler(Commander viewerController, GridModel model, BaseNode root, WidgetController widgetViewerController) {
        super();
        this.viewerController = viewerController;
        this.gridModel = model;
        this.widgetViewerController = widgetViewerController;
    }

    public boolean hasInfoWindow(AxisType axisTypeRow, int col, int row) {
        // Row-axis cells come from the section that owns the column index; column-axis cells
        // always come from the first section.
        GridHeaderCell cellInfo = (axisTypeRow == AxisType.EnumAxisTypeRow) ? gridModel.getCellPosition(col, row) : gridModel.getColIndex(col, row);
        // Bit value 2 of the action type gates info windows; when it is clear, the method returns
        // false without reading the target list.
        if ((cellInfo.getActionType() & 2) != 0) {
            int axisIndex = gridModel.getAxisIndex(axisTypeRow, row);
            ControlTargetInfo controlTargetInfo;
            if (axisTypeRow == AxisType.EnumAxisTypeRow) {
                controlTargetInfo = gridModel.getCells(axisTypeRow, col).get(axisIndex);
            } else {
                // Column-axis entries sit after the frozen ones, minus one slot when padding
                // applies; for example, frozen count 2, axis index 3 and padding give list index
                // 4.
                int frozenCount = gridModel.getFrozenCount();
                controlTargetInfo = gridModel.getCells(axisTypeRow, col).get(frozenCount+ axisIndex - (gridModel.needsPadding ? 1 : 0));
            }
            if (controlTargetInfo != null) {
                // A direct info window key is enough; the target keys are scanned only when it is
                // null.
                String infoWindowKey = controlTargetInfo.getTargetInfoWindowKey();
                if (infoWindowKey != null) {
                    return true;
                }

                // True as soon as any listed key maps to at least one InfoWindowViewerController;
                // keys with no controllers are skipped.
                String targetKeys = controlTargetInfo.getTargetKeys();
                if (targetKeys != null) {
                    String[] keys = targetKeys.split(InfoWindowViewerController.SEPARATOR);
                    for (String key : keys) {
                        List<ViewController> viewers = viewerController.getControllersByKey(key);
                        if (viewers != null) {
                            for (ViewController viewer : viewers) {
                                if (viewer instanceof InfoWindowViewerController) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same bit test as hasInfoWindow, so any cell for which hasInfoWindow returns true
     * also reports a drill-down.
     */
    public boolean hasDrillDown(AxisType axisTypeRow, int col, int row) {
        GridHeaderCell cellInfo = (axisTypeRow == AxisType.EnumAxisTypeRow) ? gridModel.getCellPosition(col, row) : gridModel.getColIndex(col, row);
        return (cellInfo.getActionType() & 2) != 0;
    }

    /**
     * Always reads the ControlTargetInfo list of column 0, and sends the fixed key "OA:(All)"
     * instead of element ids.
     */
    public void selectAllItem(AxisType axisTypeRow, int row, boolean isDirty) {
        int axisIndex = gridModel.getAxisIndex(axisTypeRow, row);
        ControlTargetInfo controlTargetInfo;
        if (axisTypeRow == AxisType.EnumAxisTypeRow) {
            controlTargetInfo = gridModel.getCells(axisTypeRow, 0).get(axisIndex);
        } else {
            int frozenCount = gridModel.getFrozenCount();
            controlTargetInfo = gridModel.getCells(axisTypeRow, 0).get(frozenCount+axisIndex - (gridModel.needsPadding ? 1 : 0));
        }
        if (controlTargetInfo != null) {
            Manipulation manipulation;
            String contolKey = "OA:(All)";
            HashMap<String, Object> userInfo = new HashMap<String, Object>();
            manipulation = new GridSelectionManipulation(controlTargetInfo, contolKey, userInfo, widgetViewerController.getController(), null);
            manipulation.setView((View) null);
            manipulation.setBounds((Rect) null);
            // The dirty flag is forced only when the caller passes false; with true, the
            // manipulation keeps whatever dirty state it started with.
            if (!isDirty) {
                manipulation.setDirty(true);
            }
            viewerController.addManipulation(manipulation);
        }

    }

    /**
     * Returns at once for a null or empty array; otherwise one manipulation carries every selected
     * element id.
     */
    public void selectItems(AxisType axisTypeRow, Integer[] rows, int col) {
        if (rows == null || rows.length == 0) {
            return;
        }
        // The axis index is taken from col, so every row in the array is read at the same axis
        // position.
        int axisIndex = gridModel.getAxisIndex(axisTypeRow, col);
        String selectedItems;
        StringBuilder builder = new StringBuilder();
        ControlTargetInfo controlTargetInfo;
        if (axisTypeRow == AxisType.EnumAxisTypeRow) {
            // Only the first row decides which section supplies the target info, so rows from
            // other sections share it.
            controlTargetInfo = gridModel.getCells(axisTypeRow, rows[0]).get(axisIndex);
            // Ids are joined in array order; for example, two rows with ids a and b yield a,
            // SEPARATOR, b.
            for (Integer row : rows) {
                if (builder.length() > 0) {
                    builder.append(SEPARATOR);
                }
                // The row axis reads elements through getCellView; the column branch below uses
                // getCellViewAt.
                Element2 elView = gridModel.getCellView(row.intValue(), col);
                String elemenId = elView.getElementId();
                builder.append(elemenId);
            }
        } else {
            int frozenCount = gridModel.getFrozenCount();
            controlTargetInfo = gridModel.getCells(axisTypeRow, rows[0]).get(frozenCount+axisIndex - (gridModel.needsPadding ? 1 : 0));            for (Integer row : rows) {
                if (builder.length() > 0) {
                    builder.append(SEPARATOR);
                }
                Element2 elView = gridModel.getCellViewAt(row.intValue(), col);
                String elemenId = elView.getElementId();
                builder.append(elemenId);
            }
        }
        selectedItems = builder.toString();

        if (controlTargetInfo != null) {
            HashMap<String, Object> userInfo = new HashMap<String, Object>();
            Manipulation manipulation = new GridSelectionManipulation(controlTargetInfo, selectedItems,
                    userInfo, widgetViewerController.getController(), null);
            manipulation.setView((View) null);
            manipulation.setBounds((Rect) null);
            // Unlike selectAllItem, a selection is always marked dirty.
            manipulation.setDirty(true);
            viewerController.addManipulation(manipulation);
        }
    }

    /**
     * Builds one manipulation that carries the cell's element id, the target keys handled by info
     * window viewers, and the caller's view, bounds and refresh and loading flags.
     */
    public void showInfoWindow(AxisType axisTypeRow, int row, int col, View referenceView, Rect bounds, boolean refresh, boolean showLoading) {
        int axisIndex = gridModel.getAxisIndex(axisTypeRow, col);
        ControlTargetInfo controlTargetInfo;
        String elementId;
        if (axisTypeRow == AxisType.EnumAxisTypeRow) {
            controlTargetInfo = gridModel.getCells(axisTypeRow, row).get(axisIndex);
            elementId = gridModel.getCellView(row, col).getElementId();
        } else {
            int frozenCount = gridModel.getFrozenCount();
            controlTargetInfo = gridModel.getCells(axisTypeRow, row).get(frozenCount + axisIndex - (gridModel.needsPadding ? 1 : 0));            elementId = gridModel.getCellViewAt(row, col).getElementId();
        }
        if (controlTargetInfo != null) {
            String targetKeys = controlTargetInfo.getTargetKeys();
            // Collects only the target keys that resolve to info window viewers; it stays empty
            // when none do.
            StringBuilder builder = new StringBuilder();
            if (targetKeys != null) {
                String[] keys = targetKeys.split(InfoWindowViewerController.SEPARATOR);
                for (String key : keys) {
                    List<ViewController> viewers = viewerController.getControllersByKey(key);
                    if (viewers != null) {
                        for (ViewController viewer : viewers) {
                            if (viewer instanceof InfoWindowViewerController) {
                                if (builder.length() > 0) {
                                    builder.append(InfoWindowViewerController.SEPARATOR);
                                }
                                // A key is appended once for each matching viewer, so a key with
                                // two info window viewers appears twice.
                                builder.append(key);
                            }
                        }
                    }
                }
            }
            HashMap<String, Object> userInfo = new HashMap<String, Object>();
            // With no matching keys, the manipulation gets an empty key string.
            Manipulation manipulation = new GridSelectionManipulation(controlTargetInfo.getKeyContext(),
                    builder.toString(), controlTargetInfo.getControlKey(), elementId, userInfo, widgetViewerController.getController(), null);

            manipulation.setRefreshRequired(refresh);
            manipulation.setShowLoading(showLoading);
            manipulation.setView(referenceView);
            manipulation.setBounds(bounds);

            // A direct info window key is passed as the single pending key, next to the keys
            // collected above.
            if (controlTargetInfo.getTargetInfoWindowKey() != null) {
                List<String> pendingKeys = new ArrayList<String>(1);
                pendingKeys.add(controlTargetInfo.getTargetInfoWindowKey());
                manipulation.setPendingKeys(pendingKeys);
            }

            viewerController.addManipulation(manipulation);
        }
    }

    /**
     * Calls dismissAllFor on the first section with the flag true; nothing happens when that
     * section is null.
     */
    public void showFirstInfoWindow() {
        ReportState node = gridModel.getSection(0);
        if (node != null) {
            InfoWindowViewerController.dismissAllFor(widgetViewerController.getController(), node, true);
        }
    }

    /**
     * Resolves the target info from column 0, and registers the listener only when a viewer
     * matching that target is found.
     */
    public void addListener(AxisType axisTypeRow, int row, InfoWindowViewerController.PopupEventListener listener) {
        int axisIndex = gridModel.getAxisIndex(axisTypeRow, row);
        ControlTargetInfo controlTargetInfo;
        if (axisTypeRow == AxisType.EnumAxisTypeRow) {
            controlTargetInfo = gridModel.getCells(axisTypeRow, 0).get(axisIndex);
        } else {
            int frozenCount = gridModel.getFrozenCount();
            controlTargetInfo = gridModel.getCells(axisTypeRow, 0).get(frozenCount + axisIndex - (gridModel.needsPadding ? 1 : 0));
        }
        if (controlTargetInfo != null) {
            InfoWindowViewerController viewer = InfoWindowViewerController.findViewer(widgetViewerController.getController(), controlTargetInfo);
            if (viewer != null) {
                viewer.addPopupListener(listener);
            }
        }
    }

    /**
     * Removes the listener from every viewer found for the first section's cells, whichever row it
     * was added for.
     */
    public void removeListener(InfoWindowViewerController.PopupEventListener listener) {
        ReportState node = gridModel.getSection(0);
        if (node != null) {
            for (InfoWindowViewerController viewer : InfoWindowViewerController.findViewers(widgetViewerController.getController(), node.getCells())) {
                viewer.removePopupListener(listener);
            }
        }
    }
}
