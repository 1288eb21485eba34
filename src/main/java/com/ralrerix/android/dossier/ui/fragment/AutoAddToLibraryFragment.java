/*
 * Shows a title-less dialog with two buttons and hands the user's choice to a listener. A click on
 * either button tells the listener whether it was the always-add button, then dismisses the
 * dialog. The container is kept no wider than a maximum dimension and no wider than the screen
 * minus padding on both sides. The width and the image visibility are worked out again whenever
 * the configuration changes. Register the listener with setListener before the user can click, or
 * the choice is dropped.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;

public class AutoAddToLibraryFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    protected AutoAddListener listener;

    /**
     * The width is min(maxWidth, screenWidth - 2 * padding). For example, with a 1080 px screen,
     * 48 px padding and a 900 px maximum, the width is min(900, 984) = 900. It is skipped when the
     * activity is gone or finishing, but the image visibility is still updated.
     */
    private void adjustWidth(View contentView, int orientation) {
        View container = contentView.findViewById(ViewIds.auto_add_to_library_container);
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            int screenWidth = ScreenUtils.getScreenWidth(getActivity());
            int padding = activity.getResources().getDimensionPixelSize(DimenRes.dossier_auto_add_to_library_padding);
            int maxWidth = activity.getResources().getDimensionPixelSize(DimenRes.dossier_auto_add_to_library_max_width);
            layoutParams.width = Math.min(maxWidth, (screenWidth - 2 * padding));
            ((ViewGroup) container.getParent()).updateViewLayout(container, layoutParams);
        }
        updateImageVisibility(contentView, orientation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(LayoutRes.auto_add_to_library, container);
        adjustWidth(contentView, getResources().getConfiguration().orientation);
        contentView.findViewById(ViewIds.maybe_later).setOnClickListener(this);
        contentView.findViewById(ViewIds.always_add).setOnClickListener(this);
        // A tap outside does not close the dialog, so it cannot be dismissed that way without a
        // choice reaching the listener.
        getDialog().setCanceledOnTouchOutside(false);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, StyleResources.AutoAddToLibraryStyle);
    }

    @Override
    public void onClick(View view) {
        // A missing listener only loses the choice; the dialog is dismissed either way. Any view
        // other than always_add, such as maybe_later, reports false.
        if (this.listener != null) {
            this.listener.onChoice(view, view.getId() == ViewIds.always_add);
        }
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustWidth(getView(), newConfig.orientation);
    }

    public void setListener(AutoAddListener listener) {
        this.listener = listener;
    }

    private void updateImageVisibility(View view, int orientation) {
        if (view != null) {
            // The image is hidden only on phones in landscape
            boolean hideImage = !MstrApplication.getInstance().isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE;
            View imgViewAutoAddToLibraryImage = view.findViewById(ViewIds.auto_add_to_library_image);
            if (imgViewAutoAddToLibraryImage != null) {
                imgViewAutoAddToLibraryImage.setVisibility(hideImage ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Receives the clicked button and whether it was the always-add button.
     */
    public interface AutoAddListener {
        void onChoice(View view, boolean alwaysAdd);
    }
}
