/*
 * Inflates a layout into the container the framework passes to onCreateView, keeps the inner view
 * chosen by getViewLayoutId as contentView, and lets subclasses fill it through setupViews and
 * size it through applyContentSize. refreshLayout does this work. onCreateView calls it with true.
 * onConfigurationChanged calls it with false once the root view is laid out again, and then it
 * rebuilds only when isStateChanged reports a change in isTabletLayout. After a rebuild,
 * shouldShowInPanel decides whether the action bar is set up with isDismissable and getTitle or is
 * hidden. Every step needs the host to be a DossierLoginActivity that is not finishing.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DossierLoginActivity;

/**
 * Base class of fragment in Dossier, which displays a content view and can respond to config changes.
 */
public abstract class BaseDossierFragment extends Fragment {
    protected ViewGroup contentContainer;

    protected View contentView;
    protected boolean isTabletLayout;
    protected boolean isSpecialMode = false;

    protected ServerConnection currentServer;

    protected abstract int getLayoutId();

    protected abstract int getViewLayoutId();

    protected abstract void setupViews();

    /**
     * Indicates whether this fragment should be shown in the panel or not.
     *
     * @return true if this fragment should be shown in the panel.
     */
    protected boolean shouldShowInPanel() {
        return isTabletLayout;
    }

    /**
     * Indicates whether this fragment is dismissable or not
     *
     * @return true if this fragment could be dismissed.
     */
    protected boolean isDismissable() {
        return !isSpecialMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without app initialization no view is created, and currentServer, contentContainer and
        // contentView stay unset, so subclasses must cope with a null contentView.
        if (MstrApplication.isAppInitialized()) {
            // Ensure the app data has been initialized before using it.
            DossierLoginActivity activity = getDossierActivity();
            if (null != activity) {
                currentServer = activity.getServer();
            }

            contentContainer = container;
            refreshLayout(true);
            return contentView;
        }

        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // When refreshLayout(false) has replaced the view, the new contentView was attached to the
        // container directly and is not the view the framework manages, so it has to be removed
        // here by hand.
        if (contentContainer != null && contentView != getView()) {
            contentContainer.removeView(contentView);
        }
    }

    protected void refreshLayout(boolean refresh) {
        DossierLoginActivity activity = getDossierActivity();

        if (!(activity == null || activity.isFinishing())) {
            boolean oldMode = isTabletLayout;
            isTabletLayout = !MstrApplication.getInstance().isTablet();

            // A refresh of true forces a rebuild when the view is first created; later passes
            // rebuild only when isTabletLayout flipped, for example from false to true.
            if (refresh || isStateChanged(oldMode, isTabletLayout)) {
                if (!refresh) {
                    // Only later passes remove the old view, because on the first pass nothing has
                    // been attached to the container yet.
                    contentContainer.removeView(contentView);
                }

                // On the first pass the view is not attached, since onCreateView returns
                // contentView for the framework to attach. Later passes attach it to the
                // container, and then inflate returns the container, where findViewById still
                // finds the new view.
                View view = activity.getLayoutInflater().inflate(getLayoutId(), contentContainer, !refresh);
                contentView = view.findViewById(getViewLayoutId());
                setupViews();

                if (shouldShowInPanel()) {
                    activity.setupActionBar(isDismissable(), getTitle());
                } else {
                    activity.hideActionBarIfShown();
                }
            }

            // Runs even when nothing was rebuilt, so sizing follows every layout change; the flag
            // tells subclasses whether this is the first pass.
            applyContentSize(refresh);
        }
    }

    protected void applyContentSize(boolean isFirstTime) {
        DossierLoginActivity activity = getDossierActivity();

        if (!(activity == null || activity.isFinishing())) {
            activity.setContentViewSize(contentView);
        }
    }

    protected boolean isStateChanged(boolean oldMode, boolean newMode) {
        return oldMode != newMode;
    }

    public void setSpecialMode(boolean isSpecialMode) {
        this.isSpecialMode = isSpecialMode;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DossierLoginActivity activity = getDossierActivity();
        if (null != activity && !activity.isFinishing()) {
            final View root = activity.findViewById(android.R.id.content);
            // Refresh the layout once the root view has been laid out again
            ScreenUtils.LayoutChangeListener listener = new ScreenUtils.LayoutChangeListener(root,
                    new ScreenUtils.LayoutChangeListener.LayoutChangeCallback() {
                @Override
                public void onLayoutChanged() {
                    refreshLayout(false);
                }
            });

            // A new listener is added to the content root on each configuration change.
            root.addOnLayoutChangeListener(listener);
        }
    }

    protected String getTitle() {
        // Falls back to an empty title when onCreateView found no server.
        return currentServer != null ? currentServer.getDisplayName() : "";
    }

    public DossierLoginActivity getDossierActivity() {
        FragmentActivity activity = getActivity();

        // Null when the fragment is detached or hosted by another activity type; callers check for
        // null before use.
        return activity instanceof DossierLoginActivity ? (DossierLoginActivity) activity : null;
    }
}
