/*
 * Creates, fills and shows dialog fragments under the single tag "BaseDialogFragment". showDialog
 * returns null for a missing or finishing activity, removes any fragment already under that tag,
 * and picks the wide or regular image dialog. It then copies text, image, listeners and
 * cancelability into the dialog and shows it unless the fragment manager has saved its state.
 */
package com.ralrerix.android.ui.dialog;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialogFactory {
    /**
     * Convenience overload that uses the regular image dialog and makes it cancellable.
     */
    public static ImageDialogFragment showDialog(FragmentActivity activity, String title, String description, Drawable imageDrawable, String confirmText, String cancelText, DismissListener dismissListener, ConfirmListener confirmListener, CloseListener closeListener) {
        return showDialog(activity, title, description, imageDrawable, confirmText, cancelText, dismissListener, confirmListener, closeListener, false, true);
    }

    public static ImageDialogFragment showDialog(FragmentActivity activity, String title, String description, Drawable imageDrawable, String confirmText, String cancelText, DismissListener dismissListener, ConfirmListener confirmListener, CloseListener closeListener, boolean showWideImg, boolean cancellable) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // Any fragment already under the shared tag goes through a transaction first (unless the
        // state is saved), and the new dialog reuses the same tag.
        Fragment existing = activity.getSupportFragmentManager().findFragmentByTag("BaseDialogFragment");
        if (existing != null && !activity.getSupportFragmentManager().isStateSaved()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.remove(existing);
            ft.commit();
        }
        ImageDialogFragment dialog;
        // WideImageDialogFragment extends ImageDialogFragment, so either choice fits the declared
        // type.
        if (showWideImg) {
            dialog = (WideImageDialogFragment) createDialog(3);
        } else {
            dialog = (ImageDialogFragment) createDialog(2);
        }
        populateDialog((BaseDialogFragment) dialog, title, description, imageDrawable, confirmText, cancelText, dismissListener, confirmListener, closeListener, cancellable);
        attachDialog(activity, (BaseDialogFragment) dialog);
        return dialog;
    }

    private static void attachDialog(FragmentActivity activity, BaseDialogFragment dialog) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // Nothing is attached while manager.isStateSaved() is true, but the caller still gets the populated
        // instance.
        if (!manager.isStateSaved()) {
            dialog.show(manager, "BaseDialogFragment");
        }
    }

    /**
     * Style 1 is the text dialog, 2 the image dialog and 3 the wide image dialog, and any other
     * value falls back to the text dialog; only 2 and 3 are requested in this class.
     */
    private static BaseDialogFragment createDialog(int style) {
        switch (style) {
            case 1:
                return new TextDialogFragment();
            case 2:
                return new ImageDialogFragment();
            case 3:
                return new WideImageDialogFragment();
            default:
                return new TextDialogFragment();
        }
    }

    /**
     * Does nothing when dialog is null; null button texts hide their buttons through the setters.
     */
    private static void populateDialog(BaseDialogFragment dialog, String title, String description, String confirmText, String cancelText, DismissListener dismissListener, ConfirmListener confirmListener, CloseListener closeListener) {
        if (dialog != null) {
            dialog.setTitle(title);
            dialog.setDescription(description);
            dialog.setDefaultButtonText(confirmText);
            dialog.setDismissButtonText(cancelText);
            dialog.setDismissListener(dismissListener);
            dialog.setConfirmListener(confirmListener);
            dialog.setCloseListener(closeListener);
        }
    }

    private static void populateDialog(BaseDialogFragment dialog, String title, String description, Drawable imageDrawable, String confirmText, String cancelText, DismissListener dismissListener, ConfirmListener confirmListener, CloseListener closeListener, boolean cancellable) {
        populateDialog(dialog, title, description, confirmText, cancelText, dismissListener, confirmListener, closeListener);
        // The image is set for both image fragment types, because the wide one is a subclass.
        if (dialog instanceof ImageDialogFragment) {
            ((ImageDialogFragment) dialog).setImageDrawable(imageDrawable);
        }
        // setCancelable decides whether back press or a touch outside can close the dialog.
        dialog.setCancelable(cancellable);
    }

    /**
     * Called when the dismiss button is tapped, before the dialog closes.
     */
    public interface CloseListener {
        void onClose();
    }

    /**
     * Called when the default button is tapped, before the dialog closes.
     */
    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Called from onDismiss whenever the dialog goes away.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
