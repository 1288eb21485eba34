/*
 * Editor for one transaction field, built around a single EditText. The hint, input type, IME
 * options, document text style and alignment are all taken from the delegate. Edits are committed
 * when an IME action is pressed or focus leaves, after validation. Gaining focus restores the raw
 * or pending value. Losing focus either commits the text or keeps invalid text pending. onMeasure
 * sizes the view from the delegate's bounds, and onLayout places the editor inside the padding,
 * with a non-inline error view stacked below it when visible.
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
import com.ralrerix.android.data.validation.ValidatorCallback;
import com.ralrerix.android.ui.controller.DataInputControl;
import com.ralrerix.android.ui.controller.datainput.DataInputHost;
import com.ralrerix.android.ui.controller.datainput.InputControlProxy;
import com.ralrerix.android.utils.StyleUtils;

public class TransactionTextInput extends TransactionEditorBase implements ValidatorCallback, TextView.OnEditorActionListener, View.OnFocusChangeListener {
	
	private EditText editText;
	
	/**
	 * Kept so the validator can be given a context before it checks IME actions.
	 */
	private Context context;
	
	public TransactionTextInput(Context context, TextInputDelegate delegate) {
		
		super(context);
		
		this.context = context;
		
		setDelegate(delegate);
		
		// inlineErrors takes the delegate's isValid() result. Non-inline mode gets 15dp horizontal
		// and 5dp vertical padding around the editor; inline mode gets none.
		inlineErrors = delegate.isValid();
		if (!inlineErrors) {
			horizontalPadding = StyleUtils.roundDpToPx(15f, getContext());
			verticalPadding = StyleUtils.roundDpToPx(5f, getContext());
		} else {
			verticalPadding = horizontalPadding = 0;
		}
		
		initViews();
		
	}

	/**
	 * Styling only happens when the delegate's controller is a DataInputControl. It runs on every
	 * measure, so style and line count follow changes to the delegate's bounds.
	 */
	private void applyEditorStyle() {
		
		DataInputHost controller = getDelegate().getController();
		if (controller instanceof DataInputControl) {
			
			DataInputControl ic = (DataInputControl) controller;
			
			StyleUtils.applyTextStyle(ic.getDocView(), ic.getStyle(), editText);

			int align = getDelegate().getHorizontalAlignment();
			// Alignment 2 maps to right, 1 to centre, and any other value to left.
			switch(align){
			
				default:
					editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					break;
				case 2:
					editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					break;
				case 1: 
					editText.setGravity(Gravity.CENTER);
					break;
			}

			int paddingTop = StyleUtils.roundDpToPx(2.3f, this.getContext());
			int paddingBottom = StyleUtils.roundDpToPx(3.3f, this.getContext());
			
			editText.setPadding(
				editText.getPaddingLeft(), 
				paddingTop,
				editText.getPaddingRight(), 
				paddingBottom
			);

			editText.setHorizontallyScrolling(false);

			// The usable height is the delegate's height minus the editor's top and bottom padding
			// and the outer vertical padding on both sides. The line count and spacing are then
			// split as in scaleText.
			int viewHeight = getDelegate().getBounds().height() 
				  - paddingTop 
				  - paddingBottom 
				  - (2 * verticalPadding);
			
			int maxLines = viewHeight / editText.getLineHeight();
			if (maxLines == 0) {
				
				maxLines = 1;
				
			}
			
			editText.setMaxLines(maxLines);
			
			if (maxLines > 1) {
				
				int totalLineHeight = editText.getLineHeight() * maxLines;
				int remainingSpace = viewHeight - totalLineHeight;
				float lineSpacing = remainingSpace / (float) maxLines;
				editText.setLineSpacing(lineSpacing, 1.0f);
				
			}
			
		}

	}

	private void updateInputType() {

		// Editable fields get numeric keyboards, either a signed decimal password pad or the phone
		// pad. Other fields get a text keyboard with suggestions off, hidden when the delegate
		// reports a password.
		if (editable) {
			if (getDelegate().isPassword()) {
				editText.setInputType(
						InputType.TYPE_CLASS_NUMBER
								| InputType.TYPE_NUMBER_FLAG_SIGNED
								| InputType.TYPE_NUMBER_FLAG_DECIMAL
								| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			} else {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
		} else {
			if (getDelegate().isPassword()) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
		}

	}

	@Override
	public void initViews() {
		// The EditText is built and configured only on the first call. Later calls just reload its
		// text and clear any error display.
		boolean createViews = editText == null;
		if (createViews) {
			// editable takes the delegate's isRequired() result and is fixed from the first call
			// on.
			editable = getDelegate().isRequired();
			editText = new EditText(getContext());
			editText.setHint(getDelegate().getPlaceholder());
			editText.setHintTextColor(Color.argb(76, 0, 0, 0));
			updateInputType();
			applyEditorStyle();
			if (inlineErrors) {
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS
						| EditorInfo.IME_FLAG_NAVIGATE_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			} else {
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			}
			editText.setOnEditorActionListener(this);
			editText.setOnFocusChangeListener(this);
			registerValidator();
		}

		String text;
		if (editable) {
			if (editText.isFocused()) {
				text = getDelegate().getRawValue();
			} else {
				text = getDelegate().getDefaultValue();
			}
			// Resetting pendingValue to the delegate's raw value discards any uncommitted invalid
			// text.
			pendingValue = getDelegate().getRawValue();
		} else {
			text = getDelegate().getDefaultValue();
		}

		setTextSilently(editText, text);
		
		// initialized is already true again after setTextSilently, so this really hides any shown
		// error.
		onValidationCleared();

		hideKeyboard();

		if (createViews) {
			addView(editText);
		}

	}

	@Override
	public void onScaleChanged(float oldScale, float newScale) {
		if (oldScale == 0) {
			return;
		}

		// The ratio is relative to the previous scale, so 1.0 to 1.5 scales by 1.5 and 1.5 back to
		// 1.0 scales by about 0.667. A previous scale of 0 is skipped, since dividing by it would
		// give an infinite ratio.
		scaleText(editText, newScale / oldScale);
	}

	@Override
	public void updateEditorPadding() {
		// These are the same top and bottom paddings that applyEditorStyle uses; the left and
		// right padding are kept.
		int paddingTop = StyleUtils.roundDpToPx(2.3f, this.getContext());
		int paddingBottom = StyleUtils.roundDpToPx(3.3f, this.getContext());
		editText.setPadding(editText.getPaddingLeft(), 
							paddingTop, 
							editText.getPaddingRight(),
							paddingBottom);
	}
	
	@Override
	public EditText getTextEditor() {
		return editText;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		
		if (actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_ACTION_PREVIOUS
				|| actionId == EditorInfo.IME_ACTION_DONE) {

			FieldValidator validator = getDelegate().getValidator();
			if (validator != null) {
				validator.setContext(context);
			}

			String value = view.getText().toString();

			// Invalid text shows the error and consumes the action, so the IME does not close or
			// move focus.
			if (validator != null && !validator.isValid(value)) {
				
				validator.showError();
				return true;
			}

			if (actionId == EditorInfo.IME_ACTION_DONE) {
				
				hideKeyboard();
				// The editor still has focus at this point, so in editable mode the committed
				// value is not reformatted for display.
				commitValue(value);
				if (!inlineErrors) {
					
					((InputControlProxy) getDelegate().getController())
							.endRequest(true);
				}
				
				return true;
			}

			// NEXT and PREVIOUS commit only in inline mode. Returning false lets the default
			// handling move focus.
			if (inlineErrors) {
				commitValue(value);
			}
			return false;
		}
		return false;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		
		if (hasFocus) {
			if (this.editable) {
				this.restoreValue();
			}

			// If the field was left with the red background, its message is shown again now that
			// it is focused.
			if(errorBackground == editText.getBackground())
				setErrorMessageVisibility(true);

			this.moveCursorToEnd();
		} else {
			FieldValidator validator = getDelegate().getValidator();
			String value = editText.getText().toString();
			if (validator != null && !validator.isValid(value)) {

				if (this.editable) {
					// Invalid text is kept as pending so that refocusing restores it instead of
					// the last saved value.
					this.pendingValue = value;
				}

				validator.showError();
			} else {
				// By this callback the editor has already lost focus, so commitValue shows the
				// formatted number in editable mode.
				commitValue(value);
			}

			this.moveCursorToStart();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		if (!editText.isFocused()) {
			// An unfocused editor is scrolled back to the start of long text.
			moveCursorToStart();
		}

		if (inlineErrors || errorView == null
				|| errorView.getVisibility() == View.GONE) {
			editText.layout(horizontalPadding, verticalPadding,
					horizontalPadding + editText.getMeasuredWidth(),
					verticalPadding + editText.getMeasuredHeight());
		} else {
			editText.layout(horizontalPadding, verticalPadding,
					horizontalPadding + editText.getMeasuredWidth(),
					verticalPadding + editText.getMeasuredHeight());
			// With a visible non-inline error, the error view is placed directly under the editor
			// at the same left offset.
			errorView.layout(horizontalPadding, verticalPadding
					+ editText.getMeasuredHeight(), horizontalPadding
					+ errorView.getMeasuredWidth(), verticalPadding
					+ editText.getMeasuredHeight()
					+ errorView.getMeasuredHeight());
		}

		if (scaleView != null) {
			// The scale view covers the whole area of this view.
			scaleView.layout(0, 0, right - left, bottom - top);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Rect bounds = getDelegate().getBounds();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = bounds.height();
		// The delegate's bounds rect gets this measure's width and height in its right and bottom
		// fields.
		bounds.right = width;
		bounds.bottom = height;
		setMeasuredDimension(width, height);

		applyEditorStyle();

		if (contentBounds == null) {
			
			// Content size is the outer size minus padding on both sides. For example, 300x40 with
			// 15/5 padding gives 270x30. It is recomputed only when the delegate's size minus
			// padding no longer matches.
			contentBounds = new Rect(
					0,
					0,
					width - 2 * horizontalPadding, 
					height - 2 * verticalPadding
			);
			
		} else if (bounds.width() - 2 * horizontalPadding != contentBounds.width()
					|| bounds.height() - 2 * verticalPadding != contentBounds.height()) {
			
			contentBounds.right = bounds.width() - 2 * horizontalPadding;
			contentBounds.bottom = bounds.height() - 2 * verticalPadding;
			
		}

		int widthSpec = MeasureSpec.makeMeasureSpec(
				contentBounds.width(),
			    MeasureSpec.EXACTLY
		);
		int heightSpec = MeasureSpec.makeMeasureSpec(
				contentBounds.height(),
			    MeasureSpec.EXACTLY
		);
		
		editText.measure(widthSpec, heightSpec);

		if (!inlineErrors && errorView != null && errorView.getVisibility() != View.GONE) {
			widthSpec = MeasureSpec.makeMeasureSpec(contentBounds.width(), MeasureSpec.EXACTLY);
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			errorView.measure(widthSpec, heightSpec);

			// A visible non-inline error grows the measured height to the editor plus the error
			// view plus both vertical paddings.
			setMeasuredDimension(width, editText.getMeasuredHeight() + errorView.getMeasuredHeight()
					+ 2 * verticalPadding);
		}

		if (scaleView != null) {
			widthSpec = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
			heightSpec = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
			scaleView.measure(widthSpec, heightSpec);
		}

	}

}
