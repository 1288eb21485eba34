/*
 * Shows, in a popup, the offline transactions queued for one project and document instance, and
 * lets the user resubmit one or delete several. show() copies the matching group from the shared
 * OfflineTransactionQueue into a TransactionListAdapter, and the adapter's row clicks call back
 * into the popup to submit, select or delete. While its content view is attached, the popup
 * listens to queue and network events. Queue events for its own project, server, session and
 * instance refresh rows, and a successful finish removes the row after a one-second countdown.
 * show() must run first, since it sets the activity, project, adapter and content view the other
 * methods use.
 */
package com.ralrerix.android.dossier.ui.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue.SubmitCallback;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue.TransactionEntry;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue.TransactionGroup;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue.TransactionListener;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.CountdownCallback;
import com.ralrerix.android.ui.CountdownTimer;
import com.ralrerix.android.utils.NetworkChangeReceiver.NetworkConnectivityListener;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransactionPendingPopup extends PopupWindow implements TransactionListener,
                                                                NetworkConnectivityListener {
  private OfflineTransactionQueue transactionManager;
  private DocumentViewerActivity activity;
  private TransactionListAdapter adapter;
  /**
   * Reassigned by getTransactions on every lookup.
   */
  private TransactionGroup transactionGroup;
  private Project dossierInfo;
  private String instanceId;
  /**
   * Passed through to editOfflineTransaction when an entry is resubmitted.
   */
  private boolean notifyOnSubmit;
  private RecyclerView transactionList;
  private boolean isCentered;
  /**
   * instanceId starts non-null so the equals checks in the transaction callbacks have a value to
   * compare against before show() supplies the real one.
   */
  public TransactionPendingPopup() {
    this.transactionManager = OfflineTransactionQueue.getInstance();
    this.instanceId = "";
    this.notifyOnSubmit = true;
    this.isCentered = false;
  }

  /**
   * Lists one group's entries in the order given. It tracks which entries are selected while the
   * popup is in delete (selection) mode, and hands row actions back to the popup.
   */
  public static class TransactionListAdapter
    extends RecyclerView.Adapter<MessageViewHolder> {

    /**
     * May be null, which counts as zero rows. removeTransactions shrinks this list in place.
     */
    private List<TransactionEntry> entries;
    private boolean selectionMode;
    /**
     * Filled by long clicks and taps in selection mode. Cleared when delete mode ends and when the
     * delete button hands the selection off.
     */
    private ArrayList<TransactionEntry> selectedEntries;
    private TransactionPendingPopup popup;

    public TransactionListAdapter(List<TransactionEntry> entries,
                                  TransactionPendingPopup popup) {
      this.selectedEntries = new ArrayList<>(1);
      this.selectionMode = false;
      this.entries = entries;
      this.popup = popup;
    }

    public boolean isSelectionMode() {
      return selectionMode;
    }

    @Override
    public int getItemCount() {
      return entries == null ? 0 : entries.size();
    }

    public void setSelectionMode(boolean selectionMode) {
      this.selectionMode = selectionMode;
    }

    public int getSelectedCount() {
      return selectedEntries.size();
    }

    /**
     * Null or empty input, and any parse failure, give an empty string instead of the raw
     * timestamp.
     */
    public String formatDate(String date) {
      if (date == null || date.isEmpty()) { return ""; }
      SimpleDateFormat format =
        new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
      try {
        // Converts yyyy-MM-dd-HH-mm-ss into yyyy-MM-dd hh:mm:ss a.
        Date date_ = format.parse(date);
        format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        date = format.format(date_);
      } catch (Exception e) {
        MstrLog.ignoreThrowable(e);
        date = "";
      }
      return date;
    }

    /**
     * The index is looked up inside the posted runnable, so it matches the list at the time the
     * row is rebound.
     */
    public void notifyTransactionChanged(final String timestamp) {
      final TransactionEntry entry = findTransaction(entries, timestamp);
      if (entry != null) {
        UiThread.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            notifyItemChanged(entries.indexOf(entry));
          }
        });
      }
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
      holder.message = entries.get(position);
      boolean isSelected = selectedEntries.contains(holder.message);
      boolean isChecked = holder.message.isChecked();
      boolean isSubmitting = holder.message.isSubmitting();

      // Status codes understood by MessageViewHolder.setStatus.
      if (selectionMode) {
        // Selection mode overrides the queue state: a selected row gets 5 and every other row gets
        // 6.
        holder.status = (isSelected ? 5 : 6);
      } else {
        // Outside selection mode, checked wins over submitting, which wins over the pending flag.
        // For example, an entry both checked and submitting gets 4, and one with neither falls to
        // 1 or 2.
        if (isChecked) {
          holder.status = 4;
        } else if (isSubmitting) {
          holder.status = 3;
        } else {
          holder.status = (holder.message.isPending()) ? 1 : 2;
        }
      }
      holder.setStatus(holder.status);

      holder.messageText.setText(formatDate(holder.message.getTimestamp()));
      Resources resources = popup.getContentView().getResources();
      int textColor;
      // A selected row in selection mode uses the selected colour, and a checked or submitting row
      // outside it uses the transform colour. Every other row, including an unselected row in
      // selection mode, uses the pending colour.
      if (selectionMode && isSelected) {
        textColor = R.color.transaction_selected_text_color;
      } else if (!selectionMode && (isChecked || isSubmitting)) {
        textColor = R.color.transaction_transform_text_color;
      } else {
        textColor = R.color.transaction_pending_text_color;
      }

      holder.messageText.setTextColor(resources.getColor(textColor));

      holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // A long click is refused, and reported as unhandled, while the queue is submitting or
          // when selection is already active. Otherwise it selects the row and switches the popup
          // into delete mode.
          if (OfflineTransactionQueue.getInstance().isSubmitting()) { return false; }
          if (selectionMode) { return false; }
          if (!selectedEntries.contains(holder.message)) {
            selectedEntries.add(holder.message);
          }
          popup.setDeleteMode(true);
          // The selection is copied before it is cleared, so confirmDelete keeps its own list.
          // setDeleteMode(false) in the dialog would otherwise empty the set the dialog still
          // needs.
          popup.getContentView().findViewById(R.id.delete_button).setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v) {
                ArrayList<TransactionEntry> entries =
                  new ArrayList<>(selectedEntries);
                selectedEntries.clear();
                popup.confirmDelete(entries);
              }
            });
          return true;
        }
      });

      holder.contentView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Outside selection mode a tap resubmits the entry, but only if it is neither checked
          // nor submitting. Inside it, a tap toggles membership, rebinds the row and refreshes the
          // selected count.
          if (!selectionMode) {
            if (!holder.message.isChecked() && holder.message.isSubmitting() == false) {
              popup.submitEntry(holder.message);
            }
            return;
          }
          boolean flag = selectedEntries.contains(holder.message);
          if (!flag) {
            selectedEntries.add(holder.message);
          } else {
            selectedEntries.remove(holder.message);
          }
          notifyItemChanged(position);
          popup.updateSelectedText();
        }
      });

      // This per-row button deletes just its own entry at once, without the confirmation dialog.
      holder.deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ArrayList<TransactionEntry> list = new ArrayList<>(1);
          list.add(holder.message);
          popup.deleteTransactions(list);
        }
      });
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.dossier_trans_list_item, parent, false);
      return new MessageViewHolder(v);
    }

    public void removeTransactions(final List<TransactionEntry> removed) {
      if (removed == null) { return; }

      UiThread.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          synchronized (TransactionListAdapter.this) {
            boolean removingOneItem = (removed.size() == 1);
            // The position is read before removeAll, because afterwards indexOf would no longer
            // find the entry.
            int startPosition = entries.indexOf(removed.get(0));

            entries.removeAll(removed);
            // A single removal gets an item animation. Several removals trigger a full refresh,
            // since their positions need not be contiguous.
            if (removingOneItem) {
              notifyItemRemoved(startPosition);
            } else {
              notifyDataSetChanged();
            }

            // If there is no items in transaction pending queue, just close the popup.
            if (getItemCount() == 0) {
              popup.dismiss();
            }
          }
        }
      });
    }

    /**
     * Refreshes the row on the UI thread for either outcome. Only on success is the entry removed,
     * once the 1000 ms countdown ends. An unknown timestamp does nothing.
     */
    public void updateTransaction(boolean successful, final String timestamp) {
      final TransactionEntry entry = findTransaction(entries, timestamp);

      if (entry != null) {
        UiThread.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            notifyItemChanged(entries.indexOf(entry));
          }
        });

        if (successful) {
          new CountdownTimer(1000L, new CountdownCallback() {
            @Override
            public void onFinish() {
              ArrayList<TransactionEntry> list = new ArrayList<>(1);
              list.add(entry);
              removeTransactions(list);
            }
          }).start();
        }
      }
    }

    /**
     * Linear scan that returns the first entry whose timestamp equals the argument. A null or
     * empty list or timestamp returns null.
     */
    public TransactionEntry findTransaction(List<TransactionEntry> list, String timestamp) {
      if (list == null || list.size() == 0) { return null; }

      if (timestamp == null || timestamp.length() == 0) { return null; }

      for (int i = 0; i < list.size(); i++) {
        TransactionEntry entry = list.get(i);
        if (timestamp.equals(entry.getTimestamp())) { return entry; }
      }

      return null;
    }
  }

  /**
   * On reconnect it tells the user, leaves delete mode so no selection is stale, and submits the
   * whole queue without a callback. Losing the connection does nothing.
   */
  @Override
  public void onNetworkConnectivityChanged(boolean isConnected) {
    if (isConnected) {
      SafeToast.makeText(activity,
        activity.getString(R.string.START_TO_SUBMIT_TRANSACTIONS), Toast.LENGTH_LONG)
        .show();
      setDeleteMode(false);
      transactionManager.submitQueue((SubmitCallback) null);
    }
  }

  /**
   * Returns without doing anything when the activity, project or instance id is missing or empty.
   * Every accepted call replaces the adapter with a fresh copy of the group's entries.
   */
  public void show(DocumentViewerActivity activity, Project info, String instanceId,
                   boolean notifyOnSubmit, boolean isCentered, int actionBarHeight) {
    if (activity == null || info == null || instanceId == null || instanceId.isEmpty()) { return; }

    this.activity = activity;
    this.instanceId = instanceId;
    this.isCentered = isCentered;
    this.dossierInfo = info;
    this.notifyOnSubmit = notifyOnSubmit;

    View view;
    // The content view is inflated once and reused on later calls.
    if (getContentView() == null) {
      view = activity.getLayoutInflater().inflate(R.layout.dossier_transpending_view, null);
      setContentView(view);
    } else {
      view = getContentView();
    }
    // Queue and network listeners are tied to attachment, so they are active only while the popup
    // is on screen. Detaching also leaves delete mode.
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        transactionManager.addTransactionListener(TransactionPendingPopup.this);
        MstrApplication.getInstance().addNetworkListener(TransactionPendingPopup.this);
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        transactionManager.removeTransactionListener(TransactionPendingPopup.this);
        MstrApplication.getInstance().removeNetworkListener(TransactionPendingPopup.this);
        setDeleteMode(false);
      }
    });

    transactionList = (RecyclerView) view.findViewById(R.id.trans_list);
    transactionList.setLayoutManager(new LinearLayoutManager(activity));

    adapter = new TransactionListAdapter(getTransactions(), this);
    transactionList.setAdapter(adapter);

    // With no entries the popup is prepared but not shown. A missing group also lands here,
    // because getTransactions returns null and the adapter counts 0.
    if (adapter.getItemCount() == 0) { return; }

    // Width is 320 dp converted to pixels plus the edge padding; height is a fixed 400 dp.
    int width =
      (int) StyleUtils.dpToPxValue(320.0F, activity) +
        activity.getResources().getDimensionPixelSize(R.dimen.edge_popover_padding);
    setWidth(width);

    int height = (int) StyleUtils.dpToPxValue(400.0F, activity);
    setHeight(height);

    setAnimationStyle(R.style.PopupWindowAnim);
    setFocusable(true);
    setBackgroundDrawable(new ColorDrawable());
    if (this.isCentered) {
      View popAnchor = activity.findViewById(android.R.id.content);
      showAtLocation(popAnchor, Gravity.CENTER, 0, 0);
    } else {
      View popAnchor = activity.findViewById(android.R.id.content);
      // Anchored to the top-right of the content area. The y offset is actionBarHeight minus
      // (overlay length minus first-elevation), so a larger elevation value pushes the popup
      // further down.
      int yPadding = activity.getResources().getDimensionPixelSize(R.dimen.popover_overlay_acionbar_length) -
        (activity.getResources().getDimensionPixelSize(R.dimen.popover_first_elevation_minus));

      showAtLocation(popAnchor, Gravity.RIGHT | Gravity.TOP, 0, actionBarHeight - yPadding);
      // update() is skipped on API 24.
      if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
        update();
      }
    }
  }

  /**
   * Fills the count into the SELECTED_NUM_IN_GROUP format string, so the text matches
   * adapter.getSelectedCount().
   */
  public void updateSelectedText() {
    int total = adapter.getSelectedCount();
    String selectedText = String.format(
      activity.getResources().getString(R.string.SELECTED_NUM_IN_GROUP),
      total);
    ((TextView) this.getContentView().findViewById(R.id.selected_text))
      .setText(selectedText);
  }

  /**
   * Asks before deleting. Both buttons leave delete mode, and only the positive button deletes. An
   * empty list shows no dialog.
   */
  public void confirmDelete(final List<TransactionEntry> entries) {
    if (entries == null || entries.size() == 0) { return; }

    AlertDialog dialog = new AlertDialog.Builder(activity).create();
    dialog.setMessage(
      activity.getResources().getString(R.string.CONFIRM_DELETE_TRANSACTIONS));
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.DELETE),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          deleteTransactions(entries);
          setDeleteMode(false);
        }
      });
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.KEEP_THEM),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          setDeleteMode(false);
        }
      });
    dialog.show();
  }

  /**
   * Looks up the group for the current project and instance id and copies its map values in their
   * iteration order. It returns null when the group or its map is missing.
   */
  public ArrayList<TransactionEntry> getTransactions() {
    TransactionEntry entry = null;
    ArrayList<TransactionEntry> transactions = null;
    transactionGroup = transactionManager.findGroup(dossierInfo, instanceId);
    TransactionGroup collection = transactionGroup;

    if (collection == null || collection.getEntries() == null) { return null; }

    transactions = new ArrayList<>();
    Object[] array = collection.getEntries().values().toArray();

    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        entry = (TransactionEntry) array[i];
        transactions.add(entry);
      }
    }
    return transactions;
  }

  /**
   * Swaps the queue header for the delete bar and back. Leaving delete mode clears the selection.
   * The adapter is refreshed only when its mode actually changes, which avoids needless full
   * rebinds.
   */
  public void setDeleteMode(boolean deleteMode) {
    View popup = this.getContentView();
    popup.findViewById(R.id.trans_queue_text)
      .setVisibility(deleteMode ? View.GONE : View.VISIBLE);
    popup.findViewById(R.id.delete_view).setVisibility(
      deleteMode ? View.VISIBLE : View.GONE);
    if (deleteMode) {
      updateSelectedText();
      popup.findViewById(R.id.close_button).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            setDeleteMode(false);
          }
        });
    }
    if (!deleteMode) {
      this.adapter.selectedEntries.clear();
    }
    if (this.adapter.isSelectionMode() != deleteMode) {
      this.adapter
        .setSelectionMode(deleteMode);
      this.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Sends one delete request for all given entries, as parallel fields in which each entry adds
   * one item. On success the entries are removed from the queue and the adapter, and the options
   * menu is rebuilt. On failure nothing changes.
   */
  public void deleteTransactions(final List<TransactionEntry> enties) {
    if (enties == null || enties.size() == 0) { return; }

    TransactionEntry entry = enties.get(0);
    String projectId = dossierInfo.getProjectId();
    String serverName = dossierInfo.getServerName();
    String sessionName = dossierInfo.getSessionName();
    String port = String.valueOf(dossierInfo.getSessionPort());
    String id_array = projectId;
    String serv_array = serverName;
    String sess_array = sessionName;
    String port_array = port;
    String dosSet_array = this.instanceId;
    // The first entry's values seed every field before the loop appends the rest.
    String states = entry.isPending() ? "1" : "0";
    String timestamps = entry.getTimestamp();

    // Values for several entries are joined with the unit separator.
    for (int i = 1; i < enties.size(); i++) {
      entry = enties.get(i);
      String info;
      id_array += "\u001f" + projectId;
      serv_array += "\u001f" + serverName;
      sess_array += "\u001f" + sessionName;
      port_array += "\u001f" + port;

      info = this.instanceId;
      dosSet_array += "\u001f" + info;

      info = entry.getTimestamp();
      timestamps += "\u001f" + info;

      info = entry.isPending() ? "1" : "0";
      // Each pending flag adds one character with no separator, so three entries that are pending,
      // not pending, pending give "101". Timestamps are joined as t1, separator, t2, separator,
      // t3.
      states += info;
    }

    try {
      SubmitTransactions.ResponseListener submitListener =
        new SubmitTransactions.ResponseListener() {
          public void returnResponse(String r, boolean succ) {
            if (succ) {
              transactionManager.removeEntries(dossierInfo, instanceId,
                enties);
              UiThread.runOnUiThread(new Runnable() {
                public void run() {
                  adapter
                    .removeTransactions(enties);
                  activity.invalidateOptionsMenu();
                }
              });
            }
          }

          public void reportProgress(int progress) {
          }
        };

      RequestHelper.deleteOfflineTransaction(MstrApplication.getInstance(), id_array,
        serv_array, sess_array, port_array, dosSet_array, states, timestamps,
        0, 0, submitListener);
    } catch (InfrastructureException e) {
      MstrLog.ignoreThrowable(e);
    }
  }

  /**
   * Resubmits one entry for editing. On success the popup closes and the activity opens the
   * document, using the response message and the entry's timestamp.
   */
  public void submitEntry(TransactionEntry entry) {
    if (entry == null) { return; }

    final String timestamp = entry.getTimestamp();
    String dossierInstanceId = this.instanceId;
    Boolean isPending = entry.isPending();
    try {
      SubmitTransactions.ResponseListener l =
        new SubmitTransactions.ResponseListener() {
          @Override
          public void returnResponse(final String msg, boolean isSucceeded) {
            if (isSucceeded) {
              UiThread.runOnUiThread(new Runnable() {
                public void run() {
                  dismiss();
                  activity.openDocument(msg, timestamp);
                }
              });
            }
          }

          public void reportProgress(int progress) {
          }
        };

      RequestHelper.editOfflineTransaction(MstrApplication.getInstance(), dossierInfo,
        dossierInstanceId, this.notifyOnSubmit, isPending, timestamp, 0, 0, l);
    } catch (InfrastructureException e) {
      MstrLog.ignoreThrowable(e);
    }
  }

  /**
   * Reacts only to events for this popup's project, server, session and instance; the port is not
   * compared. Leaving delete mode runs on the UI thread, and notifyTransactionChanged posts its
   * own row refresh.
   */
  @Override
  public void onTransactionStart(String projectId, String server, String session,
                                 int port, String instanceId, String timestamp) {
    if (this.dossierInfo.getProjectId().equals(projectId) &&
      this.instanceId.equals(instanceId) &&
      this.dossierInfo.getServerName().equals(server) &&
      this.dossierInfo.getSessionName().equals(session)) {
      UiThread.runOnUiThread(new Runnable() {
        public void run() {
          setDeleteMode(false);
        }
      });
      adapter.notifyTransactionChanged(timestamp);
    }
  }

  /**
   * Uses the same filter as onTransactionStart. updateTransaction refreshes the row and, on
   * success, schedules its removal.
   */
  @Override
  public void onTransactionFinish(boolean successful, String projectId, String server,
                                  String session, int port, String instanceId, String timestamp) {
    if (this.dossierInfo.getProjectId().equals(projectId) &&
      this.instanceId.equals(instanceId) &&
      this.dossierInfo.getServerName().equals(server) &&
      this.dossierInfo.getSessionName().equals(session)) {
      TransactionListAdapter adapter_ = adapter;
      adapter_.updateTransaction(successful, timestamp);
    }
  }
}
