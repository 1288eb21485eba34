/*
 * Holds the views of one message row: the text, status icons, a progress bar, a checkbox pair and
 * a delete button, together with the queued transaction the row shows.
 */
package com.ralrerix.android.dossier.ui.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.R;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue.TransactionEntry;
import com.ralrerix.android.resources.ViewIds;

class MessageViewHolder extends RecyclerView.ViewHolder {

    View contentView;

    TextView messageText;
    View transIcon;
    View timeStampIcon;
    View errorIcon;
    View successIcon;
    View progressBar;

    View checkedIcon;
    View uncheckedIcon;

    Button deleteButton;

    TransactionEntry message;

    /**
     * Starts at 1. setStatus takes its code as a parameter, so calling it does not change this
     * field.
     */
    int status = 1;


    public MessageViewHolder(View itemView) {
        super(itemView);
        contentView = itemView.findViewById(ViewIds.item_content);
        messageText = (TextView) itemView.findViewById(ViewIds.submit_message);
        transIcon = itemView.findViewById(ViewIds.trans_icon);
        timeStampIcon = itemView.findViewById(ViewIds.time_stamp_icon);
        errorIcon = itemView.findViewById(ViewIds.error_icon);
        successIcon = itemView.findViewById(ViewIds.success_icon);
        progressBar = itemView.findViewById(ViewIds.progressbar);
        checkedIcon = itemView.findViewById(ViewIds.checkbox_checked);
        uncheckedIcon = itemView.findViewById(ViewIds.checkbox_unchecked);
        deleteButton = (Button) itemView.findViewById(ViewIds.item_delete_button);
    }

    // Shows the icons that belong to the given status code (1 to 6)
    public void setStatus(int status) {
        // Example: status 2 shows both the trans icon and the error icon, and status 1 shows the
        // trans and time-stamp icons. Any value outside 1 to 6, such as 0, hides all seven views.
        transIcon.setVisibility(status == 1 || status == 2 ? View.VISIBLE : View.GONE);
        timeStampIcon.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
        errorIcon.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
        successIcon.setVisibility(status == 3 ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(status == 4 ? View.VISIBLE : View.GONE);
        checkedIcon.setVisibility(status == 5 ? View.VISIBLE : View.GONE);
        uncheckedIcon.setVisibility(status == 6 ? View.VISIBLE : View.GONE);
    }
}
