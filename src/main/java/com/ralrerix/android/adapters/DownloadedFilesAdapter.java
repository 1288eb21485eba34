/*
 * Shows downloaded CacheRecords as list rows or grid cards and handles sharing and deleting them.
 * A long press enters edit mode, in which taps toggle record.selected and selectedCount follows
 * each toggle. confirmDelete removes every selected record from the list in place, updates the
 * view, and then deletes the files through TaskExecutor. The PanelListener callbacks map onto
 * these actions: onExpand shares the selected records, onCollapse and onRefresh select or clear
 * all, onStateChanged asks to delete the selection, and onModeChanged leaves edit mode. The view
 * type follows selectAllEnabled: 0 gives list rows and 1 gives grid cards.
 */
package com.ralrerix.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.collaboration.cache.CollaborationCacheHelper;
import com.ralrerix.android.dossier.model.CacheRecord;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DownloadedFilesFragment;
import com.ralrerix.android.dossier.ui.fragment.PanelListener;
import com.ralrerix.android.dossier.ui.view.ShareDialog;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.BitmapCache;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.view.GestureSwipeListener;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.RelativeTimeFormatter;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//------------------------------------------------------------------------------------
// Consolidated Adapter for Downloads List and Grid views
//------------------------------------------------------------------------------------
public class DownloadedFilesAdapter extends RecyclerView.Adapter<ShareItemViewHolder> implements PanelListener {
    private Activity activity;
    /**
     * The thumbnail size applies only to grid holders, when they are created.
     */
    private int thumbnailHeight;
    private int thumbnailWidth;
    private boolean isTablet;
    private boolean openInAvailable;
    /**
     * This flag chooses the view type for every position.
     */
    private boolean selectAllEnabled = false;
    private ShareDialog actionSheet;
    private boolean inEditMode = false;
    /**
     * This count is kept in step by hand with the records' selected flags, so every toggle must
     * change both.
     */
    private int selectedCount = 0;
    /**
     * setFiles stores the caller's list itself, so deletions here also remove entries from that
     * list.
     */
    private List<CacheRecord> files = new ArrayList();
    private int sortMode;

    public DownloadedFilesAdapter(Activity activity, List<String> files, int thumbnailWidth, int thumbnailHeight) {
        this.activity = activity;
        this.thumbnailHeight = thumbnailHeight;
        this.thumbnailWidth = thumbnailWidth;
        isTablet = MstrApplication.getInstance().isTablet();
        openInAvailable = MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.OpenIn);
    }

    private void dismissFragmentIfEmpty() {
        if (activity instanceof DossierLibraryActivity) {
            // An empty list shows the fragment's empty state, leaves edit mode and rebinds.
            // Nothing happens unless the host is the library activity.
            if (files.size() == 0) {
                DownloadedFilesFragment downloadedFragment = (DownloadedFilesFragment) ((DossierLibraryActivity) activity).getSupportFragmentManager().findFragmentByTag("DownloadedFileManageFragment");
                downloadedFragment.showEmptyState(true);
                inEditMode = false;
                notifyDataSetChanged();
            }
        }
    }

    private void notifySelectionChanged() {
        // The selected and total counts reach the activity only while in edit mode.
        if (activity instanceof DossierLibraryActivity && inEditMode) {
            ((DossierLibraryActivity) activity).setServerWarningVisible(true, selectedCount, getItemCount());
        }
    }

    private ShareDialog getActionSheet(boolean openIn) {
        // One dialog is created lazily and reused. Its open-in flag is reset on every call.
        if (actionSheet == null) {
            actionSheet = new ShareDialog(this.activity, false);
        }
        actionSheet.setOpenInEnabled(openIn);
        return actionSheet;
    }

    private boolean isPdf(String mimetype) {
        // The type is matched to "pdf" ignoring case, so "PDF" counts as well.
        return "pdf".equalsIgnoreCase(mimetype);
    }

    public void setSelectAllEnabled(boolean selectAllEnabled) {
        this.selectAllEnabled = selectAllEnabled;
    }

    public boolean isSelectAllEnabled() {
        return selectAllEnabled;
    }

    @Override
    public int getItemViewType(int position) {
        // This returns 0 (list layout) when select-all is enabled and 1 (grid layout) otherwise.
        return !isSelectAllEnabled() ? 1 : 0;
    }

    public void setSortMode(int sortMode) {
        // A full rebind is requested before the new mode is stored. This method does not reorder
        // the files.
        if (sortMode != this.sortMode) {
            notifyDataSetChanged();
            this.sortMode = sortMode;
        }
    }

    private void deleteFiles(final List<CacheRecord> records) {
        // The records list was built fresh by confirmDelete, so clearing it at the end does not
        // touch files.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (CacheRecord record : records) {
                    CollaborationCacheHelper.saveDossierModel(record);
                    File file = FileUtils.getValidFile(record.localPath);

                    // A null file is skipped. A failed delete is only logged, and the loop moves
                    // on to the next record.
                    if (file != null && !file.delete()) {
                        MstrLog.warn("file delete failed");
                    }
                }

                records.clear();
            }
        });
    }

    private void selectAll(boolean selected) {
        // With a null or empty list nothing changes and nothing is notified. Otherwise the count
        // becomes the full size or 0; for example, selecting all of 5 files sets 5.
        if (files != null && files.size() > 0) {
            for (CacheRecord record : files) {
                record.selected = selected;
            }

            selectedCount = selected ? files.size() : 0;
            notifyDataSetChanged();
            notifySelectionChanged();
        }
    }

    @Override
    public void onExpand() {
        ShareDialog dialog = getActionSheet(true);
        List<ShareDialog.ShareItem> items = new ArrayList<ShareDialog.ShareItem>();

        // Only the selected records become share items, with open-in enabled.
        for (CacheRecord r : files) {
            if (r.selected) {
                ShareDialog.ShareItem item = new ShareDialog.ShareItem();
                item.filePath = r.localPath;
                item.contentType = r.type;
                items.add(item);
            }
        }

        dialog.setItems(items);
        dialog.showShareDialog();
    }

    @Override
    public void onCollapse() {
        selectAll(true);
    }

    @Override
    public void onRefresh() {
        selectAll(false);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onModeChanged(boolean expanded) {
        // Leaves edit mode and clears every selection, whichever way the panel moved.
        inEditMode = false;

        for (CacheRecord record : files) {
            record.selected = false;
            selectedCount = 0;
        }

        notifyDataSetChanged();
    }

    public void setFiles(List<CacheRecord> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public ShareItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This relies on the mapping in getItemViewType, so changing one means changing the other.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.dossier_file_list_mode_item, parent, false);
            return new ListItemViewHolder(view, activity);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.pdf_mstr_cardview, parent, false);
            final GridItemViewHolder holder = new GridItemViewHolder(view, activity);

            // The width and height is static for all tile views.
            // Hence, set this once per view holder
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    holder.itemView.setMinimumWidth(thumbnailWidth);
                    holder.logoImage.getLayoutParams().width = thumbnailWidth;
                    holder.logoImage.getLayoutParams().height = thumbnailHeight;

                    // Card height is the thumbnail height plus the bottom padding
                    holder.cardView.getLayoutParams().height = thumbnailHeight + activity.getResources().getDimensionPixelSize(DimenRes.dossier_library_card_view_bottom_padding);
                }
            });

            return holder;
        }
    }

    @Override
    public void onBindViewHolder(final ShareItemViewHolder holder, final int position) {

        final CacheRecord record = files.get(position);

        // The age is in milliseconds since the record was created. Phones prefix it with an
        // exported or downloaded label, chosen by the PDF check.
        long current = new Date().getTime() - record.createdTime;
        String timeText = RelativeTimeFormatter.formatRelativeWithPrefix("", current, MstrApplication.getInstance());
        if (!isTablet) {
            timeText = String.format("%s %s", activity.getResources().getString(isPdf(record.type) ? StringResourceIds.EXPORTED : StringResourceIds.DOWNLOADED), timeText);
        }
        holder.subtitleText.setText(timeText);
        holder.titleText.setText(record.dossierName);

        Bitmap bitmap = BitmapCache.getInstance().get(record.imageUrl);
        if (bitmap != null) {
            // The pending Picasso load is cancelled so that a load started by an earlier bind of
            // this recycled holder cannot replace the cached bitmap.
            Picasso.get().cancelRequest(holder.logoImage);
            holder.logoImage.setImageBitmap(bitmap);
        } else {
            // A file without a cover image shows the placeholder alone.
            RequestCreator creator = Picasso.get().load(TextUtils.isEmpty(record.imageUrl) ? null : record.imageUrl);
            creator.fit();
            // Report-service records get their own placeholder image; all others get the dossier
            // one.
            creator.placeholder(record.isRSD ? DrawableIds._img_rsd_default : DrawableIds._img_dossier_default);
            creator.into(holder.logoImage);
        }
        holder.cardView.setBackgroundResource(record.selected ? ColorRes.color_primary_theme_10percent : ColorRes.color_primary_popover);
        holder.infoIcon.setVisibility(isPdf(record.type) ? View.VISIBLE : View.GONE);
        holder.moreIcon.setVisibility(isPdf(record.type) ? View.GONE : View.VISIBLE);
        // In edit mode the checkbox replaces the delete icon, and the share icon is hidden.
        // Outside edit mode the share icon shows only when open-in is allowed.
        holder.checkBox.setVisibility(inEditMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(record.selected);
        holder.chooseIcon.setVisibility(inEditMode ? View.GONE : View.VISIBLE);
        holder.expandIcon.setVisibility(!inEditMode && openInAvailable ? View.VISIBLE : View.GONE);

        // The delete icon marks this record selected and asks about this one file. The confirm
        // deletes every selected record, and this icon is visible only outside edit mode.
        holder.chooseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                record.selected = true;
                selectedCount++;
                confirmDelete(record.dossierName, true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // After a confirmed delete the record is no longer in the list, so nothing
                        // is undone. After a cancel, the selection and the count are rolled back.
                        if (record.selected && files.contains(record)) {
                            record.selected = false;
                            selectedCount--;
                        }
                    }
                }); // delete this single file.
            }
        });

        holder.expandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareFor(record, true);
            }
        });

        // One listener serves the card, image, checkbox and row. In edit mode it toggles the
        // record, for example taking the count from 2 to 3. Outside edit mode it opens sharing,
        // with open-in only for the "mstr" type.
        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inEditMode) {
                    record.selected = !record.selected;
                    // The holder's current position is used rather than the captured one, because
                    // deletions shift rows without rebinding every listener.
                    notifyItemChanged(holder.getAdapterPosition());
                    selectedCount += record.selected ? 1 : -1;
                    notifySelectionChanged();
                } else {
                    showShareFor(record, "mstr".equalsIgnoreCase(record.type));
                }
            }
        };

        holder.cardView.setOnClickListener(clicker);
        holder.logoImage.setOnClickListener(clicker);
        holder.checkBox.setOnClickListener(clicker);
        holder.itemView.setOnClickListener(clicker);
        // The image listener clears the pressed state on the image itself; the card listener
        // clears it on the whole row.
        holder.logoImage.setOnTouchListener(createGestureListener(activity, holder.logoImage, holder));
        holder.cardView.setOnTouchListener(createGestureListener(activity, holder.itemView, holder));
    }


    private GestureSwipeListener createGestureListener(Context ctxt, final View target, final ShareItemViewHolder holder) {
        return new GestureSwipeListener(ctxt) {
            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // Clears the pressed look so the long-pressed view does not stay highlighted while
                // edit mode turns on.
                if (target.isPressed()) {
                    target.setPressed(false);
                }

                // The record is looked up at event time, so a shifted row still toggles the right
                // record.
                CacheRecord record = files.get(holder.getAdapterPosition());
                record.selected = !record.selected;
                selectedCount += record.selected ? 1 : -1;
                // The first long press rebinds every row so that all the checkboxes appear. Later
                // long presses rebind only this row.
                if (!inEditMode) {
                    inEditMode = true;
                    notifyDataSetChanged();
                } else {
                    notifyItemChanged(holder.getAdapterPosition());
                }

                notifySelectionChanged();
            }

            @Override
            public void onGestureEnd() {
                setItemPressed(holder, false);
            }

            @Override
            public boolean onDown(MotionEvent event) {
                setItemPressed(holder, true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // A single tap is routed to the card's click, so the shared listener decides
                // between toggling and sharing.
                clickItem(holder);
                return true;
            }
        };
    }


    private void setItemPressed(ShareItemViewHolder holder, boolean pressed) {
        holder.cardView.setPressed(pressed);
    }

    private void clickItem(ShareItemViewHolder holder) {
        holder.cardView.setPressed(false);
        holder.cardView.performClick();
    }


    private void showShareFor(CacheRecord record, boolean openIn) {
        List<ShareDialog.ShareItem> items = new ArrayList();
        ShareDialog.ShareItem item = new ShareDialog.ShareItem();
        item.filePath = record.localPath;
        item.contentType = record.type;
        items.add(item);
        ShareDialog dialog = getActionSheet(openIn);
        dialog.setItems(items);
        dialog.showShareDialog();
    }

    public void onFilesUpdated(List<String> relativePaths) {
    }

    @Override
    public void onStateChanged(boolean init, boolean expanded, int expandedPanelIndex) {
        // The panel state arguments are ignored; every state change prompts to delete the current
        // selection.
        confirmDelete(null, false);
    }

    public void confirmDelete(String name, boolean singleFile) {
        confirmDelete(name, singleFile, null);
    }

    private void confirmDelete(String name, boolean singleFile, DialogInterface.OnDismissListener dismissListener) {
        // For a single file, the name is formatted into the question. Otherwise a generic question
        // about the selected files is used.
        String message = singleFile ?
                String.format(activity.getResources().getString(StringResourceIds.DOSSIER_DELETE_SELECTED_DOWNLOADED_QUESTION), name) :
                activity.getResources().getString(StringResourceIds.DOSSIER_DELETE_SELECTED_FILES_QUESTION);
        showConfirmDialog(activity, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<CacheRecord> list = new ArrayList();
                int len = files.size();
                // After each removal, both i and len step back so the item that shifted into slot
                // i is checked next. For example, with [A,B,C] where A and C are selected, A goes
                // at i=0, B is kept, and C goes at i=1.
                for (int i = 0; i < len; i++) {
                    CacheRecord file = files.get(i);
                    if (file.selected) {
                        list.add(file);
                        files.remove(file);
                        selectedCount--;
                        notifyItemRemoved(i);
                        // The rows from i onward are rebound so that their listeners and positions
                        // match the shorter list.
                        notifyItemRangeChanged(i, len - i);
                        i--;
                        len--;
                    }
                }
                notifySelectionChanged();
                dismissFragmentIfEmpty();
                // The files on disk are deleted only after the list and the view have been
                // updated.
                deleteFiles(list);
            }
        }, dismissListener);
    }

    /**
     * The public overload has no dismiss listener.
     */
    public static void showConfirmDialog(Activity parent, String text, DialogInterface.OnClickListener deleteListener) {
        showConfirmDialog(parent, text, deleteListener, null);
    }

    private static void showConfirmDialog(Activity parent, String text, DialogInterface.OnClickListener deleteListener, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setOnDismissListener(dismissListener);
        builder.setMessage(text);
        builder.setCustomTitle(null);
        // Delete is placed on the negative button and cancel on the positive one. Cancel has no
        // listener, so it only closes the dialog.
        builder.setNegativeButton(StringResourceIds.DELETE_ALL_CAPITAL,
                deleteListener);
        builder.setPositiveButton(StringResourceIds.CAPITAL_CANCEL, null);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back dismisses the dialog, and returning false lets the default key handling run
                // as well.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        builder.show();
    }
}
