/*
 * Hosts the on-screen part of a DataInputControl and sizes itself from the controller's bounds.
 * For a field definition of format kind 1, it builds an InputControl at construction, stores it on
 * the controller as its listener and shows its view. For kind 3, a touch-up instead creates an
 * InputControl and runs it through InputControlProxy, with the controller as callback. Two
 * overlays are managed here: a ScaledCircleView shown while a modified controller is editing, and
 * a required-field marker shown while a required, active controller is not editing. Scale and
 * viewport changes are passed on to the controller's listener.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.data.validation.dictionary.FieldDefinition;
import com.ralrerix.android.ui.controller.DataInputControl;
import com.ralrerix.android.ui.controller.datainput.ControllerListener;
import com.ralrerix.android.ui.controller.datainput.InputControl;
import com.ralrerix.android.ui.controller.datainput.InputControlProxy;
import com.ralrerix.android.ui.controller.datainput.InputControlUtils;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.SizedTextView;

public class TransactionContainer extends ViewGroup implements Clearable, View.OnTouchListener {

    /**
     * Supplies the field definition, bounds, scale ratio, and editing and activity state, and
     * holds the InputControl this container shows.
     */
    private DataInputControl controller;
    private ScaledCircleView scaleView;
    /**
     * Created lazily by updateValidationView and set back to null when removed, so the next update
     * builds a fresh one.
     */
    private View validationView;

    public TransactionContainer(Context context, DataInputControl controller) {
        super(context);
        this.controller = controller;

        addFirstView();
    }

    private void onTouchUp() {
        showEditor();
    }

    private void addFirstView() {
        FieldDefinition dataInputDef = controller.getDataInputDef();
        if (dataInputDef == null) {
            return;
        }

        // Only format kind 1 builds its control up front; the view is added only if the controller
        // reports a listener after the set.
        if (1 == InputControlUtils.getFormatKind(dataInputDef)) {
            InputControl listener = InputControl.create(dataInputDef, controller);
            controller.setListener(listener);
            if (controller.getListener() != null) {
                addView(controller.getListener().getView());
            }
        }
    }

    private void showEditor() {
        FieldDefinition dataInputDef = controller.getDataInputDef();
        if (dataInputDef == null) {
            return;
        }

        if (3 == InputControlUtils.getFormatKind(dataInputDef)) {
            // The task is set before beginRequest, and the callback goes on whatever
            // getCurrentRequest returns after it; the controller must implement ControllerListener
            // or the cast fails.
            InputControlProxy proxy = InputControlProxy.getInstance(1);
            InputControl listener = InputControl.create(dataInputDef, controller);
            proxy.setTask(listener);

            proxy.beginRequest(true);
            proxy.getCurrentRequest().setCallback((ControllerListener) controller);
        }
    }

    public void onViewportChanged(Rect canvasRect, float scale) {
        if (controller != null && controller.getListener() != null) {
            controller.getListener().setBounds(canvasRect, scale);
        }
    }

    public void removeValidationView() {
        // A marker that was created but is not attached stays in the field and is reused.
        if (validationView != null && validationView.getParent() != null) {
            removeView(validationView);
            validationView = null;
        }
    }

    public void refreshLayout() {
        FieldDefinition dataInputDef = controller.getDataInputDef();
        if (dataInputDef == null) {
            return;
        }

        // Kind 1 expects the listener built in addFirstView to be present; other kinds refresh the
        // overlay instead.
        if (1 == InputControlUtils.getFormatKind(dataInputDef)) {
            controller.getListener().finishEditing();
        } else {
            updateScaleView();
        }
        // Removing and then re-adding makes the marker the last child, so it is drawn above the
        // others.
        removeValidationView();
        updateValidationView();
    }

    public void updateScaleView() {
        // A controller that is not modified leaves the overlay as it is; otherwise, the overlay
        // exists exactly while the controller is editing.
        if (!controller.isModified()) {
            return;
        }

        boolean editable = controller.isEditing();

        if (editable && scaleView == null) {
            scaleView = new ScaledCircleView(getContext(), controller.getScaleRatio());
            addView(scaleView);
        } else if (!editable && scaleView != null) {
            removeView(scaleView);
            scaleView = null;
        }
    }

    public void updateValidationView() {
        // Expects a non-null field definition, unlike the other methods, which check for it.
        if (!controller.getDataInputDef().isRequired() || controller.isEditing() || !controller.isActive()) {
            return;
        }

        if (validationView == null) {
            validationView = new View(getContext());
            validationView.setBackground(getResources().getDrawable(R.drawable.mstr_txn_required_validation));
        }

        // An attached marker is moved to the front rather than added twice.
        if (validationView.getParent() == null) {
            addView(validationView);
        } else {
            validationView.bringToFront();
        }
    }

    public DataInputControl getController() {
        return controller;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                if (child == validationView) {
                    // Example: bounds 200 wide and a marker measured 24 wide place the marker from
                    // 176 to 200 along the top edge.
                    final int right = (int) controller.getBounds().width();
                    final int bottom = child.getMeasuredHeight();
                    final int left = right - child.getMeasuredWidth();
                    final int top = 0;
                    child.layout(left, top, right, bottom);
                } else {
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The controller's bounds set the starting size, truncated to whole pixels.
        setMeasuredDimension((int) controller.getBounds().width(), (int) controller.getBounds().height());

        final int widthMS = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
        final int heightMS = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);

        final int widthES = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int heightES = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // SizedTextView and ScaledCircleView children fill the size reached so far, so those
            // after a wider child get the grown size. Other children measure freely, and the plain
            // marker view takes its background's minimum size. These can only enlarge the
            // container: bounds of 200 by 50 and a child of 240 by 40 give 240 by 50.
            if (child instanceof SizedTextView || child instanceof ScaledCircleView) {
                child.measure(widthES, heightES);
            } else {
                child.measure(widthMS, heightMS);

                setMeasuredDimension(Math.max(getMeasuredWidth(), child.getMeasuredWidth()),
                        Math.max(getMeasuredHeight(), child.getMeasuredHeight()));

            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event is consumed, so the up event arrives after the down; only ACTION_UP opens
        // the editor.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                onTouchUp();
                break;
            }

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                onTouchUp();
                break;
            }

            default:
                break;
        }
        return true;
    }

    /**
     * Only the field changes; children built from the previous controller stay in place.
     */
    public void setController(DataInputControl controller) {
        this.controller = controller;
    }

    public void onScaleChanged(float oldScale, float newScale) {

        // With a zero old scale there is no ratio, so children keep their sizes, but the listener
        // is still informed.
        if (oldScale != 0) {
            float ratio = newScale / oldScale;
            int count = getChildCount();

            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    float oldTextSize = textView.getTextSize();
                    // Example: 12 px text going from scale 1 to 1.5 becomes 18 px; circles
                    // multiply their own ratio the same way.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldTextSize * ratio);
                } else if (view instanceof ScaledCircleView) {
                    ScaledCircleView circle = (ScaledCircleView) view;
                    float oldRatio = circle.getScaleRatio();
                    circle.setScaleRatio(oldRatio * ratio);
                }
            }
        }

        if (controller != null && controller.getListener() != null) {
            controller.getListener().setLocation(oldScale, newScale);
        }
    }

    @Override
    public void clearState() {

    }

}
