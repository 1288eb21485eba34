/*
 * View-state callbacks that MultimediaWidget implements for a single media row.
 */
package com.ralrerix.android.ui.view.multimedia;

public interface MultimediaStateListener {
    public void showReadyState();
    public void setDownloadProgress(int progress);
    public void showDetails();
    public void resetState();
}
