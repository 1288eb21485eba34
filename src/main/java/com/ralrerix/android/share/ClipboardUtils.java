/*
 * Reads and writes the system clipboard through ClipboardManager, and shows the dialog used when a
 * dossier cannot be opened. Copying stores plain text as the primary clip. Reading looks only at
 * the first item of the primary clip: getClipboardText returns its text, and getSharedLink keeps
 * the text only when DossierLink accepts it as a dossier link. Each clipboard method returns early
 * on a null context.
 */
package com.ralrerix.android.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.R;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.ui.dialog.DialogFactory;

public class ClipboardUtils {

    public static void copyToClipboard(Context context, String text) {
        if (context == null) {
            return;
        }

        ClipData clip = ClipData.newPlainText(" ", text);
        getClipboardManager(context).setPrimaryClip(clip);
    }

    private static ClipboardManager getClipboardManager(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Returns null for a null context, an empty clipboard, a first item with no text, or text that
     * DossierLink does not accept. A dossier link that is not already a share or bookmarks link
     * gets "/share" appended, so a link L comes back as L + "/share".
     */
    public static String getSharedLink(Context context) {
        if (context == null) {
            return null;
        }
        ClipData clipData = getClipboardManager(context).getPrimaryClip();

        if (clipData == null) {
            return null;
        }

        CharSequence text = clipData.getItemAt(0).getText();
        if (text == null) {
            return null;
        }

        String link = text.toString();
        if (DossierLink.isDossierLink(link)) {
            if(!DossierLink.isShareOrBookmarksLink(link)){
                link += "/share";
            }
            return link;
        }
        return null;
    }

    /**
     * Unlike getSharedLink, this never returns null: a null context, a missing clip, zero items or
     * a first item with no text all give the empty string.
     */
    public static String getClipboardText(Context context) {
        if (context == null) {
            return "";
        }
        ClipData clipData = getClipboardManager(context).getPrimaryClip();

        CharSequence text = null;
        if (clipData != null && clipData.getItemCount() > 0) {
            text = clipData.getItemAt(0).getText();
        }

        return text == null ? "" : text.toString();
    }

    /**
     * The icon depends on isSSLCertificateError. The runnable r runs when the dialog is dismissed,
     * and only if it is non-null, so a caller can pass null.
     */
    public static void showOpenFailure(FragmentActivity activity, String message, boolean isSSLCertificateError, final Runnable r) {
        DialogFactory.showDialog(activity,
                activity.getString(R.string.FAIL_TO_OPEN_DOSSIER),
                message,
                activity.getDrawable(isSSLCertificateError ? R.drawable.certificate_validation_failed : R.drawable.server_error),
                activity.getString(R.string.OK),
                "",
                new DialogFactory.DismissListener() {
                    @Override
                    public void onDismiss() {
                        if (r != null) {
                            r.run();
                        }
                    }
                },
                null,
                null);
    }
}
