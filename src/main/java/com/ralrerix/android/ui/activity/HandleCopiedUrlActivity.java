package com.ralrerix.android.ui.activity;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.ClipboardUtils;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.dialog.DialogFactory;
import com.ralrerix.android.utils.RestrictedFeature;

/**
 * Base for screens that offer to open a dossier link found on the clipboard. Subclasses decide how
 * to open it.
 */
public abstract class HandleCopiedUrlActivity extends MstrActivity {

	protected boolean dialogShown;

	private boolean paused = false;

	@Override
	protected void onResume() {
		super.onResume();
		checkCopiedUrl();
	}

	/**
	 * Checks the clipboard for a copied dossier share URL and opens a dialog
	 * offering to open the copied content.
	 * 
	 * @return true if an "Open In" dialog has been shown.
	 */
	private final boolean showOpenDialogForCopiedUrl() {
		// If "Open In" function control was turned off, just quit
		if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.OpenIn)) {
			return false;
		}

		// In-app Demo mode, just quit
		if (MstrApplication.getInstance().isDemoMode()) {
			return false;
		}

		String url = ClipboardUtils.getSharedLink(this);
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		// The clipboard is overwritten with a single space so the same link is not offered again
		// on the next check.
		ClipboardUtils.copyToClipboard(this, " ");

		MstrApplication application = MstrApplication.getInstance();

		// a dialog to handle copied url related shortcuts
		DossierLink link = DossierLink.parse(url);
		// An unparseable link gives empty ids rather than null.
		String projectId = link == null ? "" : link.getProjectId();
		String dossierId = link == null ? "" : link.getDossierId();
		ServerConnection connection = DossierLink.toConnectionInfo(url);
		boolean isOnline = MstrApplication.getInstance().isNetworkReachable();
		// The first check runs only when both ids are non-empty; the second runs with whatever ids
		// were found. Either returning true makes the link available.
		final boolean isAvailable = (!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(dossierId) &&
				DossierItem.isAccessibleFor(application.getAppConfig().findObjectInServer(connection, projectId), dossierId, true)) ||
				DossierItem.isAccessibleFor(application.getAppConfig().findObjectInServer(connection, projectId), dossierId, false);

		boolean shown = false;
		// Offline and not available locally: an information dialog only, so shown stays false.
		if (!isOnline && !isAvailable) {
			DialogFactory.showDialog(this,
					getString(StringResourceIds.NO_CONNECTION),
					getString(StringResourceIds.DOSSIER_SHARING_DIALOG_OFFLINE_TEXT),
					getDrawable(DrawableIds.no_connection),
					getString(StringResourceIds.OK),
					"", new DialogFactory.DismissListener() {

						@Override
						public void onDismiss() {
							// Logging for "Open In" is dismissed by copy
							MstrApplication.trackEvent("DossierLibrary",
									"Dossier Share Dismissed by Copy", null, 1);
						}
					},
					null,
					null);
		} else {
			DialogFactory.showDialog(this,
					this.getResources().getString(StringResourceIds.OPEN_COPIED_DOSSIER),
					this.getResources().getString(StringResourceIds.WANT_TO_OPEN_DOSSIER),
					null,
					this.getResources().getString(StringResourceIds.OK),
					this.getResources().getString(StringResourceIds.CANCEL),
					null,
					new DialogFactory.ConfirmListener() {

						@Override
						public void onConfirm() {
							HandleCopiedUrlActivity.this.openCopiedUrl(url);
						}
					},
					new DialogFactory.CloseListener() {

						@Override
						public void onClose() {
							HandleCopiedUrlActivity.this.onCopiedUrlHandled();
						}
					},
					true, false);
			shown = true;
		}

		// Logging for "Open In" is triggered by copy
		MstrApplication.trackEvent("DossierLibrary",
				"Dossier Share Invoked by Copy", null, 1);

		return shown;
	}

	/**
	 * Checks the clipboard for a copied dossier link and offers to open it.
	 */
	protected final void checkCopiedUrl() {
		// From Android 10 the clipboard is readable only while the app has focus, so the read
		// waits for the resumed state.
		if (ScreenUtils.isApiLevelAtLeast(Build.VERSION_CODES.Q)) {
            // wait until the activity is resumed before reading the clipboard
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                getLifecycle().addObserver(new androidx.lifecycle.LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                        if (source != null && event.compareTo(Lifecycle.Event.ON_RESUME) == 0) {
                            HandleCopiedUrlActivity.this.paused = false;
                            scheduleCopiedUrlCheck(this);
                        } else if (source != null && event.compareTo(Lifecycle.Event.ON_PAUSE) == 0) {
							HandleCopiedUrlActivity.this.paused = true;
						}
                    }
                });
            }
            else {
                scheduleCopiedUrlCheck(null);
            }
		}
		else {
			dialogShown = showOpenDialogForCopiedUrl();
		}
	}

	/**
	 * Runs the check 50 ms after being posted on the main looper.
	 */
	private void scheduleCopiedUrlCheck(androidx.lifecycle.LifecycleEventObserver observer) {
		// check the clipboard 50ms later and stop observing once handled
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialogShown = showOpenDialogForCopiedUrl();
				if (observer != null) {
					// The observer stays registered only if the activity paused and no dialog
					// appeared, so the next resume checks again.
					if (!paused || dialogShown)
						getLifecycle().removeObserver(observer);
				}
			}
		}, 50);
	}

	/**
	 * Callback when the copied URL dialog is closed. It should be overridden
	 * in the derived classes if necessary.
	 */
	protected void onCopiedUrlHandled() {
	};

	/**
	 * Opens the copied dossier link.
	 * 
	 * @param url
	 *            the URL of the copied dossier link
	 */
	public abstract void openCopiedUrl(String url);
}
