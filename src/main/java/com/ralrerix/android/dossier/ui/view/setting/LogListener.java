/*
 * Callback interface that receives a list of log entries once they have been loaded.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import com.ralrerix.android.utils.logging.LogEntry;

import java.util.List;

public interface LogListener {
    void onLogsLoaded(List<LogEntry> logs);
}
