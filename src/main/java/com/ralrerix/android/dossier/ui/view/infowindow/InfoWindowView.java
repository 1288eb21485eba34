/*
 * Inflates one of three info-window layouts into this view as soon as it is constructed: the
 * tablet layout on any tablet, and otherwise a phone layout chosen by orientation, so orientation
 * never matters on tablets. It then hides the related-contents section when the server passes
 * isVersion11_2_0200 and the certified-filter flag is OFF.
 */
package com.ralrerix.android.dossier.ui.view.infowindow;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.FeatureFlags;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.CertifiedFilter;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;

public class InfoWindowView extends LinearLayout {

    /**
     * Instantiates a new info window view.
     *
     * @param context
     *            the context
     */
    public InfoWindowView(Context context) {
        super(context);
        inflateLayout(context);
    }

    /**
     * Inflates appropriate info window layout
     * @param context view context using layout.
     */
    public void inflateLayout(Context context){
        if (MstrApplication.getInstance().isTablet()) {
            LinearLayout.inflate(getContext(), LayoutRes.info_window_tablets, this);
        } else if (ScreenUtils.isLandscape(context)) {
            LinearLayout.inflate(getContext(), LayoutRes.dossier_info_window_phones_landscape, this);
        } else {
            LinearLayout.inflate(getContext(), LayoutRes.dossier_info_window, this);
        }

        ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
        // With no server connection the section stays visible; the null test comes first so the
        // version check never runs on null.
        if (serverConnection != null &&
                serverConnection.isVersion11_2_0200() &&
                FeatureFlags.getInstance().getCertifiedFilter() == CertifiedFilter.OFF) {
            // This runs after inflation, so the lookup searches whichever layout was just added.
            findViewById(ViewIds.related_contents_container).setVisibility(View.GONE);
        }


    }
}
