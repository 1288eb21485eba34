/*
 * Base for transaction text editors. It reads and writes a field through a TextInputDelegate,
 * validates typed text with the delegate's FieldValidator, and shows errors either inline as a
 * document overlay or as a view added below the editor. Subclasses supply the EditText and its
 * padding. commitInput chooses which string to validate, commitValue saves it, and the validator
 * callbacks toggle the error message and the red background. The initialized flag makes the first
 * validator callback after it is cleared a no-op, so filling the editor from code neither raises
 * nor clears errors.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.data.validation.FieldValidator;
import com.ralrerix.android.data.validation.ValidatorCallback;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.ControllerNode;
import com.ralrerix.android.ui.controller.DocumentViewerController;
import com.ralrerix.android.ui.controller.PanelStackController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.datainput.InputControl;
import com.ralrerix.android.ui.controller.datainput.InputControlUtils;
import com.ralrerix.android.ui.view.PanelViewerView;
import com.ralrerix.android.utils.DateReformatter;

public abstract class TransactionEditorBase extends BaseTransactionView implements ValidatorCallback {

    protected int horizontalPadding;
    protected int verticalPadding;

    /**
     * When false, the next onValidationCleared or onValidationError only sets it back to true and
     * does nothing else. It defaults to false, so the very first callback is always swallowed.
     */
    protected boolean initialized;
    protected boolean editable;
    protected boolean inlineErrors;

    protected Rect contentBounds;
    protected LinearLayout errorView;
    protected InputControl editableController;
    protected Drawable normalBackground;
    protected Drawable errorBackground;

    /**
     * In editable mode, this holds the last committed value or the last invalid typed text. It is
     * shown again when the editor regains focus.
     */
    protected String pendingValue;

    public TransactionEditorBase(Context context) {
        super(context);
    }

    public abstract EditText getTextEditor();

    public InputControl getEditableController() {
        return editableController;
    }

    public void setEditableController(InputControl editableController) {
        this.editableController = editableController;
    }

    @Override
    public TextInputDelegate getDelegate() {
        return (TextInputDelegate) super.getDelegate();
    }

    protected void restoreValue() {
        // The restore is posted, so it runs after the current focus or layout pass rather than
        // inside it.
        getTextEditor().post(new Runnable() {
            @Override
            public void run() {

                // A pending value takes precedence over the delegate's stored raw value.
                setTextSilently(getTextEditor(),
                        pendingValue != null ? pendingValue : getDelegate().getRawValue());
            }
        });
    }

    public boolean commitEdit() {
        return commitInput(true);
    }

    protected void commitValue(String value) {
        if (editable) {
            // In editable mode, the same string is saved as both the raw value and the display
            // value.
            pendingValue = value;

            getDelegate().saveValue(pendingValue, pendingValue);
            // A focused editor keeps the raw text the user is typing. Only an unfocused one is
            // switched to the formatted form.
            if (!getTextEditor().hasFocus()) {
                String formatted = formatNumber(pendingValue);
                setTextSilently(getTextEditor(), formatted);
            }
        } else {

            String reformatted = value;
            if (getDelegate() != null) {
                int type = getDelegate().getDataType();
                // For data types 14, 15 and 16, the display string comes from DateReformatter,
                // with its flag true only for 14. Other types save the value unchanged as both
                // strings.
                if (type == 15
                        || type == 14
                        || type == 16) {
                    reformatted = DateReformatter.getInstance().reformatDate(
                            value, type == 14);
                }
            }
            getDelegate().saveValue(value, reformatted);
        }
    }

    /**
     * Formats the string only when the delegate has a non-empty format string and the value parses
     * as a double. For example, "12.5" is passed as 12.5 to InputControlUtils.formatNumber. Any
     * value that fails to parse is returned unchanged.
     */
    private String formatNumber(String value) {
        String formatString = getDelegate().getFormatString();
        if (formatString != null) {
            if (!formatString.isEmpty()) {
                try {
                    double raw = Double.parseDouble(value);
                    value = InputControlUtils.formatNumber(
                            raw, getDelegate().getDataType(), formatString);
                } catch (NumberFormatException ex) {
                }
            }
        }
        return value;
    }

    /**
     * Returns false and saves nothing when validation fails. On success, the value is committed
     * and the keyboard is hidden whatever dismissKeyboard was; the flag only decides whether it is
     * hidden before validation.
     */
    public boolean commitInput(boolean dismissKeyboard) {
        if (dismissKeyboard) {
            hideKeyboard();
        }

        EditText textEditor = getTextEditor();

        FieldValidator validator = getDelegate().getValidator();
        String value;
        if (editable) {
            // When the editor is unfocused in editable mode, it may be showing the formatted
            // number, so the raw pending value or the delegate's value is validated instead of the
            // visible text.
            if (textEditor.hasFocus()) {

                value = textEditor.getText().toString();
            } else {

                value = pendingValue == null ? getDelegate().getRawValue() : pendingValue;
            }
        } else {

            value = textEditor.getText().toString();
        }

        value = nullIfBlank(value);
        if (validator != null && !validator.isValid(value)) {
            validator.showError();
            return false;
        }

        commitValue(value);

        hideKeyboard();

        return true;
    }

    /**
     * Despite its name, this turns whitespace-only text into the empty string, so "  " becomes "".
     * A null value passes through as null.
     */
    protected String nullIfBlank(String value) {
        if (value != null) {
            if (value.trim().length() == 0) {
                value = "";
            }
        }
        return value;
    }

    protected void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is looked up by the editor's window token, so it must be attached to a
        // window for this to take effect.
        manager.hideSoftInputFromWindow(getTextEditor().getWindowToken(), 0);
    }

    public abstract void updateEditorPadding();

    // validation callbacks fired by this setText are skipped
    protected void setTextSilently(EditText editText, String text) {
        initialized = false;
        editText.setText(text);
        initialized = true;
    }

    protected void moveCursorToEnd() {
        getTextEditor().post(new Runnable() {
            @Override
            public void run() {
                getTextEditor().setSelection(getTextEditor().getEditableText().length());
            }
        });
    }

    protected void moveCursorToStart() {
        getTextEditor().post(new Runnable() {
            @Override
            public void run() {
                getTextEditor().setSelection(0);
            }
        });
    }

    protected void setErrorMessageVisibility(boolean visible) {
        if (visible) {
            errorView.setVisibility(View.VISIBLE);
            // Inline errors live in an overlay, so they are brought to the front and re-attached
            // through updateErrorLayout each time they are shown.
            if (inlineErrors) {
                errorView.bringToFront();
                updateErrorLayout();
            } else {

                // Without inline errors, the message is a child below the editor. Raising this
                // view's parent among its siblings lets it draw over them.
                ViewParent parent = getParent();
                ((View) parent).bringToFront();
            }
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    protected void registerValidator() {
        FieldValidator validator = getDelegate().getValidator();
        if (validator != null) {
            // The validator is registered as a text watcher, so it re-checks on every text change
            // and reports back through this object's callbacks.
            getTextEditor().addTextChangedListener(validator);
            validator.setCallback(this);
        }
    }

    private void showError(String errorMessage) {
        // The error view is inflated once and reused for every later message.
        if (errorView == null) {
            errorView = (LinearLayout) LayoutInflater.from(getContext()).inflate(
                    LayoutRes.validation, null);
        }

        if (inlineErrors) {
            setupErrorMessage(errorMessage);
        } else {
            // Non-inline errors are attached only once, as a RelativeLayout child.
            if (errorView.getParent() == null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (!(child instanceof ScaledCircleView)) {
                        // Every child except the scale circle gets id 1, and the BELOW rule
                        // targets id 1, which places the message under the editor.
                        child.setId(1);
                        params.addRule(RelativeLayout.BELOW, child.getId());
                    }
                }

                addView(errorView, params);
            }

            TextView errorMessageView = (TextView) errorView.findViewById(ViewIds.validation_message);
            errorMessageView.setText(errorMessage);
        }
        // The message is only visible while the editor has focus. onFocusChange in the subclass
        // shows it again when focus returns.
        setErrorMessageVisibility(getTextEditor().isFocused());
    }

    private void updateErrorLayout() {
        // contentBounds is set by the subclass's onMeasure, so this must not run before the first
        // measure.
        int widthSpec = MeasureSpec.makeMeasureSpec(contentBounds.width(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        errorView.measure(widthSpec, heightSpec);

        ViewGroup.MarginLayoutParams rparams =
                new RelativeLayout.LayoutParams(errorView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        View parent = (View) getParent();
        ViewGroup gparent = (ViewGroup) parent.getParent();
        boolean isDocumentPanelMode = false;
        // The overlay is attached only when the grandparent is a PanelViewerView whose controller
        // has a DocumentViewerController decoration; otherwise the measured error view is left
        // unattached.
        if (gparent instanceof PanelViewerView) {
            ControllerNode panelV = ((PanelViewerView) gparent).getPanelViewerController();
            DocumentViewerController dv = panelV.getDecoration();
            ViewController rootPrnt = panelV.findRootParent();
            if (null != rootPrnt
                    && rootPrnt instanceof PanelStackController
                    && ((PanelStackController) rootPrnt).isDocumentPanelMode()) {

                isDocumentPanelMode = true;
                // In document panel mode the overlay host takes FrameLayout parameters instead of
                // RelativeLayout ones, at the same measured width.
                rparams = new FrameLayout.LayoutParams(
                        errorView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (dv != null) {
                dv.attachOverlayView(errorView, rparams, parent, isDocumentPanelMode);
            }
        }
    }

    private void setupErrorMessage(String errorMessage) {
        TextView errorMessageView = (TextView) errorView.findViewById(ViewIds.validation_message);
        errorMessageView.setText(errorMessage);
        updateErrorLayout();
    }

    private void setValidationStyle(boolean error) {
        EditText editView = getTextEditor();
        if (error) {
            editView.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    getResources().getDrawable(DrawableIds.mstr_txn_input_validation),
                    null);
            editView.setCompoundDrawablePadding(10);
            // The red background is built once from a mutated copy of the editor's background, so
            // the colour filter does not tint other drawables sharing that state. normalBackground
            // is captured at the same moment and restored when the error clears.
            if (errorBackground == null) {
                normalBackground = editView.getBackground();
                errorBackground = normalBackground.getConstantState().newDrawable().mutate();
                errorBackground.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            }
            editView.setBackgroundDrawable(errorBackground);
        } else {
            editView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            editView.setBackgroundDrawable(normalBackground);
        }
        // Replacing the background resets the editor's padding to the drawable's own, so the
        // subclass re-applies its padding afterwards.
        updateEditorPadding();
    }

    @Override
    public void onValidationCleared() {
        if (!initialized) {
            initialized = true;
            return;
        }
        // With no error view, no error was ever shown, so there is nothing to clear.
        if (errorView != null) {
            setErrorMessageVisibility(false);
            setValidationStyle(false);
        }
    }

    @Override
    public void onValidationError(String errorMessage) {
        if (!initialized) {
            initialized = true;
            return;
        }
        showError(errorMessage);
        setValidationStyle(true);
    }

    protected void scaleText(TextView textView, float scaleRatio) {
        // A ratio of 1 would change nothing, and negative ratios are ignored.
        if (scaleRatio == 1.0f || scaleRatio < 0.0f) {
            return;
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize()
                * scaleRatio);
        textView.setPadding(Math.round(textView.getPaddingLeft()
                * scaleRatio), Math.round(textView.getPaddingTop()
                * scaleRatio), Math.round(textView.getPaddingRight()
                * scaleRatio), Math.round(textView.getPaddingBottom()
                * scaleRatio));

        // The line count is derived from the layout parameters' fixed height. For example, a
        // height of 100 with 10 + 10 padding leaves 80; at a line height of 30 that fits 2 lines.
        // The remaining 20 pixels become 10 pixels of extra spacing per line.
        int viewHeight = textView.getLayoutParams().height
                - textView.getPaddingTop() - textView.getPaddingBottom();
        int maxLines = viewHeight / textView.getLineHeight();
        // When not even one full line fits, one line is still allowed.
        if (maxLines == 0) {
            maxLines = 1;
        }

        textView.setMaxLines(maxLines);

        if (maxLines > 1) {
            int totalLineHeight = textView.getLineHeight()
                    * maxLines;
            int remainingSpace = viewHeight
                    - totalLineHeight;
            float lineSpacing = remainingSpace
                    / (float) maxLines;
            textView.setLineSpacing(lineSpacing, 1.0f);
        }
    }
}
