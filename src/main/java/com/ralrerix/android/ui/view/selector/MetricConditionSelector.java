/*
 * Lets the user pick a comparison operator for a metric from a drop-down and type one or two
 * operand values, then hands the result to the selector machinery. The function type (1 value, 2
 * rank, 3 percent) comes from reportModel, and the spinner position selectedFunctionIndex is
 * turned into an operator code through parallel code tables. That code then decides how many input
 * boxes show and which regular expression checks them. createContentView sets functionType and the
 * index before setupSpinner and updateInputFields read them. Pressing Done, or changing the
 * spinner choice, runs validateAndApply, which calls saveConditionValues to build a
 * "type;code;values" string for dispatchPopupAnchor.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.share.ColorUtils;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.adapter.StringListAdapter;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.toast.SafeToast;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * @description custom selector viewer for metric Condition selector
 */
public class MetricConditionSelector extends SelectorViewerBase
        implements TextView.OnEditorActionListener, View.OnFocusChangeListener, DropDownSpinner.SelectionListener {

    private DropDownSpinner functionSpinner;
    private EditText conditionInput;
    private EditText conditionInput2;
    private View bodyView;
    /**
     * Position in the spinner list; it indexes both the label arrays and the operator code tables,
     * so it must stay within the current table.
     */
    private int selectedFunctionIndex;
    /**
     * Type before the last spinner change, compared with functionType to decide whether a '%' must
     * be added or removed.
     */
    private int previousFunctionType;
    private int functionType;// 1 -- value, 2 -- rank, 3 -- percent.
    private int conditionNumber = 1;//0 -- no condition, 1 -- one condition, 2 -- two conditions
    /**
     * Set when the first box gains focus and cleared only after a successful apply, so
     * updateInputFields can give focus back to that box.
     */
    private boolean conditionOneFocused = false;
    private StringListAdapter spinnerAdapter;
    private boolean initialized = true;

    /**
     * When true, rank and percent conditions use the four-label list and displayOperatorCodes
     * instead of the longer rank and percent tables.
     */
    static boolean useDisplayValues = true;
    /**
     * Spinner index used when the model holds no function (a negative value).
     */
    private static int defaultConditionIndex = 3;

    /**
     * Accepts "0", "7" or "-12", but not "007" or "-0".
     */
    static String integerPattern = "((-?[1-9][0-9]*)|0)";
    /**
     * Adds an optional fraction to an integer, e.g. "3.50" or "-0.5".
     */
    static String decimalPattern = "((" + integerPattern + ")|(" + integerPattern + "\\.[0-9]+" + "))";
    /**
     * "99.5%" and "100" match, while "100.5" and "120%" do not.
     */
    static String percentRangePattern = "(((0|([1-9][0-9]{0,1}))(\\.[0-9]+){0,1})|100)%?"; //0 - 99.(9) plus 100
    /**
     * Any non-negative number with an optional '%', e.g. "250%"; used only to detect a value
     * already in percent form.
     */
    static String percentPattern = "((0|([1-9][0-9]*))(\\.[0-9]+)?)%?";
    static String listSeparator = ";";
    /**
     * Values joined by ';', e.g. "1;2;3"; the decimal and percent lists follow the same shape.
     */
    static String integerListPattern = integerPattern + "(" + listSeparator + integerPattern + ")*";
    static String decimalListPattern = decimalPattern + "(" + listSeparator + decimalPattern + ")*";
    static String percentListPattern = percentRangePattern + "(" + listSeparator + percentRangePattern + ")*";

    //operator codes in the same order as the value type options
    private static int[] valueTypeOperatorCodes =
            {6, 7, 8, 10, 9, 11, 17, 44, 22, 57, 54, 55};
    //previous rank operators
    private static int[] rankOperatorCodes =
            {15, 16, 4, 18, 20, 1, 13, 14, 22, 24};
    /**
     * Percent-type operator codes, searched after the rank table when display values are off.
     */
    private static int[] percentOperatorCodes =
            {7, 8, 5, 17, 19, 2, 3, 6, 21, 23};

    //operator codes used when display values are on
    private static int[] displayOperatorCodes =
            {1, 2, 1, 2};

    /**
     * Label caches, built on first use from string resources and reused afterwards.
     */
    String[] valueTypeOptions;
    String[] rankTypeOptions;

    /**
     * With display values on, rank and percent map straight from the model's condition type: type
     * 3 gives index 2, the "Highest %" label. Otherwise the code is looked up in the tables for
     * the current type, and the first match wins. An unknown code falls back to index 0.
     */
    private int getFunctionIndex(int enumValue) {
        if(enumValue < 0) {
            return defaultConditionIndex;
        } else {
            if (functionType == 1) {
                for (int i = 0; i < valueTypeOperatorCodes.length; i++) {
                    if (enumValue == valueTypeOperatorCodes[i]) {
                        return i;
                    }
                }
            } else if (functionType == 2 || functionType == 3) {
                if (useDisplayValues) {
                    return reportModel.getMetricConditionType() - 1;
                }

                for (int i = 0; i < rankOperatorCodes.length; i++) {
                    if (enumValue == rankOperatorCodes[i]) {
                        return i;
                    }
                }

                for (int i = 0; i < percentOperatorCodes.length; i++) {
                    if (enumValue == percentOperatorCodes[i]) {
                        return i;
                    }
                }
            }
            return 0;
        }
    }

    private boolean isIntegerInput(String str) {
        return matchesPattern(str, Pattern.compile(integerPattern));
    }

    /**
     * Without display values, the rank and percent labels are the inherited options minus their
     * last two entries, with "(%)" appended for percent. Any other type yields null.
     */
    private String[] getValueOrRankOptions(int type) {
        String[] tmpOptions;
        if(type == 1) {
            tmpOptions = getFunctionOptionsForValueType();
        } else if(type == 2 || type == 3) {
            if (useDisplayValues) {
                tmpOptions = getFunctionOptionsForRankType();
            } else {
                tmpOptions = new String[options.length - 2];
                for (int i = 0; i < options.length - 2; i++) {
                    tmpOptions[i] = options[i];
                    //append '%' for Rank Percent
                    if(type == 3) tmpOptions[i] += "(%)";
                }
            }
        } else {
            tmpOptions = null;
        }
        return tmpOptions;
    }

    private String[] getFunctionOptionsForRankType() {
        if (rankTypeOptions == null || rankTypeOptions.length < 1) {
            // The order Highest, Lowest, Highest %, Lowest % lines up with toConditionType and
            // with displayOperatorCodes {1, 2, 1, 2}.
            rankTypeOptions = new String[]{
                    context.getString(StringResourceIds.OPERATOR_HIGHEST),
                    context.getString(StringResourceIds.OPERATOR_LOWEST),
                    new StringBuilder(context.getString(StringResourceIds.OPERATOR_HIGHEST)).append(" %").toString(),
                    new StringBuilder(context.getString(StringResourceIds.OPERATOR_LOWEST)).append(" %").toString()
            };
        }

        return rankTypeOptions;
    }

    private String[] getFunctionOptionsForValueType() {
        if (valueTypeOptions == null || valueTypeOptions.length < 1) {
            // The order matches valueTypeOperatorCodes, so index 10 (is null) maps to 54 and index
            // 11 (is not null) to 55.
            valueTypeOptions = new String[]{context.getString(StringResourceIds.OPERATOR_EQUALS), context.getString(StringResourceIds.OPERATOR_NOT_EQUAL),
                    context.getString(StringResourceIds.OPERATOR_GREATER), context.getString(StringResourceIds.OPERATOR_GREATER_EQUAL),
                    context.getString(StringResourceIds.OPERATOR_LESS), context.getString(StringResourceIds.OPERATOR_LESS_EQUAL),
                    context.getString(StringResourceIds.OPERATOR_BETWEEN), context.getString(StringResourceIds.OPERATOR_NOT_BETWEEN),
                    context.getString(StringResourceIds.OPERATOR_IN), context.getString(StringResourceIds.OPERATOR_NOT_IN),
                    context.getString(StringResourceIds.OPERATOR_IS_NULL), context.getString(StringResourceIds.OPERATOR_IS_NOT_NULL)
            };
        }

        return valueTypeOptions;
    }

    private int getFunctionType() {
        int type = 0;
        // A positive type stored on the model takes precedence; otherwise the metric condition
        // type is mapped, with 0 giving value, 1 or 2 giving rank, 3 or 4 giving percent, and
        // anything else giving 0.
        if (reportModel.getFunctionType() > 0) {
            return reportModel.getFunctionType();
        }

        switch (reportModel.getMetricConditionType()) {
            case 0:
                type = 1;
                break;
            case 1:
            case 2:
                type = 2;
                break;
            case 3:
            case 4:
                type = 3;
                break;
            default:
                break;
        }

        return type;
    }

    public MetricConditionSelector(Context context, SelectorController controller) {
        super(context, controller);
        // Recomputes the box count from the current selection once the base constructor has run.
        conditionNumber = getConditionNumber();
    }

    private void hideKeyboard() {
        // The context must be an Activity, or this cast throws.
        Window window = ((Activity) context).getWindow();
        if (window != null) {
            final InputMethodManager inputManager = (InputMethodManager) ((Activity) context).getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (window.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(window.getCurrentFocus().getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        }

        conditionInput.clearFocus();
        conditionInput2.clearFocus();
    }

    private boolean isNoValueFunction() {
        boolean noValueFunction;
        if (functionType == 1) {
            int code = getFunctionEnumValue();
            // Only the value type has operators without an operand: codes 54 and 55.
            noValueFunction = (code == 54 || code == 55);
        } else {
            noValueFunction = false;
        }

        return noValueFunction;
    }

    private void setupSpinner() {
        functionSpinner.setSelectorDef(selectorDef);
        functionSpinner.createPopup();
        functionSpinner.setSelectorViewerInfo(this.getSelectorViewerController());
        functionSpinner.setSelections(Collections.singletonList(selectedFunctionIndex));
        functionSpinner.setOnItemClickListener(this);
        // Requires functionType and selectedFunctionIndex to be set already, since the first label
        // is read from the list for that type.
        String firstPick = getValueOrRankOptions(functionType)[selectedFunctionIndex];
        functionSpinner.setText(firstPick);

        StyleUtils.applyFormat(viewerController, selectorDef.getFormat(), functionSpinner, 0);
        functionSpinner.setSingleLine(true);
        functionSpinner.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        functionSpinner.setPadding((int) getResources()
                        .getDimension(DimenRes.dropdown_selector_body_left_padding), 0, 0,
                0);
        functionSpinner.setGravity(Gravity.CENTER_VERTICAL);
        functionSpinner.setOptions(getValueOrRankOptions(functionType));

        // The fill color is applied only when present and positive; the inner border uses the same
        // color passed through withAlpha with 0.8.
        if (selectorDef.getFormat().hasProperty("FillColor") && selectorDef.getFormat().getLongProperty("FillColor") > 0L) {
            int attributeColor = StyleUtils.readColor(this.context, selectorDef.getFormat(), "FillColor");
            functionSpinner.setSpinnerTextBackgroundColor(attributeColor);
            int innerBorderColor = ColorUtils.withAlpha(attributeColor, 0.8f);
            functionSpinner.setInnerStrokeColor(innerBorderColor);
        }

        if (selectorDef.getFormat().hasProperty("color")) {
            int arrowColor = StyleUtils.readColor(this.context, selectorDef.getFormat(), "color");
            functionSpinner.setSpinnerArrowColor(arrowColor);
        }

        // INVISIBLE keeps the placeholder's space in the layout while hiding it.
        bodyView.setVisibility(View.INVISIBLE);
    }

    /**
     * Despite its name, this can also add a '%'. When display values switch the type, it converts
     * the first box: "45%" becomes "45" on a change to rank, and "45" becomes "45%" on a change to
     * percent. The cursor then moves to the end. Values that fail the check are left unchanged.
     */
    private void stripPercentOnFocus() {
        //with display values on, when switching between rank and percent types,
        //remove or add '%' in the first input box
        if (reportModel.getMetricConditionType() == 0) {
            return;
        }

        if (useDisplayValues) {
            if (functionType != previousFunctionType) {
                String oldValue = conditionInput.getText().toString();
                String newValue = null;
                if (functionType == 2) {
                    if (isPercentFormat(oldValue)) {
                        newValue = oldValue.replace("%", "");
                    }
                } else if (functionType == 3) {
                    if (isDecimalInput(oldValue)) {
                        newValue = new StringBuilder(oldValue).append("%").toString();
                    }
                }

                if (!TextUtils.isEmpty(newValue)) {
                    conditionInput.setText(newValue);
                    conditionInput.setSelection(newValue.length());
                }
            }
        }
    }

    private void updateInputFields() {
        conditionInput.setVisibility(View.VISIBLE);
        conditionInput2.setVisibility(View.VISIBLE);

        //don't need any input box for isNull
        if (isNoValueFunction()) {
            // GONE frees the first box's space, while INVISIBLE keeps the second box's slot.
            conditionInput.setVisibility(View.GONE);
            conditionInput2.setVisibility(View.INVISIBLE);
        } else {
            if (needsSecondCondition(getFunctionEnumValue())) {
                //switching to two conditions from another state, clear box2
                if (conditionNumber != 2) {
                    conditionInput2.setText(null);
                    conditionInput2.setCompoundDrawables(null, null, null, null);
                }
                conditionInput.setInputType(InputType.TYPE_NULL);
                conditionInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                // The first box shows Next when a second value follows and Done otherwise, so the
                // keyboard action drives onEditorAction.
                conditionInput.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                conditionInput.setInputType(InputType.TYPE_NULL);
                conditionInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                conditionInput.setInputType(InputType.TYPE_CLASS_TEXT);
                conditionInput2.setVisibility(View.INVISIBLE);
            }

            if (conditionOneFocused) {
                conditionInput.requestFocus();
            }
        }

        // Runs last so the check above compares against the state before this update.
        conditionNumber = getConditionNumber();
    }

    /**
     * Returns null when neither box has focus; validateEditText treats null as valid.
     */
    private EditText getFocusedEditText() {
        EditText editText = null;
        if (conditionInput.isFocused()) {
            editText = conditionInput;
        } else if (conditionInput2.isFocused()) {
            editText = conditionInput2;
        }

        return editText;
    }

    /**
     * Picks a pattern from the type and operator code. Example: value type with code 22 or 57
     * takes "1.5;2", codes 54 and 55 accept anything, rank takes integers, and percent takes 0 to
     * 100 with an optional '%'. An unknown type rejects everything. With display values on, codes
     * are only 1 or 2, so single values are expected.
     */
    boolean isValidInput(String str) {
        int functionEnumValue = this.getFunctionEnumValue();
        boolean result;
        if (functionType == 1) {
            if (functionEnumValue == 22 || functionEnumValue == 57) {
                result = Pattern.compile(decimalListPattern).matcher(str).matches();
            } else if (functionEnumValue == 54 || functionEnumValue == 55) {
                result = true;
            } else {
                result = Pattern.compile(decimalPattern).matcher(str).matches();
            }
        } else if (functionType == 2) {
            if (functionEnumValue == 22 || functionEnumValue == 24 || functionEnumValue == 21 || functionEnumValue == 23) {
                result = Pattern.compile(integerListPattern).matcher(str).matches();
            } else {
                result = this.isIntegerInput(str);
            }
        } else if (functionType == 3) {
            if (functionEnumValue == 22 || functionEnumValue == 24 || functionEnumValue == 21 || functionEnumValue == 23) {
                result = Pattern.compile(percentListPattern).matcher(str).matches();
            } else {
                result = this.isPercentInput(str);
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    protected View createContentView() {
        String functionlabel;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout contentLayout = (LinearLayout) inflater.inflate(LayoutRes.metric_condition_selector_body, this, false);
        functionSpinner = (DropDownSpinner) contentLayout.findViewById(ViewIds.functionSelection);
        // Every edit rechecks whichever box has focus and toggles its error icon without applying
        // anything.
        TextWatcher onEditorTextChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EditText focusedEditText = getFocusedEditText();
                validateEditText(focusedEditText);
            }
        };
        conditionInput = (EditText) contentLayout.findViewById(ViewIds.condition);
        conditionInput.setOnEditorActionListener(this);
        // Only the first box reports focus changes, which feeds conditionOneFocused.
        conditionInput.setOnFocusChangeListener(this);
        conditionInput.addTextChangedListener(onEditorTextChange);
        conditionInput2 = (EditText) contentLayout.findViewById(ViewIds.condition2);
        conditionInput2.setOnEditorActionListener(this);
        conditionInput2.addTextChangedListener(onEditorTextChange);

        bodyView = contentLayout.findViewById(ViewIds.emptySpinner);

        functionType = getFunctionType();
        // Both types start equal, so no '%' conversion happens until the spinner changes the type.
        previousFunctionType = functionType;
        selectedFunctionIndex = getFunctionIndex(reportModel.getWhichFunction());
        boolean twoInputs = needsSecondCondition(selectedFunctionIndex);
        conditionNumber = getConditionNumber();
        // updateInputFields replaces this with TYPE_CLASS_TEXT unless the function takes no value.
        conditionInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);

        setupSpinner();
        updateInputFields();

        // Prefills the boxes from the stored range. With [10, 20] and percent type, the first box
        // shows "10%" and the second "20"; only the first value gets the '%'.
        if (reportModel.getWhichFunction() >= 0 && !isNoValueFunction()) {
            BigDecimal[] range = getRangesForMetricSelector();

            if (range != null) {
                int length = range.length;

                if (length >= 1) {
                    functionlabel = "";
                    functionlabel += range[0].toPlainString() + (functionType == 3 ? "%" : "");
                    conditionInput.setText(functionlabel);
                }

                if (length >= 2) {
                    functionlabel = "";
                    functionlabel += range[1].toPlainString();
                    conditionInput2.setText(functionlabel);
                }
            }
        }

        return contentLayout;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            // Done validates and applies without the background behavior, so the keyboard is
            // hidden and no error icons are set here.
            case EditorInfo.IME_ACTION_DONE:
                return validateAndApply(false);
            case EditorInfo.IME_ACTION_NEXT: {
                String operator1Text = conditionInput.getText().toString();
                // Next with an empty first box just closes the keyboard; otherwise focus moves to
                // the second box with the cursor at the end of its text.
                if (operator1Text == null || operator1Text.equals("")) {
                    hideKeyboard();
                } else {
                    int length = conditionInput2.getText().toString().length();
                    conditionInput2.requestFocus();
                    conditionInput2.setSelection(length);
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String tag = (String) v.getTag();
        //conditionOneFocused is set to false, when conditionOne loses focus
        if (tag != null && tag.equals("condition_one")) {
            // Focus loss is ignored; the flag is cleared in validateAndApply after a successful
            // apply.
            if (hasFocus) {
                conditionOneFocused = hasFocus;
            }
        }
    }

    private boolean isPercentInput(String str) {
        return matchesPattern(str, Pattern.compile(percentRangePattern));
    }

    private void saveConditionValues(boolean fromBackground) {
        String selectedFunc = functionType + ";";
        selectedFunc += getFunctionEnumValue() + ";";
        boolean isNull = false;
        if (isNoValueFunction()) {
            selectedFunc += "\u001e";
        } else {
            String operator1Text = conditionInput.getText().toString();
            if (operator1Text != null && !operator1Text.equals("")) {
                String[] values = operator1Text.split(listSeparator);
                for (String value : values) {
                    if ((functionType == 3) && !value.contains("%")) {
                        value = value + "%";
                    }
                    selectedFunc += value + "\u001e";
                }

                if (needsSecondCondition(getFunctionEnumValue())) {
                    String operator2Text = conditionInput2.getText().toString();
                    if (operator2Text != null && !operator2Text.equals("")) {
                        if ((functionType == 3) && !operator2Text.contains("%")) {
                            operator2Text += "%";
                        }
                        selectedFunc += operator2Text;
                    } else {
                        isNull = true;
                    }
                }
            } else {
                isNull = true;
            }
        }

        // On the spinner-change path the keyboard is left as it is.
        if (!fromBackground) {
            hideKeyboard();
        }

        if (!isNull) {
            dispatchPopupAnchor(selectorDef, selectedFunc, null);
        }
    }

    public static boolean isDecimalInput(String str) {
        return matchesPattern(str, Pattern.compile(decimalPattern));
    }

    public static boolean isPercentFormat(String str) {
        return Pattern.compile(percentPattern).matcher(str).matches();
    }

    /**
     * fromBackground is true when a spinner change triggers the call. It first converts the '%'
     * form, and afterwards error icons are set on the boxes. Validity depends on how many boxes
     * the operator needs: none needs nothing, one checks the first box, and two need both. A valid
     * state is saved and dispatched. An invalid one hides the keyboard and shows a toast only when
     * a non-empty box holds bad text, so empty boxes fail silently.
     */
    private boolean validateAndApply(boolean fromBackground) {
        boolean isValid1 = false;
        boolean isValid2 = false;
        boolean isEmpty1 = false;
        boolean isEmpty2 = false;
        if (fromBackground) {
            stripPercentOnFocus();
        }

        int currentConditionNumber = getConditionNumber();
        boolean isValid = false;
        switch (currentConditionNumber) {
            case 1:
                isValid1 = isValidInput(conditionInput.getText().toString());
                isEmpty1 = conditionInput.getText().toString().equals("");
                isValid = isValid1;
                // With one box, isValid2 stays true, so the second box never causes a toast or
                // icon.
                isValid2 = true;//don't care
                break;
            case 2:
                isValid1 = isValidInput(conditionInput.getText().toString());
                isValid2 = isValidInput(conditionInput2.getText().toString());
                isEmpty1 = conditionInput.getText().toString().equals("");
                isEmpty2 = conditionInput2.getText().toString().equals("");
                isValid = isValid1 && isValid2;
                break;
            case 0:
                //don't care the items
                isValid1 = true;
                isValid2 = true;
                isValid = true;
                break;
        }

        boolean result = false;
        if (isValid) {
            conditionOneFocused = false;
            saveConditionValues(fromBackground);
            result = true;
        } else {
            hideKeyboard();
            //show a message only when a non-empty box holds invalid input
            if ((!isValid1 && !isEmpty1) || (!isValid2 && !isEmpty2)) {
                SafeToast toast = SafeToast.makeText(context, StringResourceIds.QUALIFICATION_INVALID, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, (int) getResources().getDimension(DimenRes.metric_qualification_selector_distance_for_error_input_toast_above_bottom));
                toast.show();
            }
        }

        // Typing already updates icons through the text watcher; this refresh covers boxes whose
        // validity changed because the operator changed.
        if (fromBackground) {
            switch (currentConditionNumber) {
                case 1:
                    showErrorIcon(conditionInput, !isValid1 && !isEmpty1);
                    break;
                case 2:
                    showErrorIcon(conditionInput, !isValid1 && !isEmpty1);
                    showErrorIcon(conditionInput2, !isValid2 && !isEmpty2);
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    @Override
    public void resetOptions(HashMap<String, Object> mapOptions) {
        this.invalidate();
    }

    private boolean validateEditText(EditText editText) {
        if (editText == null) {
            return true;
        }
        String str = editText.getText().toString();
        boolean valid = isValidInput(str);
        boolean isEmpty = str.equals("");
        showErrorIcon(editText, !valid && !isEmpty);
        return valid;
    }

    private void showErrorIcon(EditText editText, boolean showed) {
        if (editText == null) {
            return;
        }
        Drawable errIconDrawable;
        if (showed) {
            errIconDrawable = getResources().getDrawable(DrawableIds.mstr_multimedia_error_icon);
        } else {
            errIconDrawable = null;
        }

        // Sets or clears only the right-hand drawable, sized at its intrinsic bounds.
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, errIconDrawable, null);
    }

    private static boolean matchesPattern(String str, Pattern pattern) {
        if (pattern == null) {
            return false;
        }
        return pattern.matcher(str).matches();
    }

    @Override
    public void onSelectionsChanged(List<Integer> selections) {
    }

    @Override
    public void onOptionSelected(int selectedFunctionIndex) {
        // Choosing the same entry again does nothing, and so does any choice while initialized is
        // false.
        if ((this.selectedFunctionIndex == selectedFunctionIndex) || !initialized) {
            return;
        }

        this.selectedFunctionIndex = selectedFunctionIndex;
        // With display values on, the spinner entry itself picks rank or percent, and the old type
        // is kept for the '%' conversion. A value-type condition keeps its type.
        if (useDisplayValues) {
            if (reportModel.getMetricConditionType() != 0) {
                previousFunctionType = functionType;
                functionType = toConditionType(this.selectedFunctionIndex);
            }
        }

        if (spinnerAdapter == null) {
            spinnerAdapter = functionSpinner.getAdapter();
        }

        // updateInputFields runs before validateAndApply so the box count and visibility match the
        // new operator before validating and saving.
        String functionName = getValueOrRankOptions(functionType)[this.selectedFunctionIndex];
        functionSpinner.setText(functionName);
        spinnerAdapter.setChoiceMode(this.selectedFunctionIndex);
        spinnerAdapter.notifyDataSetChanged();
        //refresh inactive state for two input boxes according to selected function: change input type
        updateInputFields();
        validateAndApply(true);
    }

    /**
     * Indexes 0 and 1 (Highest, Lowest) are rank; 2 and 3, the '%' labels, are percent.
     */
    private int toConditionType(int selectedFunctionIndex) {
        if (selectedFunctionIndex == 0 || selectedFunctionIndex == 1) {
            return 2; //rank
        } else {
            return 3;//percent
        }
    }

    /**
     * Returns 0 for operators without an operand, 2 for range operators, and 1 otherwise.
     */
    private int getConditionNumber() {
        int result = 0;
        int code = this.getFunctionEnumValue();
        if(isNoValueFunction()) {
            result = 0;// no condition needed
        } else {
            if (needsSecondCondition(code)) {
                result = 2;//need two conditions
            } else {
                result = 1;//only first condition is needed
            }
        }

        return result;
    }

    /**
     * Reads the code at selectedFunctionIndex from the table for the model's condition type. With
     * display values, index 2 ("Highest %") gives 1. An unknown condition type gives -2, which
     * matches no operator check.
     */
    private int getFunctionEnumValue() {
        int selection;
        switch (reportModel.getMetricConditionType()) {
            case 0:
                selection = valueTypeOperatorCodes[selectedFunctionIndex];
                break;
            case 1:
                selection = useDisplayValues ? displayOperatorCodes[selectedFunctionIndex] : rankOperatorCodes[selectedFunctionIndex];
                break;
            case 2:
                selection = useDisplayValues ? displayOperatorCodes[selectedFunctionIndex] : rankOperatorCodes[selectedFunctionIndex];
                break;
            case 3:
                selection = useDisplayValues ? displayOperatorCodes[selectedFunctionIndex] : percentOperatorCodes[selectedFunctionIndex];
                break;
            case 4:
                selection = useDisplayValues ? displayOperatorCodes[selectedFunctionIndex] : percentOperatorCodes[selectedFunctionIndex];
                break;
            default:
                selection = -2;
        }
        return selection;
    }

    /**
     * Value type treats 17 and 44 (the between and not-between positions) as two-value operators.
     * Rank and percent use 3, 6, 13 and 14, so the display codes 1 and 2 always need one box.
     */
    private boolean needsSecondCondition(int code) {
        boolean result = false;
        if (functionType == 1) {
            result = code == 17
                    || code == 39
                    || code == 44
                    || code == 19
                    || code == 20;
        } else if (functionType == 2 || functionType == 3) {
            result = code == 3
                    || code == 6 || code == 13
                    || code == 14;
        }

        return result;
    }

    @Override
    public void refreshViewer() {
        invalidate();
    }
}
