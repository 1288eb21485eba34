/*
 * Controls one data-input field in a document: it sizes, lays out and styles the field and sends
 * value changes as manipulations. Types other than format kind 1 or type 1 show their value
 * through a delegate controller. That delegate is an IconButtonController or a TextController,
 * placed inside a TransactionContainer that getContentView creates. Layout, raw-value and refresh
 * calls do nothing until getContentView has created that container. Size comes from measuring a
 * text view of the node's value and is stored unscaled, with pixelBounds holding the scaled rect.
 * setValue keeps an override value and queues a DataChangeTransactionAction, and refreshWithParams
 * clears the override and resets the edited flag.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.document.FormatSettings;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.ValueNode;
import com.ralrerix.android.data.validation.DictionaryInfo;
import com.ralrerix.android.data.validation.dictionary.CheckDefinition;
import com.ralrerix.android.data.validation.dictionary.FieldDefinition;
import com.ralrerix.android.data.validation.dictionary.NumericDefinition;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.ui.controller.datainput.ControllerListener;
import com.ralrerix.android.ui.controller.datainput.DataInputHost;
import com.ralrerix.android.ui.controller.datainput.InputControl;
import com.ralrerix.android.ui.controller.datainput.InputControlUtils;
import com.ralrerix.android.ui.controller.datainput.InputHandler;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.manipulation.DataChangeTransactionAction;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.manipulation.SubmitTransactionAction;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.SizedTextView;
import com.ralrerix.android.ui.view.transaction.TransactionContainer;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataInputControl extends DrillLinkController implements DataInputHost, ControllerListener {

    /**
     * Pixel-size rect at the origin, assigned only by setSize.
     */
    private Rect pixelBounds;
    /**
     * Returned by getListener and getEditableController, and receives scroll offsets in onScroll.
     */
    private InputControl listener;
    private boolean active;
    /**
     * Set through onControllerChanged, and its onExit runs from notifyListener.
     */
    private InputHandler inputListener;
    /**
     * Text that applyTextAreaIcon reads to choose the empty or ellipsis icon and to truncate what
     * is shown.
     */
    private String lastText;
    /**
     * Computed by updateBorderFlag each time getContentView runs.
     */
    private boolean hasBorder;
    private TransactionContainer transactionView;
    /**
     * Stays null for format kind 1 or type 1 inputs, and every delegate call is guarded by a null
     * check.
     */
    private DrillLinkController delegate = null;
    /**
     * Takes priority over the node's value in getValue and getRawValue until refreshWithParams
     * clears it.
     */
    private String overrideValue = null;
    /**
     * Field initializers run after the superclass constructor, so node is already set here. A
     * null value starts out counted as edited.
     */
    private boolean changed = ((ValueNode) node).isNull();
    /**
     * Its type number selects the tracking label, the delegate choice and the text-area icon
     * handling.
     */
    private FieldDefinition dataInputDef;
    /**
     * Taken from dicInfo.isScientific and returned by isModified.
     */
    private boolean required;
    /**
     * Taken from dicInfo.getLanguageCode and passed as the first argument of each
     * DataChangeTransactionAction.
     */
    private String  actionKey;

    DataInputControl(Commander command, BaseNode crate, ViewController parent, DictionaryInfo dicInfo) {
        super(command, crate, parent);
        this.dataInputDef = dicInfo.getRootNode();
        this.required = dicInfo.isScientific();
        this.actionKey = dicInfo.getLanguageCode();

        // Controls other than these two show their value through a delegate controller
        if ((InputControlUtils.getFormatKind(this.dataInputDef) != 1)
                && (this.dataInputDef.getType() != 1))
        {
            // A positive display style in the node's FormatSettings selects the icon button
            // controller, and anything else gets a text controller.
            if (DataInputControl.this.hasOptions(crate)) {
                this.delegate = new IconButtonController(command, crate, parent);
            } else {
                this.delegate = new TextController(command, crate, parent);
            }
        }

        // Has to run after dataInputDef is assigned, because it switches on that definition's
        // type.
        reportInputType();

        DossierFragment df = command.getDossierFragment();
        // The fragment is flagged only when the commander has one.
        if (df != null) {
        	df.setHasDataInputControls(true);
        }
    }

    private void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // width and height are kept unscaled, and pixelBounds holds the pixel size. Example: width 100
        // at ratio 1.5 gives a 150-pixel-wide rect.
        this.pixelBounds = new Rect(0, 0, (int) (this.width * getScaleRatio()),
                (int) (this.height * getScaleRatio()));
    }

    private void reportInputType() {

        if (getCommander() != null) {
        	// An exact match means this input type was already tracked for this layout and node
        	// key, so it is not tracked again.
        	if (getCommander().hasExactMatch(node.getLayoutKey(), node.getKey(), "Transaction", null, "DIC")){
        		// this input is tracked and returned true, no more tracking need
        		return;
        	}

            String representationDesc = "none";
            long   status = 1;

            // Types missing from this switch are tracked with the label "none".
            switch (this.dataInputDef.getType()) {
                case 1:	//freeForm
                    representationDesc = "DIC-Text Field";
                    break;

                case 2:   //switch
                    representationDesc = "DIC-Switch";
                    break;

                case 3: //list
                    // Type 3 is read as a NumericDefinition: a display width of 0 is reported as a
                    // pull-down list, and any other width as a radio button list.
                    if (((NumericDefinition)(this.dataInputDef)).getDisplayWidth() == 0) {
                        representationDesc = "DIC-Pull Down List";
                    } else {
                        representationDesc = "DIC-Radio Button List";
                    }
                    break;

                case 12:  //Stepper
                    representationDesc = "DIC-Stepper";
                    break;

                case 4:   //Slider
                    representationDesc = "DIC-Slider";
                    break;

                case 5: //Calendar
                    representationDesc = "DIC-Calendar";
                    break;

                case 6:
                    representationDesc = "DIC-Time Picker";
                    break;

                case 7: //checkBox
                    representationDesc = "DIC-Toggle";
                    break;

                case 8: //textArea
                    representationDesc = "DIC-Text Area";
                    break;

                case 9: //signature capture
                    representationDesc = "DIC-Signature Capture";
                    break;

                case 14: //Likert Scale
                    representationDesc = "DIC-Likert Scale";
                    break;

                case 10: //star rating
                    representationDesc = "DIC-Star Rating";
                    break;

                case 13: //barcoder
                    representationDesc = "DIC-Barcoder";
                    break;

                default:
                    break;
            }

            Commander.trackEvent(this.node.getLayoutKey(), this.node.getKey(), "Transaction", null, representationDesc, status, false);
        }
    }

    /**
     * The flag is true when Border3DWeight is present or any of the left, top, right, bottom or
     * line styles is non-zero.
     */
    private void updateBorderFlag() {
        boolean hasBorderFlag = false;

        Geometry gridData = getGridData();
        int leftBorder = (int) gridData.getLongProperty("LeftStyle");
        int topBorder = (int) gridData.getLongProperty("TopStyle");
        int rightBorder = (int) gridData.getLongProperty("RightStyle");
        int bottomBorder = (int) gridData.getLongProperty("BottomStyle");
        int lineStyle = (int) gridData.getLongProperty("LineStyle");

        if (gridData.hasProperty("Border3DWeight")) {
            hasBorderFlag = true;
        } else if (leftBorder != 0) {
            hasBorderFlag = true;
        } else if (rightBorder != 0) {
            hasBorderFlag = true;
        } else if (topBorder != 0) {
            hasBorderFlag = true;
        } else if (bottomBorder != 0) {
            hasBorderFlag = true;
        } else if (lineStyle != 0) {
            hasBorderFlag = true;
        }

        hasBorder = hasBorderFlag;
    }

    private void resetView() {
        transactionView.refreshLayout();
    }

    @Override
    public void onHide() {
        // Measuring here runs only before the container exists. After that, applyLayout
        // recomputes the size on every layout.
        if (this.transactionView != null) {
            return;
        }

        final AppCompatActivity activity = this.pageHost.getActivity();
        final Geometry gridData = getGridData();
        final ValueNode valueNode = (ValueNode) node;

        TextView textView = new SizedTextView(activity);
        textView.setText(valueNode.getValue());
        StyleUtils.applyTextStyle(docView, gridData, textView);

        // labelParams is a static shared with TextController, so the margins set below overwrite
        // those of any earlier user.
        if (TextController.labelParams == null) {
            TextController.labelParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        TextController.labelParams.leftMargin = getMinWidthPixels();
        TextController.labelParams.topMargin = getMinHeightPixels();
        textView.setLayoutParams(TextController.labelParams);

        // A zero pixel dimension is measured UNSPECIFIED, so the text can take its natural size,
        // and a non-zero one is forced EXACTLY.
        textView.measure(View.MeasureSpec.makeMeasureSpec(getWidthPixels(), getWidthPixels() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getHeightPixels(), getHeightPixels() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        // Measured pixels are divided back to unscaled units; for example, 150 measured pixels at
        // ratio 1.5 give 100, and setSize turns that into a 150-pixel rect again.
        setSize(Math.round(textView.getMeasuredWidth() / docView.getScaleRatio()),
                Math.round(textView.getMeasuredHeight() / docView.getScaleRatio()));
    }

    @Override
    public void reloadSize() {
        // Size is reloaded first, so the layout pass and the icon below use the new dimensions,
        // and the input listener is told to exit at the end.
        super.reloadSize();
        applyLayout();
        if (delegate != null) {
            applyTextAreaIcon(delegate.getAnchorView());
        }
        notifyListener();
    }

    @Override
    public void applyLayout() {
        if (this.transactionView == null) {
            return;
        }

        // The container's vertical offset is saved here and restored after the new layout params
        // and the superclass layout are applied.
        float currentPostY = this.transactionView.getTranslationY();

        Geometry gridData = getGridData();
        // Width wraps the content, while height is fixed at the current pixel height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getHeightPixels());
        params.leftMargin = getMinWidthPixels();
        params.topMargin = getMinHeightPixels();
        transactionView.setLayoutParams(params);

        final ValueNode valueNode = (ValueNode) node;
        TextView textView = new SizedTextView(this.pageHost.getActivity());
        textView.setText(valueNode.getValue());
        StyleUtils.applyTextStyle(docView, gridData, textView);

        textView.measure(
                View.MeasureSpec.makeMeasureSpec(getWidthPixels(), getWidthPixels() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getHeightPixels(), getHeightPixels() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        setSize(Math.round(textView.getMeasuredWidth() / docView.getScaleRatio()),
                Math.round(textView.getMeasuredHeight() / docView.getScaleRatio()));

        // The delegate lays out before the superclass, and bounds are set only after setSize has
        // refreshed pixelBounds.
        if (this.delegate != null) {
            this.delegate.applyLayout();
        }
        super.applyLayout();

        this.transactionView.setTranslationY(currentPostY);
        // Receives the pixelBounds just refreshed by setSize.
        this.transactionView.onViewportChanged(getPixelBounds(), getScaleRatio());
        applyBackground();
    }

    public FieldDefinition getDataInputDef() {
        return this.dataInputDef;
    }

    public InputControl getListener() {
        return this.listener;
    }

    public Rect getPixelBounds() {
        return this.pixelBounds;
    }

    public Geometry getStyle() {
        return getGridData();
    }

    public int getVerticalAlignment() {
        return 0;
    }

    public boolean hasBorder() {
        return this.hasBorder;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public InputControl getEditableController() {
        return getListener();
    }

    @Override
    public void onEditorDismissed() {
        notifyListener();
    }

    public void notifyListener() {
        if (this.inputListener != null) {
            this.inputListener.onExit();
        }
    }

    public void applyBackground() {
        AppCompatActivity activity = this.pageHost.getActivity();
        // A transparent drawable replaces a missing style background, so the view never keeps an
        // older one.
        Drawable background = StyleUtils.buildBackground(getGridData(), activity);
        if (background == null) {
            background = new ColorDrawable(Color.TRANSPARENT);
        }

        ((View)getActionView()).setBackgroundDrawable(background);
    }

    @Override
    public void setRawValue(String text) {
        // Does nothing before the container exists, so the changed flag is not set either.
        if (this.transactionView == null) {
            return;
        }
        this.changed = true;

        // Only a text delegate shows the raw text, and other delegates just get the validation
        // refresh below.
        if (delegate instanceof TextController) {
            lastText = text;
            ((TextController) this.delegate).setText(text);
            applyTextAreaIcon(this.delegate.getAnchorView());
        }
        // Passing the current flag back in only rebuilds the validation view.
        setActive(this.active);
    }

    public void setListener(InputControl listener) {
        this.listener = listener;
    }

    @Override
    public Clearable getContentView() {
        // Each call builds a new container and replaces transactionView, and the delegate's
        // content view is re-added to it.
        updateBorderFlag();

        this.transactionView  = new TransactionContainer(this.pageHost.getActivity(), this);
        if (this.delegate != null) {
            // lastText must be set before applyTextAreaIcon reads it.
            lastText = ((ValueNode) node).getValue();
            Clearable container = delegate.getContentView();
            applyTextAreaIcon(container);

            ((View)container).setOnTouchListener(this.transactionView);
            this.transactionView.addView((View)container);
        }

        // applyLayout returns early without a container, so it has to run after transactionView
        // is assigned.
        resetView();
        applyLayout();

        return this.transactionView;
    }

    @Override
    public Commander getCommander() {
        return this.pageHost;
    }

    @Override
    public int getDataType() {
        return this.dataInputDef.getDataType();
    }

    @Override
    public float getFontSize() {
        // 10 pt applies when the style has no Size property, and the result is converted to scaled
        // pixels.
        float fontSize = 10;
        Geometry gridData = getGridData();
        if (gridData.hasProperty("Size")) {
            fontSize = StyleUtils.readPixelProperty(docView.getContext(), gridData, "Size");
        }

        return StyleUtils.ptToPxScaled(fontSize, docView);
    }

    @Override
    public String getFormatString() {
        return ((ValueNode)this.node).getFormatString();
    }

    @Override
    public int getHorizontalAlignment() {
        Geometry gridData = getGridData();
        // Format value 1 maps to 2 and 2 maps to 1, so in getBoundsAt format 1 right-aligns and
        // format 2 centers; 0 and unknown values left-align.
        switch ((int) gridData.getLongProperty("Horizontal")) {
            case 0:
            default:
                return 0;
            case 1:
                return 2;
            case 2:
                return 1;
        }
    }

    @Override
    public String getPlaceholder() {
        // Assumes the node's bounds are FormatSettings.
        return ((FormatSettings) node.getBounds()).getTooltip();
    }

    @Override
    public String getRawValue() {
        return this.overrideValue != null ? this.overrideValue : ((ValueNode)this.node).getRawValue();
    }

    @Override
    public float getScaleRatio() {
        ViewController density = docView;
        return density.getScaleRatio();
    }

    @Override
    public String getValue() {
        return this.overrideValue != null ? this.overrideValue : ((ValueNode)this.node).getValue();
    }

    @Override
    public Clearable getActionView() {
        return this.transactionView;
    }

    @Override
    protected Geometry getGridData() {
        Geometry result;
        if (node.getBounds() instanceof FormatSettings) {
            FormatSettings formats = ((FormatSettings) node.getBounds());
            // When thresholds exist, the format is picked by the node's conditional-formatting
            // category instead of the base format.
            result = formats.hasThresholds() ? formats.getThresholdFormat(((ValueNode) node).getCfCategory()) : formats.getFormat();
        } else {
            result = node.getBounds().getFormat();
        }

        return result;
    }

    @Override
    public boolean isEditing() {
        // True once a raw value is set, or from the start when the node value is null, until a
        // refresh that is not mode 16.
        return changed;
    }

    @Override
    public Clearable getAnchorView() {
        return this.transactionView;
    }

    @Override
    public void setParentLayout(ItemGroup groupView) {
        super.setParentLayout(groupView);
        if (this.delegate != null) {
            this.delegate.setParentLayout(groupView);
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        applyLayout();
    }

    private boolean hasOptions(BaseNode crate) {
        // Bounds that are not FormatSettings carry no display style.
        if (!(node.getBounds() instanceof FormatSettings)) {
            return false;
        }
        FormatSettings formats = ((FormatSettings) node.getBounds());
        return formats.getDisplayStyle() > 0;
    }

    @Override
    public void setValue(String val) {
        // The override shows at once through getValue, while the change is queued as a
        // manipulation.
        this.overrideValue = val;

        // The node index is sent as the widget id.
        FieldValuePayload fvp = new FieldValuePayload(this.node.getKey(), this.node.getWid(), this.dataInputDef.getDataType(), val);
        ArrayList<JSONObject> items = new ArrayList<JSONObject>();
        items.add(fvp.toJson());
        DataChangeTransactionAction m = new DataChangeTransactionAction(this.actionKey, items, false, "", -1, null, this.docView, null);
        getCommander().addManipulation(m);
    }

    @Override
    public void refreshWithParams(HashMap<String, Object> dict) {
        super.refreshWithParams(dict);

        int modeValue = 0;
        if (dict != null) {
            // A missing ACTION_TYPE_KEY counts as 0, and a SubmitTransactionAction found in the
            // params replaces that value with its own action type.
            Object modeObj = dict.get("ACTION_TYPE_KEY");
            modeValue = modeObj == null ? 0: (Integer)modeObj;

            SubmitTransactionAction action =
                    Manipulation.getManipulation(dict, SubmitTransactionAction.class);
            if (action != null) {
                modeValue = action.getActionType();
            }
        }

        // The mode is read even without a container, but the reset below needs the container.
        if (this.transactionView == null) {
            return;
        }

        this.overrideValue = null;
        // Mode 16 keeps the edited flag, and every other mode marks the value unedited.
        if (modeValue != 16) {
            this.changed = false;
        }
        resetView();
        applyLayout();

        ValueNode input = (ValueNode) this.node;
        if (delegate instanceof TextController) {
            // lastText is synced to the node value before applyTextAreaIcon reads it.
            lastText = input.getValue();
            ((TextController)delegate).setText(input.getValue());
            applyTextAreaIcon(this.delegate.getAnchorView());
        }
    }

    @Override
    public Rect getBoundsFor(InputControl control) {
        // A new rect at the origin with pixelBounds's size, so callers can change it without affecting
        // pixelBounds.
        return new Rect(0, 0, this.pixelBounds.width(), this.pixelBounds.height());
    }

    @Override
    public void clearValue() {
        if (this.transactionView != null) {
            // Before getContentView runs there is no container, and the call does nothing.
            this.transactionView.updateScaleView();
        }
    }

    @Override
    public void onScroll(float dx, float dy) {
        if (this.transactionView != null) {
            // Offsets go to the input control only when both the container and the listener exist.
            if (getListener() != null) getListener().setLocation(dx, dy);
        }
    }

    /**
     * Acts only on a SizedTextView for type 8 whose CheckDefinition has isShowInputWhenChecked
     * set; an empty lastText gets the empty icon, and any other text gets the ellipsis icon.
     */
    private void applyTextAreaIcon(Clearable actionView) {
        if (!(actionView instanceof SizedTextView)) {
            return;
        }

        if (this.dataInputDef.getType() == 8) {
            TextView textView = (TextView) actionView;
            CheckDefinition definition = (CheckDefinition) this.dataInputDef;
            if (definition.isShowInputWhenChecked()) {
                Drawable clip;
                String  value = lastText;

                if (value.isEmpty()) {
                    clip = pageHost.getActivity().getResources().getDrawable(DrawableIds.mstr_txn_text_area_empty_icon);
                } else {
                    clip = pageHost.getActivity().getResources().getDrawable(DrawableIds.mstr_txn_text_area_ellipsis_icon);
                }

                ViewController density = docView;
                // Ten unscaled units of padding between text and icon, for example 15 pixels at
                // ratio 1.5.
                int textMargin = Math.round(10 * density.getScaleRatio());
                textView.setCompoundDrawablePadding(textMargin);

                // The icon is rescaled by the document ratio, so a 20-pixel intrinsic width at 1.5
                // becomes 30 pixels, and then it is placed to the right of the text.
                int width = Math.round(clip.getIntrinsicWidth() * density.getScaleRatio());
                int height = Math.round(clip.getIntrinsicHeight() * density.getScaleRatio());
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(((BitmapDrawable)clip).getBitmap(), width, height, true);
                clip = new BitmapDrawable(density.getContext().getResources(), scaleBitmap);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, clip, null);

                // With isShowPassword, text longer than the definition's precision is cut to that
                // many characters, and without it the shown text is cleared.
                if (definition.isShowPassword()) {
                    int maxLength = definition.getPrecision();
                    if (value.length() > maxLength) {
                        textView.setText(value.substring(0, maxLength));
                    }
                } else {
                    textView.setText("");
                }
            }
        }
    }

    @Override
    public boolean isModified() {
        return this.required;
    }

    @Override
    public Rect getBoundsAt(int width, int height) {
        // Places a width×height box inside the control's pixel size by its alignment; for example,
        // bounds 150 wide, width 50 and centered alignment give left 50.
        Rect bounds = this.getBoundsFor(null);
        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();

        int left = 0;
        switch (this.getHorizontalAlignment()) {
            case 0:
            default:
                left = 0;
                break;

            case 1:
                left = (boundsWidth - width) / 2;
                break;

            case 2:
                left = boundsWidth - width;
                break;
        }

        int top = 0;
        // getVerticalAlignment returns 0, so top is 0 here.
        switch (this.getVerticalAlignment()) {
            case 0: //TOP:
                top = 0;
                break;

            case 1: //CENTER_VERTICAL:
                top = (boundsHeight - height) / 2;
                break;

            case 2: //BOTTOM:
                top = boundsHeight - height;
                break;
        }

        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public void onControllerChanged(InputHandler listener) {
        this.inputListener = listener;
    }

    @Override
    public JSONArray getJsonData(String controlKey) {
        return ((ValueNode) this.node).getDataset();
    }

    /**
     * Stores the flag and, when the container exists, removes and rebuilds its validation view.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (this.transactionView != null) {
            this.transactionView.removeValidationView();
            this.transactionView.updateValidationView();
        }
    }

    @Override
    public void attachController(InputControl component) {}

    @Override
    public void detachController(InputControl component) {}

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public int getDataInputControlRenderStyle() {
        return 0;
    }

    /**
     * Payload that gets sent when this field is updated.
     */
    public class FieldValuePayload {
        
        /**
         * The node key, sent as fieldKey.
         */
        protected String key;
        /**
         * The node index, sent as wid.
         */
        protected int widgetId;
        protected int dataType;
        protected String newValue;
        
        public FieldValuePayload(String key, int widgetId, int dataType, String value) {
            this.key = key;
            this.widgetId = widgetId;
            this.dataType = dataType;
            this.newValue = value;
        }
        
        /**
         * Builds the JSON with fieldKey, wid, dataType and newValue, and for input-only
         * definitions it also adds controlKey and an elementId.
         */
        public JSONObject toJson() {
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("fieldKey", this.key);
            props.put("wid", this.widgetId);
            props.put("dataType", this.dataType);
            props.put("newValue", this.newValue);

            // For input only fields, we need to add some additional properties.
            if (DataInputControl.this.dataInputDef != null &&
                    DataInputControl.this.dataInputDef.isInputOnly()) {
                // They need the control key and the element id (sent as elementId) of the new value
                props.put("controlKey", DataInputControl.this.dataInputDef.getKey());
                // The dataset is searched for the first entry whose "k" equals the new value, and
                // that entry's "eid" becomes elementId; when no entry matches, elementId is left
                // out.
                JSONArray values = DataInputControl.this.getJsonData(DataInputControl.this.dataInputDef.getKey());
                if (values != null) {
                    for (int i = 0; i < values.length(); i++) {
                        try {
                            JSONObject item = values.getJSONObject(i);
                            if (this.newValue.equals(item.opt("k"))) {
                                String elementId = item.optString("eid");
                                props.put("elementId", elementId);
                                break;
                            }
                        } catch (JSONException e) {
                            // A malformed entry is logged and skipped, and the search goes on with
                            // the next one.
                            MstrLog.ignoreThrowable(e);
                        }
                    }
                }
            }

            return new JSONObject(props);
        }
    }
}
