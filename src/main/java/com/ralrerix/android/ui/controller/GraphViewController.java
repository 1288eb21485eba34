/*
 * Drives one chart widget on a document page. It builds a GraphViewer that holds a GLTextureView
 * for the rendered chart and a GraphTextView for text, asks RequestHelper for chart data, parses
 * the returned JSON with ChartJsonParser into a ShapeRenderer, and has the chart drawn into the
 * texture's surface. Loading and rendering run on worker threads that block on semaphores until
 * each RequestHelper answer arrives, while view changes are posted to the UI thread. The flags
 * idle, graphUpdating and updateQueued, guarded by lock, make an update asked for during a render
 * run once that render ends. When the chart cannot be drawn into a texture, a graph image is
 * fetched and parsed instead. Taps fetch highlight shapes, which are shown in a HighLightView
 * overlay and tied to info-window popups.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.JsonWidget;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.manipulation.GraphSelectionTask;
import com.ralrerix.android.ui.view.ChartJsonParser;
import com.ralrerix.android.ui.view.GLTextureView;
import com.ralrerix.android.ui.view.GraphTextView;
import com.ralrerix.android.ui.view.GraphViewer;
import com.ralrerix.android.ui.view.HighLightView;
import com.ralrerix.android.ui.view.ShapeElement;
import com.ralrerix.android.ui.view.ShapeRenderer;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Receives overlay show and dismiss events from Commander and activity attach and detach events
 * from the toolbar host. The constructor registers both listeners and onChanged removes them.
 */
public class GraphViewController extends ViewerCallback.EmptyViewerCallback implements Commander.OverlayListener, DocumentViewerActivity.ActivityLifecycleListener
{
    /**
     * Info-window controllers that infoWindowListener was added to. attachInfoWindows creates the
     * list on first use, and onChanged walks it to remove the listener again.
     */
    private List<InfoWindowViewerController> infoWindowControllers;
    /**
     * When a popup shows, the listener stores a copy of the current highlights under the popup
     * model's key. When it hides, those same shapes are removed from the highlights.
     */
    private InfoWindowViewerController.NoOpPopupListener infoWindowListener;
    /**
     * Highlights keyed by info-window model key. Only infoWindowListener writes and reads it, and
     * createViews creates it, so it is null until that has run.
     */
    public Map<String, ArrayList<ShapeElement>> infoWindowData;
    protected GraphViewer viewerLayout;
    protected GLTextureView graphView;
    protected GraphTextView annotationView;
    protected LabelLayoutController animator;
    /**
     * Owns the highlight overlay view. refreshHighlightedItems or invalidateOverlay creates it on
     * first use, and clearHighlightState does nothing until it exists.
     */
    protected ViewHolder viewHolder;
    /**
     * Spinner overlay that showLoadingIndicator adds when the graph request is slow. The response
     * listener removes it.
     */
    private RelativeLayout loadingLayout;
    private boolean highlightPending;
    /**
     * Receives the parsed chart shapes. It is reset before each parse and set to null when an
     * image-path parse fails, so code that reads it must allow for null.
     */
    protected ShapeRenderer renderState;
    /**
     * True when the chart is drawn into the GLTextureView through renderGraphData. False sends
     * loadGraph down the image path and makes drawGraphToTexture return at once.
     */
    private boolean drawable = true;
    /**
     * Set when startGraphAnimation runs, so onDeviceDidRotate does not start it a second time. A
     * full refresh in handleEvent clears it.
     */
    private boolean graphAnimating = false;
    /**
     * False while a graph request is in flight. The delayed spinner check reads it, and the image
     * path reads it to drop a load that starts while another fetch is running.
     */
    private boolean updateAllowed = true;
    /**
     * Set from the success flag of the graph-created answer. While it is false, drawGraphToTexture
     * skips the render and only reports completion.
     */
    private boolean renderEnabled = true;
    private boolean responseReceived;
    /**
     * Makes the transparency request run at most once per controller, but only once an answer has
     * arrived.
     */
    private boolean transparencyChecked = false;
    /**
     * Last transparency answer. The default true keeps the texture path when the check was skipped
     * or failed.
     */
    private boolean backgroundDrawable = true;
    protected boolean fullRefresh;
    protected boolean loaded;
    protected boolean modelLoaded;
    /**
     * Guards updateAllowed, idle, graphUpdating and updateQueued between the loading worker, the
     * response listeners and the UI thread.
     */
    private Object lock = new Object();
    /**
     * Alpha that is applied when the GLTextureView is created, so a setGraphAlpha call made before
     * the view exists still takes effect.
     */
    private float alpha = 1.0f;
    /**
     * Starts with no permits. The loading worker acquires it to wait after posting
     * startPopulateViewer and again after posting the annotation redraw, and onChanged releases it
     * so that a waiting worker can return after teardown.
     */
    public final Semaphore loadSemaphore = new Semaphore(0);
    /**
     * True while a Commander overlay is shown. doGraphUpdate then only sets pendingUpdate.
     */
    private boolean paused = false;
    private boolean pendingUpdate = false;
    /**
     * Cast to XtabNode for the slice ID and to ReportState for the graph data throughout, so the
     * model must be both.
     */
    protected BaseNode model;
    protected VisualizationController document;
    protected PageLayout host;
    protected Commander commander;
    protected ViewController.CommanderListener callback;
    /**
     * Set by doGraphUpdate so the image path fetches again even when graph data is already held. A
     * successful image-path parse clears it.
     */
    protected boolean needsReload;
    /**
     * Passed to every graph request. It becomes false while a dossier is restoring and after
     * rotation, and is set true again by a full refresh or by setInitialized.
     */
    private boolean initialized;
    /**
     * Records that labels were showing when the view was realigned or refreshed, so they are
     * requested again after the next load or render.
     */
    protected boolean needsAlign;
    /**
     * Results of the last tap. highlightXml holds the raw answer, and parseHighlightedArea reads
     * the other fields from it.
     */
    protected String highlightXml;
    protected String highlightKey;
    protected String highlightName;
    protected String highlightId;
    protected String highlightSource;
    protected boolean highlightFlag;
    protected boolean hasHighlight;
    /**
     * True only while the worker waits on loadSemaphore for the annotation redraw, which tells
     * onChanged to add an extra permit.
     */
    private boolean parsing;
    /**
     * The two halves of the graph data when it is split at the FormatList key. Both are cleared at
     * the start of each image-path parse.
     */
    private String graphJson;
    private String formatListJson;
    private double lastParseTime = -1;//for mutil-thread test
    /**
     * When false, loadGraph does not create the texture and text views, and handleEvent may run a
     * full refresh.
     */
    private boolean interactive;
    /**
     * Set by onChanged. The render, label and highlight steps check it so that no new work starts
     * after teardown.
     */
    protected boolean destroyed;
    /**
     * False only while drawGraphToTexture is rendering. During that time doGraphUpdate queues its
     * request, captureBitmap returns null and onChanged sends a stop request.
     */
    protected boolean idle;
    /**
     * Records an update that was asked for during a render. drawGraphToTexture runs it once its
     * render ends.
     */
    protected boolean updateQueued;
    /**
     * Set by doGraphUpdate and handleEvent. drawGraphToTexture renders only while it is true, and
     * loadGraph does not build views while it is true.
     */
    protected boolean graphUpdating;
    /**
     * Shapes from the last tap. selectedItems holds shapes set from outside, and
     * refreshHighlightedItems merges the two lists with the selected shapes first.
     */
    protected ArrayList<ShapeElement> highlightedItems;
    protected ArrayList<ShapeElement> selectedItems;
    protected Point touchPoint;
    /**
     * Keeps a tap whose first highlighted shape was not yet selected, so that applyPendingTouch
     * can replay it.
     */
    protected Point pendingTouchPoint;
    /**
     * Centre of the first highlighted shape, used to place the popup anchor.
     */
    protected PointF anchorPoint;
    /**
     * Loads the data and then renders it. doGraphUpdate runs it on a worker.
     */
    protected Runnable updateTask;
    /**
     * Stays -1 until loadGraph works out the texture size from bounds. Once both are set they are
     * not recomputed.
     */
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Frame in the host, taken from getSecondaryRect. For a report that is taller than it is wide,
     * loadGraph and layoutViews pull its bottom up.
     */
    protected RectF bounds;

    /**
     * Takes the document, commander and model from the page host and registers for overlay and
     * activity events. No views are built here: createViews must run before loading, because
     * loadGraph and isOnScreen use viewerLayout and bounds.
     */
    public GraphViewController(PageLayout viewPanel)
    {

        this.host = viewPanel;
        this.document = viewPanel.getHost();
        this.commander = viewPanel.getHost().getCommander();
        this.model = viewPanel.getHost().getModel();
        this.graphView = null;
        this.annotationView = null;
        this.callback = null;
        this.needsReload = false;
        this.highlightPending = false;
        this.renderState = new ShapeRenderer();
        this.initialized = true;
        this.needsAlign = false;
        this.parsing = false;
        this.destroyed = false;
        this.idle = true;
        this.updateQueued = false;
        this.graphUpdating = false;
        this.interactive = true;
        this.anchorPoint = null;
        this.updateTask = new Runnable()
        {
            public void run()
            {
                loadGraph();
                drawGraphToTexture();
            }
        };
        this.viewWidth = -1;
        this.viewHeight = -1;
        // While a dossier fragment is restoring, the first requests are sent with initialized
        // false.
        if (commander.getDossierFragment() != null && commander.getDossierFragment().isRestoring())
        {
            this.initialized = false;
        }
        commander.addOverlayListener(this);
        this.commander.getToolbarHost().addActivityListener(this);
    }


    /**
     * Covers the viewer with an 80 by 80 spinner, centred in a layout of viewWidth by viewHeight.
     * It is called on the UI thread by the delayed check in loadGraph.
     */
    private void showLoadingIndicator()
    {
        loadingLayout = new RelativeLayout(this.getCommander().getActivity());
        loadingLayout.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(this.getViewerLayout().getContext());
        loadingLayout.addView(progressBar, new LinearLayout.LayoutParams(80, 80));
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.viewWidth, this.viewHeight);
        params.topMargin = 0;
        params.leftMargin = 0;
        this.viewerLayout.addView(loadingLayout, params);
    }

    /**
     * Removes the spinner from whatever parent holds it. It does nothing when no spinner was ever
     * shown or it has already been removed.
     */
    private void hideLoadingIndicator()
    {
        if (loadingLayout != null && loadingLayout.getParent() != null)
        {
            ((ViewGroup) loadingLayout.getParent()).removeView(loadingLayout);
        }
    }


    private boolean isDocumentLoaded()
    {
        return null != document && document.isLoaded();
    }

    /**
     * Asks the server whether the chart background is transparent and blocks the calling worker
     * until the answer comes back. parseTransparent then stores the result in backgroundDrawable.
     */
    private void checkBackgroundTransparency()
    {
        if (transparencyChecked)
        {
            return;
        }

        // The listener releases this even when parsing the answer throws, so a malformed answer
        // still wakes the waiting thread.
        final Semaphore sem = new Semaphore(0);
        try
        {
            RequestHelper.checkBackgroundTransparent(this.getCommander().getActivity(), model.getDocumentSettings()
                    .getMessageID(), ((JsonWidget) model.getBounds()), ((XtabNode) model)
                    .getSliceID(), model.getDocumentSettings().isReport(), new SubmitTransactions.ResponseListener()
            {
                public void reportProgress(int responseSize)
                {
                }

                public void returnResponse(String response, boolean success)
                {
                    responseReceived = true;
                    try
                    {
                        parseTransparent(response);
                    }
                    catch (Exception e)
                    {
                        MstrLog.ignoreThrowable(e);
                    }
                    sem.release();
                }
            });
            sem.acquire();
            // Set only after an answer has arrived. An exception or an interruption leaves it
            // false, so the next load asks again.
            transparencyChecked = true;
        }
        catch (Exception e)
        {
            Log.d("Exception", "Check Transparent exception   " + e.getMessage());
            return;
        }
    }

    /**
     * Runs on the UI thread. It creates the GLTextureView and then the GraphTextView with the same
     * view-sized params, which stacks the text view above the texture.
     */
    private void startPopulateViewer()
    {
        Log.d("GraphPerformanceTest", "StartPopulateViewer");
        if (viewerLayout != null)
        {
            viewerLayout.setAlpha(0.99999F);
            graphView = new GLTextureView(getCommander().getActivity(), this);
            graphView.setOpaque(false);
            graphView.setVisibility(View.VISIBLE);
            graphView.setAlpha(alpha);

            // The views are added only once loadGraph has set viewWidth and viewHeight. Otherwise
            // graphView is created but never attached.
            if (this.viewWidth != -1 && this.viewHeight != -1)
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.viewWidth, this.viewHeight);
                params.topMargin = 0;
                params.leftMargin = 0;
                viewerLayout.addView(graphView, params);
                annotationView = new GraphTextView(this.getCommander().getActivity(), this);
                annotationView.setBackgroundColor(Color.TRANSPARENT);
                annotationView.updateLayerType(this.viewWidth, this.viewHeight);
                viewerLayout.addView(annotationView, params);
            }
        }
    }

    /**
     * Reads a JSON object leniently and skips every key except transparent. A value of "1" makes
     * the chart not drawable and any other value makes it drawable, and the result is kept in
     * backgroundDrawable for later loads. For example, {"transparent":"1","x":2} sets both flags
     * to false, while an answer without the key leaves both as they were.
     */
    public void parseTransparent(String graphResult) throws IOException
    {
        InputStreamReader inr = new InputStreamReader(new ByteArrayInputStream(graphResult.getBytes()), StandardCharsets.UTF_8);
        JsonReader reader = new JsonReader(inr);

        reader.setLenient(true);
        reader.beginObject();
        while (reader.hasNext())
        {
            String key = reader.nextName();
            if (key.equals("transparent"))
            {
                String value = reader.nextString();
                if (value.equals("1"))
                {
                    drawable = false;
                }
                else
                {
                    drawable = true;
                }
                backgroundDrawable = drawable;
            }
            else
            {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();
    }


    public boolean isDrawable()
    {
        return drawable;
    }

    public boolean isInteractive()
    {
        return interactive;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public boolean isParsing()
    {
        return parsing;
    }

    public boolean isHighlightPending()
    {
        return highlightPending;
    }

    public GLTextureView getGraphView()
    {
        return graphView;
    }

    public GraphTextView getAnnotationView()
    {
        return annotationView;
    }

    /**
     * Fetches the chart data and parses it on a worker thread. In the texture path it requests the
     * graph, shows a spinner if the answer takes more than 300 ms, has the views built on the UI
     * thread and waits for them, then parses into renderState and waits for the annotation redraw.
     * In the image path it fetches a graph image only when none is held or a reload was asked for,
     * parses it and invalidates the viewer. Both paths call the callback's show when they finish.
     */
    public void loadGraph()
    {
        // The graph requests answer on the main thread, so a load started there waits for them on a worker.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            TaskExecutor.execute(this::loadGraph);
            return;
        }
        // The transparency check runs only on LOLLIPOP and later. On older versions
        // backgroundDrawable keeps its default of true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            checkBackgroundTransparency();
        }
        // drawable is worked out again on each load from the last transparency result and the
        // current screen and size checks.
        drawable = backgroundDrawable && isOnScreen() && isWithinMaxTextureSize();
        if (drawable)
        {
            // The size is worked out once. For a report taller than it is wide, the height becomes
            // width*width/height: 400 by 800 bounds give 400 by 200, and bounds.bottom is moved up
            // to match.
            if (this.viewWidth == -1 || this.viewHeight == -1)
            {
                if (model.getDocumentSettings().isReport())
                {
                    if (bounds.height() > bounds.width())
                    {
                        float dyHeight = bounds.width() * bounds.width() / bounds.height();
                        bounds.bottom = bounds.top + dyHeight;
                        this.viewWidth = (int) bounds.width();
                        this.viewHeight = (int) dyHeight;
                    }
                    else
                    {
                        this.viewWidth = (int) bounds.width();
                        this.viewHeight = (int) bounds.height();
                    }
                }
                else
                {
                    this.viewWidth = (int) bounds.width();
                    this.viewHeight = (int) bounds.height();
                }
            }
            final Semaphore sem = new Semaphore(0);
            try
            {
                // Marks the request as in flight, so the delayed check below shows the spinner
                // only if no answer has arrived by then.
                updateAllowed = false;
                RequestHelper.getGraphCreated(model
                        .getDocumentSettings().getMessageID(), ((JsonWidget) model.getBounds()), ((XtabNode) model)
                        .getSliceID(), model.getDocumentSettings().isReport(), document, initialized, fullRefresh, new SubmitTransactions.ResponseListener()
                {
                    public void reportProgress(int responseSize)
                    {
                    }

                    public void returnResponse(String response, boolean success)
                    {
                        // Taking the lock here stops the answer and the delayed spinner check from
                        // interleaving. Either the spinner is never shown, or it has already been
                        // added and is removed here.
                        synchronized (lock)
                        {
                            updateAllowed = true;
                            ((ReportState) model).setGraphData(response);
                            // A failed answer disables rendering for the next drawGraphToTexture.
                            setRenderEnabled(success);
                            hideLoadingIndicator();
                        }
                        sem.release();
                    }
                });
                // postDelayed runs this on the UI thread after 300 ms.
                viewerLayout.postDelayed(new Runnable()
                {
                    @Override public void run()
                    {
                        synchronized (lock)
                        {
                            if (!updateAllowed)
                            {
                                showLoadingIndicator();
                            }
                        }
                    }
                }, 300);

                // Blocks until the listener releases the semaphore. Graph data that is still null
                // afterwards is treated as a failure.
                sem.acquire();
                if (((ReportState) model).getGraphData() == null)
                {
                    throw new Exception("Load model return data is null");
                }
                // Views are created only for interactive controllers and only while no update is
                // running. During an update the existing views are left as they are.
                if (interactive && !graphUpdating)
                {

                    getCommander().getActivity().runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            GraphViewController.this.startPopulateViewer();
                        }
                    });
                    // Waits for a loadSemaphore permit after startPopulateViewer has been posted
                    // to the UI thread.
                    loadSemaphore.acquire();

                }
            }
            catch (Exception e)
            {
                // On any failure before parsing, the document is still told to show unless a
                // highlight is pending, and nothing is parsed.
                Log.d("Exception", "Load model exception   " + e.getMessage());
                if (callback != null && !highlightPending)
                {
                    callback.show(this.document);
                }
                return;
            }
            // The renderer is cleared and linked to this controller before the parser fills it.
            this.renderState.reset();
            this.renderState.setController(this);

            boolean result = false;
            try
            {
                // loaded is false during parsing and true afterwards, even when parseStream
                // returns false.
                setLoaded(false);
                if (((ReportState) model).getGraphData() != null)
                {

                    ByteArrayInputStream bais = new ByteArrayInputStream(((ReportState) this.model).getGraphData().getBytes());
                    ChartJsonParser parser = new ChartJsonParser(bais, this);
                    Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   parser json begin");
                    result = parser.parseStream();
                    // The parsed graph type is logged as a usage event.
                    reportGraphType(this.getShapeRenderer().graphType);

                }
                setLoaded(true);
                // After a successful parse the worker posts an annotation redraw and waits on
                // loadSemaphore. parsing stays true during that wait so that onChanged can wake
                // the worker.
                if (result && !destroyed && annotationView != null)
                {
                    parsing = true;
                    annotationView.postInvalidate();
                    this.loadSemaphore.acquire();
                    parsing = false;

                }
            }
            catch (Exception e)
            {
                Log.d("Exception", Thread.currentThread().getName() + "Parser json Exception catch :  " + e.getMessage());
                if (this.callback != null)
                {
                    this.callback.show(this.document);
                }
                return;
            }

            if (this.callback != null)
            {
                this.callback.show(this.document);
            }
        }
        else
        {
            // Image path. A fetch happens only when there is no graph data yet or doGraphUpdate
            // asked for a reload.
            if (((ReportState) model).getGraphData() == null || needsReload)
            {
                // A fetch is already in progress, so this call returns without loading.
                if (!updateAllowed)
                    return;
                updateAllowed = false;
                modelLoaded = false;

                final Semaphore sem = new Semaphore(0);
                try
                {
                    RequestHelper.getGraphImage(this.getCommander().getActivity(),
                            model.getDocumentSettings().getMessageID(), ((JsonWidget) model.getBounds()), ((XtabNode) model)
                                    .getSliceID(), model.getDocumentSettings().isReport(), document, initialized, fullRefresh, new SubmitTransactions.ResponseListener()
                            {
                                public void reportProgress(int responseSize)
                                {

                                }

                                public void returnResponse(String response, boolean success)
                                {
                                    // A failed answer leaves the graph data unset, which ends the
                                    // load below.
                                    if (success)
                                    {
                                        ((ReportState) model).setGraphData(response);
                                    }
                                    sem.release();
                                }
                            });
                    sem.acquire();
                    if (((ReportState) model).getGraphData() == null)
                    {
                        // Thrown so that control reaches the catch, which allows updates again and
                        // returns.
                        throw new Exception();
                    }
                }
                catch (Exception e)
                {
                    updateAllowed = true;
                    return;
                }
            }
            // Labels that were showing before a realignment are requested again before parsing.
            if (needsAlign)
            {
                startAnimator();
            }
            boolean result = false;
            try
            {
                lastParseTime = System.currentTimeMillis();
                if (renderState == null)
                {
                    renderState = new ShapeRenderer();
                }
                else
                {
                    renderState.reset();
                }
                renderState.setController(this);
                loaded = false;
                formatListJson = null;
                graphJson = null;
                highlightPending = false;
                if (highlightPending)
                {
                    if (null != callback)
                    {
                        callback.show(this.document);
                    }
                    renderState.setCacheEnabled(true);
                    // Splits the data at the FormatList key. For {"a":1,"FormatList":[]} the index
                    // is 8, so graphJson becomes {"a":1} and formatListJson becomes
                    // {"FormatList":[]}.
                    int formatIndex = ((ReportState) model).getGraphData().indexOf("FormatList");
                    if (formatIndex > 0)
                    {
                        graphJson = ((ReportState) model).getGraphData().substring(0, formatIndex - 2) + "}";
                        formatListJson = "{" + ((ReportState) model).getGraphData().substring(formatIndex - 1);
                    }
                    else
                    {
                        graphJson = ((ReportState) model).getGraphData();
                    }
                    if (graphJson != null)
                    {
                        final GraphViewController self = this;
                        // The graph half is parsed on a worker while this thread parses the format
                        // list, so result reflects only the format-list parse.
                        TaskExecutor.execute(new Runnable()
                        {
                            public void run()
                            {
                                double gstime = System.currentTimeMillis();
                                ByteArrayInputStream bais = new ByteArrayInputStream(graphJson.getBytes()); //OnlyGraphdata
                                ChartJsonParser parser = new ChartJsonParser(bais, self);
                                try
                                {
                                    parser.parseStream();
                                }
                                catch (IOException e)
                                {
                                    MstrLog.ignoreThrowable(e);
                                }
                                Log.d("GraphPerformanceTest", "GraphUnitListThreadTime = " + String.valueOf(System.currentTimeMillis() - gstime));
                                Log.d("GraphPerformanceTest", "Mult-Thread JSONParserTime = " + String.valueOf(System.currentTimeMillis() - lastParseTime));
                            }
                        });
                    }
                    if (formatListJson != null)
                    {
                        ByteArrayInputStream bais = new ByteArrayInputStream(formatListJson.getBytes());     //Onlyformatlistdata
                        ChartJsonParser parser = new ChartJsonParser(bais, this);
                        result = parser.parseStream();
                    }
                    setLoaded(true);
                }
                else
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(((ReportState) model).getGraphData().getBytes());
                    ChartJsonParser parser = new ChartJsonParser(bais, this);
                    result = parser.parseStream();
                    setLoaded(true);
                }
            }
            catch (Exception e)
            {
                updateAllowed = true;
                return;
            }
            // A failed parse drops the renderer, so readers see null until a later load creates a
            // new one.
            if (!result)
            {
                renderState = null;
            }
            modelLoaded = true;
            needsReload = false;
            updateAllowed = true;
            // show is skipped while a highlight is pending.
            if (null != callback && !highlightPending)

            {
                callback.show(this.document);

            }
            // postInvalidate lets the viewer be redrawn from this worker thread.
            viewerLayout.postInvalidate();
        }
    }

    /**
     * Renders the parsed chart into the GLTextureView's surface texture through RequestHelper and
     * blocks until the render answer arrives. It works only for drawable charts, and only while an
     * update is running, the controller is idle, not destroyed and rendering is enabled.
     * Afterwards it reapplies selections, restarts labels if needed, notifies the host and the
     * callback, and runs any update that was queued in the meantime.
     */
    private void drawGraphToTexture()
    {
        if (!drawable)
        {
            return;
        }

        Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   drawInTextureView begin");
        // Every early return still calls notifyRenderFinished and callback.update, then drops the
        // callback so that it fires only once.
        if (!graphUpdating || !idle || destroyed || !renderEnabled)
        {
            this.notifyRenderFinished();
            if (this.callback != null)
            {
                this.callback.update(this.document);
                callback = null;
            }
            return;
        }

        // While idle is false, doGraphUpdate queues its request, captureBitmap returns null and
        // onChanged sends a stop request.
        idle = false;
        if (getGraphView() != null && getGraphView().getSurfaceTexture() != null)
        {
            final Semaphore sem = new Semaphore(0);
            try
            {
                RequestHelper.renderGraphData(model
                        .getDocumentSettings().getMessageID(), ((JsonWidget) model.getBounds()), ((XtabNode) model).getSliceID(), model.getDocumentSettings().isReport(), document, initialized, fullRefresh, getGraphView().getSurfaceTexture(), new SubmitTransactions.ResponseListener()
                {
                   public void reportProgress(int responseSize)
                    {
                    }

                    public void returnResponse(String response, boolean success)
                    {
                        sem.release();
                    }
                });
                // Neither the content nor the success flag of the answer is checked. Any answer
                // ends the wait.
                sem.acquire();
            }
            catch (Exception e)
            {
                Log.d("Exception", Thread.currentThread().getName() + "renderGraphDataBySlice Exception catch :  " + e.getMessage());
                // On failure the busy flags are reset so that later updates can start.
                idle = true;
                graphUpdating = false;
                this.notifyRenderFinished();
                if (this.callback != null)
                {
                    this.callback.update(this.document);
                    callback = null;
                }
                return;
            }
        }

        else
        {
            Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   drawInTextureView NULL SurfaceTexture, this should not happen");
        }
        // Selections set from outside are reapplied on the UI thread after each render.
        if (this.selectedItems != null && !this.destroyed)
        {
            getCommander().getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    refreshHighlightedItems();
                }
            });
        }

        if (this.needsAlign && !this.destroyed && this.getDocument().isAttached() )
        {
            this.startAnimator();
        }

        this.notifyRenderFinished();
        if (this.callback != null)
        {
            this.callback.update(this.document);
            callback = null;
        }
        // The flags are reset and a queued update is started under the same lock, so an update
        // asked for during the render is run here rather than lost. The nested doGraphUpdate takes
        // the lock again, which Java's reentrant monitors allow.
        synchronized (lock)
        {
            idle = true;
            graphUpdating = false;
            if (updateQueued && !this.destroyed)
            {
                Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   Has DoGraphUpdate wait, to Run");
                this.doGraphUpdate();
            }
        }

    }

    /**
     * Lets the host page run its header action once a render attempt has ended, whether it
     * succeeded or not.
     */
    public void notifyRenderFinished()
    {
        host.triggerHeaderAction();
    }

    /**
     * For image charts it turns on the viewer's graph animation and redraws. For texture charts it
     * runs a render on a worker, which draws only if an update is running.
     */
    public void startGraphAnimation()
    {
        graphAnimating = true;
        Log.d("GraphPerformanceTest", "startGraphAnimation");
        if (!this.drawable)
        {
            viewerLayout.setGraphAnimationEnable(true);
            viewerLayout.invalidate();
        }
        else
        {
            TaskExecutor.execute(new Runnable()
            {
                @Override public void run()
                {
                    drawGraphToTexture();
                }
            });

        }

    }


    /**
     * Places the viewer at bounds, then fits the texture and text views to its full size from
     * (0,0). For a report taller than it is wide, bounds is shortened after the viewer is placed,
     * so the child views get the reduced height while the viewer keeps its frame: 300 by 600 gives
     * children of 300 by 150.
     */
    protected void layoutViews()
    {
        host.placeView(viewerLayout, bounds);
        if (model.getDocumentSettings().isReport())
        {
            if (bounds.height() > bounds.width())
            {

                float dyHeight = bounds.width() * bounds.width() / bounds.height();
                bounds.bottom = bounds.top + dyHeight;
            }
        }

        RectF posInContainer = new RectF(0, 0, this.bounds.width(), this.bounds.height());
        if (null != this.graphView)
        {
            host.placeView(this.graphView, posInContainer);
        }
        if (null != this.annotationView)
        {
            host.placeView(this.annotationView, posInContainer);
        }
    }

    /**
     * Creates the label controller on first use and asks it for labels.
     */
    public void startAnimator()
    {
        if (animator == null)
        {
            animator = new LabelLayoutController(this);
        }
        animator.fetchLabels();
    }

    /**
     * Asks for labels at the given point, creating the label controller first if needed.
     */
    public void startAnimationAt(int x, int y)
    {
        if (animator == null)
        {
            animator = new LabelLayoutController(this);
        }
        animator.requestLabels(x, y);
    }

    /**
     * Reports whether labels are currently applied. It returns false before any label controller
     * exists.
     */
    public boolean isAnimating()
    {
        if (animator == null)
        {
            return false;
        }
        return animator.isLayoutApplied();
    }

    /**
     * Reads the frame from the host again and re-lays out the views only if the viewer's layout
     * params no longer match it. Before doing so it hides labels and clears highlights, and
     * needsAlign records whether labels were showing so that the next load or render restores
     * them.
     */
    public void alignViews()
    {
        bounds = new RectF(host.getSecondaryRect());
        if (viewerLayout != null && !isAligned(bounds))
        {
            Log.d("GraphPerformanceTest", "align");
            needsAlign = isAnimating();
            if (needsAlign)
            {
                stopAnimation();
            }
            clearHighlightState();
            layoutViews();
        }
    }

    /**
     * Works like alignViews, with these differences. It marks the next requests as not
     * initialized, realigns only after the document has rendered, and runs the given runnable
     * after layout. It then starts the graph animation once if the chart is on screen and the
     * decoration's layout is enabled.
     */
    public void onDeviceDidRotate(Runnable runnable)
    {
        bounds = new RectF(host.getSecondaryRect());
        initialized = false;
        if (document.isRendered() && viewerLayout != null && !isAligned(bounds))
        {
            Log.d("GraphPerformanceTest", "onDeviceDidRotate");
            needsAlign = isAnimating();
            if (needsAlign)
            {
                stopAnimation();
            }
            clearHighlightState();
            layoutViews();
        }
        if (runnable != null)
        {
            runnable.run();
        }
        if (isOnScreen() && document.getDecoration().getLayoutEnabled() && !graphAnimating)
        {
            startGraphAnimation();
        }
    }

    public void stopAnimation()
    {
        if (animator == null)
        {
            return;
        }
        animator.hideLabels();
    }

    public void showParsedValues()
    {

    }

    /**
     * Pauses updates while an overlay covers the chart.
     */
    @Override public void onOverlayShown()
    {
        paused = true;
    }

    /**
     * Runs one deferred update if any were asked for while paused.
     */
    @Override public void onOverlayDismissed()
    {
        paused = false;
        if (pendingUpdate)
        {
            pendingUpdate = false;
            doGraphUpdate();
        }
    }

    @Override public void onActivityAttached(Activity activity)
    {

    }

    /**
     * Hides the texture view when the activity detaches. onActivityChanged shows it again.
     */
    @Override public void onActivityDetached(Activity activity)
    {
        if (getGraphView() != null)
        {
            getGraphView().setVisibility(View.GONE);
        }
    }

    @Override public void onActivityChanged(Activity activity)
    {
        if (getGraphView() != null)
        {
            getGraphView().setVisibility(View.VISIBLE);
        }
    }

    public void clearCallback()
    {
        callback = null;
    }

    /**
     * Must run before loading. It builds the GraphViewer, places it at the host's secondary rect
     * and sets up the info-window bookkeeping, and it resets modelLoaded and fullRefresh for a
     * fresh load.
     */
    public void createViews()
    {
        this.viewerLayout = new GraphViewer(this.getCommander().getActivity(), this);
        bounds = new RectF(host.getSecondaryRect());
        host.placeView(this.viewerLayout, bounds);
        modelLoaded = false;
        fullRefresh = false;
        this.infoWindowListener = new InfoWindowViewerController.NoOpPopupListener()
        {
            @Override public void onPopupShow(InfoWindowViewerController paramInfoWindowViewerController)
            {

                // copyHighlightedItems gives a shallow clone, so later changes to highlightedItems
                // do not alter the stored list. It gives null when nothing is highlighted.
                infoWindowData.put(paramInfoWindowViewerController.getModel().getKey(), copyHighlightedItems());
            }

            @Override public void onPopupHide(InfoWindowViewerController paramInfoWindowViewerController)
            {
                // A key with no stored entry gives null, which removeHighlightedItems ignores.
                removeHighlightedItems(infoWindowData.get(paramInfoWindowViewerController.getModel().getKey()));
            }
        };
        infoWindowData = new HashMap<String, ArrayList<ShapeElement>>();
        infoWindowControllers = null;
    }

    public RectF getBounds()
    {
        return bounds;
    }

    public Commander getCommander()
    {
        return commander;
    }

    public ViewHolder getViewHolder()
    {
        return this.viewHolder;
    }

    public LabelLayoutController getAnimator()
    {
        return this.animator;
    }

    public GraphViewer getViewerLayout()
    {
        return viewerLayout;
    }

    public PageLayout getHost()
    {
        return this.host;
    }

    public ViewController.CommanderListener getCallback()
    {
        return callback;
    }

    /**
     * Compares the two lists element by element with equals, in order. Lists of different length,
     * or a null on either side, count as different: [a,b] against [a,b] is the same, but [a,b]
     * against [b,a] is not.
     */
    private boolean isSameHighlights(ArrayList<ShapeElement> newHighlights)
    {
        boolean hasSame = false;
        if (newHighlights != null && highlightedItems != null && newHighlights.size() == highlightedItems.size())
        {

            int i = 0;
            for (i = 0; i < this.highlightedItems.size(); i++)
            {
                if (newHighlights.get(i).equals(highlightedItems.get(i)) == false)
                {
                    break;
                }
            }
            if (i == this.highlightedItems.size())
            {
                hasSame = true;
            }
        }
        return hasSame;
    }


    /**
     * Builds the overlay list with selectedItems first, then the highlighted shapes that are not
     * selected. It hands the list to the ViewHolder and either creates the overlay view or redraws
     * it.
     */
    private void refreshHighlightedItems()
    {

        if (viewHolder == null)
        {
            viewHolder = new ViewHolder(this);
        }
        ArrayList<ShapeElement> hls = new ArrayList<ShapeElement>();
        if (selectedItems != null)
        {
            hls.addAll(selectedItems);
        }
        if (highlightedItems != null)
        {
            for (int i = 0; i < highlightedItems.size(); i++)
            {
                if (!highlightedItems.get(i).isSelected())
                {
                    hls.add(highlightedItems.get(i));
                }
            }
        }
        viewHolder.setItems(hls);
        invalidateOverlay();

    }


    public VisualizationController getDocument()
    {
        return this.document;
    }

    public ArrayList<ShapeElement> copyHighlightedItems()
    {
        return this.highlightedItems == null ? null : (ArrayList<ShapeElement>) this.highlightedItems.clone();
    }

    /**
     * Walks up the parent chain to the nearest CacheManagedController and compares its model key
     * with the dossier fragment's current document id. With no such ancestor the chart counts as
     * current, and TextUtils.equals treats two nulls as equal.
     */
    boolean isCurrentDocument()
    {
        ViewController controller = this.document.getParent();
        while (controller != null && controller instanceof CacheManagedController == false)
        {
            controller = controller.getParent();
        }

        String id = null;
        if (controller != null)
        {
            id = ((CacheManagedController) controller).model.getKey();
        }
        else
        {
            return true;
        }
        return TextUtils.equals(commander.getDossierFragment().getDocumentId(), id);
    }

    /** Hit areas of the chart, as the chart JSON parser read them. */
    protected ArrayList<ShapeElement> areas;

    /**
     * Returns the same object as getShapeRenderer. It may be null after a failed image-path parse.
     */
    public ShapeRenderer getRenderState()
    {
        return this.renderState;
    }

    public void setAreas(ArrayList<ShapeElement> areas)
    {
        this.areas = areas;
    }

    public ArrayList<ShapeElement> getAreas()
    {
        return this.areas;
    }

    public ShapeRenderer getShapeRenderer()
    {
        return this.renderState;
    }


    /**
     * The first time, it adds the highlight view sized to the rounded bounds, so a 200.6 by 99.4
     * frame gives 201 by 99. On later calls it only redraws that view.
     */
    private void invalidateOverlay()
    {

        if (this.viewHolder == null)
        {
            this.viewHolder = new ViewHolder(this);
        }
        if (viewHolder.getView() == null)
        {
            HighLightView hv = viewHolder.createView();
            RectF ffff = getBounds();
            RelativeLayout.LayoutParams highLightParam = new RelativeLayout.LayoutParams(Math.round(ffff.width()), Math.round(ffff.height()));
            highLightParam.topMargin = 0;
            highLightParam.leftMargin = 0;
            this.addOverlayView(hv, highLightParam);
        }
        else
        {
            viewHolder.getView().invalidate();
        }

    }


    public void setInitialized(boolean retry)
    {
        this.initialized = retry;
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public void setRenderEnabled(boolean renderEnabled)
    {
        this.renderEnabled = renderEnabled;
    }

    public void setGraphUpdating(boolean graphUpdating)
    {
        this.graphUpdating = graphUpdating;
    }

    public boolean isModelLoaded()
    {
        return modelLoaded;
    }

    public BaseNode getModel()
    {
        return this.model;
    }

    /**
     * Tears the controller down. It removes its listeners, hides labels, detaches the popup
     * listener from each recorded info window and marks itself destroyed. It then releases
     * loadSemaphore so a loading worker can continue. If a render is running, it asks the server
     * to stop and sleeps 100 ms before returning.
     */
    @Override
    public void onChanged()
    {

        commander.removeOverlayListener(this);
        this.commander.getToolbarHost().removeActivityListener(this);
        this.stopAnimation();
        if (this.infoWindowControllers != null)
        {
            for (int i = 0; i < this.infoWindowControllers.size(); i++)
            {
                this.infoWindowControllers.get(i).removePopupListener(this.infoWindowListener);
            }
        }
        this.destroyed = true;
        // parsing means a worker is waiting for the annotation redraw. A permit is added for it in
        // addition to the one released below.
        if (this.parsing)
        {
            this.loadSemaphore.release();
        }
        try
        {
            Log.d("GraphPerformanceTest", this.toString() + "destroy controller  release!");
            this.loadSemaphore.release();
            if (!this.idle)
            {
                int cacheID = ((XtabNode) this.model).getSliceID();
                // The stop request gets -1 for mobile layouts and the getSliceID value otherwise.
                int iMoblie = this.model.getDocumentSettings().isReport() ? -1 : cacheID;
                RequestHelper.stopGraphRendering((JsonWidget) this.model.getBounds(), iMoblie, new SubmitTransactions.ResponseListener()
                {
                    public void reportProgress(int responseSize) {}

                    public void returnResponse(String response, boolean success)
                    {

                    }
                });
                // Pauses briefly after the stop request before teardown ends.
                Thread.sleep(100);
            }
        }
        catch (Exception localException) {}
    }

    public boolean isMoved()
    {
        return true;
    }

    /**
     * Only HighLightView instances are added to the viewer. Any other view is ignored, and
     * removeOverlayView follows the same rule.
     */
    public void addOverlayView(View view, RelativeLayout.LayoutParams layoutParams)
    {
        if (view instanceof HighLightView)
        {
            this.viewerLayout.addView(view, layoutParams);
        }
    }

    public void removeOverlayView(View view)
    {
        if (view instanceof HighLightView)
        {
            this.viewerLayout.removeView(view);
        }
    }

    /**
     * Stores alpha for a texture view that is created later, and if the view already exists it
     * applies the alpha now and makes the view visible.
     */
    public void setGraphAlpha(float alpha)
    {
        this.alpha = alpha;
        if (graphView != null)
        {
            graphView.setVisibility(View.VISIBLE);
            graphView.setAlpha(alpha);
        }
    }

    /**
     * Layout params hold ints, so each edge matches if it equals the floor or the ceiling of the
     * float bound; a left of 10.4 matches a leftMargin of 10 or 11. All four edges must match, and
     * the viewer must have RelativeLayout params.
     */
    private boolean isAligned(RectF bounds)
    {

        boolean aligned = true;
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) viewerLayout.getLayoutParams();

        aligned &= (layout.leftMargin == Math.floor(bounds.left) || layout.leftMargin == Math.ceil(bounds.left));
        aligned &= (layout.topMargin == Math.floor(bounds.top) || layout.topMargin == Math.ceil(bounds.top));
        aligned &= (layout.width == Math.floor(bounds.width()) || layout.width == Math.ceil(bounds.width()));
        aligned &= (layout.height == Math.floor(bounds.height()) || layout.height == Math.ceil(bounds.height()));

        return aligned;
    }

    /**
     * Adds infoWindowListener to each info-window viewer found for highlightKey and records that
     * viewer so onChanged can remove the listener.
     */
    private void attachInfoWindows(String targetKey)
    {
        if (this.infoWindowControllers == null)
        {
            this.infoWindowControllers = new ArrayList();
        }
        List<InfoWindowViewerController> controllers = InfoWindowViewerController.findViewersByKeys(this.getDocument(), this.highlightKey);
        for (int i = 0; i < controllers.size(); i++)
        {
            (controllers.get(i)).addPopupListener(this.infoWindowListener);
            this.infoWindowControllers.add(controllers.get(i));
        }
    }

    /**
     * Keeps the highlighted shapes that equal none of items, in their original order, then
     * refreshes the overlay: [a,b,c] minus [b] leaves [a,c]. Nothing happens if either list is
     * null.
     */
    public void removeHighlightedItems(ArrayList<ShapeElement> items)
    {
        if (items != null && this.highlightedItems != null)
        {
            ArrayList<ShapeElement> shapes = new ArrayList<ShapeElement>();
            for (int i = 0; i < this.highlightedItems.size(); i++)
            {
                boolean exist = false;
                for (int j = 0; j < items.size(); j++)
                {
                    if ((this.highlightedItems.get(i)).equals(items.get(j)))
                    {
                        exist = true;
                        break;
                    }
                }
                if (!exist)
                {
                    shapes.add(this.highlightedItems.get(i));
                }
            }
            this.highlightedItems = shapes;
            this.refreshHighlightedItems();
        }
    }

    /**
     * Drops both lists and removes the overlay view. Before the first ViewHolder exists it does
     * nothing, so lists set before then stay as they are.
     */
    public void clearHighlightState()
    {
        if (this.viewHolder == null)
        {
            return;
        }
        this.highlightedItems = null;
        this.selectedItems = null;
        this.getViewHolder().removeView();
    }


    /**
     * Clears only the selection set from outside and redraws the overlay. It does nothing when
     * there is none.
     */
    public void clearHighlights()
    {
        if (this.selectedItems == null)
        {
            return;
        }
        this.selectedItems = null;
        this.refreshHighlightedItems();
    }

    /**
     * Sends a tap at (x, y), and the listener handles the answer. If the parsed shapes match the
     * previous ones, info windows are dismissed. New shapes with tooltips redraw the overlay,
     * attach info windows and show a popup. In any other case, info windows are dismissed, the
     * previous highlights are restored, and a stored tap is replayed when the show-all flag is
     * set.
     */
    public void loadHighlightAt(int x, int y, final boolean isDirectTouch)
    {
        try
        {
            this.touchPoint = new Point(x, y);
            RequestHelper.handleUserSingleTapOnMain((JsonWidget) this.model.getBounds(), ((XtabNode) this.model).getSliceID(), x, y,
                    new SubmitTransactions.ResponseListener()
                    {
                        public void reportProgress(int responseSize) {}

                        public void returnResponse(String response, boolean success)
                        {

                            if (success)
                            {

                                GraphViewController.this.highlightXml = response;
                                // old is kept so that, in the case without tooltips, the previous
                                // highlights can be put back after parsing replaced them.
                                ArrayList<ShapeElement> old = GraphViewController.this.highlightedItems;
                                GraphViewController.this.parseHighlightedArea();
                                if (GraphViewController.this.isSameHighlights(old))
                                {
                                    GraphViewController.this.showInfoWindows();
                                }
                                else if (GraphViewController.this.hasHighlight)
                                {
                                    GraphViewController.this.refreshHighlightedItems();
                                    GraphViewController.this.attachInfoWindows(GraphViewController.this.highlightKey);
                                    GraphViewController.this
                                            .showPopup(GraphViewController.this.touchPoint, GraphViewController.this.highlightName, GraphViewController.this.highlightId, GraphViewController.this.highlightSource, isDirectTouch);
                                    // The tap is kept only when the first shape is not yet
                                    // selected, so that applyPendingTouch can repeat it.
                                    if (GraphViewController.this.highlightedItems != null && GraphViewController.this.highlightedItems.size() > 0)
                                    {
                                        if (!GraphViewController.this.highlightedItems.get(0).isSelected())
                                        {
                                            GraphViewController.this.pendingTouchPoint = GraphViewController.this.touchPoint;
                                        }
                                        else
                                        {
                                            GraphViewController.this.pendingTouchPoint = null;
                                        }
                                    }
                                }
                                else
                                {
                                    GraphViewController.this.showInfoWindows();
                                    GraphViewController.this.highlightedItems = old;
                                    if (GraphViewController.this.highlightFlag)
                                    {
                                        GraphViewController.this.applyPendingTouch();
                                    }
                                }

                            }
                        }

                    });
        }
        catch (Exception localException) {}
    }

    /**
     * Loads shapes from highlightXml. On success it replaces highlightedItems and the tooltip and
     * chart-key fields; on failure it leaves them all unchanged. highlightKey changes only when
     * tooltips are present.
     */
    private void parseHighlightedArea()
    {
        ByteArrayInputStream is = new ByteArrayInputStream(this.highlightXml.getBytes());
        ChartJsonParser parser = new ChartJsonParser(is, this);

        boolean success = false;
        try
        {
            success = parser.loadShapes();
        }
        catch (IOException e)
        {
            MstrLog.ignoreThrowable(e);
            Log.d("Exception", "ParserHighLightedArea Exception catch :  " + e.getMessage());
        }
        if (success)
        {
            this.highlightedItems = parser.getShapes();
            this.hasHighlight = parser.hasTooltips();
            if (this.hasHighlight)
            {
                this.highlightKey = parser.getTooltipKey();
            }
            this.highlightName = parser.getInfoWindowTarget();
            this.highlightId = parser.getChartKey();
            this.highlightSource = parser.getChartKeyName();
            this.highlightFlag = parser.getShowAll();
        }
    }

    /**
     * Queues a GraphSelectionTask anchored on a small rect around the first highlighted shape's
     * centre, so it needs at least one highlighted shape. A centre of (50.7, 20.2) becomes
     * Rect(49,19,51,21). The task is made non-interactive when that shape is already selected or
     * the tap was not direct, and a target title, if given, becomes its only pending key.
     */
    private void showPopup(Point aPoint, String targetTitle, String oattr, String formKey, boolean isDirectTouch)
    {
        HashMap<String, Object> parameters = new HashMap();
        parameters.put("POPUP_ANCHOR_VIEW", this.getViewerLayout());
        this.anchorPoint = this.highlightedItems.get(0).getCenter();
        parameters.put("POPUP_ANCHOR_RECT", new Rect((int) this.anchorPoint.x - 1, (int) this.anchorPoint.y - 1, (int) this.anchorPoint.x + 1, (int) this.anchorPoint.y + 1));
        GraphSelectionTask task = new GraphSelectionTask(oattr, formKey, ((XtabNode) this.model).getSliceID(), aPoint.x, aPoint.y, parameters, this.document, null);
        if (this.anchorPoint == null || highlightedItems.get(0).isSelected() || !isDirectTouch)
        {
            task.setInteractive(false);
        }
        if (targetTitle != null)
        {
            List<String> ins = new ArrayList(1);
            ins.add(targetTitle);
            task.setPendingKeys(ins);
        }
        getCommander().addManipulation(task);
    }

    public void setSelectedItems(ArrayList<ShapeElement> selectedItems)
    {
        this.selectedItems = selectedItems;
    }

    public void setInteractive(boolean enable)
    {
        this.interactive = enable;
    }

    /**
     * Takes the caller's callback from the HANDLE_EVENT_CALLBACK parameter and replaces any
     * previous one. With no parameters, the callback becomes null.
     */
    public void handleEvent(HashMap<String, Object> parameters)
    {
        callback = null;
        if (parameters != null)
        {
            callback = (ViewController.CommanderListener) parameters.get("HANDLE_EVENT_CALLBACK");
        }
        // A full refresh runs only for a non-interactive controller whose viewer is ready and
        // whose document is active and loaded. Every other case ends in callback.dispatchAll, so the
        // caller always hears back.
        if (!interactive && viewerLayout.isAttached() && document.isLocked() && isDocumentLoaded())
        {
            fullRefresh = true;
            graphAnimating = false;
            needsAlign = isAnimating();
            if (needsAlign)
            {
                stopAnimation();
            }
            clearHighlightState();
            graphUpdating = true;
            initialized = true;
            // Off screen, the document is marked not loaded and the callback is answered without
            // loading.
            if (!isOnScreen())
            {
                document.setLoaded(false);
                if (callback != null)
                {
                    callback.dispatchAll(getDocument());
                    callback = null;
                }
                return;
            }
            // Only loadGraph runs here, not the render step that updateTask adds. graphUpdating
            // stays true for a later drawGraphToTexture.
            TaskExecutor.execute(new Runnable()
            {
                @Override public void run()
                {
                    loadGraph();
                }
            });
            return;
        }
        if (callback != null)
        {
            callback.dispatchAll(getDocument());
            callback = null;
        }
    }

    /**
     * Dismisses the info-window viewers that match highlightKey.
     */
    public void showInfoWindows()
    {
        InfoWindowViewerController.dismissViewersByKey(this.document, this.highlightKey);
    }

    /**
     * Replays the stored tap once as a direct touch, then clears it. It does nothing when no tap
     * is stored.
     */
    public void applyPendingTouch()
    {
        if (this.pendingTouchPoint == null)
        {
            return;
        }
        int x = this.pendingTouchPoint.x;
        int y = this.pendingTouchPoint.y;
        this.loadHighlightAt(x, y, true);
        this.pendingTouchPoint = null;
    }

    /**
     * With paging on, a chart outside the current document ignores updates. When idle, it marks a
     * reload and an update and runs load-then-render on a worker if the chart is on screen. When a
     * render is running, it queues the request for drawGraphToTexture to replay.
     */
    public void doGraphUpdate()
    {

        if (Commander.isPagingEnabled() && !this.isCurrentDocument())
        {
            return;
        }
        // While an overlay is shown, updates are only remembered. onOverlayDismissed runs a single
        // doGraphUpdate no matter how many were asked for.
        if (this.paused)
        {
            this.pendingUpdate = true;
        }
        else
        {
            synchronized (lock)
            {
                if (this.idle)
                {
                    Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   DoGraphUpdate Start");
                    needsReload = true;
                    this.graphUpdating = true;
                    this.updateQueued = false;
                    // Off screen, the flags stay set but nothing runs, so graphUpdating remains
                    // true.
                    if (this.isOnScreen())
                    {
                        TaskExecutor.execute(this.updateTask);
                    }
                }
                else
                {
                    Log.d("GraphPerformanceTest", Thread.currentThread().getName() + "   DoGraphUpdate wait");
                    this.updateQueued = true;
                }
            }
        }
    }

    /**
     * Logs a Graph usage event with the chart-type name. If commander.logUsage returns false, the
     * event is sent through Commander.trackEvent with a count of 1 instead.
     */
    private void reportGraphType(int iGraphType)  //Analytics
    {
        Commander commander = (this.document == null) ?
                null : this.document.getCommander();
        if (commander != null)
        {
            String graphType = getChartTypeName(iGraphType);
            String nodeName = this.model.getLayoutKey();
            String nodeKey = this.model.getKey();
            if (!commander.logUsage(nodeName, nodeKey, "Graph", (String) null, graphType))
            {
                Commander.trackEvent(nodeName, nodeKey, "Graph", (String) null, graphType, 1L, false);
            }
        }
    }

    /**
     * Returns a snapshot of the visible part of the chart. It takes the texture bitmap at the
     * scaled size and draws the text view over it, plus the highlight overlay unless
     * suppressOverlay is set, then crops to the visible rect. It returns null while rendering,
     * before the document has loaded, when the view is not visible, or when the texture gives no
     * bitmap.
     */
    public Bitmap captureBitmap(boolean suppressOverlay, float scaleX, float scaleY)
    {
        Bitmap hostBitmap;
        GLTextureView hostView = this.getGraphView();
        if (hostView == null || !this.idle || !this.isDocumentLoaded())
        {
            return null;
        }

        Rect visibleRect = new Rect();
        Point visibleLocation = new Point();
        if (!hostView.getGlobalVisibleRect(visibleRect, visibleLocation))
        {
            return null;
        }

        // Moves the visible rect into view coordinates. A global rect of (100,200)-(300,400) with
        // location (100,200) becomes (0,0)-(200,200).
        visibleRect.offset(-visibleLocation.x, -visibleLocation.y);

        Rect scaledRect = new Rect(0, 0, Math.round(hostView.getWidth() * scaleX), Math.round(hostView.getHeight() * scaleY));
        // The scaled size grows to contain the visible rect so that the final crop stays inside
        // the bitmap. A view 200 wide at scale 0.5 gives 100, which is raised to 200 when 200
        // pixels are visible.
        if (scaledRect.right < visibleRect.right)
        {
            scaledRect.right = visibleRect.right;
        }
        if (scaledRect.bottom < visibleRect.bottom)
        {
            scaledRect.bottom = visibleRect.bottom;
        }

        hostBitmap = hostView.getBitmap(scaledRect.width(), scaledRect.height());
        if (hostBitmap == null)
        {
            return null;
        }
        Canvas hostCanvas = new Canvas(hostBitmap);

        Bitmap tempOverlay;
        Canvas tempCanvas;

        if (hostBitmap != null)
        {
            tempOverlay = Bitmap.createBitmap(scaledRect.width(), scaledRect.height(), Bitmap.Config.ARGB_8888);
            tempCanvas = new Canvas(tempOverlay);
            // The overlays draw at view size, so each canvas is scaled to match the snapshot's
            // scale.
            tempCanvas.scale(scaleX, scaleY);
            this.getAnnotationView().draw(tempCanvas);
            hostCanvas.drawBitmap(tempOverlay, 0, 0, null);
        }

        if (suppressOverlay)
        {
            return hostBitmap;
        }


        if (this.getViewHolder() != null && this.getViewHolder().getView() != null)
        {
            tempOverlay = Bitmap.createBitmap(scaledRect.width(), scaledRect.height(), Bitmap.Config.ARGB_8888);
            tempCanvas = new Canvas(tempOverlay);
            tempCanvas.scale(scaleX, scaleY);
            this.getViewHolder().getView().draw(tempCanvas);
            hostCanvas.drawBitmap(tempOverlay, 0, 0, null);
        }

        return Bitmap.createBitmap(hostBitmap, visibleRect.left, visibleRect.top,
                visibleRect.width(), visibleRect.height());
    }

    /**
     * Compares the chart's texture size with limits taken from MstrApplication's pollCount, for
     * the width, and lastPollInterval, for the height. Before loadGraph has set the size, it
     * derives one from bounds the same way without changing bounds, so report bounds of 400 by 800
     * are checked as 400 by 200.
     */
    private boolean isWithinMaxTextureSize()
    {
        int maxSize = MstrApplication.getInstance().pollCount;
        int widthSize = MstrApplication.getInstance().lastPollInterval;

        // if the graph is not aligned, the Graph view width and height are -1.
        int width = this.viewWidth;
        int height = this.viewHeight;

        if (this.viewWidth == -1 || this.viewHeight == -1)
        {
            if (model.getDocumentSettings().isReport())
            {
                if (this.bounds.height() > this.bounds.width())
                {
                    float dyHeight = this.bounds.width() * this.bounds.width() / this.bounds.height();
                    width = (int) this.bounds.width();
                    height = (int) dyHeight;
                }
                else
                {
                    width = (int) this.bounds.width();
                    height = (int) this.bounds.height();
                }
            }
            else
            {
                width = (int) this.bounds.width();
                height = (int) this.bounds.height();
            }
        }

        return (width <= maxSize && height <= widthSize);

    }

    /**
     * True when the viewer's top-left corner on screen lies left of the screen's right edge and
     * above its bottom edge. A view whose corner is above or left of the screen still counts, and
     * with no activity the result is false.
     */
    private boolean isOnScreen()
    {
        int[] location = new int[2];
        this.viewerLayout.getLocationOnScreen(location);
        androidx.appcompat.app.AppCompatActivity activity = this.document.getActivityCompat();
        if (activity != null)
        {
            int screenHeight = ScreenUtils.getScreenHeight(activity);
            int screenWidth = ScreenUtils.getScreenWidth(activity);
            if (location[0] < screenWidth && location[1] < screenHeight)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes width and height to the renderer as its current index and limit, forces a redraw and
     * invalidates the viewer. Any exception, including one from a null renderer, is ignored.
     */
    public void updateRenderSize(int width, int height)
    {
        try
        {
            renderState.setCurrentIndex(width);
            renderState.setLimit(height);
            renderState.setForceRedraw(true);
            getViewerLayout().postInvalidate();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Maps a numeric graph type to a family name by range, for usage logging. Numbers outside
     * every range, such as 70 or 73, come back as their decimal text: 44 gives "Pie", 202 gives
     * "Area Bar Line" and 70 gives "70".
     */
    private String getChartTypeName(int iGraphType)
    {
        String data = String.valueOf(iGraphType);
        if ((1 <= iGraphType && iGraphType <= 42)
                || (91 <= iGraphType && iGraphType <= 92) || (102 <= iGraphType && iGraphType <= 105)
                || (201 <= iGraphType && iGraphType <= 206))
        {
            data = "Area Bar Line";
        }
        else if (43 <= iGraphType && iGraphType <= 50)
        {
            data = "Pie";
        }
        else if (51 <= iGraphType && iGraphType <= 54)
        {
            data = "Scatter";
        }
        else if (55 <= iGraphType && iGraphType <= 56)
        {
            data = "Polar";
        }
        else if ((57 <= iGraphType && iGraphType <= 60)
                || (100 <= iGraphType && iGraphType <= 101) || (106 <= iGraphType && iGraphType <= 108))
        {
            data = "Radar";
        }
        else if ((61 <= iGraphType && iGraphType <= 62) || (93 <= iGraphType && iGraphType <= 94))
        {
            data = "Bubble";
        }
        else if (iGraphType == 63)
        {
            data = "Gantt";
        }
        else if (64 <= iGraphType && iGraphType <= 69)
        {
            data = "HiLo...Stock";
        }
        else if (71 <= iGraphType && iGraphType <= 72)
        {
            data = "Histogram";
        }
        else if (74 <= iGraphType && iGraphType <= 77)
        {
            data = "3D Risers";
        }
        else if (78 <= iGraphType && iGraphType <= 79)
        {
            data = "3D Floating";
        }
        else if (80 <= iGraphType && iGraphType <= 82)
        {
            data = "3D Connect Group";
        }
        else if (83 <= iGraphType && iGraphType <= 85)
        {
            data = "3D Connect Series";
        }
        else if (86 <= iGraphType && iGraphType <= 88)
        {
            data = "3D Surface";
        }
        else if (89 <= iGraphType && iGraphType <= 90)
        {
            data = "3D Scatter";
        }
        else if (iGraphType == 95)
        {
            data = "Gauges";
        }
        else if (iGraphType == 96)
        {
            data = "Funnel";
        }
        else if (97 <= iGraphType && iGraphType <= 98)
        {
            data = "Pareto";
        }
        else if (iGraphType == 99)
        {
            data = "BoxPlot";
        }
        else if (207 <= iGraphType && iGraphType <= 210)
        {
            data = "Budgeting";
        }
        return data;
    }
}
