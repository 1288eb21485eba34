/*
 * Draws a graph held by a GraphViewController and turns touches into calls on that controller.
 * onDraw shows either a status message or the render state's own drawing. When animation is
 * enabled, onDraw also times an eased progress value across repeated invalidate calls and runs the
 * completion hooks once that value reaches 1. Touches go first through a GestureDetector whose
 * listener stamps the press start and posts a 1000 ms long-press runnable. onTouchEvent then fires
 * or cancels that selection and resets press state on up or cancel.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.GraphViewController;

public class GraphViewer extends RelativeLayout implements HitBoundTarget {

    protected GraphViewController graphViewerController;
    private boolean attached;
    private GestureDetector gestureDetector;

    public GraphViewController getGraphViewerController() {
        return graphViewerController;
    }

    public GraphViewer(Context context, GraphViewController controller) {
        super(context);
        graphViewerController = controller;
        // A ViewGroup skips onDraw by default, so without this neither the graph nor the status
        // messages would be drawn.
        setWillNotDraw(false);
        setContentDescription("GraphViewer");
        initialize();
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Animation timing is in milliseconds. The start time is stamped on the first frame after
     * setGraphAnimationEnable, elapsed time is measured from it on later frames, and initialize
     * sets the duration to 1000.
     */
    private double animationStartTime;
    private double animationDuration;
    private double elapsedTime;
    private boolean animationRunning;
    private boolean animationEnabled;
    private boolean animationPending;

    private void initialize() {
        animationRunning = false;
        animationDuration = 1000;
        elapsedTime = 0;

        animationEnabled = false;
        animationPending = false;

        // attached starts true even before the view joins a window; the attach and detach
        // callbacks keep it current afterwards.
        attached = true;

        // The listener is an inner class that writes this view's press fields directly, so it
        // shares press state with onTouchEvent.
        gestureDetector = new GestureDetector(new GraphGestureListener(this));

        setLongClickable(true);

        resetPressState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    /**
     * Draws gray text, 15 pixels high, centered on the controller's bounds; a new Paint is built
     * on every call.
     */
    private void drawStatusMessage(Canvas canvas, String message) {
        Paint mPainter = new Paint();
        mPainter.setARGB(255, 128, 128, 128);
        mPainter.setStyle(Paint.Style.FILL);
        mPainter.setTextAlign(Paint.Align.CENTER);
        mPainter.setTextSize(15);

        RectF bounds = graphViewerController.getBounds();
        canvas.drawText(message, bounds.centerX(), bounds.centerY(), mPainter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (graphViewerController.isDrawable()) {
            return;
        }

        // The real drawing runs only when there is a render state and a loaded graph. Otherwise
        // the else branch shows a parse-failure or loading message and resets the timing.
        if (graphViewerController.getRenderState() != null && graphViewerController.isLoaded()) {

            // this is the real drawing process
            // leave interactive mode
            if (graphViewerController.isInteractive()) {
                graphViewerController.setInteractive(false);
            }

            // A render state with a name is shown as that name alone. The completion hooks still
            // run, and the method returns without drawing the graph.
            if (graphViewerController.getRenderState().name != null) {
                drawStatusMessage(canvas, graphViewerController.getRenderState().name);
                if (getGraphViewerController().getHost().getHost().getCompletionCallback() != null) {
                    getGraphViewerController().notifyRenderFinished();
                }
                // The callback is dispatched with the document and then cleared, so each assigned
                // callback fires once.
                if (getGraphViewerController().getCallback() != null) {
                    getGraphViewerController().getCallback().dispatchAll(getGraphViewerController().getDocument());
                    getGraphViewerController().clearCallback();
                }
                return;
            }

            // -1 is the progress passed to the render state when animation is disabled or the
            // model isn't loaded.
            double ease = -1;
            if (animationEnabled && graphViewerController.isModelLoaded()) {
                // On the first frame after setGraphAnimationEnable only the start time is stamped;
                // elapsedTime keeps its reset value 0, so the ease starts at 0. Later frames
                // measure elapsed time from that stamp.
                if (!animationRunning && animationPending) {
                    animationStartTime = System.currentTimeMillis();
                    animationRunning = true;
                } else {
                    elapsedTime = System.currentTimeMillis() - animationStartTime;
                }
                // Cubic Bezier easing
                ease = elapsedTime / animationDuration;
                ease = ease > 1 ? 1 : ease;
                // The ease is t^3 + 2.7·t^2·(1−t) + 0.3·t·(1−t)^2. For t = 0.25 this gives 0.0156
                // + 0.1266 + 0.0422 ≈ 0.184; t = 0.5 gives 0.125 + 0.3375 + 0.0375 = 0.5; t = 1
                // gives exactly 1.
                ease = ease * ease * ease + 2.7 * ease * ease * (1 - ease) + 0.3 * ease * (1 - ease) * (1 - ease);
                if (ease > 1 || ease < 0) {
                    ease = 1;
                }
                // While the ease is below 1, invalidate schedules another frame so the animation
                // advances. At 1 the timing is reset and the completion hooks run, which ends the
                // frame loop.
                if (ease != 1.0f) {
                    invalidate();
                } else {
                    elapsedTime = 0;
                    animationRunning = false;
                    animationPending = false;
                    if (getGraphViewerController().getHost().getHost().getCompletionCallback() != null) {
                        getGraphViewerController().notifyRenderFinished();
                    }
                    if (getGraphViewerController().getCallback() != null) {
                        getGraphViewerController().getCallback().dispatchAll(getGraphViewerController().getDocument());
                        getGraphViewerController().clearCallback();
                    }

                }
            }

            // The progress is set before draw so the render state draws this frame's stage of the
            // animation.
            graphViewerController.getRenderState().setProgress(ease);

            boolean renderSuccess = graphViewerController.getRenderState().draw(canvas);

            // When a draw fails with a loaded model, loading text is shown while a highlight is
            // pending, and a not-started message otherwise.
            if (!renderSuccess && graphViewerController.isModelLoaded()) {
                if (graphViewerController.isHighlightPending()) {
                    drawStatusMessage(canvas, "Loading Graph Data ... ");
                } else {
                    drawStatusMessage(canvas, "Animation not started!");
                }
            }

        } else {
            if (graphViewerController.isModelLoaded()) {
                // if interactive mode, unset it

                if (graphViewerController.isInteractive()) {
                    graphViewerController.setInteractive(false);
                }
                drawStatusMessage(canvas, "Parser The Graph JSON Failed!");
            } else {
                drawStatusMessage(canvas, "Loading Graph Data ... ");
            }

            // Resetting here makes the next real draw start its timing afresh.
            elapsedTime = 0;
            animationRunning = false;
        }
    }


    // long press or tap select
    private double pressStartTime;
    private double pressDuration;

    /**
     * True from onDown until the long press fires, either through the runnable or through a long
     * move, or until the press ends. This keeps selection to once per press.
     */
    private boolean longPressPending;

    private void resetPressState() {
        pressDuration = 0;
        pressStartTime = 0;
        longPressPending = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The intercept flag is cleared on every event and set again only by a move within the
        // first 1000 ms of a press.
        HitBoundUtils.setHitBoundAndIntercept(this, false);

        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing the posted runnable on up or cancel is what stops a short tap from
                // selecting.
                resetPressState();
                handler.removeCallbacks(longPressRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a move 1200 ms after the down, with the long press still pending,
                // cancels the runnable and selects at the move's coordinates. A move at 400 ms
                // only sets the intercept flag.
                pressDuration = System.currentTimeMillis() - pressStartTime;
                if (pressDuration > 1000) {
                    if (longPressPending) {
                        longPressPending = false;
                        handler.removeCallbacks(longPressRunnable);
                        selectAt(event.getX(), event.getY());
                    }
                    return true;
                } else {
                    HitBoundUtils.setHitBoundAndIntercept(this, true);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private class GraphGestureListener extends GestureDetector.SimpleOnGestureListener {
        private GraphViewer viewer;

        public GraphGestureListener(GraphViewer viewer) {
            this.viewer = viewer;
        }

        @Override
        public boolean onDown(MotionEvent ev) {
            // Every down stops the current animation, remembers where the press began and
            // schedules the long-press selection 1000 ms later.
            pressStartTime = System.currentTimeMillis();
            longPressPending = true;
            viewer.clearSelection();
            viewer.touchPoint.x = ev.getX();
            viewer.touchPoint.y = ev.getY();
            viewer.handler.postDelayed(viewer.longPressRunnable, 1000);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            // This fires only after the detector rules out a double tap. It clears existing
            // highlights before loading new ones at the tap point.
            viewer.getGraphViewerController().clearHighlights();
            float x = ev.getX();
            float y = ev.getY();
            viewer.onTapAt(x, y);
            return true;
        }
    }

    public void selectAt(float x, float y) {
        // The float coordinates are truncated to int before reaching the controller.
        getGraphViewerController().startAnimationAt((int) x, (int) y);
    }

    public void onTapAt(float x, float y) {
        getGraphViewerController().loadHighlightAt((int) x, (int) y, true);
    }

    public void clearSelection() {
        getGraphViewerController().stopAnimation();
    }

    public PointF touchPoint = new PointF();

    //long press handler
    public final Handler handler = new Handler();

    /**
     * Runs 1000 ms after a down unless an up, a cancel or a long move removes it first. It selects
     * at the down position, not at the current finger position.
     */
    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressPending = false;
            selectAt(touchPoint.x, touchPoint.y);
        }
    };

    /**
     * When enabling, marking pending makes the next onDraw with a loaded model stamp a new start
     * time, which restarts the animation from progress 0.
     */
    public void setGraphAnimationEnable(boolean enabled) {
        animationEnabled = enabled;
        animationPending = true;
    }

    @Override
    public void setHitBoundType(int type) {
    }

    public void setGraphViewerController(GraphViewController graphViewerController) {
        this.graphViewerController = graphViewerController;
    }

}
