/*
 * Runs a camera barcode scanner screen with torch, sound, typed-entry and keypad-entry controls,
 * and returns scanned values to the caller. Intent extras choose between single-shot mode, where
 * the first accepted code ends the activity, and continuous mode, where codes collect in
 * selectedBarcodes until Done returns them as a JSON array. In continuous mode with a search
 * query, each code is looked up through a server browse request, with per-query caching, and
 * matching elements are added instead of raw codes. The dialogOpen and decodeEnabled flags pause
 * camera decoding while an input dialog is open or a lookup is in flight. Toasts raised while
 * paused are deferred and shown again from onResume.
 */
package com.ralrerix.android.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.document.ModelFactory;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.controller.PagedItems;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.transaction.BarcodeNumberView;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeCaptureActivity extends CaptureActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {
    /**
     * Request code checked in onActivityResult; a child result with this code and RESULT_OK ends
     * this activity with the returned barcode.
     */
    public static int   REQUEST_CODE_BARCODE = 0x65;
    /**
     * Kept as fields so onPause can unregister the same listener that surfaceCreated registered.
     */
    protected       SensorManager        sensorManager;
    protected       SensorEventListener  orientationListener;
    private         ViewfinderView       viewfinderView;
    private         boolean              flashOn     = false;
    private         InputMode            mode        = InputMode.SCAN_MODE;
    private         BarcodeNumberView    numberView;
    private         ImageButton          flashlightButton;
    private         ImageButton          soundButton;
    private         ImageButton          keyboardButton;
    private         ImageButton          scannerButton;
    private         ImageButton          keypadButton;
    private         ImageButton          scannedListButton;
    private         TextView             cancelTextView;
    private         TextView             doneTextView;
    private         TextView             titleTextView;
    /**
     * Element models built from the "matchelements" extra; shouldAddElement compares looked-up
     * elements against them with equals.
     */
    private         List<Element2>       matchElements;
    /**
     * Plain strings from the "transMatchElements" extra; matchesElement compares raw single-shot
     * codes against them.
     */
    private         JSONArray            transMatchElements;
    private         boolean              willMatch = false;
    private         boolean              continuousScan = false;
    private         Dialog               scannedListDialog;
    private         Dialog               keyboardDialog;
    private         Dialog               keypadDialog;
    /**
     * Paging window passed unchanged to every server browse request.
     */
    private         int                  blockBegin          = 0;
    private         int                  blockCount          = 0;
    private         PagedItems.SearchQuery searchCriteria;
    /**
     * Mirrors selectedBarcodes.size() after each updateScannedCount call; finishWithResults uses
     * it to decide between finishing with and without a result.
     */
    private         int                 scannedCount;
    /**
     * Working copy shown in the scanned-list dialog; edits to it reach selectedBarcodes only when
     * that dialog's Done is pressed.
     */
    private         ArrayList<String>   scannedList         = new ArrayList<String>();
    private         ArrayList<String>   selectedBarcodes    = new ArrayList<String>();
    /**
     * Cache of raw server responses keyed by SearchQuery, so HashMap lookup relies on that type's
     * equals and hashCode; guarded by synchronizing on the map because responses arrive through a
     * callback.
     */
    private         Map<PagedItems.SearchQuery, String> searchResults = new HashMap<PagedItems.SearchQuery, String>();
    private         MstrApplication      app;
    /**
     * Cleared while a barcode lookup is running and set again when its results or its error have
     * been handled, so the camera does not start a second lookup meanwhile.
     */
    protected       boolean             decodeEnabled       = true;
    private         boolean             dialogOpen          = false;
    private         SafeToast           toast;
    /**
     * Set by onPause and cleared by onResume; showToast reads it to decide whether to show a toast
     * now or defer it.
     */
    private         Boolean             paused              = false;
    /**
     * Marks a toast created while paused that onResume must still show; despite the name it tracks
     * a toast, not a sound.
     */
    private         boolean             beepPending         = false;
    /**
     * Upper bound on collected codes; the default of Integer.MAX_VALUE means no limit, and 1 means
     * each new code replaces the previous one.
     */
    private         int                 maxAnswerCount      = Integer.MAX_VALUE;

    /**
     * Cancels the visible toast, if any, and drops the reference so onResume will not show it
     * again.
     */
    private void dismissToast() {
        if(toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * With nothing collected the activity just finishes with no result set; otherwise every
     * selected code, which may be a raw value or an element's JSON string, goes into one JSON
     * array string.
     */
    private void finishWithResults() {
        if(scannedCount == 0) {
            finish();
        } else {
            JSONArray resultArray = new JSONArray();

            for(int i = 0; i < selectedBarcodes.size(); i++) {
                resultArray.put(selectedBarcodes.get(i));
            }

            finishWithSuccess(resultArray.toString());
        }
    }

    private boolean isWillMatch() {
        return willMatch;
    }

    private boolean hasSearchCriteria() {
        return searchCriteria != null;
    }

    private boolean isContinuousScan() {
        return continuousScan;
    }

    /**
     * Fits the scanned-list dialog to the screen minus a margin on each side; for example, a 1080
     * px wide display with a 40 px left margin gives a 1000 px wide dialog.
     */
    private void sizeScannedListDialog() {
        WindowManager.LayoutParams params = scannedListDialog.getWindow().getAttributes();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        // FLAG_LAYOUT_IN_SCREEN lets the dialog window be laid out against the whole screen, which
        // the full-screen subtraction below depends on.
        scannedListDialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        params.width = width-getResources().getDimensionPixelSize(DimenRes.barcode_list_dialog_marginleft) * 2;
        params.height = height-getResources().getDimensionPixelSize(DimenRes.barcode_list_dialog_margintop) * 2;

        scannedListDialog.getWindow().setAttributes(params);
    }

    /**
     * Picks the control bar height for the current orientation; other orientation values leave the
     * height as it was.
     */
    private void updateControlBarHeight() {
        RelativeLayout controlBar = (RelativeLayout)findViewById(ViewIds.control_bar);
        ViewGroup.LayoutParams params = controlBar.getLayoutParams();

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.height = getResources().getDimensionPixelSize(DimenRes.barcode_controlbar_height_landscape);
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            params.height = getResources().getDimensionPixelSize(DimenRes.barcode_controlbar_height_portrait);
        }
    }

    /**
     * Every control routes to the single onClick below, which tells them apart by identity.
     */
    private void setClickListeners() {
        flashlightButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        keypadButton.setOnClickListener(this);
        scannerButton.setOnClickListener(this);
        scannedListButton.setOnClickListener(this);
        cancelTextView.setOnClickListener(this);
        doneTextView.setOnClickListener(this);
    }

    /**
     * Used only in continuous mode to show the Done control and cart icon and start with an empty
     * selection.
     */
    private void resetScannedState() {
        doneTextView.setVisibility(View.VISIBLE);
        findViewById(ViewIds.seperator_doneleft).setVisibility(View.VISIBLE);
        findViewById(ViewIds.shoppingCar).setVisibility(View.VISIBLE);
        selectedBarcodes = new ArrayList<String>();
        scannedCount = 0;
    }

    /**
     * Re-derives the count from selectedBarcodes, then shows or hides the badge and enables or
     * dims the list button; a count of zero disables the button at 30% opacity.
     */
    private void updateScannedCount() {
        scannedCount = selectedBarcodes.size();

        if(scannedCount > 0) {
            numberView.setText(String.valueOf(scannedCount));
            numberView.setVisibility(View.VISIBLE);
            scannedListButton.setEnabled(true);
            scannedListButton.setAlpha(1.0f);

            // An open list dialog is refreshed in place so codes added while it is showing appear
            // without reopening it.
            if(scannedListDialog.isShowing()) {
                updateScannedListView();
            }
        } else {
            numberView.setVisibility(View.GONE);
            scannedListButton.setEnabled(false);
            scannedListButton.setAlpha(0.3f);
        }
    }

    /**
     * Appends only values the list does not already hold, so codes the user removed in the dialog
     * remain absent from scannedList unless they are still in selectedBarcodes.
     */
    private void updateScannedListView() {
        ListView lv = (ListView)scannedListDialog.findViewById(ViewIds.scanned_list_view);
        ArrayAdapter adapter = (ArrayAdapter)lv.getAdapter();

        for(String value : selectedBarcodes) {
            if(!scannedList.contains(value)) {
                scannedList.add(value);
                adapter.add(value);
            }
        }
    }

    private void updateCameraOrientation() {
        CameraManager.setCameraDisplayOrientation(this);
    }

    /**
     * The preview surface starts below the control bar, so the bar's current height is added to
     * the inherited margin; this reads zero before the bar has been laid out.
     */
    @Override
    public int getSurfaceMarginTop() {
        int h1 = super.getSurfaceMarginTop();
        int h2 = findViewById(ViewIds.control_bar).getHeight();
        return h1 + h2;
    }

    /**
     * Returns true only when the activity is finishing with this value; onEditorAction clears the
     * input field on false.
     */
    @Override
    protected boolean handleBarcode(String barcodeValue, boolean isTyped) {
        if(TextUtils.isEmpty(barcodeValue)) {
            return false;
        }

        boolean barcodeHandled = false;

        //here, isTyped will only be true if a user manually typed in the barcode
        if((isContinuousScan() && !isTyped)) {
            if(hasSearchCriteria()) {
                // Lookup may finish asynchronously; its results are added later through
                // addSearchResults.
                resolveBarcode(barcodeValue);
                return barcodeHandled;
            }

            addBarcode(barcodeValue, barcodeValue);

            return barcodeHandled;
        }

        // In single-shot mode with matching on, a code that is not in transMatchElements is
        // refused with a toast and the activity stays open.
        if(isWillMatch()) {
            if(matchesElement(barcodeValue)) {
                finishWithSuccess(barcodeValue);

                barcodeHandled = true;
            }
        } else {
            finishWithSuccess(barcodeValue);

            barcodeHandled = true;
        }

        return barcodeHandled;
    }

    /**
     * Drops decoded frames while a dialog is open or a lookup is pending, returning false without
     * passing them to the base class.
     */
    @Override
    public boolean handleDecode(com.google.zxing.Result rawResult, Bitmap barcode) {
        if(!dialogOpen && decodeEnabled) {
            return super.handleDecode(rawResult, barcode);
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_BARCODE && resultCode == RESULT_OK) {
            finishWithSuccess(data.getStringExtra("res_barcode"));
        }
    }

    /**
     * Handles every control; the keyboard, keypad and list buttons set dialogOpen before showing
     * their dialog so decoding stops while it is open.
     */
    @Override
    public void onClick(View v) {
        if(v == flashlightButton) {
            flashOn = !flashOn;
            CameraManager.get().toggleFlashLight(flashOn);

            if(flashOn) {
                flashlightButton.setColorFilter(getResources().getColor(ColorRes.color_primary_theme));
                flashlightButton.setImageDrawable(getResources().getDrawable(DrawableIds.mstr_barcode_flashlight_on));
            } else {
                flashlightButton.clearColorFilter();
                flashlightButton.setImageDrawable(getResources().getDrawable(DrawableIds.mstr_barcode_flashlight_off));
            }
        } else if(v == soundButton) {
            // Toggles the inherited playBeep flag and swaps the sound icon to match.
            playBeep = !playBeep;

            if(playBeep) {
                soundButton.setImageDrawable(getResources().getDrawable(DrawableIds.mstr_barcode_sound_on));
                soundButton.setColorFilter(getResources().getColor(ColorRes.color_primary_theme));
            } else {
                soundButton.setImageDrawable(getResources().getDrawable(DrawableIds.mstr_barcode_sound_off));
                soundButton.clearColorFilter();
            }
        } else if(v == keyboardButton) {
            dialogOpen = true;
            dismissToast();
            setMode(InputMode.KEYBOARD_MODE);
            keyboardDialog.show();
        } else if(v == keypadButton) {
            dialogOpen = true;
            dismissToast();
            setMode(InputMode.KEYPAD_MODE);
            keypadDialog.show();
        } else if(v == scannedListButton) {
            dialogOpen = true;
            dismissToast();
            setMode(InputMode.SCAN_MODE);
            // Refills the dialog's working copy from the current selection each time it opens,
            // discarding edits from a previous cancelled session.
            scannedList.clear();
            scannedList.addAll(selectedBarcodes);
            scannedListDialog.show();
        } else if(v == cancelTextView) {
            finish();
        } else if(v == doneTextView) {
            finishWithResults();
        }
    }

    /**
     * On rotation the control bar, list dialog size and camera display orientation are recomputed
     * for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateControlBarHeight();

        if(scannedListDialog.isShowing()) {
            sizeScannedListDialog();
        }

        sizeScannedListDialog();
        updateCameraOrientation();
    }

    /**
     * Order matters here: the layout and all views must exist before setClickListeners and
     * updateScanIcon, and createDialogs must run before updateScannedCount, which reads the list
     * dialog.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        app = MstrApplication.getInstance();
        hideMultiElementSelectionButtons();
        setContentView(LayoutRes.activity_barcode_capture);

        updateControlBarHeight();

        // The preview view is set to null here, before any of the view lookups below.
        CameraManager.get().setPreviewView(null);
        flashlightButton = (ImageButton)findViewById(ViewIds.lightBtn);
        soundButton = (ImageButton)findViewById(ViewIds.soundBtn);
        keyboardButton = (ImageButton)findViewById(ViewIds.keyboard_btn);
        scannerButton = (ImageButton)findViewById(ViewIds.scanner_btn);
        keypadButton = (ImageButton)findViewById(ViewIds.keypad_btn);
        scannedListButton = (ImageButton)findViewById(ViewIds.scannedlist_btn);
        cancelTextView = (TextView)findViewById(ViewIds.cancel_textView);
        doneTextView = (TextView)findViewById(ViewIds.done_textview);
        titleTextView = (TextView)findViewById(ViewIds.title_textView);
        numberView = (BarcodeNumberView)findViewById(ViewIds.number_view);
        updateScanIcon(mode);
        viewfinderView = (ViewfinderView)findViewById(ViewIds.viewfinder_view);

        setClickListeners();

        int orientation = getResources().getConfiguration().orientation;

        // Tells CameraManager whether the screen starts in portrait so the preview is set up for
        // the current orientation.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            CameraManager.SetOrientation(true);
        } else {
            CameraManager.SetOrientation(false);
        }

        Intent intent = getIntent();

        Bundle extra = intent.getExtras();

        // Without extras every option keeps its default: single-shot mode, no matching, no search
        // query and no answer limit.
        if(extra != null) {
            willMatch = extra.getBoolean("willmatch", false);
            continuousScan = extra.getBoolean("continuousscan", false);
            searchCriteria = (PagedItems.SearchQuery)extra.getSerializable("searchcriteria");
            blockBegin = extra.getInt("blockbegin", 0);
            blockCount = extra.getInt("blockcount", 0);
            maxAnswerCount = extra.getInt("maxAnswerCount", Integer.MAX_VALUE);
            // The extra key is read exactly as "tittle"; a missing key sets the title to null.
            String tittle = extra.getString("tittle", null);
            titleTextView.setText(tittle);
        }

        // Matching lists are parsed only when matching is requested; a malformed JSON string is
        // reported and any list items not yet parsed are skipped.
        if(isWillMatch()) {
            try {
                if(getIntent().hasExtra("transMatchElements")) {
                    String transMatchValues = getIntent().getExtras().getString("transMatchElements", "[]");
                    transMatchElements = new JSONArray(transMatchValues);
                }

                if(getIntent().hasExtra("matchelements")) {
                    String json = getIntent().getExtras().getString("matchelements", "[]");
                    JSONArray array = new JSONArray(json);
                    matchElements = new ArrayList<Element2>();

                    for(int i = 0; i < array.length(); i++) {
                        // Each array entry is itself a JSON object string that ModelFactory turns
                        // into an element model.
                        String value = array.optString(i);

                        if(value != null) {
                            matchElements.add(ModelFactory.getInstance().createGroupModel(new JSONObject(value)));
                        }
                    }
                }
            } catch (JSONException e) {
                reportError(e);
            }
        }

        createDialogs();

        if(isContinuousScan()) {
            resetScannedState();
            updateScannedCount();
        }

        PerformanceMonitor.getInstance().stop();
    }

    /**
     * Dismissing the dialogs before the base destruction keeps their windows from outliving the
     * activity.
     */
    @Override
    protected void onDestroy() {
        dismissDialog(scannedListDialog);
        dismissDialog(keyboardDialog);
        dismissDialog(keypadDialog);

        super.onDestroy();
    }

    /**
     * Submitting a non-empty keyboard or keypad field runs it through handleBarcode; false is
     * returned so the IME still does its default Done handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            if(v.getText().length() != 0) {
                boolean handled = handleBarcode(v.getText().toString(), false);

                if(!handled) {
                    v.setText("");
                }
            }
        }

        return false;
    }

    /**
     * Marks the activity paused before dismissing the toast, so any showToast call that follows is
     * deferred; the orientation sensor also stops delivering updates.
     */
    @Override
    protected void onPause() {
        paused = true;
        dismissToast();
        unregisterSensor();
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();

        // The sound icon is refreshed here because playBeep may have changed while the activity
        // was in the background.
        if(playBeep) {
            soundButton.setImageDrawable(getResources().getDrawable(DrawableIds.mstr_barcode_sound_on));
        } else {
            soundButton.setImageDrawable(getResources().getDrawable(DrawableIds.mstr_barcode_sound_off));
        }

        viewfinderView.invalidate();

        // Shows a toast that showToast created while paused; because onPause drops the toast
        // reference, only toasts made after that point reach here.
        if(beepPending && toast != null) {
            beepPending = false;
            toast.show();
        }
    }

    @Override
    protected void setResult(String value) {
        super.setResult(value);
    }

    /**
     * The camera orientation is set once the surface exists, and the orientation sensor then keeps
     * it current while the surface is live.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        CameraManager.setCameraDisplayOrientation(BarcodeCaptureActivity.this);
        registerSensor();
    }

    /**
     * Adds each element from the response's "items" array while the answer limit allows; for
     * example, with maxAnswerCount 3, two codes selected and two items, the first item is added
     * and the second triggers the limit message and stops the loop.
     */
    private void addSearchResults(PagedItems.SearchQuery query, String jsonString) {
        try {
            JSONArray array = JsonUtils.parseJson(jsonString).optJSONArray("items");

            if(array != null) {
                for(int i = 0; i < array.length(); i++) {
                    // A limit of 1 always admits the item, because addBarcode then replaces the
                    // single selection instead of appending.
                    if(maxAnswerCount == 1 || selectedBarcodes.size() < maxAnswerCount) {
                        Element2 element = ModelFactory.getInstance().createGroupModel(array.optJSONObject(i));

                        if(shouldAddElement(element)) {
                            // Extract name of the element
                            String name = element.getName();
                            JSONObject json = array.optJSONObject(i);

                            // Add barcode to list
                            addBarcode(name, json.toString());
                        }
                    } else {
                        PromptPanelManager.showMessage(BarcodeCaptureActivity.this, findViewById(ViewIds.content), toast, String.format(getString(StringResourceIds.CAN_ADD_SOME_AT_MOST), maxAnswerCount));
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            showErrorMessage(e.getMessage());
        }

        // Decoding is re-enabled on every path, including a parse failure, so scanning resumes
        // after each lookup.
        setDecodeEnabled(true);
    }

    /**
     * Writes the scanned value into the shared query, then returns a copy, so each lookup and
     * cache key carries its own pattern.
     */
    private PagedItems.SearchQuery buildSearchCriteria(String value) {
        searchCriteria.searchPattern = value;
        return new PagedItems.SearchQuery(searchCriteria);
    }

    /**
     * Duplicate check is exact string equality against the stored value, which is the raw code or
     * the element JSON string.
     */
    protected boolean isScanned(String value) {
        return selectedBarcodes.contains(value);
    }

    /**
     * An absent or empty match list lets every code through, with a toast saying so; a JSON read
     * failure reports the error and rejects the code.
     */
    protected boolean matchesElement(String description) {
        boolean matches = false;

        if(transMatchElements != null && transMatchElements.length() != 0) {
            for(int i = 0; i < transMatchElements.length(); i++) {
                try {
                    if(transMatchElements.getString(i).equals(description)) {
                        matches = true;
                        break;
                    }
                } catch (JSONException e) {
                    reportError(e);
                    return false;
                }
            }
        } else {
            showToast(getString(StringResourceIds.MATCHING_ELEMENTS_EMPTY));
            matches = true;
        }

        if(!matches) {
            showToast(getString(StringResourceIds.SEARCH_NO_MATCH));
        }

        return matches;
    }

    /**
     * Removes only from the dialog's working copy; selectedBarcodes changes only when the list
     * dialog's Done is pressed.
     */
    public void removeScanned(String barcode) {
        if(scannedList.contains(barcode)) {
            scannedList.remove(barcode);
        }
    }

    /**
     * Makes an input dialog full width and content height; cancelling it with back or an outside
     * tap reopens decoding and returns the controls to scan mode.
     */
    private void configureDialog(Dialog dialog) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogOpen = false;
                setMode(InputMode.SCAN_MODE);
            }
        });
    }

    /**
     * Highlights the keyboard or keypad button for the active mode, or neither in scan mode, and
     * then the scanner button through updateScanIcon.
     */
    private void setMode(InputMode mode) {
        this.mode = mode;

        keyboardButton.setImageDrawable(getResources().getDrawable(this.mode == InputMode.KEYBOARD_MODE ?
                DrawableIds.mstr_barcode_keyboard_on : DrawableIds.mstr_barcode_keyboard_off));
        keypadButton.setImageDrawable(getResources().getDrawable(this.mode == InputMode.KEYPAD_MODE ?
                DrawableIds.mstr_barcode_keypad_on : DrawableIds.mstr_barcode_keypad_off));
        keyboardButton.clearColorFilter();
        keypadButton.clearColorFilter();

        if(this.mode == InputMode.KEYBOARD_MODE) {
            keyboardButton.setColorFilter(getResources().getColor(ColorRes.color_primary_theme));
        } else if(this.mode == InputMode.KEYPAD_MODE) {
            keypadButton.setColorFilter(getResources().getColor(ColorRes.color_primary_theme));
        }

        updateScanIcon(mode);
    }

    private void setDecodeEnabled(boolean value) {
        decodeEnabled = value;
    }

    private void updateScanIcon(InputMode mode) {
        if(mode == InputMode.SCAN_MODE) {
            scannerButton.setColorFilter(getResources().getColor(ColorRes.color_primary_theme));
        } else {
            scannerButton.clearColorFilter();
        }
    }

    /**
     * Each new toast replaces the previous one; while paused it is kept and flagged for onResume
     * instead of shown, and nothing is shown once finishing.
     */
    private void showToast(String message) {
        if(isFinishing()) {
            return;
        }

        dismissToast();
        toast = SafeToast.makeText(this, message, Toast.LENGTH_SHORT);

        // While paused, the toast is shown later from onResume
        synchronized (paused) {
            if(!paused) {
                beepPending = false;
                toast.show();
            } else {
                beepPending = true;
            }
        }
    }

    /**
     * Shows the error and also re-enables decoding, so a failed lookup does not leave the scanner
     * stuck.
     */
    private void showErrorMessage(String error) {
        showToast(error);
        setDecodeEnabled(true);
    }

    /**
     * Null and empty responses are not cached; a valid response is cached even when its totalSize
     * is 0.
     */
    private void cacheSearchResult(PagedItems.SearchQuery query, String result) {
        if(query != null && result != null && !result.isEmpty()){
            synchronized (searchResults) {
                searchResults.put(query, result);
            }
        }
    }

    /**
     * Decides whether a looked-up element may be collected: null never, anything when matching is
     * off, and otherwise only an element equal to one in matchElements, with a toast when none is
     * equal.
     */
    protected boolean shouldAddElement(Element2 element) {
        boolean matches = false;

        if(element == null) {
            matches = false;
        } else if(!isWillMatch()) {
            matches = true;
        } else {
            if(matchElements != null) {
                for(Element2 candidate : matchElements) {
                    if(candidate.equals(element)) {
                        matches = true;
                        break;
                    }
                }

                if(!matches) {
                    showToast(getString(StringResourceIds.SEARCH_NO_MATCH));
                }
            } else {
                matches = true; //no match elements passed, let everything through
                showToast(getString(StringResourceIds.MATCHING_ELEMENTS_EMPTY));
            }
        }

        return matches;
    }

    /**
     * The name labels the toast while barcode is the stored value; a duplicate gives an "already
     * exists" message and leaves the selection unchanged.
     */
    protected void addBarcode(String name, String barcode) {
        String message;

        if(isScanned(barcode)) {
            message = String.format(getString(StringResourceIds.BARCODE_ALREADY_EXIST), name);
        } else {
            // With a limit of one, the earlier selection is cleared so the newest code replaces
            // it.
            if(maxAnswerCount == 1) {
                selectedBarcodes.clear();
            }
            selectedBarcodes.add(barcode);
            updateScannedCount();
            message = String.format(getString(StringResourceIds.BARCODE_ADD_SUCCESS), name);
        }

        showToast(message);
    }

    /**
     * Uses the client settings when the query has no project ID or no app config is loaded;
     * otherwise looks up the project by name and server.
     */
    private void searchServer(final PagedItems.SearchQuery query, final String value) {
        try {
            Project projectInfo = null;

            if(query == null || query.projectID == null || app.getAppConfig() == null) {
                projectInfo = app.getClientSettings();
            } else {
                projectInfo = app.getAppConfig().findObjectByName(query.projectID, null, query.IServerName, query.serverBaseUrl);
            }

            // The response arrives in the listener; every path through it either adds results or
            // calls showErrorMessage, which re-enables decoding.
            RequestHelper.browseElements(app, projectInfo, query, blockBegin, blockCount, new SubmitTransactions.ResponseListener() {
                @Override
                public void returnResponse(String response, boolean isValid) {
                    try {
                        if(isValid) {
                            cacheSearchResult(query, response);
                            JSONObject obj = new JSONObject(response);

                            // A valid response with no totalSize, or a totalSize of zero or less,
                            // is treated as an unresolved code.
                            if(obj.optInt("totalSize", 0) <= 0) {
                                showErrorMessage(getString(StringResourceIds.BARCODE_FAILED_RESOLVE));
                            } else {
                                addSearchResults(query, response);
                            }
                        } else {
                            // Invalid responses are expected to be JSON with a "message" field; if
                            // parsing throws, the catch below shows the exception message instead.
                            JSONObject errorJson = new JSONObject(response);
                            String error = errorJson.optString("message");
                            showErrorMessage(error);

                        }
                    } catch(Exception e) {
                        showErrorMessage(e.getMessage());
                    }
                }

                @Override
                public void reportProgress(int progress) {

                }
            });
        } catch (InfrastructureException e) {
            showErrorMessage(e.getMessage());
        }
    }

    private String getCachedResult(PagedItems.SearchQuery query) {
        String result = null;

        synchronized (searchResults) {
            if(searchResults.containsKey(query)) {
                result = searchResults.get(query);
            }
        }

        return result;
    }

    /**
     * Empty input returns without disabling decoding; otherwise decoding stays off until cached or
     * server results are processed.
     */
    private void resolveBarcode(final String value) {
        if(value == null || value.isEmpty()) {
            return;
        }

        setDecodeEnabled(false);

        PagedItems.SearchQuery query = buildSearchCriteria(value);
        String result = getCachedResult(query);

        // A cached response, even one with totalSize 0, is fed straight to addSearchResults
        // without contacting the server.
        if(result != null) {
            addSearchResults(query, result);
        } else {
            searchServer(query, value);
        }
    }

    /**
     * Builds all three dialogs once; the keyboard and keypad dialogs share one layout and differ
     * only in input type: capitalised text versus digits.
     */
    public void createDialogs() {
        keyboardDialog = new Dialog(this);
        keyboardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        keyboardDialog.setContentView(LayoutRes.barcode_keyboard_content);
        configureDialog(keyboardDialog);

        EditText et = (EditText)keyboardDialog.findViewById(ViewIds.barcode_keyboard_input);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        et.setOnEditorActionListener(this);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Once the field has focus the soft keyboard is kept visible for the whole
                    // dialog.
                    keyboardDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        keypadDialog = new Dialog(this);
        keypadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        keypadDialog.setContentView(LayoutRes.barcode_keyboard_content);
        configureDialog(keypadDialog);

        et = (EditText)keypadDialog.findViewById(ViewIds.barcode_keyboard_input);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setOnEditorActionListener(this);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    keypadDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        scannedListDialog = new Dialog(this);
        scannedListDialog.setContentView(LayoutRes.dialog_barcode_scannedlist);
        scannedListDialog.setTitle("Scanned List");

        TextView done = (TextView)scannedListDialog.findViewById(ViewIds.done_textview);
        ListView lv = (ListView) scannedListDialog.findViewById(ViewIds.scanned_list_view);
        TextView cancel = (TextView) scannedListDialog.findViewById(ViewIds.cancel_textview);

        // The adapter is built on scannedList; with a search query the list holds element JSON
        // strings rather than raw codes, and the adapter is told so.
        BarcodeListAdapter adapter = new BarcodeListAdapter(this, scannedList);
        adapter.setUseProjectNames(hasSearchCriteria());
        lv.setAdapter(adapter);

        // Done commits the working copy, so removals made in the dialog replace the selection and
        // the badge updates.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannedListDialog.dismiss();
                selectedBarcodes.clear();
                selectedBarcodes.addAll(scannedList);
                updateScannedCount();
                dialogOpen = false;
            }
        });

        // Cancel dismisses the dialog without touching selectedBarcodes.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannedListDialog.dismiss();
                dialogOpen = false;
            }
        });

        // Sizing happens on show because the dialog window's attributes are then in place.
        scannedListDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                sizeScannedListDialog();
            }
        });
    }

    private void dismissDialog(Dialog dialog) {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Which entry control is highlighted; only SCAN_MODE highlights the scanner button.
     */
    public enum InputMode {
        SCAN_MODE,
        KEYBOARD_MODE,
        KEYPAD_MODE,
    }

    protected void unregisterSensor() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this.orientationListener);
        }
    }

    /**
     * Registers a new listener on each call and updates the camera display orientation on every
     * orientation sensor event, at the normal delivery rate.
     */
    protected void registerSensor() {
        this.orientationListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                updateCameraOrientation();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        this.sensorManager.registerListener(
                this.orientationListener,
                this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);
    }
}
