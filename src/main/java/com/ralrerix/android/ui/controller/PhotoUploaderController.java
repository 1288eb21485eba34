/*
 * Controls a photo-upload widget: it reads layout settings, checks camera availability, builds
 * three JSON edit payloads from the first section's form elements, and turns a capture into a
 * data-change manipulation. loadPages reads the settings, and onPagesLoaded must fill the payloads
 * before sendEdit, which writes into entries 0 and 1 of that same list. handleEvent sets
 * skipUpdate for action type 16. This makes the next onPagesLoaded and finishLayout return early,
 * and finishLayout clears the flag. Image bytes that are loaded are decoded into a bitmap and
 * handed to the widget on the UI thread.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.ralrerix.android.document.FormElement;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.ui.manipulation.DataChangeTransactionAction;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.manipulation.SubmitTransactionAction;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.multimedia.JsonConfig;
import com.ralrerix.android.ui.view.multimedia.PhotoUploaderWidget;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploaderController extends WidgetController implements ImageLoader.ImageLoadListener {

	/**
	 * These defaults hold until loadSettings finds a non-null layoutInfo; the two boolean flags
	 * become true there when their key is 0 or absent.
	 */
	private boolean pluginMissing = true;
	private int displayCount = 0;
	private boolean enhanceDisabled = true;
	private int imageQuality = 1;
	private int imageSize = 3;

	/**
	 * Set by onPagesLoaded from checkAvailability; false makes getStatus return 4 before any other
	 * check is made.
	 */
	private boolean cameraReady = true;
	private String errorMessage;

	/**
	 * Filled by onPagesLoaded in a fixed order: two form-value payloads, then one keyed by
	 * colOrdinal and rowOrdinal with newValue "1". sendEdit changes these same objects in place.
	 */
	private ArrayList<JSONObject> payloads = new ArrayList<JSONObject>();

	public PhotoUploaderController(VisualizationController filterPanel) {
		super(filterPanel);
	}

	private boolean checkAvailability() {
		// errorMessage is written only when the camera is unavailable; a later successful check
		// leaves an earlier message as it was.
		if (!CameraSupport.isAvailable()) {
			errorMessage = CameraSupport.getUnavailableReason();
			return false;
		}

		return true;
	}

	public int getAllowChoose() {
		return enhanceDisabled ? 0 : 1;
	}

	public boolean isPluginMissing() {
		return pluginMissing;
	}

	public int getDisplayCount() {
		return displayCount;
	}

	public int getStatus() {
		// Checks run in priority order, so the first match wins. Fewer than two cameras, or no
		// front camera, yields 1 even when there is no back camera. 2 is returned only with at
		// least two cameras, including a front one, and no back one.
		if (!cameraReady) {
			return 4;
		}

		if (CameraSupport.isPermissionDenied()) {
			return 3;
		}

		int cameraCount = CameraSupport.getCameraCount();
		int frontCameraCount = CameraSupport.getFrontCameraCount();
		int backCameraCount = CameraSupport.getBackCameraCount();

		if (cameraCount < 2 || frontCameraCount < 1) {
			return 1;
		}

		if (backCameraCount < 1) {
			return 2;
		}

		return 0;
	}

	public int getImageQuality() {
		return imageQuality;
	}

	public int getImageSize() {
		return imageSize;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getBackCameraCountOrZero() {
		int backCameraCount = CameraSupport.getBackCameraCount();
		// Any count below 1 is reported as 0.
		return backCameraCount < 1 ? 0 : backCameraCount;
	}

	@Override
	public void applySizeChange() {
	}

	@Override
	public void finishLayout() {
		// A skip requested by handleEvent is used up here: one layout pass is dropped and the flag
		// is reset.
		if (skipUpdate) {
			skipUpdate = false;
			return;
		}

		super.finishLayout();
	}

	@Override
	public void loadPages() {
		initLayout();
		loadSettings();
	}

	@Override
	public void onPagesLoaded() {
		cameraReady = checkAvailability();
		// While skipUpdate is set, the payloads from the previous load stay as they were.
		if (!cameraReady || skipUpdate) {
			return;
		}

		Map<String, Object> map;
		JSONObject payload1;
		JSONObject payload2;

		FormElement textElem = pager.getSection(0).getFormat(0);
		if (textElem == null) {
			return;
		}
		String[] formIds = textElem.getSubForms();

		// With at least two sub-forms, both payloads target the same element and differ by form id
		// and unitIndex. Otherwise the second payload comes from the section's second format
		// element, and if that is missing the method returns with the payload list unchanged.
		if (formIds != null && formIds.length >= 2) {
			map = new HashMap<String, Object>();
			map.put("attId", textElem.getId());
			map.put("formId", formIds[0]);
			map.put("unitIndex", 0);
			map.put("rowOrdinal", 0);
			map.put("newValue", "new value");
			payload1 = new JSONObject(map);

			map = new HashMap<String, Object>();
			map.put("attId", textElem.getId());
			map.put("formId", formIds[1]);
			map.put("unitIndex", 1);
			map.put("rowOrdinal", 0);
			map.put("newValue", "new value");
			payload2 = new JSONObject(map);
		} else {
			map = new HashMap<String, Object>();
			map.put("attId", textElem.getId());
			map.put("formId", textElem.getFormID());
			map.put("unitIndex", 0);
			map.put("rowOrdinal", 0);
			map.put("newValue", "new value");
			payload1 = new JSONObject(map);

			map = new HashMap<String, Object>();

			FormElement elem = pager.getSection(0).getFormat(1);
			if (elem == null) {
				return;
			}
			map.put("attId", elem.getId());
			map.put("formId", elem.getFormID());
			map.put("unitIndex", 1);
			map.put("rowOrdinal", 0);
			map.put("newValue", "new value");
			payload2 = new JSONObject(map);
		}

		map = new HashMap<String, Object>();
		map.put("colOrdinal", 0);
		map.put("rowOrdinal", 0);
		map.put("newValue", "1");
		JSONObject payload3 = new JSONObject(map);

		// The list is replaced only after all three payloads are built, so each early return above
		// keeps the previous list.
		payloads.clear();
		payloads.add(payload1);
		payloads.add(payload2);
		payloads.add(payload3);
	}

	@Override
	public void prepareLayout() {
	}

	public void sendEdit(int CaptureCode, String imagePath, String OriginalSrc) {
		// Requires onPagesLoaded to have filled payloads. CaptureCode becomes rowOrdinal in every
		// payload, imagePath goes into the first payload and OriginalSrc into the second, and the
		// third keeps newValue "1".
		String widgetKey = getModel().getKey();
		int widgetIndex = getModel().getWid();

		try {
			JSONObject payload1 = payloads.get(0);
			payload1.put("rowOrdinal", CaptureCode);
			payload1.put("newValue", imagePath);

			JSONObject payload2 = payloads.get(1);
			payload2.put("rowOrdinal", CaptureCode);
			payload2.put("newValue", OriginalSrc);

			JSONObject imgTypePayload = payloads.size() > 2 ? payloads.get(2) : null;
			if (imgTypePayload != null) {
				imgTypePayload.put("rowOrdinal", CaptureCode);
			}

			// The whole shared payload list is handed to the manipulation, carrying the values
			// just written into it.
			DataChangeTransactionAction action = new DataChangeTransactionAction(widgetKey, payloads, false, "", widgetIndex, null, documentController, null);
			commander.addManipulation(action);
		} catch (JSONException e) {
			MstrLog.ignoreThrowable(e);
		}
	}

	private boolean skipUpdate = false;

	@Override
	public void handleEvent(HashMap<String, Object> testData) {
		// The flag is reset on every event, so skipping stays on only when the event's
		// manipulation is a SubmitTransactionAction with type 16.
		skipUpdate = false;
		Manipulation actionParam = testData == null ? null : (Manipulation) testData.get("MANIPULATION");
		if (actionParam != null && actionParam instanceof SubmitTransactionAction) {
			int type = ((SubmitTransactionAction) actionParam).getActionType();
			// action type 16 suppresses the next page load and layout refresh
			skipUpdate = type == 16;
		}

		super.handleEvent(testData);
	}

	public void loadSettings() {
		JsonConfig json = layoutInfo;

		// Missing keys fall back to the defaults given here; for example, an absent "iq" gives
		// imageQuality 1, and an absent "amp" makes pluginMissing true.
		if (json != null && !json.isNull()) {
			displayCount = json.getIntOr("dc", 0);
			pluginMissing = json.getIntOr("amp", 0) == 0;
			enhanceDisabled = json.getIntOr("aep", 0) == 0;
			imageQuality = json.getIntOr("iq", 1);
			imageSize = json.getIntOr("is", 3);
		}
	}

	@Override
	public Clearable createWebView() {
		// A copy of the document's view rect is scaled to dp and stored as bounds before a new
		// widget view replaces the old one.
		RectF newRect = new RectF(documentController.getViewRect());
		newRect = StyleUtils.rectToDpScaled(newRect, getController());
		bounds = newRect;
		widgetView = null;
		widgetView = new PhotoUploaderWidget(context, this);
		return widgetView;
	}

	@Override
	public void onLoaded(CacheKey key, byte[] data) {
		Bitmap thumbnail = ImageLoader2.decodeScaled(key, data);
		// A failed decode is reported through onFailure with a null message, which String.valueOf
		// logs as "null".
		if (thumbnail == null) {
			onFailure(key, (String) null);
		} else {
			showImage(thumbnail);
		}
	}

	public void showImage(final Bitmap bitmap) {
		if (widgetView != null) {
			// The photo is set through the activity's UI thread, because Android views must be
			// changed on that thread.
			commander.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// set the bitmap to the thumbnail within the controller
					((PhotoUploaderWidget) widgetView).setPhoto(bitmap);
				}
			});
		}
	}

	@Override
	public void onFailure(CacheKey key, String error) {
		Log.e("PhotoUploaderWidget", String.valueOf(error));
	}
}
