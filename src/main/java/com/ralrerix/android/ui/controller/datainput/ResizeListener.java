package com.ralrerix.android.ui.controller.datainput;

/**
 * Implementations receive a view's new width and height after it resizes.
 */
public interface ResizeListener {
    /**
     * Notification of a change in the size of a view
     *
     * @param width - new width
     * @param height - new height
     */
    public void onSizeChanged(int width, int height);
}
