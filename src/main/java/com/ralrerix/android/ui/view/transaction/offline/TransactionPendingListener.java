/*
 * Callbacks a host implements to send one or several queued transaction entries, close, show a
 * title and recount the selection.
 */
package com.ralrerix.android.ui.view.transaction.offline;

public interface TransactionPendingListener {
  void sendTransaction(int groupIndex, int entryIndex);

  void sendTransactions(int[] groupIndex, int[] entryIndex);

  void closeView();

  void showTitle(Boolean show);

  void updateSelectedCount();
}
