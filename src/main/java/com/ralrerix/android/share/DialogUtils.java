/*
 * Builds app-styled alert dialogs from one shared layout. showDialog fills the title, body and two
 * buttons and wires the optional listeners, and showPermissionDeniedDialog calls it with fixed
 * strings for a denied permission. buildErrorInfo instead returns an ImageDialogFragment set up
 * for either a timeout or a server error, and the caller is left to show it.
 */
package com.ralrerix.android.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.dialog.ImageDialogFragment;

public class DialogUtils {

    /**
     * Both button callbacks receive a dialog that has already been told to dismiss, because the
     * click handlers dismiss it before calling them.
     */
    public interface OnCancelListener {
        void onCancel(AlertDialog dialog);
    }

    public interface OnConfirmListener {
        void onConfirm(AlertDialog dialog);
    }

    /**
     * Called on every dismissal, including one caused by a button click, not only on taps outside
     * the dialog.
     */
    public interface OnDismissListener {
        void onDismiss();
    }


    /**
     * isPermissionDialog decides whether the back key and outside taps may close the dialog. true
     * allows both; false leaves the two buttons as the only way out. Any listener may be null and
     * is then skipped.
     */
    public static void showDialog(
            Activity activity,
            boolean isPermissionDialog,
            String title,
            String content,
            String cancelText,
            String confirmText,
            OnCancelListener cancelListener,
            OnConfirmListener confirmListener,
            OnDismissListener outSideDismissListener
    ) {
        // The view is inflated without a parent because the dialog supplies its own window, so the
        // root layout params from the file are not applied.
        View view = LayoutInflater.from(activity).inflate(LayoutRes.dossier_dialog_layout, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(view);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(isPermissionDialog);
        alertDialog.setCancelable(isPermissionDialog);

        TextView dialogTitle = view.findViewById(ViewIds.tv_dialog_title);
        TextView dialogContent = view.findViewById(ViewIds.tv_dialog_des);
        TextView dialogCancel = view.findViewById(ViewIds.tv_dialog_cancel);
        TextView dialogConfirm = view.findViewById(ViewIds.tv_dialog_confirm);

        // A null or empty title hides the title view rather than leaving a blank gap.
        dialogTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        dialogTitle.setText(title);

        dialogContent.setText(content);

        dialogConfirm.setText(confirmText);
        dialogConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, and the confirm callback runs afterwards.
                alertDialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm(alertDialog);
                }
            }
        });

        dialogCancel.setText(cancelText);
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onCancel(alertDialog);
                }
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (outSideDismissListener != null) {
                    outSideDismissListener.onDismiss();
                }
            }
        });

        alertDialog.show();
    }

    public static void showPermissionDeniedDialog(
            Activity activity,
            OnCancelListener cancelListener,
            OnConfirmListener confirmListener,
            String PermissionName) {
        // The permission name is formatted into the denial string, and the result becomes the
        // body. The fixed NEED_PERMISSION string is used as the title.
        String title = String.format(activity.getString(StringResourceIds.PERMISSION_X_DENY), PermissionName);
        // Passing false means this dialog closes only through its two buttons, and no dismiss
        // listener is attached.
        showDialog(activity,
                false,
                activity.getString(StringResourceIds.NEED_PERMISSION),
                title,
                activity.getString(StringResourceIds.CAPITAL_CANCEL),
                activity.getString(StringResourceIds.GO_TO_SETTINGS_IN_CAPITAL),
                cancelListener,
                confirmListener,
                null
        );
    }

    /**
     * Returns the fragment not yet shown, with no click handling set here. true gives the timeout
     * image and text with OK and retry buttons; false gives the server error set with close and
     * send-email buttons.
     */
    public static ImageDialogFragment buildErrorInfo(Activity context, boolean isTimeOut) {
        Resources res = context.getResources();

        ImageDialogFragment f = new ImageDialogFragment();

        if (isTimeOut) {
            f.setImageDrawable(res.getDrawable(DrawableIds.connection_time_out));
            f.setTitle(res.getString(StringResourceIds.CONNECTION_TIME_OUT_TITLE));
            f.setDescription(res.getString(StringResourceIds.CONNECTION_TIME_OUT_DESCRIPTION));
            f.setDismissButtonText(res.getString(StringResourceIds.OK));
            f.setDefaultButtonText(res.getString(StringResourceIds.TRY_AGAIN_CAPITAL));
        } else {
            f.setImageDrawable(res.getDrawable(DrawableIds.server_error));
            f.setTitle(res.getString(StringResourceIds.SERVER_ERROR));
            f.setDescription(res.getString(StringResourceIds.SERVER_NOT_CONNECTED_MESSAGE));
            f.setDismissButtonText(res.getString(StringResourceIds.CLOSE));
            f.setDefaultButtonText(res.getString(StringResourceIds.SEND_EMAIL));
        }
        return f;
    }
}
