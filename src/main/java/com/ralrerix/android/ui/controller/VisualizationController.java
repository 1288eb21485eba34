/*
 * Controls a visualization node. When the bounds order is 113 or 115, it delegates to a
 * WidgetController chosen by style name: one of the built-in map, photo uploader, multimedia or
 * image viewer controllers, a class named in vismapping.properties, or a plain WidgetController.
 * Otherwise it delegates to a PageLayout, and most lifecycle calls branch between the two. When
 * selectable, it wraps its content in a layout holder whose border drawable pads the cell.
 * Info-window state is kept in three flags, driven by a commander manipulation listener and popup
 * show and hide callbacks that are registered in setState and removed in invalidateLayout. The
 * server's plugin style list is fetched on first use into styleJson and kept.
 */
package com.ralrerix.android.ui.controller;

import android.content.res.AssetManager;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.filter.model.JsonWidget;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.view.ScrollingPanelLayout;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.ChildContainer;
import com.ralrerix.android.ui.view.grid.GridModel;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class VisualizationController extends ControllerNode implements ViewController.ControllerCallback, InfoWindowViewerController.PopupStateListener
{
    /**
     * infoWindowShown is set on popup hide and cleared on popup show. pendingInfoWindow is set
     * when an event starts while infoWindowShown is false, and cleared when a manipulation is
     * done. infoWindowActive is set by layout and cleared on popup show or manipulation done.
     * isInfoWindowShowing combines all three.
     */
    protected boolean infoWindowShown = false;
    protected boolean pendingInfoWindow = false;
    protected boolean infoWindowActive = false;
    /**
     * True only after a class created by reflection finished initialize without an exception;
     * isCustomStyleSupported then returns false.
     */
    protected boolean customStyle = false;
    WidgetController styleHandler;
    PageLayout defaultStyle;
    ViewController.CompletionCallback completionCallback;
    /**
     * Null until loadStyleJson completes; after that it holds the server list minus the listed
     * plugins, or an empty object when the reply could not be used.
     */
    JSONObject styleJson;
    private boolean blankSpaceTapsEnabled;                      // widget wants taps on blank space
    protected BorderDrawable borderDrawable;                    // Grid border
    protected Commander.ManipulationListener commanderListener;

    /**
     * Style names checked by isCustomStyleSupported, and by isStyleUnknown before the server list
     * is loaded.
     */
    protected String[] visualizationStyles = new String[] {
                                                           "AndroidImageMapStyle",
                                                           "MicroChartsVisualizationStyle",
                                                           "InteractiveGridAjaxVisualizationStyle",
                                                           "HeatMapVisualizationStyle",
                                                           "TimeSeriesAjaxVisualizationStyle",
                                                           "MultimediaStyle",
                                                           "AndroidPhotoUploaderStyle",
                                                           "AndroidMapStyle",
                                                           "AndroidESRIMapStyle",
                                                           "ImageViewerVisualizationStyle"
                                                          };

    VisualizationController(Commander commander, BaseNode node)
    {
        super(commander, node);

        // Any other bounds order uses PageLayout, and styleHandler stays null.
        if (usesStyleHandler())
        {
            String styleName = ((ReportState) model).getVisualizationStyle();
            Properties props = new Properties();

            // vismapping.properties maps style names to class names. If the asset cannot be read,
            // className stays empty; if the style is not a key, it becomes null. Either way, only
            // the fixed names below or a plain WidgetController apply.
            AssetManager am = MstrApplication.getInstance().getAssets();
            String className = "";
            try (InputStream in = am.open("vismapping.properties"))
            {
                props.load(in);
                className = props.getProperty(styleName);
            }
            catch (Exception e)
            {
                MstrLog.ignoreThrowable(e);
            }

            // The fixed names are checked first, so a mapping entry for them is never used.
            if ("AndroidMapStyle".equals(styleName))
            {
                styleHandler = new GoogleMapController(this, false);
            }
            else if ("AndroidESRIMapStyle".equals(styleName))
            {
                styleHandler = new GoogleMapController(this, true);
            }
            else if ("AndroidPhotoUploaderStyle".equals(styleName))
            {
                styleHandler = new PhotoUploaderController(this);
            }
            else if ("MultimediaStyle".equals(styleName))
            {
                styleHandler = new MultimediaWidgetController(this);
            }
            else if ("ImageViewerVisualizationStyle".equals(styleName))
            {
                styleHandler = new PhotoViewerController(this);
            }
            else if (className != null && !className.equals(""))
            {
                try
                {
                    // Needs a class with a public no-argument constructor. On any failure, the
                    // exception is logged and customStyle stays false. If instantiation fails,
                    // styleHandler becomes a plain WidgetController. If only initialize fails, styleHandler keeps the
                    // new instance.
                    Class<?> controllerClass = Class.forName(className);
                    // The loaded class must be a WidgetController, or the cast throws into the
                    // catch below.
                    styleHandler = (WidgetController) controllerClass.newInstance();
                    styleHandler.initialize(this);

                    customStyle = true;
                }
                catch (Exception e)
                {
                    MstrLog.ignoreThrowable(e);
                    if (styleHandler == null)
                    {
                        styleHandler = new WidgetController(this);
                    }
                }
            }
            else
            {
                styleHandler = new WidgetController(this);
            }
            // Called for every style name, but registerStyleUsage records only the four names it
            // knows.
            registerStyleUsage(styleName);
        }
        else
        {
            defaultStyle = new PageLayout(this);
        }

        // Runs in both branches and does nothing unless the visualization is selectable.
        this.createGridPadding();
    }

    private void registerInfoWindow()
    {
        InfoWindowViewerController infoWindowController = getInfoWindowController();
        if (this.hasInfoWindowSupport() && (infoWindowController != null))
        {
            infoWindowController.addStateListener((InfoWindowViewerController.PopupStateListener) this);
        }
    }

    private void registerCommanderListener()
    {
        // The listener exists only when info windows are supported; its other callbacks are empty.
        if (this.hasInfoWindowSupport())
        {
            commanderListener = new Commander.ManipulationListener() {
                @Override
                public void onEventCleared(ArrayList<ViewController> controllers)
                {

                }

                @Override
                public void onEventFailed(ArrayList<ViewController> controllers)
                {

                }

                @Override
                public void onEvent(ArrayList<ViewController> controllers)
                {

                }

                @Override
                public void onManipulationDone(Manipulation manipulation)
                {
                    pendingInfoWindow = false;
                    setInfoWindowActive(false);
                }

                @Override
                public void onEventStarted(ArrayList<ViewController> controllers)
                {
                    if (!infoWindowShown)
                    {
                        pendingInfoWindow = true;
                    }
                }

                @Override
                public void onEventFinished(ArrayList<ViewController> controllers)
                {

                }
            };
            this.getCommander().addManipulationListener(commanderListener);
        }
    }

    private void loadStyleJson()
    {
        if (styleJson == null)
        {
            try
            {
                // A semaphore with no permits makes the caller wait until onPostExecute releases
                // it.
                final Semaphore semaphore = new Semaphore(0);

                new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... params)
                    {
                        // Runs on a worker thread: a getPluginVisList request to the secure
                        // session URL passed to execute.
                        ServerRequest serverReq = new ServerRequest("", params[0], "", "", "");
                        serverReq.appendParam("taskId", "getPluginVisList");
                        return new SynchronousHttpRequest(serverReq, getContext()).executeAsString();
                    }

                    @Override
                    protected void onPostExecute(String result)
                    {
                        try
                        {
                            // A reply containing both "message: " and "status: " is taken as an
                            // error reply and yields an empty object.
                            if (result.contains("message: ") && result.contains("status: "))
                            {
                                styleJson = new JSONObject("{}");
                            }
                            else
                            {
                                styleJson = new JSONObject(result);
                            }

                            // Remove unsupported plugins
                            String[] unsupportedPlugins = new String[] {
                                                                        "VIHeatMapVisualizationStyle",
                                                                        "GraphMatrixVisualizationStyle",
                                                                        "ESRIMapVisualizationStyle",
                                                                        "GoogleMapVisualizationStyle",
                                                                        "NetworkVisualizationStyle",
                                                                        "ImageLayoutVisualizationStyle",
                                                                        "ReportTimelineAjaxVisualizationStyle",
                                                                        "SurveyVisualizationStyle",
                                                                        "visAjaxDatePicker"
                                                                       };

                            // isStyleUnknown reads keys of styleJson, so removing these names
                            // changes its answer for them.
                            for (int i = 0; i < unsupportedPlugins.length; i++)
                            {
                                styleJson.remove(unsupportedPlugins[i]);
                            }
                        }
                        catch (Exception e)
                        {
                            // A parse failure also leaves an empty object, so styleJson is
                            // non-null after a completed load, and the request is not sent again.
                            MstrLog.ignoreThrowable(e);
                            try
                            {
                                styleJson = new JSONObject("{}");
                            }
                            catch (Exception e1)
                            {
                                MstrLog.ignoreThrowable(e1);
                            }
                        }
                        // The release comes after both branches, so the waiting caller is freed
                        // whether parsing succeeded or not.
                        semaphore.release();
                    }
                }.execute(((MstrApplication) getCommander().getActivity().getApplication()).getSecureSessionUrl());

                // Any exception while waiting is swallowed, and styleJson may then still be null.
                semaphore.acquire();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void unregisterInfoWindow()
    {
        InfoWindowViewerController infoWindowController = getInfoWindowController();
        if (this.hasInfoWindowSupport() && (infoWindowController != null))
        {
            infoWindowController.removeStateListener((InfoWindowViewerController.PopupStateListener) this);
        }
    }

    private void unregisterCommanderListener()
    {
        if (commanderListener != null)
        {
            this.getCommander().removeManipulationListener(commanderListener);
            // Clearing the field makes a second call do nothing.
            commanderListener = null;
        }
    }

    /**
     * Shift the layout boundaries of this visualization to match our grid padding. Thereby updating the Rect that
     * describes the position (left, top, right, bottom) with any needed adjustments for the grid edges.
     */
    private void applyGridPadding()
    {
        // Each edge moves inward by its border width after pxToDp. The rectangle is changed in
        // place and then stored with setViewRect.
        RectF bounds = getViewRect();
        // Runs only when selectable and createGridPadding made a border drawable. Example: if
        // pxToDp gives 2 on every side, (0, 0, 100, 50) becomes (2, 2, 98, 48).
        if (this.isSelectable() && (bounds != null) && (borderDrawable != null))
        {
            // Left edge
            bounds.left += StyleUtils.pxToDp(this.borderDrawable.getLeftWidth(), getContext());

            // Top edge
            bounds.top += StyleUtils.pxToDp(this.borderDrawable.getTopWidth(), getContext());

            // Right edge
            bounds.right -= StyleUtils.pxToDp(this.borderDrawable.getRightWidth(), getContext());

            // Bottom edge
            bounds.bottom -= StyleUtils.pxToDp(this.borderDrawable.getBottomWidth(), getContext());

            this.setViewRect(bounds);
        }
    }

    /**
     * Allocate our own bordered drawable based on the grid cell style. The aim here is to get our cell measurements and
     * pad our cell by them.
     */
    private void createGridPadding()
    {
        // Only selectable visualizations, which onPause places inside a grid cell, get a border
        // drawable styled from the cell. applyGridPadding and applyGridBackground both skip when
        // it is null.
        if (isSelectable())
        {
            borderDrawable = new BorderDrawable(getContext());
            GridModel.applyCellStyle(borderDrawable, (ReportState) this.getModel());
        }
    }

    private void setInfoWindowActive(boolean state)
    {
        // When info windows are not supported, the flag keeps its value.
        if (hasInfoWindowSupport())
        {
            infoWindowActive = state;
        }
    }

    public PageLayout getDefaultStyle()
    {
        return defaultStyle;
    }

    public InfoWindowViewerController getInfoWindowController()
    {
        // Looks two levels up: the parent's parent must be a PanelStackController in document
        // panel mode, otherwise the result is null.
        ViewController parent = getParent();
        ContainerController animator;
        if (parent == null)
        {
            animator = null;
        }
        else
        {
            animator = parent.getParent();
        }
        if ((animator != null) && (animator instanceof PanelStackController) &&
                ((PanelStackController) animator).isDocumentPanelMode())
        {
            return ((PanelStackController) animator).getInfoWindowViewer();
        }

        return null;
    }

    public ViewController.CompletionCallback getCompletionCallback()
    {
        return completionCallback;
    }

    public JSONObject getStyleJson()
    {
        // The first call may block until the plugin style list arrives.
        loadStyleJson();
        return styleJson;
    }

    public WidgetController getStyleHandler()
    {
        return styleHandler;
    }

    public boolean isInfoWindowShowing()
    {
        // True only when info windows are supported, the active flag is set, and a window is
        // either shown or pending.
        return this.hasInfoWindowSupport() &&
                (infoWindowShown || pendingInfoWindow) &&
                infoWindowActive;
    }

    public boolean isCustomStyleSupported()
    {
        // True only for bounds order 115 with a style outside visualizationStyles, isStyleUnknown
        // false and no reflection-created handler. loadStyleJson runs first, so isStyleUnknown
        // reads the server list.
        boolean isWidgetChild = this.getModel().getBounds().getOrder() == 115;
        boolean styleConfirmed = Arrays.asList(visualizationStyles).contains(((ReportState) model).getVisualizationStyle());

        loadStyleJson();

        return isWidgetChild && !styleConfirmed && !isStyleUnknown() && !customStyle;
    }

    public boolean isMapType()
    {
        int type = getModel().getBounds().getOrder();

        return (type == 521) ||
                (type == 522) ||
                (type == 527);
    }

    public boolean hasInfoWindowSupport()
    {
        // Same parent-chain test as getInfoWindowController, and the decoration must also support
        // info windows.
        if (getDecoration().supportsInfoWindows())
        {
            ViewController parent = this.getParent();
            ContainerController animator = parent == null ? null : parent.getParent();

            return (animator != null) && (animator instanceof PanelStackController) &&
                    ((PanelStackController) animator).isDocumentPanelMode();
        }

        return false;
    }

    @Override
    public void onAttach()
    {
        // Selectable visualizations skip the base onAttach.
        if (!this.isSelectable())
            super.onAttach();
    }

    public boolean isStyleUnknown()
    {
        // Once the list is loaded, the answer comes from its keys; before that, from the fixed
        // visualizationStyles names.
        if (styleJson != null)
        {
            return styleJson.has(((ReportState) model).getVisualizationStyle());
        }
        else
        {
            return !Arrays.asList(visualizationStyles).contains(((ReportState) model).getVisualizationStyle());
        }
    }

    public boolean usesStyleHandler()
    {
        boolean plugin = (getModel().getBounds().getOrder() == 113);
        boolean widget = (getModel().getBounds().getOrder() == 115);

        return plugin || widget;
    }

    public void applyGridBackground()
    {
        // The padding uses the raw border widths, whereas applyGridPadding converts them with
        // pxToDp before shrinking the view rectangle.
        if ((this.layout != null) && (borderDrawable != null))
        {
            // Set color of borders according to grid lines. Color may vary per grid instance and cell.
            this.layout.setBackgroundDrawable(borderDrawable);

            // add padding so the cell's contents are drawn inside the borders
            this.layout.setPadding(borderDrawable.getLeftWidth(), borderDrawable.getTopWidth(), borderDrawable.getRightWidth(), borderDrawable.getBottomWidth());
        }
    }

    public void updateTitle()
    {
        // Only a top-level node whose format has a parent, and only with a controlBuilder. The
        // title goes to both the builder and its view, and then the view is refreshed.
        if (this.hasLayoutInfo() && (controlBuilder != null))
        {
            JsonWidget geom = (JsonWidget) this.getModel().getBounds();
            controlBuilder.setTitle(geom.getTitle());
            controlBuilder.getView().setTitle(geom.getTitle());
            this.controlBuilder.refreshView();
        }
    }

    @Override
    public void layout()
    {
        super.layout();
        // After the base layout, the info window counts as active, if supported.
        this.setInfoWindowActive(true);
    }

    @Override
    public void onStart()
    {
        if (!usesStyleHandler())
        {
            defaultStyle.refreshPageLayout();
        }
    }

    /**
     * The widget's script asks to receive (or no longer receive) taps on blank space of the view.
     */
    public void enableBlankSpaceTaps()
    {
        blankSpaceTapsEnabled = true;
    }

    public void disableBlankSpaceTaps()
    {
        blankSpaceTapsEnabled = false;
    }

    public boolean isBlankSpaceTapsEnabled()
    {
        return blankSpaceTapsEnabled;
    }

    @Override
    public boolean isReady()
    {
        // With a style handler, the result is always false; otherwise PageLayout answers through
        // hasPagedScroll.
        if (usesStyleHandler())
        {
            return false;
        }
        else
        {
            return defaultStyle.hasPagedScroll();
        }
    }

    @Override
    public void onPopupHide(InfoWindowViewerController controller)
    {
        infoWindowShown = true;
    }

    public void hideTooltip()
    {
        if (usesStyleHandler())
        {
            styleHandler.hideTooltip();
        }
    }

    @Override
    public void invalidateLayout()
    {
        if (usesStyleHandler())
        {
            // Listeners are removed after the handler or PageLayout is notified and before the
            // base invalidateLayout.
            styleHandler.onChanged();
        }
        else
        {
            defaultStyle.pause();
        }
        this.unregisterCommanderListener();
        this.unregisterInfoWindow();
        super.invalidateLayout();
    }

    @Override
    public boolean hasLayoutInfo()
    {
        return this.isTopLevel() && model.getBounds().getFormat() != null && model.getBounds().getFormat().getParent() != null;
    }

    @Override
    public void populateContents()
    {
        // Only a call on the main thread, with a handler and no loaded style list, moves loadPages
        // to TaskExecutor; refreshView is then posted back through UiThread after loadPages
        // returns.
        if (usesStyleHandler() && styleJson == null && Looper.myLooper() == Looper.getMainLooper())
        {
            // The style list and the pages answer on the main thread, so a load started there
            // waits for them on a worker, and the widget then shows them on the main thread.
            TaskExecutor.execute(() -> {
                this.getStyleHandler().loadPages();
                UiThread.post(this.getStyleHandler()::refreshView);
            });
        }
        else if (usesStyleHandler())
        {
            this.getStyleHandler().loadPages();
            // onConfigChanged ran before the widget's view existed: the widget shows it now.
            this.getStyleHandler().refreshView();
        }
        else
        {
            defaultStyle.onResume();
            // The contents are built now: they go into the view (onConfigChanged ran before).
            defaultStyle.onHide();
        }
    }

    @Override
    public void onPause()
    {
        // When selectable, a layout holder with the grid background and title wraps the content
        // view. Otherwise layout is null and the content view becomes this controller's view
        // directly.
        boolean notEmbeddedInGrid = !this.isSelectable();
        Clearable testLayout;
        if (notEmbeddedInGrid)
        {
            this.layout = null;
        }
        else
        {
            this.layout = this.createLayoutHolder();
            this.setView(this.layout);
            applyGridBackground();
            updateTitle();
        }

        if (usesStyleHandler())
        {
            // The content is the handler's web view or the PageLayout's layout; both go into the
            // parent container below.
            testLayout = this.styleHandler.createWebView();
        }
        else
        {
            testLayout = this.getDefaultStyle().createLayout();
        }

        // Assemble Child Container
        ChildContainer parent = this.getLayout();
        if (this.layout != null)
        {
            // Embedded in a grid cell
            this.layout.addChild(testLayout);
            parent.addChild(this.layout);
        }
        else
        {
            this.setView(testLayout);
            parent.addChild(testLayout);
        }
        // Elevation is updated last, after the view is in its parent container.
        this.updateElevation();
    }

    @Override
    public void relayout()
    {
        super.relayout();
        // applyGridPadding adjusts the view rectangle left by super.relayout; then the handler or
        // PageLayout adapts to the new size.
        applyGridPadding();
        if (usesStyleHandler())
        {
            styleHandler.applySizeChange();
        }
        else
        {
            defaultStyle.refresh();
        }
    }

    @Override
    public void onConfigChanged()
    {
        if (usesStyleHandler())
        {
            styleHandler.refreshView();
        }
        else
        {
            defaultStyle.onHide();
        }
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams()
    {
        ScrollingPanelLayout parent = this.getLayoutHolder();
        if (parent != null)
        {
            ViewGroup.LayoutParams params;

            // The params class follows the holder: FrameLayout params with a scroll container,
            // LinearLayout params without. Both are set to MATCH_PARENT in both directions.
            if (parent.hasScrollContainer())
            {
                params = new FrameLayout.LayoutParams(0, 0);
            }
            else
            {
                params = new LinearLayout.LayoutParams(0, 0);
            }
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            return params;
        }
        else
        {
            return null;
        }
    }

    private void registerStyleUsage(String className)
    {
        if (getCommander() != null && className != null)
        {
            String type = null;
            String label = null;

            // Only four names get a type and label, and every other name, AndroidESRIMapStyle
            // included, records nothing. Example: MultimediaStyle records type Widget with label
            // Multimedia.
            if ("AndroidMapStyle".equals(className))
            {
                type = "Widget";
                label = "Map";
            }
            else if ("AndroidPhotoUploaderStyle".equals(className))
            {
                type = "Transaction";
                label = "Photo Uploader";
            }
            else if ("MultimediaStyle".equals(className))
            {
                type = "Widget";
                label = "Multimedia";
            }
            else if ("ImageViewerVisualizationStyle".equals(className))
            {
                type = "Transaction";
                label = "Image Viewer";
            }

            if (type != null && label != null)
            {
                BaseNode model = this.getModel();

                // When logUsage returns false, the usage is stored instead with a count
                // of 1.
                if (!getCommander().logUsage(model.getLayoutKey(), model.getKey(), type, null, label))
                {
                    Commander.trackEvent(model.getLayoutKey(), model.getKey(), type, null, label, 1, false);
                }
            }
        }
    }

    @Override
    public void setState(ContainerController animator)
    {
        // Registration follows super.setState, because both helpers test the parent chain through
        // hasInfoWindowSupport.
        super.setState(animator);

        this.registerInfoWindow();
        this.registerCommanderListener();
    }

    @Override
    public void applyParams(HashMap<String, Object> params)
    {
        if (this.usesStyleHandler())
        {
            this.styleHandler.handleEvent(params);
        }
        else
        {
            defaultStyle.dispatchEvent(params);
        }
        // The title is refreshed after either branch has handled the params.
        this.updateTitle();
    }

    @Override
    public void postAction(Runnable finishHandler, boolean requiresLayout)
    {
        // The base class always gets false. With a handler, finishHandler runs right after
        // onSizeChanged; with PageLayout, refreshWith gets it only when requiresLayout is true,
        // and null otherwise.
        super.postAction(finishHandler, false);

        if (usesStyleHandler())
        {
            styleHandler.onSizeChanged();
            if ((requiresLayout == true) && (finishHandler != null))
            {
                finishHandler.run();
            }
        }
        else
        {
            Runnable defaultFinishHandler;
            if ((requiresLayout == true) && (finishHandler != null))
            {
                defaultFinishHandler = finishHandler;
            }
            else
            {
                defaultFinishHandler = null;
            }

            defaultStyle.refreshWith(defaultFinishHandler);
        }
    }

    @Override
    public void onFinished(ViewController.CompletionCallback renderCallback)
    {
        // Stored for getCompletionCallback.
        this.completionCallback = renderCallback;
    }

    @Override
    public void onPopupShow(InfoWindowViewerController controller)
    {
        infoWindowShown = false;
        setInfoWindowActive(false);
    }

    public String getStyleString(String styleKey)
    {
        try
        {
            // If styleKey maps to an object, the string stored under the same key inside it is
            // returned: {"a":{"a":"x"}} gives "x" for key "a". Otherwise the top-level string is
            // returned, and any exception, such as a missing key, gives null.
            if (getStyleJson().optJSONObject(styleKey) != null)
            {
                return getStyleJson().optJSONObject(styleKey).getString(styleKey);
            }
            return getStyleJson().getString(styleKey);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
