/*
 * Extends the text box input with a scan button that launches a barcode capture activity and
 * writes the returned code into the field. refresh wires the button so that a tap first checks the
 * camera feature flag, then requests the camera permission, and calls startBarcodeScanner only
 * once permission is granted. The scan result comes back through handleIntent, which fills the
 * edit box, reruns the parent's validation through onInputExit and pushes the value with
 * updateValue. The header layout is inflated once and reused.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import com.ralrerix.android.utils.toast.SafeToast;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.DossierBarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.ui.controller.TextValueController;
import com.ralrerix.android.ui.model.DataItem;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.utils.PermissionHelper;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.ToastUtils;

public class DynamicBarcodeView extends DynamicTextBoxView implements IntentHandler {
	private View scannerView;
	private String scannedCode;

	public DynamicBarcodeView(Context context) {
		super(context);
	}

	/**
	 * Casts the context to Activity without a check, so this view must be hosted by an Activity.
	 * The item title is passed under the extra key "tittle", and the request code is 16.
	 */
	private void startBarcodeScanner() {
		Intent intent = new Intent(getContext(), DossierBarcodeCaptureActivity.class);
		intent.putExtra("tittle", getDataItem().getTitle());
		Context context = getContext();
		// Passes this view, an IntentHandler, to the host activity before launching, so the
		// registration is already in place when the result returns.
		if(context instanceof DocumentViewerActivity) {
			((DocumentViewerActivity)context).setTransactionManager(this);
		}
		((Activity) context).startActivityForResult(intent, 16);
	}

	@Override
	protected View inflateHeaderView() {
		// Inflated without attaching to this view; later calls return the cached instance.
		if (scannerView == null) {
			scannerView = ((Activity) getContext()).getLayoutInflater().inflate(LayoutRes.dynamic_list_item_barcodescanner, this, false);

		}
		return scannerView;
	}

	@Override
	public void refresh() {
		super.refresh();
		// If the layout has no scanner_btn, only the parent refresh takes effect.
		View scannerButton = findViewById(ViewIds.scanner_btn);
		if (scannerButton != null) {
			scannerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the process mode disables camera access, a toast is shown and no
					// permission is requested.
					if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.CameraAccess)) {
						SafeToast.makeText(getContext(), StringResourceIds.TAKING_PHOTO_DISABLED_MSG, Toast.LENGTH_SHORT).show();
						return;
					}

					// runtime camera permission
					PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
						@Override
						public void onGranted() {
							startBarcodeScanner();
						}

						@Override
						public void onDenied() {
							// On denial a dialog is shown whose confirm action opens the app
							// settings page.
							DialogUtils.showPermissionDeniedDialog((Activity) getContext(), null, new DialogUtils.OnConfirmListener() {
								@Override
								public void onConfirm(AlertDialog dialog) {
									PermissionHelper.openAppSettings((Activity) getContext());
								}
							}, getResources().getString(StringResourceIds.PERMISSION_CAMERA));
						}
					};
					//set callback in order to get RequestPermissionResult
					if (getContext() instanceof MstrActivity) {
						((MstrActivity) getContext()).setPermissionGrantListener(permissionCallback);
					}
					// The same callback is handed to the activity above and to this request, which
					// uses request code 100.
					PermissionHelper.requestPermission((Activity) getContext(),Manifest.permission.CAMERA , 100, permissionCallback);

				}
			});

			int touchWidth = getResources().getDimensionPixelSize(DimenRes.prompt_icon_touch_width);
			expandTouchArea(scannerButton, touchWidth, true);
		}
	}


	@Override
	public void handleIntent(Intent intent) {
		DataItem item = getDataItem();
		// Without a controller, the scanned result is dropped.
		if (item.getController() != null) {
			scannedCode = intent.getStringExtra("res");
			textEdit.setText("");
			textEdit.append(scannedCode);
			// onInputExit validates the new text and updates the messages and styles; updateValue
			// then pushes the scanned code whatever the validation result.
			onInputExit();
			updateValue(this.scannedCode);
		}
	}

	@Override
	public void focusEditText(boolean focus, Activity activity) {
		super.focusEditText(focus, activity);
		if (textEdit != null) {
			// The parent's focus decision runs later in a posted Runnable, so it sees this
			// reloaded controller value when deciding whether to show the keyboard.
			TextValueController controller = (TextValueController) getDataItem().getController();
			if (controller != null) {
				textEdit.setText(controller.getValue());

			}
		}
	}

}
