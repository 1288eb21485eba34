/*
 * Runs a camera barcode scanner built on the ZXing CaptureActivity, with an on-screen keyboard
 * entry mode as an alternative, and returns the result to the caller. Intent extras pick the
 * behavior. A single result can be returned at once, optionally checked against a list of allowed
 * codes. In continuous mode, codes are collected either as typed or scanned, or after being looked
 * up as elements on the server, with responses cached per query. Collected values go back as a
 * JSON array when the user leaves with Back. A shared handling flag lets only one code be
 * evaluated at a time. The scanAllowed and scanEnabled flags gate decoding, and the label on the
 * mode switch button records whether the camera or the keyboard is active.
 */
package com.ralrerix.android.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.camera.CameraManager;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.document.ModelFactory;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.PagedItems;
import com.ralrerix.android.ui.controller.PagedItems.SearchQuery;
import com.ralrerix.android.ui.view.DossierViewFinderView;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own control bar buttons and for the keyboard DONE action, so both
 * input paths end in handleBarcode.
 */
public class DossierBarcodeCaptureActivity extends CaptureActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * onActivityResult accepts a child result only for this code with RESULT_OK, then finishes
     * with that result's "res_barcode" extra.
     */
    public static int BARCODE_REQUEST_CODE = 101;
    /**
     * Created by registerSensor each time the preview surface is created, and unregistered in
     * onPause.
     */
    protected SensorEventListener sensorListener;
    protected SensorManager sensorManager;
    private MstrApplication app;
    private AlertDialog dialog;
    private DossierViewFinderView viewfinder;
    private TextView flashlightButton;
    private String flashlightOnText;
    private String flashlightOffText;
    private TextView soundButton;
    private String soundOnText;
    private String soundOffText;
    private TextView modeSwitchButton;
    private String editModeText;
    private String barcodeModeText;
    private View keyboardLayout;
    private EditText keyboardInput;
    /**
     * Filled from the "matchelements" extra only in match mode; isValidElement checks search
     * results against it with equals.
     */
    private List<Element2> matchElements;
    /**
     * Raw strings from the "transMatchElements" extra; verifyMatch compares the scanned text with
     * each entry.
     */
    private JSONArray transMatchElements;
    private PagedItems.SearchQuery searchCriteria; // this is to fetch in search mode
    private SafeToast scanSession;
    private boolean willMatch = false; // when true, the app will try to validate the barcode scanned with candidate elements
    private boolean continuousScan = false;
    /**
     * blockBegin and blockCount are passed unchanged to every element browse request as its paging
     * window.
     */
    private int blockBegin = 0;
    private int blockCount = 0;
    /**
     * Holds raw codes, or for searched codes each matched element's JSON text;
     * returnCollectedBarcodes sends these back in insertion order.
     */
    private ArrayList<String> scannedBarcodes = new ArrayList<>();
    /**
     * Keyed by the SearchQuery copies made in buildSearchCriteria, so a hit depends on SearchQuery
     * equality; only non-empty successful responses are stored.
     */
    private Map<PagedItems.SearchQuery, String> searchCache = new HashMap<>();
    /**
     * Set by toggleInputMode while the keyboard overlay is active; handleDecode drops camera
     * results during that time.
     */
    private boolean inputMode = false;
    private boolean resumeSessionPending = false;
    /**
     * Integer.MAX_VALUE means no limit, and 1 makes each new code replace the previous one in
     * addBarcode.
     */
    private int maxAnswerCount = Integer.MAX_VALUE;
    /**
     * Starts from the "existAnswerCount" extra, so answers given before this screen opened count
     * toward maxAnswerCount; it is never decremented, even when a single-answer replace clears the
     * list.
     */
    private int answerCount = 0;
    /**
     * Consecutive counted verification failures; showError opens the dialog when this reaches 3.
     */
    private int failCount = 0;
    private Boolean handling =
            false; // this flag is to indicate whether a barcode is being evaluated and system should not handle other barcode request.
    /**
     * Cleared while a search loads, when the answer limit is reached or when the network drops;
     * while false, touches are cancelled and decoding is ignored.
     */
    private boolean scanAllowed = true; // this is for disabling the scan while data is not loaded.
    /**
     * Tracks whether the viewfinder is ready for scanning: false while it is hidden or the center
     * message covers it, true again in showViewfinder.
     */
    private boolean scanEnabled = true;
    /**
     * Last connectivity state acted on; onNetworkConnectivityChanged ignores reports that repeat
     * it.
     */
    private boolean networkConnected = true;

    private void releaseSession() {
        if (scanSession != null) {
            scanSession.cancel();
            scanSession = null;
        }
    }

    /**
     * Banners are attached to this container, placed below the control bar height.
     */
    private ViewGroup getBarcodeViewLayout() {
        return (ViewGroup) findViewById(ViewIds.dossier_barcode_view_layout);
    }

    /**
     * getHeight returns 0 before the first layout pass, so the dimension resource for the device
     * class is used until the bar has been measured.
     */
    private int getControlBarHeight() {
        int controlBarHeight = findViewById(ViewIds.control_bar).getHeight();
        if (controlBarHeight > 0) {
            return controlBarHeight;
        } else {
            return getResources().getDimensionPixelSize(ScreenUtils.isPhone((Context) this) ?
                    DimenRes.prompt_small_panel_toolbar_height :
                    DimenRes.prompt_big_panel_toolbar_height);
        }
    }

    private boolean isHandling() {
        return handling;
    }

    /**
     * Example: collected codes "A" and "B" finish with the text ["A","B"]; with nothing collected
     * the activity simply finishes without a success result.
     */
    private void returnCollectedBarcodes() {
        if (scannedBarcodes != null && scannedBarcodes.size() > 0) {
            JSONArray jarray = new JSONArray();
            for (int i = 0; i < scannedBarcodes.size(); i++) {
                jarray.put(scannedBarcodes.get(i));
            }
            finishWithSuccess(jarray.toString());
        } else {
            finish();
        }
    }

    /**
     * Only acts when the viewfinder is visible; disabling scanning makes handleDecode ignore
     * frames while it is hidden.
     */
    private void hideViewfinder() {
        if (viewfinder != null && viewfinder.getVisibility() == View.VISIBLE) {
            viewfinder.setVisibility(View.INVISIBLE);
            setScanEnabled(false);
        }
    }

    private void hideCenterInfo() {
        findViewById(ViewIds.dossier_barcode_center_info_container).setVisibility(View.GONE);
    }

    private void setupKeyboardListeners() {
        keyboardInput.setOnEditorActionListener(this);
        // A touch on the dimmed area around the input card leaves keyboard mode, like pressing the
        // mode switch button.
        findViewById(ViewIds.barcode_keyboard_layout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event toggles, so one tap switches modes once.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // Touches inside the input card return false so the EditText still receives them.
                if (ScreenUtils.isPointInView(event.getRawX(), event.getRawY(),
                        DossierBarcodeCaptureActivity.this.findViewById(ViewIds.barcode_keyboard_input_card))) {
                    return false;
                }

                DossierBarcodeCaptureActivity.this.toggleInputMode();
                return true;
            }
        });
    }

    private boolean isEditModeShown() {
        // The mode is read from the button label: toggleInputMode shows the edit icon while the
        // camera is active and the barcode icon while the keyboard is active, so true means camera
        // mode.
        return modeSwitchButton != null && modeSwitchButton.getText().toString().equals(editModeText);
    }

    private boolean isFlashlightOn() {
        return flashlightButton != null && flashlightButton.getText().toString().equals(flashlightOnText);
    }

    private boolean isKeyboardShown() {
        return keyboardLayout != null && keyboardLayout.getVisibility() == View.VISIBLE;
    }

    private boolean isMatchMode() {
        return willMatch;
    }

    private boolean hasSearchCriteria() {
        return searchCriteria != null;
    }

    private boolean isContinuousScan() {
        return continuousScan;
    }

    /**
     * Sizes the input card for phones and tablets, then applies matching horizontal padding to the
     * input container and the message below it.
     */
    private void layoutKeyboardInput() {
        View inputCard = findViewById(ViewIds.barcode_keyboard_input_card);
        if (inputCard != null) {
            ViewGroup.LayoutParams lp = inputCard.getLayoutParams();
            boolean isHandset = ScreenUtils.isPhone((Context) this);
            if (isHandset) {
                int horizontalMargin = getResources().getDimensionPixelSize(DimenRes.prompt_barcode_input_phone_min_horizontal_margin);
                int screenWidth = ScreenUtils.getScreenWidth(this);
                int maxWidth = getResources().getDimensionPixelSize(DimenRes.prompt_barcode_input_phone_max_width);
                // Example: a 1080px screen with a 48px margin gives 984px, which is capped to a
                // 900px maximum width.
                lp.width = Math.min(screenWidth - 2 * horizontalMargin, maxWidth);
            } else {
                lp.width = getResources().getDimensionPixelSize(DimenRes.prompt_barcode_input_tablet_max_width);
            }

            // layout padding
            View inputContainer = findViewById(ViewIds.barcode_keyboard_input_container);
            int hPadding = getResources().getDimensionPixelSize(
                    isHandset ? DimenRes.prompt_barcode_input_phone_horizontal_padding : DimenRes.prompt_barcode_input_tablet_horizontal_padding
            );
            inputContainer.setPadding(hPadding, inputContainer.getPaddingTop(), hPadding, inputContainer.getPaddingBottom());
            View inputMessage = findViewById(ViewIds.barcode_input_message);
            inputMessage.setPadding(hPadding, inputMessage.getPaddingTop(), hPadding, inputMessage.getPaddingBottom());
        }
    }

    /**
     * Sets the control bar height, the padding of the flash and sound column and the gap above the
     * flashlight button from phone or tablet dimensions; layoutControlBar runs in onCreate and
     * again on every layout change after a rotation.
     */
    private void layoutControlBar() {
        // layout control bar
        boolean isHandSet = ScreenUtils.isPhone((Context) this);
        View controlBar = findViewById(ViewIds.control_bar);
        ViewGroup.LayoutParams lp = controlBar.getLayoutParams();
        lp.height = getResources().getDimensionPixelSize(isHandSet ?
                DimenRes.prompt_small_panel_toolbar_height :
                DimenRes.prompt_big_panel_toolbar_height);
        ((ViewGroup) controlBar.getParent()).updateViewLayout(controlBar, lp);

        // layout details within control bar
        int contentPadding = getResources().getDimensionPixelSize(isHandSet ?
                DimenRes.prompt_barcode_phone_content_padding :
                DimenRes.prompt_barcode_tablet_content_padding);
        View flashAndSoundContainer = findViewById(ViewIds.flash_and_sound_container);
        flashAndSoundContainer.setPadding(contentPadding,
                getResources().getDimensionPixelSize(isHandSet ?
                        DimenRes.prompt_barcode_phone_top_padding :
                        DimenRes.prompt_barcode_tablet_top_padding),
                contentPadding, flashAndSoundContainer.getPaddingBottom());
        int distanceBetweenButtons = getResources().getDimensionPixelSize(isHandSet ?
                DimenRes.prompt_barcode_phone_distance_between_buttons : DimenRes.prompt_barcode_tablet_distance_between_buttons);

        ViewGroup.MarginLayoutParams flashlightParams = (ViewGroup.MarginLayoutParams) flashlightButton.getLayoutParams();
        flashlightParams.topMargin = distanceBetweenButtons;
        ((ViewGroup) flashlightButton.getParent()).updateViewLayout(flashlightButton, flashlightParams);
    }

    /**
     * Re-enables scanning even when the viewfinder was already visible, because showCenterInfo may
     * have hidden only the scan view inside it.
     */
    private void showViewfinder() {
        if (viewfinder != null) {
            if (viewfinder.getVisibility() != View.VISIBLE) {
                viewfinder.setVisibility(View.VISIBLE);
            }
            viewfinder.setScanViewVisible(true);
            viewfinder.invalidate();
            viewfinder.requestLayout();
            setScanEnabled(true);
        }
    }

    private void toggleInputMode() {
        // Swaps the label first, so the check below reads the new mode.
        modeSwitchButton.setText(isEditModeShown() ? barcodeModeText : editModeText);

        // The barcode label is now shown, meaning keyboard entry was just entered: show the
        // keyboard, hide the camera overlay and any center message, and mark inputMode.
        if (!isEditModeShown()) {
            setKeyboardVisible(true);
            hideViewfinder();
            hideCenterInfo();
            inputMode = true;
        } else {
            setKeyboardVisible(false);
            showViewfinder();
            inputMode = false;
        }
    }

    /**
     * Shifts the center message up relative to the viewfinder and lines its horizontal padding up
     * with the viewfinder frame, only while the message is visible.
     */
    private void adjustCenterInfoMargins() {
        View centerInfoContainer = findViewById(ViewIds.dossier_barcode_center_info_container);
        if (centerInfoContainer.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            viewfinder.getLocationOnScreen(location);
            // A y of 0 or less means the viewfinder is not laid out yet, so its top is estimated
            // as the status bar plus the control bar.
            if (location[1] <= 0) {
                location[1] = ScreenUtils.getStatusBarHeight(this) + getControlBarHeight();
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) findViewById(ViewIds.message_text).getLayoutParams();
            // Example: a viewfinder top at 240px gives a top margin of -120px.
            params.topMargin = -location[1] / 2;

            int hPadding = viewfinder.getFrameHorizontalMargin();
            centerInfoContainer.setPadding(hPadding,
                    centerInfoContainer.getPaddingTop(), hPadding, centerInfoContainer.getPaddingBottom());
        }
    }

    private void setCameraOrientation() {
        CameraManager.setCameraDisplayOrientation(this);
    }

    protected void unregisterSensor() {
        // unregister sensor
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * A new listener is created on each call, and each orientation sensor event reapplies the
     * camera display orientation.
     */
    protected void registerSensor() {
        sensorListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                setCameraOrientation();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Blocks user input on the screen while scanning is not allowed, except on the back button and
     * on a visible banner.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        boolean isOnBackButton = ScreenUtils.isPointInView(x, y, findViewById(ViewIds.prompt_back_button));

        // Check if banner is displayed and if a touch is happened on banner item.
        // If so, disable onTouch event handler on top of surfaceview to enable banner item onClick functionality
        View banner = findViewById(ViewIds.dossier_banner_container);
        boolean isOnBanner = banner != null && banner.getVisibility() == View.VISIBLE && ScreenUtils.isPointInView(x, y, banner);

        // The event is turned into ACTION_CANCEL and still dispatched, so views end any gesture in
        // progress instead of acting on it; returning true consumes the touch.
        if (!scanAllowed && !isOnBackButton && !isOnBanner) {
            event.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(event);
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public int getSurfaceMarginTop() {
        // The camera surface starts below the control bar as well as below the margin the base
        // class uses.
        return super.getSurfaceMarginTop() + findViewById(ViewIds.control_bar).getHeight();
    }

    @Override
    protected boolean handleBarcode(String code, boolean isKeyboardInput) {

        // Empty input, or a code arriving while another is still being evaluated, is rejected
        // without setting the flag.
        if (TextUtils.isEmpty(code) || isHandling()) { //cannot return from any point of this handle function unless you call setHandling(false).
            return false;
        }

        // The returned value is true only when the code ends the activity through
        // finishWithSuccess.
        boolean shouldAddResultToHistory = true;
        setHandling(true);

        // onEditorAction passes false here, so typed text follows the same continuous-scan branch
        // as camera results.
        if (isContinuousScan() && !isKeyboardInput) {
            if (hasSearchCriteria()) { // searches for the barcode value in a given attribute's values
                // The search completes asynchronously, so handling stays set until
                // addMatchedElements or showError clears it.
                searchByBarcode(code);
                shouldAddResultToHistory = false;
            } else { // the code scanned is the value of the attribute
                // Without search criteria the code is both the display name and the stored value.
                addBarcode(code, code);
                setHandling(false);
                shouldAddResultToHistory = false;
            }
        } else {
            // Outside match mode any code is accepted; in match mode verifyMatch decides, and it
            // also returns true when no match list was given.
            if (!isMatchMode() || verifyMatch(code)) {
                finishWithSuccess(code);
            } else {
                shouldAddResultToHistory = false;
            }
            setHandling(false);
        }
        return shouldAddResultToHistory;
    }

    @Override
    public boolean handleDecode(Result rawResult, Bitmap barcode) {
        // if we are in editing mode dont allow the scanner to supply values or ignore it if is processing the current result
        return (inputMode || !scanAllowed || !scanEnabled || isHandling()) ? false : super.handleDecode(rawResult, barcode);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BARCODE_REQUEST_CODE && resultCode == RESULT_OK) {
            finishWithSuccess(data.getStringExtra("res_barcode"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == flashlightButton) {
            // The current state is read from the button label, so the label and the camera torch
            // stay paired only if every change goes through here.
            boolean flashlightOn = !isFlashlightOn();
            CameraManager.get().toggleFlashLight(flashlightOn);
            flashlightButton.setText(flashlightOn ? flashlightOnText : flashlightOffText);
        } else if (v == soundButton) {
            // playBeep is an inherited field; onResume reapplies the matching label.
            playBeep = !playBeep;
            soundButton.setText(playBeep ? soundOnText : soundOffText);
        } else if (v == modeSwitchButton) {
            toggleInputMode();
        } else if (v.getId() == ViewIds.prompt_back_button) {
            returnCollectedBarcodes();
        } else if (v.getId() == ViewIds.dossier_barcode_center_info_container) {
            hideCenterInfo();
            showViewfinder();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A new layout listener is added on each configuration change; its callback reapplies the
        // sizes that depend on the screen once the new layout has happened.
        final View view = findViewById(android.R.id.content);
        ScreenUtils.LayoutChangeListener listener = new ScreenUtils.LayoutChangeListener(view,
                new ScreenUtils.LayoutChangeListener.LayoutChangeCallback() {

                    @Override
                    public void onLayoutChanged() {
                        layoutControlBar();
                        adjustCenterInfoMargins();

                        if (isKeyboardShown()) {
                            layoutKeyboardInput();
                        }
                        // Adjust position of banner top margin according to control bar appearance
                        View banner = findViewById(ViewIds.dossier_banner_layout);
                        if (banner != null && banner.getVisibility() == View.VISIBLE) {
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
                            // Keeps a visible banner just below the control bar, whose height may
                            // have changed with the new orientation.
                            params.topMargin = getControlBarHeight();
                            banner.setLayoutParams(params);
                        }
                    }
                });
        view.addOnLayoutChangeListener(listener);
        setCameraOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if the initialization failed, we don't want to continue with starting the Activity
        // as it would just throw NullPointerExceptions.
        if (!isInitialized()) {
            return;
        }

        app = MstrApplication.getInstance();

        // initialize string of text button
        editModeText = getString(StringResourceIds.icon_edit_mode_switch);
        barcodeModeText = getString(StringResourceIds.icon_barcode);
        soundOnText = getString(StringResourceIds.icon_sound_on);
        soundOffText = getString(StringResourceIds.icon_sound_off);
        flashlightOnText = getString(StringResourceIds.icon_flashlight_on);
        flashlightOffText = getString(StringResourceIds.icon_flashlight_off);

        // Every extra has a default, so a missing key leaves the field as declared: single scan,
        // no matching, no limit.
        if (getIntent().getExtras() != null) {
            willMatch = getIntent().getExtras().getBoolean("willmatch", false);
            continuousScan = getIntent().getExtras().getBoolean("continuousscan", false);
            searchCriteria = (PagedItems.SearchQuery) getIntent().getExtras().getSerializable("searchcriteria");
            blockBegin = getIntent().getExtras().getInt("blockbegin", 0);
            blockCount = getIntent().getExtras().getInt("blockcount", 0);
            maxAnswerCount = getIntent().getExtras().getInt("maxAnswerCount", Integer.MAX_VALUE);
            answerCount = getIntent().getExtras().getInt("existAnswerCount", 0);
        }

        hideMultiElementSelectionButtons();

        setContentView(LayoutRes.dossier_barcode_capture_view);
        // Passing null to setPreviewView clears the camera preview target before this layout's
        // surface takes over.
        CameraManager.get().setPreviewView(null);

        flashlightButton = (TextView) findViewById(ViewIds.barcode_flashlight_button);
        flashlightButton.setOnClickListener(this);
        soundButton = (TextView) findViewById(ViewIds.barcode_sound_button);
        soundButton.setOnClickListener(this);
        modeSwitchButton = (TextView) findViewById(ViewIds.prompt_mode_switch_button);
        modeSwitchButton.setOnClickListener(this);
        findViewById(ViewIds.prompt_back_button).setOnClickListener(this);
        findViewById(ViewIds.dossier_barcode_center_info_container).setOnClickListener(this);
        viewfinder = (DossierViewFinderView) findViewById(ViewIds.viewfinder_view);

        keyboardLayout = findViewById(ViewIds.barcode_keyboard_layout);
        keyboardInput = (EditText) findViewById(ViewIds.barcode_keyboard_input);

        layoutControlBar();
        setupKeyboardListeners();
        // Tells the camera manager whether the screen starts in portrait, before any preview
        // surface exists.
        CameraManager.SetOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        if (isMatchMode()) {
            try {
                // Both lists are read only in match mode; an absent extra leaves its field null,
                // which verifyMatch and isValidElement treat as no list.
                if (getIntent().hasExtra("transMatchElements")) {
                    String transMatchElementsStr = getIntent().getExtras().getString("transMatchElements", "[]");
                    transMatchElements = new JSONArray(transMatchElementsStr);
                }

                if (getIntent().hasExtra("matchelements")) {
                    String matchelementsStr = getIntent().getExtras().getString("matchelements", "[]");
                    JSONArray elements = new JSONArray(matchelementsStr);
                    matchElements = new ArrayList<Element2>();
                    for (int i = 0; i < elements.length(); i++) {
                        String elementJson = elements.optString(i);

                        // elementJson should never be null
                        if (elementJson != null) {
                            // Each array entry holds an element as JSON text, parsed again into an
                            // object before the model factory builds an Element2.
                            JSONObject elementObj = new JSONObject(elementJson);
                            matchElements.add(ModelFactory.getInstance().createGroupModel(elementObj));
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error is reported and onCreate continues, keeping whatever entries were
                // parsed before the error.
                reportError(e);
            }

        }
        PerformanceMonitor.getInstance().stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the DONE action with non-empty text is handled; returning false leaves the event
        // unconsumed so default editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() != 0) {
            handleBarcode(v.getText().toString(), false);
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back returns the collected codes, the same as the on-screen back button, instead of the
        // default behavior.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnCollectedBarcodes();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNetworkConnectivityChanged(boolean isConnected) {
        // Reacts only to real changes and only when codes are searched on the server; without
        // search criteria networkConnected is never updated.
        if (isConnected != networkConnected && hasSearchCriteria()) {
            networkConnected = isConnected;
            super.onNetworkConnectivityChanged(isConnected);
            if (!isConnected) {
                BannerUtils.showCloseButtonBanner(this, getBarcodeViewLayout(), getControlBarHeight(),
                        getString(StringResourceIds.NO_INTERNET_CONNECTION), null);
            } else {
                BannerUtils.dismissBanner(getBarcodeViewLayout(), null);
            }

            // In camera mode an offline state replaces the viewfinder with a message, which also
            // disables scanning, and reconnecting restores the viewfinder.
            if (isEditModeShown()) {
                if (!isConnected) {
                    showCenterInfo(getString(StringResourceIds.NETWORK_ERROR_DETAIL),
                            getResources().getColor(ColorRes.barcode_action_disabled_text_color));
                } else {
                    showViewfinder();
                    hideCenterInfo();
                }
            } else {
                // In keyboard mode the message replaces the input card while offline; the
                // non-emphasized call on reconnect restores the card.
                showInputMessage(getString(StringResourceIds.NETWORK_ERROR_DETAIL), !isConnected);
            }

            // Scanning follows connectivity without a progress indicator; the mode switch is
            // disabled while offline.
            setScanAllowed(isConnected, false);
        }
    }

    @Override
    protected void onPause() {
        // The sensor is released here because surfaceCreated registers a new listener each time
        // the preview comes back.
        releaseSession();
        unregisterSensor();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the sound label from playBeep, which may have changed while the activity was
        // paused.
        soundButton.setText(playBeep ? soundOnText : soundOffText);
        viewfinder.invalidate();

        if (resumeSessionPending) {
            if (scanSession != null) {
                resumeSessionPending = false;
                scanSession.show();
            }
        }
    }

    @Override
    protected void setResult(String value) {
        super.setResult(value);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display orientation is set once when the surface exists, then kept current by the
        // orientation sensor listener.
        super.surfaceCreated(holder);
        CameraManager.setCameraDisplayOrientation(this);
        registerSensor();
    }

    /**
     * Adds each element from a browse response that passes isValidElement, storing the item's JSON
     * as the value and its name for the banner.
     */
    private void addMatchedElements(SearchQuery sq, String result) {
        // Re-allows scanning and removes the progress indicator shown when the search started.
        setLoading(true);
        try {
            JSONObject rs = JsonUtils.parseJson(result);
            JSONArray items = rs.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); ++i) {
                    // With a limit other than 1, adding stops once the list is full. Example:
                    // maxAnswerCount 3 with 3 codes stored shows the limit message and skips the
                    // remaining items. With a limit of 1 addBarcode replaces the stored code
                    // instead.
                    if (maxAnswerCount != 1 && scannedBarcodes.size() >= maxAnswerCount) {
                        showCenterInfo(String.format(getString(StringResourceIds.CAN_ADD_SOME_AT_MOST), maxAnswerCount),
                                getResources().getColor(ColorRes.barcode_action_disabled_text_color));
                        break;
                    }
                    Element2 e = ModelFactory.getInstance().createGroupModel(items.optJSONObject(i));
                    if (isValidElement(e)) {
                        addBarcode(e.getName(), items.optJSONObject(i).toString());
                    }
                }
                // Handling is cleared here only when items exist; the error paths clear it through
                // showError.
                setHandling(false);
            } else {
                showError(getString(StringResourceIds.BARCODE_VERIFICATION_ERROR_MESSAGE), true);
            }
        } catch (JSONException e) {
            showError(e.getMessage(), true);
        }
    }

    private void setScanEnabled(boolean enabled) {
        scanEnabled = enabled;
    }

    /**
     * The argument becomes the scan-allowed flag: false blocks scanning and shows progress, true
     * allows scanning and hides progress.
     */
    private void setLoading(boolean loading) {
        setScanAllowed(loading, true);
    }

    private void setKeyboardVisible(boolean visible) {
        if (keyboardLayout != null) {
            EditText keyboardInput = this.keyboardInput;

            // GONE rather than INVISIBLE, so the hidden overlay takes no space.
            int flag = visible ? View.VISIBLE : View.GONE;
            keyboardLayout.setVisibility(flag);

            if (visible) {
                layoutKeyboardInput();
                // Focus is requested before showing the soft keyboard, because the input method
                // opens for the focused view.
                if (!keyboardInput.hasFocus()) {
                    keyboardInput.requestFocus();
                }
                showKeyboard(keyboardInput);
                // reset input layout to non-error view
                findViewById(ViewIds.barcode_keyboard_input_container).setVisibility(View.VISIBLE);
                findViewById(ViewIds.barcode_input_message).setVisibility(View.GONE);
            } else {
                hideKeyboard(keyboardInput);
                // Leaving keyboard mode clears the typed text and any progress shown for it.
                keyboardInput.setText("");
                findViewById(ViewIds.barcode_edit_progress).setVisibility(View.GONE);
            }
        }
    }

    private void setKeyboardLoading(boolean loading) {
        // Only applies in keyboard mode with the overlay visible: loading greys out the text and
        // the divider and shows the progress bar.
        if (!isEditModeShown() && isKeyboardShown()) {
            keyboardInput.setTextColor(getResources().getColor(loading ?
                    ColorRes.prompt_helper_msg_text_color : ColorRes.prompt_edit_black_text_color));
            findViewById(ViewIds.barcode_edit_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
            findViewById(ViewIds.barcode_edit_divider).setBackgroundColor(getResources().getColor(loading ?
                    ColorRes.prompt_helper_msg_text_color : ColorRes.prompt_edit_black_text_color));
        }
    }

    protected boolean isAlreadyScanned(String code) {
        return scannedBarcodes.contains(code);
    }

    /**
     * Checks the scanned text against the transMatchElements strings; the first equal entry
     * accepts it.
     */
    protected boolean verifyMatch(String code) {
        // whenever we need to verify the barcode user scanned and current settings require that barcode to exist in the given
        // group of barcodes of a given collection of elements
        if (transMatchElements != null && transMatchElements.length() != 0) {
            for (int j = 0; j < transMatchElements.length(); j++) {
                try {
                    if (transMatchElements.getString(j).equals(code)) {
                        return true;
                    }
                } catch (JSONException e) {
                    // An entry that cannot be read as a string rejects the code at once, without
                    // showing a message.
                    reportError(e);
                    return false;
                }
            }
            // No entry matched: a counted verification error is shown and the code is rejected.
            showError(getString(StringResourceIds.BARCODE_VERIFICATION_ERROR_MESSAGE), true);
            return false;
        } else {
            // With no list to match against, an uncounted notice is shown and the code is still
            // accepted.
            showError(getString(StringResourceIds.MATCHING_ELEMENTS_EMPTY), false);
            return true;
        }
    }

    /**
     * Blocking without showProgress leaves the loading indicators as they are; this is how the
     * answer limit and an offline state block scanning.
     */
    private void setScanAllowed(boolean scanAllowed, boolean showProgress) {
        this.scanAllowed = scanAllowed;
        boolean isEditModeShown = isEditModeShown();
        if (this.scanAllowed) {
            if (isEditModeShown) {
                ScreenUtils.hideLoadingIndicator(findViewById(android.R.id.content), this);
            } else {
                setKeyboardLoading(false);
            }
        } else if (showProgress) {
            if (isEditModeShown) {
                ScreenUtils.showLoadingIndicator(findViewById(android.R.id.content), this);
            } else {
                setKeyboardLoading(true);
            }
        }
        // The mode switch is enabled only while scanning is allowed, so the mode cannot change
        // during a search or at the answer limit.
        modeSwitchButton.setTextColor(getResources().getColor(scanAllowed ?
                ColorRes.prompt_apply_enabled_text_color : ColorRes.prompt_apply_disable_text_color));
        modeSwitchButton.setEnabled(scanAllowed);
    }

    private SearchQuery buildSearchCriteria(String barcodeText) {
        //using the search elements scheme for the Element brose request
        searchCriteria.searchPattern = barcodeText;
        return new SearchQuery(searchCriteria);
    }

    /**
     * Starts a server lookup for a scanned code, from the cache when possible.
     */
    private void searchByBarcode(String barcodeText) {
        if (barcodeText == null || barcodeText.isEmpty()) {
            setHandling(false);
            showError(getString(StringResourceIds.BARCODE_VERIFICATION_ERROR_MESSAGE), true);
            return;
        }

        // Blocks scanning and shows progress for the whole lookup; addMatchedElements or showError
        // lifts it.
        setLoading(false);

        SearchQuery sq = buildSearchCriteria(barcodeText);

        // A cached response skips the network request and goes straight to addMatchedElements.
        String result = getCachedResult(sq);
        if (result != null) {
            addMatchedElements(sq, result);
            setHandling(false);
            return;
        }

        performSearch(sq, barcodeText);
    }

    /**
     * Decides whether a search result may be collected; outside match mode every non-null element
     * is accepted.
     */
    protected boolean isValidElement(Element2 e) {
        // if the match elements were not provided we know that no matches were requested
        if (e == null) {
            return false;
        }
        if (!isMatchMode()) {
            return true;
        }
        if (matchElements != null) {
            for (Element2 ee : matchElements) {
                if (ee.equals(e)) {
                    return true;
                }
            }
        } else {
            // In match mode without a parsed list, an uncounted notice is shown and the element is
            // accepted.
            showError(getString(StringResourceIds.MATCHING_ELEMENTS_EMPTY), false);
            return true;
        }
        showError(getString(StringResourceIds.BARCODE_VERIFICATION_ERROR_MESSAGE), true);
        return false;
    }

    /**
     * This swaps in a new Boolean object instead of changing the old one. isHandling reads the
     * field directly.
     */
    private void setHandling(boolean value) {
        synchronized (this.handling) {
            this.handling = value;
        }
    }

    protected void addBarcode(final String name, final String barcode) {
        String bannerText = "";
        // A duplicate only shows a banner and leaves the list and answerCount unchanged.
        if (isAlreadyScanned(barcode)) {
            bannerText = String.format(getString(StringResourceIds.BARCODE_ALREADY_EXIST), name);
        } else {
            // In single-answer mode the earlier code is dropped so the list holds only the newest
            // one.
            if (maxAnswerCount == 1) { // should replace current scanned barcodes
                scannedBarcodes.clear();
            }
            ++answerCount;
            scannedBarcodes.add(barcode);
            bannerText = String.format(getString(StringResourceIds.BARCODE_ADD_SUCCESS), name);
        }

        // Example: maxAnswerCount 5 with existAnswerCount 3 reaches the limit on the second new
        // code, at which point answerCount is 5.
        boolean reachLimit = answerCount >= maxAnswerCount ? true : false;
        BannerUtils.showFeedbackBanner(this, getBarcodeViewLayout(), getControlBarHeight(), bannerText, null);

        // Scanning stays blocked for the rest of the session, and the mode switch is disabled with
        // it.
        if (reachLimit) {
            // max number of barcode scanned (max selection)
            setScanAllowed(false, false);
        }

        // In camera mode the center message pauses scanning until it is tapped (see onClick); at
        // the limit the message reads as disabled.
        if (isEditModeShown()) {
            showCenterInfo(getString(reachLimit ? StringResourceIds.REACH_LIMIT : StringResourceIds.TAP_TO_RETRY),
                    getResources().getColor(
                            reachLimit ? ColorRes.barcode_action_disabled_text_color : ColorRes.barcode_tap_to_retry_text_color));
        } else {
            // In keyboard mode the field is cleared for the next entry, and the limit message
            // replaces the input card.
            keyboardInput.setText("");
            if (reachLimit) {
                showInputMessage(getString(StringResourceIds.REACH_LIMIT), true);
            }
        }
    }

    /**
     * Only acts in keyboard mode with the overlay visible: emphasized replaces the input card with
     * the message and hides the soft keyboard, and otherwise setKeyboardVisible restores the card.
     */
    private void showInputMessage(String message, boolean emphasized) {
        if (!isEditModeShown() && isKeyboardShown()) {
            if (emphasized) {
                TextView inputMessage = (TextView) findViewById(ViewIds.barcode_input_message);
                inputMessage.setText(message);
                inputMessage.setVisibility(View.VISIBLE);
                findViewById(ViewIds.barcode_keyboard_input_container).setVisibility(View.GONE);
                hideKeyboard(keyboardInput);
            } else { // reset error state
                setKeyboardVisible(true);
            }
        }
    }

    /**
     * Null queries and empty or null responses are not stored; the map is locked here and in
     * getCachedResult.
     */
    private void cacheSearchResult(SearchQuery sq, String result) {
        if (sq == null || result == null || result.isEmpty()) {
            return;
        }
        synchronized (searchCache) {
            searchCache.put(sq, result);
        }
    }

    /**
     * Sends an element browse request for the query and handles the response in a callback.
     */
    private void performSearch(final SearchQuery sq, final String barcodeText) {
        try {
            Project searchProject = null;
            // A query naming a project is run against that project from the app configuration;
            // otherwise the client settings are used.
            if (sq != null && sq.projectID != null && app.getAppConfig() != null) {
                searchProject = app.getAppConfig().findObjectByName(sq.projectID, null, sq.IServerName, sq.serverBaseUrl);
            } else {
                searchProject = app.getClientSettings();
            }
            RequestHelper.browseElements(app, searchProject, sq, blockBegin, blockCount, new SubmitTransactions.ResponseListener() {
                @Override
                public void returnResponse(String message, boolean success) {
                    try {
                        if (success) {
                            // A successful response is cached before it is checked, so a response
                            // with no matches is also reused for the same query.
                            cacheSearchResult(sq, message);
                            JSONObject result = new JSONObject(message);
                            int totalSize = result.optInt("totalSize", 0);
                            // A total size of 0 or less, or a missing totalSize, counts as a
                            // failed verification.
                            if (totalSize <= 0) {
                                showError(getString(StringResourceIds.BARCODE_VERIFICATION_ERROR_MESSAGE), true);
                            } else {
                                addMatchedElements(sq, message);
                            }
                        } else { // failed
                            // On failure the response text is parsed for its "message" field; if
                            // parsing fails, the catch below shows the exception message instead.
                            showError(new JSONObject(message).optString("message"), true);
                        }
                    } catch (Exception e) {
                        showError(e.getMessage(), true);
                    }
                }

                @Override
                public void reportProgress(int messageID) {

                }
            });
        } catch (InfrastructureException e) {
            // A failure to start the request is shown as a counted error, which also clears
            // handling.
            showError(e.getMessage(), true);
        }
    }

    /**
     * Failures are counted only in camera mode. A counted failure in keyboard mode resets the
     * count to zero. On the third consecutive counted camera failure a dialog replaces the banner,
     * and handling is cleared only when the dialog is closed, by a button or by Back.
     */
    private void showError(String errorMessage, boolean shouldCountErrorTimes) {
        boolean isEditModeShown = isEditModeShown();
        if (shouldCountErrorTimes) {
            if (isEditModeShown) {
                ++failCount;
            } else {
                failCount = 0;
            }
        }

        // Scanning is allowed again and progress removed before either the dialog or the banner
        // appears.
        setLoading(true);
        // Only a counted failure in camera mode raises failCount, so the dialog appears only
        // there.
        if (failCount == 3) {
            dialog = new AlertDialog.Builder(DossierBarcodeCaptureActivity.this).create();
            dialog.setTitle(getResources().getString(StringResourceIds.FAIL_TO_VERIFY_BARCODE));
            dialog.setMessage(getResources().getString(StringResourceIds.FAIL_MORE_THAN_THREE_TIMES));

            // The negative button returns to camera scanning, switching modes from keyboard entry
            // if needed.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(StringResourceIds.SCAN_AGAIN_IN_CAPITAL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (!isEditModeShown()) {
                                toggleInputMode();
                            } else {
                                showViewfinder();
                            }
                            setHandling(false);
                        }
                    });
            // The positive button switches to keyboard entry when the camera is active.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(StringResourceIds.INPUT_IN_CAPITAL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (isEditModeShown()) {
                                toggleInputMode();
                            }
                            setHandling(false);
                        }
                    });
            // Back closes the dialog and restores the viewfinder without changing modes.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        DossierBarcodeCaptureActivity.this.dialog.dismiss();
                        showViewfinder();
                        setHandling(false);
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
            // The count restarts after the dialog, and the hidden viewfinder keeps scanning
            // disabled until the dialog is closed.
            failCount = 0;
            hideViewfinder();
        } else {
            // Below three failures only a banner is shown; in camera mode the tap-to-retry message
            // also pauses scanning until it is tapped.
            BannerUtils.showErrorBanner(this, getBarcodeViewLayout(), getControlBarHeight(), errorMessage, null);
            if (isEditModeShown) {
                showCenterInfo(getString(StringResourceIds.TAP_TO_RETRY),
                        getResources().getColor(ColorRes.barcode_tap_to_retry_text_color));
            }
            setHandling(false);
        }
    }

    private String getCachedResult(SearchQuery sq) {
        synchronized (searchCache) {
            // containsKey and get run under the same lock, so another locked access to the map
            // cannot change it between the two calls.
            return searchCache.containsKey(sq) ? searchCache.get(sq) : null;
        }
    }

    /**
     * Covers the scan area with a message and disables scanning; tapping the message container,
     * handled in onClick, hides it and restores the viewfinder.
     */
    private void showCenterInfo(String message, int color) {
        findViewById(ViewIds.dossier_barcode_center_info_container).setVisibility(View.VISIBLE);
        TextView messageView = (TextView) findViewById(ViewIds.message_text);
        messageView.setText(message);
        messageView.setTextColor(color);
        adjustCenterInfoMargins();
        // The scan view inside the viewfinder is hidden while the viewfinder itself stays visible,
        // so showViewfinder has to turn the scan view back on.
        viewfinder.setScanViewVisible(false);
        setScanEnabled(false);
    }
}
