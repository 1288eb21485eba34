/*
 * Shows a tappable text field that starts a barcode capture activity and reports the scanned text
 * to its delegate. The capture only starts after a camera feature check and a camera permission
 * request. initViews creates the text view, then loadConfig reads the match mode, options, font
 * size and default text from the delegate. In match mode, three parallel JSON arrays map each
 * accepted scan to a display text and a key. handleIntent receives the capture result and calls
 * onValueSelected, while onMeasure, onLayout, onViewportChanged and onScaleChanged keep the text
 * view sized to the delegate's bounds and scale.
 */
package com.ralrerix.android.ui.view.transaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.utils.PermissionHelper;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeTransactionView extends BaseTransactionView implements View.OnClickListener, IntentHandler {
	private TextView textView;
	private boolean continuousScan = false;
	private BarcodeTransactionDelegate transactionDelegate;

	/**
	 * Set from the delegate in loadConfig; when false the three arrays below stay null and
	 * handleIntent shows the raw scan.
	 */
	private boolean matchEnabled;
	private String matchKeyName;
	/**
	 * Parallel arrays filled together in loadConfig, so index i of each describes one option:
	 * matchElements holds the text a scan must equal, matchDisplayValues the text to show,
	 * matchKeys the value reported to the delegate.
	 */
	private JSONArray matchDisplayValues;
	private JSONArray matchElements;
	private JSONArray matchKeys;

	public BarcodeTransactionView(Context context, TransactionElementDelegate transactionElemDelegate) {
		super(context, transactionElemDelegate);
	}

	/**
	 * Builds the capture intent; in match mode the accepted scan strings travel as one JSON array
	 * string under transMatchElements. The view registers itself on the DocumentViewerActivity
	 * before startActivityForResult, so the context must be that activity or the cast throws.
	 */
	private void launchBarcodeScanner() {
		PerformanceMonitor.getInstance().start();
		Intent intent = new Intent(getContext(), BarcodeCaptureActivity.class);

		if (matchEnabled) {
			intent.putExtra("willmatch", true);
			intent.putExtra("transMatchElements", matchElements.toString());
		}

		if (continuousScan) {
			intent.putExtra("continuousscan", true);
		}

		((DocumentViewerActivity) this.getContext()).setTransactionManager(this);
		((Activity) this.getContext()).startActivityForResult(intent, 16);
	}

	/**
	 * Must run after textView exists, because it ends by setting the text view's size and text;
	 * initViews keeps that order.
	 */
	private void loadConfig() {
		transactionDelegate = (BarcodeTransactionDelegate) getDelegate();
		matchEnabled = transactionDelegate.isMatching();

		if (matchEnabled) {
			matchKeyName = transactionDelegate.getMatchKey();
			// Fresh arrays on each call, so calling initViews again rebuilds the match table
			// instead of appending to the old one.
			matchElements = new JSONArray();
			matchDisplayValues = new JSONArray();
			matchKeys = new JSONArray();

			JSONArray options = transactionDelegate.getJsonOptions(matchKeyName);

			// Each option must carry m, v and k. The three puts happen only after all three reads
			// succeed, so an option missing any field is logged and skipped and the arrays stay
			// aligned. For example, options [{m:A,v:Apple,k:1},{m:B,v:Bean}] give one entry per
			// array.
			for (int index = 0; index < options.length(); index++) {
				try {
					final JSONObject obj = options.getJSONObject(index);
					String match = obj.getString("m");
					String value = obj.getString("v");
					String key = obj.getString("k");

					matchElements.put(match);
					matchDisplayValues.put(value);
					matchKeys.put(key);
				} catch (JSONException e) {
					MstrLog.ignoreThrowable(e);
				}
			} // end of for loop
		}

		String defaultValue = transactionDelegate.getDefaultValue();
		float fontSize = transactionDelegate.getFontSize();

		// The font size is applied as raw pixels, not scaled units.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		textView.setText(defaultValue);
	}

	@Override
	public void initViews() {
		// Creates and attaches the text view once; later calls only reload the configuration.
		if (textView == null) {
			textView = new TextView(getContext());
			addView(textView);
			textView.setOnClickListener(this);
		}
		loadConfig();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == this.textView.getId()) {
			// The process mode can switch camera use off; then a toast is shown and no permission
			// is requested.
			if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.CameraAccess)) {
				SafeToast.makeText(getContext(), StringResourceIds.TAKING_PHOTO_DISABLED_MSG, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			final Activity activity = (Activity) getContext();
			if (activity == null) {
				return;
			}

			// A grant leads straight to the scanner. A denial shows a dialog whose confirm button
			// opens the app's settings page.
			PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
				@Override
				public void onGranted() {
					launchBarcodeScanner();
				}

				@Override
				public void onDenied() {
					DialogUtils.showPermissionDeniedDialog(
							activity,
							null,
							new DialogUtils.OnConfirmListener() {
								@Override
								public void onConfirm(AlertDialog dialog) {
									PermissionHelper.openAppSettings(activity);
								}
							},
							BarcodeTransactionView.this.getResources().getString(StringResourceIds.PERMISSION_CAMERA));
				}
			};

			// register the permission grant listener
			if (activity instanceof MstrActivity) {
				((MstrActivity) activity).setPermissionGrantListener(callback);
			}

			PermissionHelper.requestPermission(activity, android.Manifest.permission.CAMERA,
					100, callback);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed at the origin: the text view fills the delegate's bounds, and
		// scaleView, inherited from the base class, takes its measured size.
		Rect bounds = transactionDelegate.getBounds();

		textView.layout(0, 0, bounds.width(), bounds.height());

		if (scaleView != null) {
			scaleView.layout(0, 0, scaleView.getMeasuredWidth(), scaleView.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This view's own size always comes from the delegate's bounds, whatever the parent's
		// specs ask. The text view may come out smaller (AT_MOST), while scaleView is forced to
		// the full bounds (EXACTLY).
		Rect bounds = transactionDelegate.getBounds();
		setMeasuredDimension(bounds.width(), bounds.height());

		int w = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.AT_MOST);
		int h = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.AT_MOST);
		textView.measure(w, h);

		if (scaleView != null) {
			w = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
			h = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
			scaleView.measure(w, h);
		}
	}

	@Override
	public void onViewportChanged(Rect actual, float scale) {
		// Resizes the text view, scaleView and this view to the actual rectangle. The text size is
		// reset from the delegate, which undoes any size onScaleChanged had multiplied in.
		ViewGroup.LayoutParams p = this.textView.getLayoutParams();
		if (p == null) {
			p = new RelativeLayout.LayoutParams(1, 1);
		}
		p.width = actual.width();
		p.height = actual.height();
		updateViewLayout(this.textView, p);
		this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, transactionDelegate.getFontSize());

		if (scaleView != null) {
			p = scaleView.getLayoutParams();
			if (p == null) {
				p = new RelativeLayout.LayoutParams(1, 1);
			}
			p.width = actual.width();
			p.height = actual.height();
			updateViewLayout(scaleView, p);
			scaleView.setScaleRatio(scale);
		}

		// This view must already have layout params and a ViewGroup parent here; unlike for the
		// children, no fallback params are created.
		p = this.getLayoutParams();
		p.width = actual.width();
		p.height = actual.height();
		((ViewGroup) this.getParent()).updateViewLayout(this, p);
	}

	@Override
	public void onScaleChanged(float oldScale, float newScale) {
		// Multiplies the current pixel size by newScale / oldScale, e.g. 20px with old 1.0 and new
		// 1.5 becomes 30px. The division runs first, but its result is applied only for a nonzero
		// old scale, where it would be infinite or NaN.
		float ratio = newScale / oldScale;

		if (oldScale != 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * ratio);
		}
	}
	
	@Override
	public void handleIntent(Intent data) {
		final String result = data.getStringExtra("res");

		// Without matching, the scanned text is shown and passed as both value and key. With
		// matching, the first matchElements entry equal to the scan selects its display text and
		// its key, and that key is reported as both arguments; a scan with no match changes
		// nothing.
		if (!matchEnabled) {
			textView.setText(result);
			transactionDelegate.onValueSelected(result, result);
		} else {
			// get the match display values and keys
			for (int index = 0; index < matchElements.length(); index++) {
				try {
					if (matchElements.getString(index).equals(result)) {
						textView.setText(matchDisplayValues.getString(index));
						// Set the key
						final String key = matchKeys.getString(index);
						transactionDelegate.onValueSelected(key, key);
						// Break if match was found
						break;
					}
				} catch (JSONException e) {
					MstrLog.ignoreThrowable(e);
				}
			}
		}
	}
}
