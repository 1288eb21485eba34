/*
 * Builds the title bar view for a node and caches it, and reports the bar's height unscaled or
 * scaled. getView creates the view on first use through createView, which applies any title set
 * with setTitle, then binds the title geometry and sets its alignment and background. The title
 * geometry is the parent of the node's bounds format. When that geometry is missing, the view gets
 * no binding, gravity or background, and the height falls back to 19.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.ui.view.TitleBarView;
import com.ralrerix.android.utils.StyleUtils;

import org.json.JSONObject;

public class ControlViewBuilder {

    ViewController context;
    BaseNode definition;
    TitleBarView view;
    String title;

    public ControlViewBuilder(BaseNode node, ViewController ctx) {
        definition = node;
        context = ctx;
    }

    public void setTitle(String t) {
        title = t;
    }

    public ViewController getContext() {
        return context;
    }

    public BaseNode getDefinition() {
        return definition;
    }

    public TitleBarView getView() {
        // The first call creates the view, and later calls return the same instance, so changes
        // made with setView or setTitle after that point do not rebuild it.
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public int getHeight() {
        return getTitleHeight(getDefinition());
    }

    public int getScaledHeight() {
        // For example, a ratio of 1.5 and a height of 19 give 28.5, which rounds to 29.
        return Math.round(getContext().getScaleRatio() * getHeight());
    }

    public TitleBarView createView() {
        TitleBarView resultView = null;

        final AppCompatActivity activity = getContext().getCommander().getActivity();
        resultView = new TitleBarView(activity, this);

        // Set the view into the builder
        setView(resultView);

        // If the title was overrided
        if (getTitle() != null) {
            resultView.setTitle(getTitle());
        }

        // Without title geometry the view is returned as it is, and no gravity or background is
        // applied.
        Geometry titleProps = getTitleProps();
        if (titleProps == null) {
            return resultView;
        }
        resultView.bindTitle(titleProps);
        JSONObject json = titleProps.toJson();

        // optInt gives 0 for a missing key, and toGravity maps 0 to LEFT or TOP.
        int horiz = json.optInt("Horizontal");
        int vertical = json.optInt("Vertical");

        // Horizontal and vertical gravities are OR'd together; for example, Horizontal 2 and
        // Vertical 3 give CENTER_HORIZONTAL | BOTTOM.
        int gravity = toGravity(horiz, false);
        gravity |= toGravity(vertical, true);
        resultView.setTitleGravity(gravity);
        Drawable bg = StyleUtils.buildBackground(titleProps, activity);
        resultView.setBackgroundDrawable(bg);

        return resultView;
    }

    /**
     * Only rebinds the title geometry, and gravity and background are left as they were; creates
     * the view first if none exists.
     */
    public void refreshView() {
        Geometry titleProps = getTitleProps();
        TitleBarView tbView = getView();
        if (titleProps != null) {
            tbView.bindTitle(titleProps);
        }
    }

    private Geometry getTitleProps() {
        // The title props are the parent of the bounds format, and they are null when there is no
        // format.
        Geometry geometry = definition.getBounds().getFormat();
        return geometry != null ? geometry.getParent() : null;
    }


    public static int getTitleHeight(BaseNode definition) {
        // Default height used when the node is null, has no format, or its format has no parent.
        int height = 19;

        if (definition != null) {
            LayoutElement uiDef = definition.getBounds();
            if (uiDef.getFormat() != null) {
                Geometry props = uiDef.getFormat();
                if (props.getParent() != null) {
                    height = props.getParent().getHeight();
                }
            }
        }

        return height;
    }

    public void setView(TitleBarView view) {
        this.view = view;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Alignment values: 1 is start, 2 is center, 3 is end. Any other value gives the start gravity
     * of the axis (Gravity.TOP or Gravity.LEFT).
     */
    private int toGravity(int alignment, boolean vertical) {
		switch (alignment) {
			case 1 :
				return vertical ? Gravity.TOP : Gravity.LEFT;
			case 2 :
				return vertical ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;
			case 3 :
				return vertical ? Gravity.BOTTOM : Gravity.RIGHT;
			default :
				return vertical ? Gravity.TOP : Gravity.LEFT;
		}
    }
}
