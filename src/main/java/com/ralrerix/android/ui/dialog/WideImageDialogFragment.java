/*
 * Variant of the image dialog that hides its image whenever visibility is computed and, on tablets
 * only, widens the style-2 container by WIDE_IMAGE_DIALOG_RATIO; for example, a fixed width of 400
 * px becomes 600 px.
 */
package com.ralrerix.android.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.ViewIds;

public class WideImageDialogFragment extends ImageDialogFragment {
    private static final double WIDE_IMAGE_DIALOG_RATIO = 1.5d;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        View dialogContainer = rootView.findViewById(ViewIds.dialog_library_style2_container);
        ViewGroup.LayoutParams params = dialogContainer.getLayoutParams();
        // Phones keep the width from the layout.
        if (MstrApplication.getInstance().isTablet()) {
            params.width = (int) (((double) params.width) * WIDE_IMAGE_DIALOG_RATIO);
        }
        dialogContainer.setLayoutParams(params);
        return rootView;
    }

    /**
     * Makes updateImageVisibility hide the image in every orientation.
     */
    @Override
    protected boolean shouldShowImage() {
        return false;
    }
}
