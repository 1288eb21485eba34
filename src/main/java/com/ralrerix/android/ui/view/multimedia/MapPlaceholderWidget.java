package com.ralrerix.android.ui.view.multimedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.ui.controller.GoogleMapController;

/**
 * On attach, shows only a placeholder layout in place of the map.
 */
public class MapPlaceholderWidget extends WidgetView {

    private final int placeholderLayoutId = LayoutRes.gmap_missing;

    private LayoutInflater inflater;

    public MapPlaceholderWidget(Context context, GoogleMapController controller) {
        super(context, controller);
        this.inflater = ((LayoutInflater) this.context.getSystemService("layout_inflater"));
    }

    @Override
    public void clearState() {
        this.inflater = null;
    }

    @Override
    public void onAttach() {
        // Each refresh of the document attaches again; the placeholder is added once. This view is
        // passed as the root, so the inflated layout is added as a child of this widget.
        if (getChildCount() == 0) {
            RelativeLayout layout = (RelativeLayout) this.inflater.inflate(placeholderLayoutId, this);
        }
    }
}
