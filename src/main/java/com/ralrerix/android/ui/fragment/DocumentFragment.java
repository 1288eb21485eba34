/*
 * Uses an info-window viewer's popup container as this fragment's view and passes lifecycle
 * moments on to that viewer. If a listener is set, it hears that the viewer attached in onAttach
 * and detached in onPause. The last seen orientation is kept so that a rotation, whether reported
 * through onConfigurationChanged or found in onResume, schedules a refresh of the viewer. Optional
 * runnables run on start, posted with a 50 ms delay on the activity's content view, and on resume
 * on the UI thread.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.ui.controller.InfoWindowViewerController;

public class DocumentFragment extends Fragment
{
    public static interface Listener
    {
        void onViewerAttached(InfoWindowViewerController viewer);

        void onViewerDetached(InfoWindowViewerController viewer);
    }

    private Listener listener;
    private InfoWindowViewerController viewer;
    private int orientation;
    private Runnable startAction;
    private Runnable resumeAction;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (listener != null)
        {
            listener.onViewerAttached(viewer);
        }
        // Records the orientation at attach time as the baseline that onResume and
        // onConfigurationChanged compare against.
        orientation = getResources().getConfiguration().orientation;
    }

    public void setResumeAction(Runnable resumeAction)
    {
        this.resumeAction = resumeAction;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (startAction != null)
        {
            // Needs a viewer, because getViewer() is dereferenced whenever a start action is set.
            getViewer().getActivityCompat()
                    .getWindow().findViewById(android.R.id.content)
                    .postDelayed(startAction, 50);
        }
    }

    @Override
    public void onPause()
    {
        if (listener != null)
        {
            listener.onViewerDetached(viewer);
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The stored orientation is updated after the refresh is scheduled. A rotation handled
        // here is therefore not handled a second time by onConfigurationChanged.
        if (getResources().getConfiguration().orientation != orientation)
        {
            if (viewer != null)
            {
                viewer.scheduleRefreshAfterResize();
            }
            orientation = getResources().getConfiguration().orientation;
        }
        // The resume action runs only when a listener is also set. It runs on the UI thread of the
        // viewer's activity.
        if (listener != null && resumeAction != null)
        {
            getViewer().getActivityCompat().runOnUiThread(resumeAction);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != orientation)
        {
            if (viewer != null)
            {
                viewer.scheduleRefreshAfterResize();
            }
            orientation = newConfig.orientation;
        }
    }

    public InfoWindowViewerController getViewer()
    {
        return viewer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returns the viewer's existing view instead of inflating a layout, so setViewer must be
        // called before the view is created.
        return viewer.getPopupContainerView();
    }

    public void setViewer(InfoWindowViewerController viewer)
    {
        this.viewer = viewer;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void setStartAction(Runnable startAction)
    {
        this.startAction = startAction;
    }
}
