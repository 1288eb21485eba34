/*
 * Builds localized error text and shows error dialogs. If a message contains the socket-exception
 * text and the context is a FragmentActivity, the plain alert is replaced with an image dialog
 * about the lost connection. That dialog is built and shown on the UI thread.
 */
package com.ralrerix.android.infrastructure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.R;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.dialog.DialogFactory;
import com.ralrerix.android.ui.dialog.ImageDialogFragment;

public class ErrorDialogs {
    public static String getNotFoundMessage(int errorCode, String objectName, Context context) {
        // Only this one error code gets a message; every other code returns null. A null object
        // name becomes an empty string so the formatted text does not read "null".
        if (errorCode == -2147216373) {
            String message = context.getResources().getString(R.string.OBJECT_X_NOT_FOUND);
            if (objectName == null) {
                objectName = "";
            }
            return String.format(message, objectName);
        } else {
            return null;
        }
    }

    public static void showErrorDialog(Context context, String message, DialogInterface.OnClickListener okButtonListener) {
        if (context == null) {
            return;
        }

        // Prefixes the localized ERROR label before delegating, so this variant never passes a
        // dismiss listener.
        String titled = context.getResources().getString(R.string.ERROR) + ": " + message;
        showErrorDialog(context, titled, okButtonListener, null);
    }

    public static void showErrorDialog(Context context, String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnDismissListener dismissListener) {
        if (context == null) {
            return;
        }

        // In the no-connection branch neither the OK listener nor the dismiss listener is used.
        if (message.contains(context.getString(R.string.err_ex_socket_exception)) && context instanceof FragmentActivity) {
            showNoConnectionDialog((FragmentActivity)context);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setTitle(context.getResources().getString(R.string.ERROR_DIALOG_TITLE));
            builder.setPositiveButton(R.string.OK, okButtonListener);
            builder.setOnDismissListener(dismissListener);
            builder.show();
        }
    }

    public static void showNoConnectionDialog(final FragmentActivity activity) {
        // Building and showing the fragment is posted to the UI thread, so this method can be
        // called from any thread.
        UiThread.runOnUiThread(new Runnable() {
            public void run() {
                ImageDialogFragment noConnectionDialog = new ImageDialogFragment();
                noConnectionDialog.setImageDrawable(activity.getResources().getDrawable(R.drawable.no_connection));
                noConnectionDialog.setTitle(activity.getResources().getString(R.string.NO_CONNECTION));
                noConnectionDialog.setDescription(activity.getString(R.string.CHECK_NETWORK_AND_REFRESH));
                noConnectionDialog.setDefaultButtonText(activity.getResources().getString(R.string.OK));
                noConnectionDialog.setDismissButtonText("");
                // Dismissal does nothing beyond closing the dialog.
                noConnectionDialog.setDismissListener(new DialogFactory.DismissListener() {
                    public void onDismiss() {
                    }
                });
                // Checked inside the runnable because the activity may finish or save its state
                // between posting and running. Showing a fragment after state is saved would
                // throw.
                if (activity.isFinishing() || activity.isDestroyed() || activity.getSupportFragmentManager().isStateSaved()) {
                    return;
                }
                noConnectionDialog.show(activity.getSupportFragmentManager(), "");
            }
        });
    }
}
