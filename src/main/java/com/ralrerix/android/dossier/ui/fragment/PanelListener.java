package com.ralrerix.android.dossier.ui.fragment;

/**
 * Callbacks for panel state changes.
 */
public interface PanelListener {
    /**
     * Called when panel state changed.
     *
     * @param expanded    true if panel is expanded
     * @param resizable   true if panel is resizable
     * @param panelWidth  panel width
     */
    public void onStateChanged(boolean expanded, boolean resizable, int panelWidth);

    /**
     * Expand the panel.
     */
    public void onExpand();

    /**
     * Collapse the panel.
     */
    public void onCollapse();

    /**
     * Refresh the panel.
     */
    public void onRefresh();

    /**
     * Called when fragment mode changed.
     *
     * @param isEditMode true if new mode is edit mode.
     */
    public void onModeChanged(boolean isEditMode);
}
