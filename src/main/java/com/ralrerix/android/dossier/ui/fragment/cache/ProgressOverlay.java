/*
 * Shows and hides a blocking loading layer inside a given view. An image cycler and a progress bar
 * start together when the layer is shown, stop together when it is hidden, and setProgress
 * forwards values to the bar.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import android.view.View;
import android.widget.ImageSwitcher;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.ViewIds;

public class ProgressOverlay {
    private LoadingImageCycler imageProgress = new LoadingImageCycler();
    private DossierLoadingProgress progressBar = new DossierLoadingProgress();

    public ProgressOverlay() {}

    public void show(View view) {
        if (view != null) {
            View disableView = view.findViewById(ViewIds.disable_view);
            View loadingView = disableView.findViewById(ViewIds.return_library_button);
            // The return-to-library button's visibility is refreshed on every show call, even when
            // the layer is already showing.
            loadingView.setVisibility(MstrApplication.isReturnToLibraryHidden() ? View.GONE : View.VISIBLE);
            // Animations start only when the layer was not already visible, so repeated show calls
            // neither restart the cycler nor rebind the progress bar.
            if (disableView.getVisibility() != View.VISIBLE) {
                disableView.setVisibility(View.VISIBLE);
                ImageSwitcher imageSwitcher = (ImageSwitcher)view.findViewById(ViewIds.dossier_horizontal_progress_bar_image_view);
                View progressView = view.findViewById(ViewIds.dossier_progress_view);
                imageProgress.start(imageSwitcher);
                progressBar.bind(progressView);
            }
        }
    }

    public void hide(View view) {
        if (view != null) {
            View disableView = view.findViewById(ViewIds.disable_view);
            disableView.setVisibility(View.GONE);
            imageProgress.stop();
            progressBar.finish();
        }
    }

    public void setProgress(int progress) {
        progressBar.setState(progress);
    }
}
