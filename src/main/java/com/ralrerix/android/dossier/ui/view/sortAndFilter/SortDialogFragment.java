/*
 * Dialog that hosts a SortFilterView with OK and close buttons. OK saves the filter settings,
 * notifies the attached activity if it implements SortDialogListener, and dismisses; close only
 * dismisses. On phones the window fills the screen, and on tablets it is 480dp wide with a height
 * clamped by screen size, recomputed on start and on configuration change. Each dismissal
 * re-enables touch on a DossierLibraryActivity host. When the feature check fails, no content view
 * is created.
 */
package com.ralrerix.android.dossier.ui.view.sortAndFilter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.StyleUtils;

public class SortDialogFragment extends DialogFragment {
    public interface SortDialogListener {
        void onConfirmed();
    }

    private SortFilterView contentView;
    /**
     * Set only in onAttach, and only when the activity implements the interface; otherwise it
     * stays null and confirming just saves and dismisses.
     */
    private SortDialogListener listener;

    /**
     * Settings are saved before the listener runs, so onConfirmed sees the new values. This is
     * reachable only from the OK button created in onCreateView, so contentView is set.
     */
    public void onConfirm() {
        contentView.saveFilterSettings();
        if (listener != null) {
            listener.onConfirmed();
        }
        dismiss();
    }

    /**
     * When this is false, onCreateView returns null, so the dialog has no content and contentView
     * stays null.
     */
    private boolean shouldShowContent() {
        return MstrApplication.isFeatureEnabled();
    }

    /**
     * Needs a live dialog window; onStart checks for a null dialog before calling this. On a
     * tablet the height starts at 360dp and becomes 80% of the screen height capped at 640dp, but
     * only if that 80% is at least 360dp. For example, at density 1 a 1000px screen gives a cap of
     * 800, so the height is 640; a 400px screen gives a cap of 320, so the height stays at 360.
     */
    private void updateWindowLayout() {
        Window w = this.getDialog().getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        if (!ScreenUtils.isTablet((Context) getActivity())) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            int width = StyleUtils.roundDpToPx(480.0F, this.getActivity());
            int height = StyleUtils.roundDpToPx(360.0F, this.getActivity());
            int maxHeight = StyleUtils.roundDpToPx(640.0F, getActivity());

            int cap = (int)(getDisplayMetrics().heightPixels * 0.8);
            if (cap >= height) {
                height = cap > maxHeight ? maxHeight : cap;
            }

            w.setLayout(width, height);
            w.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Reads the metrics of the activity's default display, so it needs an attached activity.
     */
    public DisplayMetrics getDisplayMetrics() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        return outMetrics;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();

        if(dialog == null) {
            return;
        }

        updateWindowLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature has to be requested here, before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation or resizing changes the screen height and possibly the tablet check, so the
        // window size is computed again.
        updateWindowLayout();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on any dismissal, whether from OK, close or a cancel.
        if (getActivity() instanceof DossierLibraryActivity) {
            ((DossierLibraryActivity) getActivity()).setTouchEnabled(true);
        }

    }

    /**
     * Builds the content in code and wires the buttons inside it. OK goes through onConfirm, while
     * close dismisses without saving anything.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInflater) {
        if (!shouldShowContent()) {
            return null;
        }

        contentView = new SortFilterView(getActivity());

        Button okButton = (Button) contentView.findViewById(ViewIds.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirm();
            }
        });

        IconFontTextView closeButton = (IconFontTextView) contentView.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SortDialogListener) {
            listener = (SortDialogListener) activity;
        }
    }
}
