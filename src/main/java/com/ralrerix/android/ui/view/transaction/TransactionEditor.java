/*
 * Inline editor for one transaction field whose size comes from the delegate's bounds. The
 * constructor picks padding from the delegate and host, then initViews creates the EditText on
 * first call and only reloads its text on later calls. Each measure pass re-applies the host's
 * font, alignment and line fitting through applyEditorStyle before sizing the EditText, and in
 * non-inline mode an error view below it. Losing focus, or pressing next/previous, checks the
 * delegate's validator and either shows the error or commits the value (on next/previous only in
 * inline mode). While focused in inline mode the view is registered with the commander so that
 * refresh() can commit input.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.data.validation.FieldValidator;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DataInputControl;
import com.ralrerix.android.ui.controller.datainput.DataInputHost;
import com.ralrerix.android.utils.StyleUtils;

public class TransactionEditor extends TransactionEditorBase implements TextView.OnEditorActionListener, View.OnFocusChangeListener, Commander.Refreshable {
  private EditText editText;

  public TransactionEditor(Context context, TextInputDelegate aliasDelegate) {
    super(context);

    setDelegate(aliasDelegate);
    // inlineErrors comes from the delegate's isValid(). It decides the padding below, and whether
    // the host's styling, IME navigation flags and commander registration are used.
    inlineErrors = aliasDelegate.isValid();

    // Non-inline editors get 15dp by 5dp padding. Inline editors get 10dp all round only when the
    // host is a DataInputControl with a border, and none otherwise.
    if (!inlineErrors) {
      horizontalPadding = StyleUtils.roundDpToPx(15.0f, getContext());
      verticalPadding = StyleUtils.roundDpToPx(5.0f, getContext());
    } else {
      DataInputHost controller = this.getDelegate().getController();
      if (controller instanceof DataInputControl) {
        DataInputControl dataInputControl = (DataInputControl) controller;
        if (dataInputControl.hasBorder()) {
          horizontalPadding = StyleUtils.roundDpToPx(10.0f, getContext());
          verticalPadding = StyleUtils.roundDpToPx(10.0f, getContext());
        } else {
          horizontalPadding = 0;
          verticalPadding = 0;
        }
      } else {
        horizontalPadding = 0;
        verticalPadding = 0;
      }
    }

    // Padding has to be set before initViews, because applyEditorStyle subtracts verticalPadding
    // when fitting lines.
    initViews();
  }

  // region Internal Methods

  private void applyEditorStyle() {
    // Does nothing unless the host controller is a DataInputControl. In that case it copies the
    // host's text style and alignment, sets the editor's own top and bottom padding, and fits line
    // count and spacing into the bounds height.
    DataInputHost controller = this.getDelegate().getController();

    if (controller instanceof DataInputControl) {
      DataInputControl dataInputControl = (DataInputControl) controller;

      // Font Style
      StyleUtils.applyTextStyle(dataInputControl.getDocView(), dataInputControl.getStyle(), this.editText);

      // Gravity
      int verticalGravity = Gravity.TOP;
      // Alignment codes 0, 1 and 2 map to left, center and right, and any other value falls back
      // to left. Top gravity is kept in every case.
      int horizontalAlignment = this.getDelegate().getHorizontalAlignment();
      switch (horizontalAlignment) {
        case 0:// Left Aligned
          verticalGravity |= Gravity.LEFT;
          break;
        case 1:// Center Aligned
          verticalGravity |= Gravity.CENTER_HORIZONTAL;
          break;
        case 2:// Right Aligned
          verticalGravity |= Gravity.RIGHT;
          break;
        default:
          verticalGravity |= Gravity.LEFT;
          break;
      }
      this.editText.setGravity(verticalGravity);

      // Padding
      int verticalEditorPadding = StyleUtils.roundDpToPx(2.3f, getContext());
      int bottomEditorPadding = StyleUtils.roundDpToPx(3.3f, getContext());

      // Only top and bottom padding are replaced; left and right keep whatever the EditText
      // already has.
      this.editText.setPadding(this.editText.getPaddingLeft(), verticalEditorPadding, this.editText.getPaddingRight(),
          bottomEditorPadding);

      this.editText.setHorizontallyScrolling(false);

      // Line Spacing
      int availableHeight = this.getDelegate().getBounds().height() - verticalEditorPadding - bottomEditorPadding
          - (2 * verticalPadding);
      int editorLineHeight = this.editText.getLineHeight();

      // For example, a bounds height of 100px, 2px top and 3px bottom editor padding and a
      // verticalPadding of 10px give 100-2-3-20 = 75px. At a 20px line height that fits 3 lines,
      // with (75-60)/3 = 5px added between lines. A result of 0 is raised to 1 so at least one
      // line shows.
      int maxLines = availableHeight / editorLineHeight;
      if (maxLines == 0) {
        maxLines = 1;
      }
      this.editText.setMaxLines(maxLines);

      // Extra spacing is spread only when more than one line fits; a single line keeps the default
      // spacing.
      if (maxLines > 1) {
        float extraLineSpace = (float) (availableHeight - maxLines * editorLineHeight) / maxLines;
        this.editText.setLineSpacing(extraLineSpace, 1.0f);
      }
    }
  }

  /**
   * Editable fields get a signed decimal numeric keyboard, others plain text with suggestions
   * turned off.
   */
  private void applyInputType() {
    if (editable) {
      this.editText.setInputType(
          InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    } else {
      this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
  }

  @Override
  public void initViews() {
    // The EditText is created and wired only on the first call. Later calls only reload its text,
    // clear validation and hide the keyboard.
    boolean newEditText = (this.editText == null);

    if (newEditText) {
      // editable is fixed from the delegate's isRequired() at creation. It drives both the input
      // type and which value is displayed.
      editable = this.getDelegate().isRequired();
      this.editText = new EditText(this.getContext());
      this.editText.setHint(this.getDelegate().getPlaceholder());
      this.editText.setHintTextColor(Color.argb(0x4c, 0x00, 0x00, 0x00));
      applyInputType();
      this.editText.setSingleLine(false);

      if (inlineErrors) {
        applyEditorStyle();

        // Inline editors allow IME next/previous navigation, which onEditorAction handles. Both
        // modes suppress the full-screen extract UI.
        this.editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NAVIGATE_NEXT
            | EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS);
      } else {
        this.editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
      }
      this.editText.setOnEditorActionListener(this);

      this.editText.setOnFocusChangeListener(this);

      registerValidator();
    }

    String text;
    if (editable) {
      // An editable field shows the raw value only while focused and the default value otherwise,
      // and pendingValue is set to the raw value. Non-editable fields show the default value.
      text = this.editText.isFocused() ? this.getDelegate().getRawValue() : this.getDelegate().getDefaultValue();
      pendingValue = this.getDelegate().getRawValue();
    } else {
      text = this.getDelegate().getDefaultValue();
    }
    setTextSilently(this.editText, text);

    this.onValidationCleared();

    hideKeyboard();

    if (newEditText) {
      // Added to the view tree last, so the text and style are already in place when it first
      // appears.
      this.addView(this.editText);
    }
  }

  @Override
  public void onScaleChanged(float newScale, float oldScale) {
    // The EditText is scaled by oldScale/newScale; for example, going from 1.0 to 2.0 passes 0.5.
    // A new scale of 0 is skipped so the ratio is never taken against zero.
    if (newScale != 0) {
      scaleText(editText, oldScale / newScale);
    }
  }

  /**
   * This method is used to update the editors padding.
   */
  @Override
  public void updateEditorPadding() {
    // Only inline editors reapply the 2.3dp top and 3.3dp bottom padding that applyEditorStyle
    // sets. This runs each time focus is gained.
    if (inlineErrors) {
      int verticalEditorPadding = StyleUtils.roundDpToPx(2.3f, getContext());
      int bottomEditorPadding = StyleUtils.roundDpToPx(3.3f, getContext());

      this.editText.setPadding(this.editText.getPaddingLeft(), verticalEditorPadding, this.editText.getPaddingRight(),
          bottomEditorPadding);
    }
  }

  @Override
  public EditText getTextEditor() {
    return this.editText;
  }

  public void closeKeyboard() {
    this.hideKeyboard();
  }

  @Override
  public void refresh() {
    // Reached through the commander only while this inline editor is focused and registered.
    commitInput(true);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Only next/previous actions are intercepted. An invalid value shows the validator's error and
    // returns true, consuming the action so focus stays here. Otherwise the method returns false
    // so default navigation goes ahead, after committing the value in inline mode.
    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
      FieldValidator validator = getDelegate().getValidator();
      String inputValue = v.getText().toString();
      if (validator != null && !validator.isValid(inputValue)) {
        validator.showError();
        return true;
      }

      if (inlineErrors) {
        commitValue(inputValue);
      }
    }

    return false;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Gaining focus registers for commander refreshes (inline only) and shows the raw value if the
    // field is editable. It also re-shows the error message if the error background is still set,
    // and restores padding.
    if (hasFocus) {
      if (inlineErrors) {
        this.getDelegate().getCommander().addRefreshable(this, null);
      }

      if (editable) {
        // When editing, show the raw value
        this.restoreValue();
      }

      // If there is error, show it again when the user edits it
      if (errorBackground == this.editText.getBackground()) {
        this.setErrorMessageVisibility(true);
      }

      this.updateEditorPadding();

    } else {
      // Losing focus unregisters from the commander and validates. An invalid value is not
      // committed: it is kept in pendingValue when editable and the error is shown. A valid value
      // is committed.
      if (inlineErrors) {
        this.getDelegate().getCommander().removeRefreshable(this, null);
      }

      FieldValidator validator = getDelegate().getValidator();
      String inputValue = this.editText.getText().toString();
      if (validator != null && !validator.isValid(inputValue)) {
        if (editable) {
          pendingValue = inputValue;
        }
        validator.showError();
      } else {
        commitValue(inputValue);
      }

      // The cursor returns to the start so the beginning of the text shows while unfocused.
      this.moveCursorToStart();
    }
  }

  // endregion

  // region Overridden Methods

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Move cursor to start when not focused
    if (!editText.isFocused()) {
      // Every layout pass made while unfocused resets the cursor to the start.
      moveCursorToStart();
    }

    // Layout the error view
    if (!inlineErrors && (errorView != null) && (errorView.getVisibility() != View.GONE)) {

      // With a visible error view in non-inline mode, the EditText sits at the padding offset and
      // the error view directly beneath it, both on the same left edge. Otherwise only the
      // EditText is placed.
      this.editText.layout(horizontalPadding, verticalPadding, horizontalPadding
          + this.editText.getMeasuredWidth(), verticalPadding + this.editText.getMeasuredHeight());

      this.errorView.layout(horizontalPadding, verticalPadding + this.editText.getMeasuredHeight(),
          horizontalPadding + this.errorView.getMeasuredWidth(),
          verticalPadding + this.editText.getMeasuredHeight() + this.errorView.getMeasuredHeight());

    } else {
      this.editText.layout(horizontalPadding, verticalPadding, horizontalPadding
          + this.editText.getMeasuredWidth(), verticalPadding + this.editText.getMeasuredHeight());

    }

    if (this.scaleView != null) {
      // The scale view, when present, covers the whole view with no padding.
      this.scaleView.layout(0, 0, right - left, bottom - top);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width comes from the parent's spec, but height comes from the delegate's bounds. Both are
    // written into that Rect's right and bottom, so later bounds width and height match what was
    // measured.
    Rect bounds = this.getDelegate().getBounds();
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = bounds.height();

    bounds.right = width;
    bounds.bottom = height;
    setMeasuredDimension(width, height);

    // Update the editor style
    applyEditorStyle();

    // contentBounds is the area inside the padding; for example, 300x100 with 10px horizontal and
    // 5px vertical padding gives 280x90. It is created once and later resized only when either
    // dimension changes.
    if (this.contentBounds == null) {
      this.contentBounds = new Rect(0, 0, width - 2 * horizontalPadding, height - 2 * verticalPadding);
    } else {
      if ((bounds.width() - 2 * horizontalPadding != this.contentBounds.width())
          || (bounds.height() - 2 * verticalPadding != this.contentBounds.height())) {
        this.contentBounds.right = bounds.width() - 2 * horizontalPadding;
        this.contentBounds.bottom = bounds.height() - 2 * verticalPadding;
      }
    }

    // Inline editors fill the content area exactly. Otherwise a visible error view is measured
    // first at content width with free height, and the EditText may use at most what remains; for
    // example, 90px of content minus a 20px error leaves 60px.
    if (inlineErrors) {
      int childWidthSpec = MeasureSpec.makeMeasureSpec(this.contentBounds.width(), MeasureSpec.EXACTLY);
      int childHeightSpec = MeasureSpec.makeMeasureSpec(this.contentBounds.height(), MeasureSpec.EXACTLY);
      this.editText.measure(childWidthSpec, childHeightSpec);
    } else {
      int errorHeight = 0;
      if ((errorView != null) && (errorView.getVisibility() != View.GONE)) {
        int childWidthSpec = MeasureSpec.makeMeasureSpec(this.contentBounds.width(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        this.errorView.measure(childWidthSpec, childHeightSpec);
        errorHeight = this.errorView.getMeasuredHeight();
      }

      int childWidthSpec = MeasureSpec.makeMeasureSpec(this.contentBounds.width(), MeasureSpec.EXACTLY);
      int childHeightSpec = MeasureSpec.makeMeasureSpec(this.contentBounds.height() - errorHeight, MeasureSpec.AT_MOST);
      this.editText.measure(childWidthSpec, childHeightSpec);
    }

    if (this.scaleView != null) {
      int childWidthSpec = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
      int childHeightSpec = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
      this.scaleView.measure(childWidthSpec, childHeightSpec);
    }
  }

  // endregion
}
