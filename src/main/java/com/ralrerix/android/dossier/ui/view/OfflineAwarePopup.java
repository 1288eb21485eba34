/*
 * Popup menu that shows an offline indicator, on screens that are not large, whenever the
 * application reports the network as unreachable after showing or repositioning.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.ui.ScreenUtils;

public abstract class OfflineAwarePopup extends MenuPopupWindow {

    /**
     * The layout must contain dossier_offline_indicator; it stays hidden on large screens even
     * when offline.
     */
    protected void setOfflineIndicatorVisible(boolean visible) {
        if (getContentView() == null) {
            return;
        }

        boolean ofH = visible && !ScreenUtils.isLargeScreen((Context) activity);
        getContentView().findViewById(R.id.dossier_offline_indicator).setVisibility(ofH ? View.VISIBLE : View.GONE);
    }

    public OfflineAwarePopup(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void repositionTo(int position) {
        // The indicator is refreshed even when super returns early because the popup was hidden.
        super.repositionTo(position);
        setOfflineIndicatorVisible(!MstrApplication.getInstance().isNetworkReachable());
    }

    @Override
    public void showAtPosition(int position) {
        super.showAtPosition(position);
        setOfflineIndicatorVisible(!MstrApplication.getInstance().isNetworkReachable());
    }

}
