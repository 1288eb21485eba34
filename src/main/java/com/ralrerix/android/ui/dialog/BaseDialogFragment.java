/*
 * Base dialog fragment that holds a title, a description, two optional buttons and three
 * listeners. Each setter stores its value and pushes it to the view only if the view exists.
 * inflateLayout reapplies every stored value after binding the views, so configuration works
 * before or after the layout is created. Both buttons run their own listener and then dismiss the
 * dialog, after which onDismiss notifies the dismiss listener; subclasses call inflateLayout from
 * onCreateView with their layout id.
 */
package com.ralrerix.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.ViewIds;

public class BaseDialogFragment extends DialogFragment {
    protected Button defaultButton;
    protected Button dismissButton;
    protected TextView descriptionView;
    private DialogFactory.CloseListener closeListener;
    private DialogFactory.ConfirmListener confirmListener;
    private String defaultButtonText = null;
    private String description;
    private String dismissButtonText = null;
    private DialogFactory.DismissListener dismissListener;
    private String title;
    private TextView titleView;

    /**
     * When the dialog library is disabled, inflateLayout returns null without binding anything.
     */
    protected boolean isSupported() {
        return MstrApplication.isDialogLibraryEnabled();
    }

    public void dismissSelf() {
        dismiss();
    }

    /**
     * A null text hides the button and makes it unclickable, and a non-null text shows it again,
     * so callers pass null to drop a button.
     */
    public void setDismissButtonText(String dismissButtonText) {
        this.dismissButtonText = dismissButtonText;
        if (this.dismissButton != null) {
            if (dismissButtonText != null) {
                this.dismissButton.setText(dismissButtonText);
                this.dismissButton.setVisibility(View.VISIBLE);
                this.dismissButton.setClickable(true);
                return;
            }
            this.dismissButton.setVisibility(View.GONE);
            this.dismissButton.setClickable(false);
        }
    }

    /**
     * Same rule as setDismissButtonText, applied to the confirm button.
     */
    public void setDefaultButtonText(String defaultButtonText) {
        this.defaultButtonText = defaultButtonText;
        if (this.defaultButton != null) {
            if (defaultButtonText != null) {
                this.defaultButton.setText(defaultButtonText);
                this.defaultButton.setVisibility(View.VISIBLE);
                this.defaultButton.setClickable(true);
                return;
            }
            this.defaultButton.setVisibility(View.GONE);
            this.defaultButton.setClickable(false);
        }
    }

    public void setDescription(String description) {
        this.description = description;
        if (this.descriptionView != null) {
            this.descriptionView.setText(description);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // It must be requested before content is set, and
        // the layout shows its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on any dismissal, including after either button's dismissSelf, so the dismiss
        // listener always fires after the confirm or close listener.
        super.onDismiss(dialog);
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss();
        }
    }

    protected View inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        if (!isSupported()) {
            return null;
        }
        View view = inflater.inflate(layoutId, container);
        this.titleView = (TextView) view.findViewById(ViewIds.title);
        this.descriptionView = (TextView) view.findViewById(ViewIds.description);
        // Reapplying the stored values here picks up anything set through the setters before the
        // views existed.
        setTitle(this.title);
        setDescription(this.description);
        this.defaultButton = (Button) view.findViewById(ViewIds.defaultButton);
        setDefaultButtonText(this.defaultButtonText);
        // The confirm listener runs first, then dismissSelf, which leads to onDismiss and the
        // dismiss listener.
        this.defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseDialogFragment.this.confirmListener != null) {
                    BaseDialogFragment.this.confirmListener.onConfirm();
                }
                BaseDialogFragment.this.dismissSelf();
            }
        });
        this.dismissButton = (Button) view.findViewById(ViewIds.dismissButton);
        setDismissButtonText(this.dismissButtonText);
        // Same order as the default button, but with the close listener.
        this.dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseDialogFragment.this.closeListener != null) {
                    BaseDialogFragment.this.closeListener.onClose();
                }
                BaseDialogFragment.this.dismissSelf();
            }
        });
        return view;
    }

    public void setDismissListener(DialogFactory.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setConfirmListener(DialogFactory.ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCloseListener(DialogFactory.CloseListener closeListener) {
        this.closeListener = closeListener;
    }
}
