/*
 * Holds one process-wide instance that turns stack-overflow and out-of-memory errors into a
 * blocking dialog. When the user presses OK, it calls the matching callback. initialize must run
 * before getInstance, and release makes getInstance throw again.
 */
package com.ralrerix.android.memory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class StabilityGuard {
	private static StabilityGuard instance = null;

	private ErrorCallback listener;
	private Context context;
	private boolean overflowDialogShown = false;

	public static interface ErrorCallback {
		public void onStackOverflow();
		public void onOutOfMemory();
	}

	private StabilityGuard(ErrorCallback listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	public static void release() {
		if (instance != null) {
			instance.context = null;
			instance = null;
		}
	}

	/**
	 * Each call discards any previous instance and its listener, so the latest listener and
	 * context win.
	 */
	public static synchronized StabilityGuard initialize(ErrorCallback listener, Context context) {
		if (instance != null) instance = null;
		if (instance == null) {
			instance = new StabilityGuard(listener, context);
		}
		return instance;
	}

	public static StabilityGuard getInstance() {
		if (instance == null) {
			throw new RuntimeException("StabilityGuard need to be Initialized!");
		}

		return instance;
	}

	public void handleError(final Throwable error) {
		if (error instanceof java.lang.StackOverflowError || error instanceof OutOfMemoryError) {
			// The flag allows only one dialog at a time. Further errors are ignored until OK is
			// pressed, and the dialog cannot be dismissed any other way.
			if (overflowDialogShown == false) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
				alertBuilder.setTitle("Memory Governor");
				alertBuilder.setMessage("Document is too big to be rendered!");
				alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (error instanceof StackOverflowError) {
							listener.onStackOverflow();
						}
						else if (error instanceof OutOfMemoryError){
							listener.onOutOfMemory();
						}
						// Clears the flag only after the callback runs, so the next error can show
						// a new dialog.
						overflowDialogShown = false;
					}
				}).setCancelable(false).show();
				overflowDialogShown = true;
			}
		}
	}
}
