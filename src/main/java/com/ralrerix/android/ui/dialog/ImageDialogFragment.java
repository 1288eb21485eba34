/*
 * Dialog that uses the style-2 layout with an image view. onCreateView inflates through the base
 * class, makes the description scroll, binds the image view and applies any drawable set earlier.
 * onResume and onConfigurationChanged then recompute whether the image is visible.
 */
package com.ralrerix.android.ui.dialog;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

public class ImageDialogFragment extends BaseDialogFragment {
    private Drawable imageDrawable;
    private ImageView imageView;

    /**
     * The image is hidden on a phone in landscape or when shouldShowImage is false; for example, a
     * tablet in landscape with the default shouldShowImage keeps the image visible.
     */
    private void updateImageVisibility(Configuration config) {
        boolean isTablet = MstrApplication.getInstance().isTablet();
        // The image is hidden only on phones in landscape,
        // because tablets keep it in both orientations.
        boolean isLandscape = !isTablet && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (this.imageView != null) {
            this.imageView.setVisibility((isLandscape || !shouldShowImage()) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container, savedInstanceState, LayoutRes.dialog_library_style2);
        this.descriptionView.setMovementMethod(new ScrollingMovementMethod());
        this.imageView = (ImageView) view.findViewById(ViewIds.image);
        Button dismissButton = (Button) view.findViewById(ViewIds.dismissButton);
        setImageDrawable(this.imageDrawable);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the current configuration so the image matches the orientation the dialog resumes
        // in.
        if (this.imageView != null) {
            updateImageVisibility(getActivity().getResources().getConfiguration());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateImageVisibility(config);
    }

    /**
     * A null drawable is stored but leaves the current image untouched.
     */
    public void setImageDrawable(Drawable imageDrawable) {
        this.imageDrawable = imageDrawable;
        if (this.imageView != null && imageDrawable != null) {
            this.imageView.setImageDrawable(imageDrawable);
        }
    }

    /**
     * Subclasses return false to hide the image in every orientation.
     */
    protected boolean shouldShowImage() {
        return true;
    }
}
