/*
 * Renders a titled single-line input for a data item, validates it against the item's
 * EntryFormatter rules, and reflects the result in an error line, a character counter, and the
 * title, input and divider styles. refresh reads the length limits from the item's offset, loads
 * the controller value into the box, picks the input type and attaches listeners. It must run
 * before the other methods, since most of them assume textEdit and the layout views exist.
 * Validation happens in onInputExit, reached directly or through validate, and is skipped when the
 * text matches the last validated text. Committed text flows through updateAnswer to updateValue
 * and to the value-changed listener.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.answers.AnswerBase.ValidationInfo;
import com.ralrerix.android.answers.AnswerBase.ValueError;
import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.answers.ValueHolder;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.TextValueController;
import com.ralrerix.android.ui.model.DataItem;

import java.util.Objects;

public class DynamicTextBoxView extends DynamicListInputView {
	protected TextBoxEdit textEdit;
	private TextView titleView;
	private View itemView;

	/**
	 * Last text committed to the controller; comparisons use isSameText, so null and empty count
	 * as equal.
	 */
	private String answerText = null;

	/**
	 * Text of the last validation run; null forces the next onInputExit to validate again.
	 */
	private String lastValidatedText = null;

	/**
	 * Message stored by showErrorMessage or showRangeMessage; onInputExit redisplays it in
	 * preference to the length messages.
	 */
	private String errorText = "";

	/**
	 * -1 means not read yet; getDataType caches the ValueHolder's type on first use.
	 */
	protected int dataType = -1;

	private boolean valid = true;

	private TextWatcher charCountWatcher;

	/**
	 * The length counter appears once the remaining characters fall to this number; the
	 * constructor replaces the default with a string resource value.
	 */
	private int displayMaxLengthThreshold = 5;

	/**
	 * Both bounds are set from the item's offset in refresh; 0 and Integer.MAX_VALUE mean no
	 * limit.
	 */
	private int minLength = 0;

	private int maxLength = Integer.MAX_VALUE;


	/**
	 * EditText which allows for capturing hide keyboard event
	 */
	public static class TextBoxEdit extends EditText {
		public interface KeyPreImeListener {
			boolean handleKey(int keyCode, KeyEvent event);
		}
		private KeyPreImeListener keyPreImeListener;

		public void setOnKeyPreImeListener(KeyPreImeListener listener) {
			this.keyPreImeListener = listener;
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// When a listener is set, it alone decides pre-IME key handling, including the back
			// key that hides the keyboard, and the superclass is not consulted.
			if (keyPreImeListener != null) {
				return keyPreImeListener.handleKey(keyCode, event);
			}
			return super.onKeyPreIme(keyCode, event);
		}

		@Override
		public void onRestoreInstanceState(Parcelable state) {
			// Keeps the text currently in the box across state restore, so restored saved state
			// does not replace the value set from the controller.
			Editable txt = getText();
			super.onRestoreInstanceState(state);
			setText(txt);
		}

		public TextBoxEdit(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public TextBoxEdit(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TextBoxEdit(Context context) {
			super(context);
		}
	}

	public DynamicTextBoxView(Context context) {
		super(context);

		String thre = context.getResources().getString(StringResourceIds.prompt_threshold_to_display_max_length_);
		// Integer.valueOf throws NumberFormatException if the resource is not a decimal integer.
		displayMaxLengthThreshold = Integer.valueOf(thre);
	}

	@Override
	public boolean isSingleValue() {
		return false;
	}

	private void showErrorMessage(String errorText) {
		View errorView = findViewById(ViewIds.edit_msg);
		// Visible only for a non-empty message; INVISIBLE keeps the line's space in the layout.
		setViewVisibility(errorView, (errorText!=null && errorText.length()>0) ? View.VISIBLE : View.INVISIBLE);
		((TextView) errorView).setTextColor(getResources().getColor(ColorRes.prompt_err_msg_text_color));
		((TextView) errorView).setText(errorText == null ? "" : errorText);
		if (!isSameText(this.errorText, errorText == null ? "" : errorText)) {
			this.errorText = errorText == null ? "" : errorText;
		}
	}

	/**
	 * Strict formatters are treated as text entries: they get a text keyboard, no range hint, and
	 * the length messages in updateCharCountMessage.
	 */
	private boolean isTextDataItem() {
		DataItem item = getDataItem();
		if (item instanceof EntryFormatter) {
			EntryFormatter dataItem = (EntryFormatter) item;
			return dataItem.isStrict();
		}
		return false;
	}

	private boolean hasMaxLength() {
		// A negative maxLength also counts as no limit.
		return maxLength >= 0 && maxLength < Integer.MAX_VALUE;
	}

	private boolean hasMinLength() {
		return minLength  > 0;
	}

	/**
	 * Non-strict items only. With only a max the hint is the less-than-or-equal message; with only
	 * a min it is the more-than-or-equal message; with both it is the min-to-max message; with
	 * neither the hint is left unchanged. For example, min "1" and max "" give the more-than
	 * message with 1.
	 */
	private void updateHint() {

		if (!isTextDataItem()) {
			DataItem item = getDataItem();
			if (textEdit == null || item == null) {
				return;
			}
			if (item instanceof EntryFormatter) {
				EntryFormatter dataItem = (EntryFormatter) item;
				String minValue = dataItem.getMin();
				String maxValue = dataItem.getMax();
				if (isEmpty(minValue) && isEmpty(maxValue)) {
					return;
				} else {
					String hint = (isEmpty(minValue) || isEmpty(maxValue)) ? isEmpty(minValue)?String.format(getResources().getString(StringResourceIds.less_than_or_equal_max), maxValue):String.format(getResources().getString(StringResourceIds.more_than_or_equal_min), minValue):String.format(getResources().getString(StringResourceIds.min_to_max), minValue, maxValue);
					textEdit.setHint(hint);
				}
			}
		}
	}

	@Override
	protected View inflateHeaderView() {
		if (itemView == null) {
			itemView = ((Activity) getContext()).getLayoutInflater().inflate(LayoutRes.dynamic_list_item_text, this, false);

		}
		return itemView;
	}

	@Override
	public void refresh() {

		DataItem item = getDataItem();
		if (item != null && item instanceof EntryFormatter) {
			EntryFormatter dataItem = (EntryFormatter) item;
			Point offset = dataItem.getOffset();
			// The offset's x is the minimum length and y the maximum.
			minLength = offset.x;
			maxLength = offset.y;
		}

		titleView = (TextView) findViewById(ViewIds.texttitle);
		if (titleView != null) {
			titleView.setText(getDataItem().getTitle());
		}

		textEdit = (TextBoxEdit) findViewById(ViewIds.dynamic_list_text);
		if (textEdit == null) {
			return;
		}

		updateHint();

		DataItem dataItem = getDataItem();
		TextValueController controller = (TextValueController) dataItem.getController();

		// An absent or empty controller value becomes an empty answer.
		if (controller != null && controller.getValue() != null && !controller.getValue().isEmpty()) {
			this.answerText = controller.getValue();
		}else {
			this.answerText = "";
		}

		// The box is rewritten only when its text differs, so a refresh does not disturb text that
		// already matches.
		if (!isSameText(this.answerText, textEdit.getText().toString())) {
			textEdit.setText("");
			if (this.answerText != null) {
				textEdit.append(answerText);
			}

		}

		// set input type
		updateInputType();
		// add listeners
		attachListeners();
	}

	@Override
	public void clearError() {
		View errorView = findViewById(ViewIds.edit_msg);
		// Both message views must exist in the layout, since neither lookup is null-checked.
		errorView.setVisibility(View.INVISIBLE);
		View maxLengthView = findViewById(ViewIds.max_char_length_msg);
		maxLengthView.setVisibility(View.GONE);
		updateDividerStyle(isFocused(), true);
		// Clearing the cache makes the next onInputExit validate again, even with unchanged text,
		// so the messages return if the text is still invalid.
		lastValidatedText = null;
	}

	protected int getDataType() {
		if (dataType == -1 && getDataItem() instanceof ValueHolder) {
			dataType = ((ValueHolder)getDataItem()).getDataType();
		}

		return dataType;
	}

	/**
	 * Runs the same path as leaving the field; with text unchanged since the last validation, it
	 * returns the cached result.
	 */
	@Override
	public boolean validate() {
		onInputExit();
		return valid;
	}

	@Override
	protected void onInputExit() {
		if (textEdit == null) {
			return;
		}
		final String txt = textEdit.getText().toString();
		// Unchanged text skips validation, updateAnswer and the listener, but the message and
		// style updates below still run.
		if (lastValidatedText != null && isSameText(txt, lastValidatedText)) {
			;
		} else {
			// perform validation and stores validation result
			EntryFormatter df = (EntryFormatter) getDataItem();
			ValidationInfo validationInfo = df.getValidationInfo(txt);
			final ValueError valueError = validationInfo.valueError;

			Resources  res = getResources();
			boolean bHasViolation = false;
			if (!validationInfo.enabled) {
				bHasViolation = true;
				// Every disabled result counts as a violation, including values that no case below
				// handles. Range violations clear the stored message, then show the length
				// messages when the info is visible, or otherwise a min or max number message.
				switch (valueError) {
					case EnumLessThanDefinedMinValue:
					case EnumGreaterThanDefinedMaxValue:
						errorText = "";
						if (validationInfo.visible) {
							updateCharCountMessage(false);
						} else {
							boolean isMin = (valueError == ValueError.EnumLessThanDefinedMinValue ? true : false);
							showRangeMessage(isMin);
						}
						break;
					case EnumInvalidNumber:
						showErrorMessage(res.getString(StringResourceIds.INPUT_NUMBER));
						break;

					case EnumLessThanDataTypeMinValue:
						showErrorMessage(res.getString(StringResourceIds.VALUE_TOO_SMALL));
						break;

					case EnumGreaterThanDataTypeMaxValue:
						showErrorMessage(res.getString(StringResourceIds.VALUE_TOO_BIG));
						break;
					case EnumDecimalInInteger:
						showErrorMessage(res.getString(StringResourceIds.DECIMAL_NOT_ALLOWED));
						break;
					case EnumNoAnswerInRequired:
						showErrorMessage(res.getString(StringResourceIds.ANSWER_REQUIRED));
						break;
				}
			} else {
				bHasViolation = false;
				showErrorMessage("");
				updateCharCountMessage(false);
			}

			lastValidatedText = txt;
			valid = !bHasViolation;
			// The text is committed even when invalid; valid only records the outcome.
			updateAnswer(txt);
			// publish value change event to collaborators
			if (valueChangedListener!=null) {
				((TextValueController.ValueCallback2<String>) valueChangedListener).accept(txt);
			}
		}


		// A stored message from showErrorMessage or showRangeMessage takes precedence. Otherwise the
		// length messages are refreshed for the not-editing state.
		if (errorText != null && errorText.length()>0) {
			showErrorMessage(errorText);
		} else {
			updateCharCountMessage(false);
		}

		// update text and divider style
		updateTextStyles(false, valid);
	}

	protected void updateInputType() {
		if (isTextDataItem()) {
			setTextInputType();
		} else {
			setNumericInputType();
		}
	}

	protected void setTextInputType() {
		if (textEdit == null) {
			textEdit = (TextBoxEdit) findViewById(ViewIds.dynamic_list_text);
		}
		textEdit.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	protected void setNumericInputType() {
		// set general numberic input type
		textEdit.setInputType(InputType.TYPE_CLASS_PHONE);
	}

	protected void attachListeners() {
		final TextBoxEdit txtbox = textEdit;
		if (txtbox != null) {
			setUpInputEditText(txtbox);
			setOnEditTextEnterInputModeListener(new OnEnterInputModeListener() {

				@Override
				public void onEnterInputMode(EditText v) {
					// Entering input mode switches to editing styles and editing-mode length
					// messages.
					updateTextStyles(true, valid);
					updateCharCountMessage(true);
				}
			});

			// The old watcher is removed first, so repeated refresh calls do not stack watchers;
			// no new watcher is added when neither limit is set.
			if (charCountWatcher != null) {
				txtbox.removeTextChangedListener(charCountWatcher);
			}
			if (hasMinLength() || hasMaxLength()) {
				charCountWatcher = new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						updateCharCountMessage(true);
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				};
				txtbox.addTextChangedListener(charCountWatcher);
			}

		}

	}
	
	public void focusEditText(final boolean focus, Activity activity) {
		if (textEdit == null) {
			textEdit = (TextBoxEdit) findViewById(ViewIds.dynamic_list_text);
		}
		
		// The keyboard is shown only when focus is requested and the box is empty; in every other
		// case it is hidden.
		post(new Runnable() {
			@Override
			public void run() {
				if (focus && isEmpty(textEdit.getText().toString())) {
					textEdit.requestFocus();
					showKeyboard(textEdit);
				} else {
					hideKeyboard(textEdit);
				}
			}
		});
	}

	protected void updateAnswer(String strAnswer) {

		// null is ignored, and updateValue runs only when the text differs from the last answer.
		if (strAnswer == null) {
			return;
		}

		if (!isSameText(strAnswer, this.answerText)) {
			this.answerText = strAnswer;
			updateValue(this.answerText);
		}
	}

	private static boolean isSameText(String previousText, String curText) {

		return Objects.equals(previousText,curText) || (isEmpty(previousText) && isEmpty(curText));
	}

	// update text style
	private void updateTextStyles(boolean isEditing, boolean isInputValid) {
		// Editing swaps emphasis: the title becomes small and gray and the input large and black;
		// otherwise the reverse applies.
		Resources res = getResources();
		TextView titileView = (TextView) findViewById(ViewIds.texttitle);
		int titleTextColor = isEditing ? ColorRes.prompt_edit_gray_text_color : ColorRes.prompt_edit_black_text_color;
		int titleTextSize = isEditing ? DimenRes.prompt_edit_small_text_size : DimenRes.prompt_edit_large_text_size;
		titileView.setTextColor(res.getColor(titleTextColor));
		titileView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(titleTextSize));

		EditText inputView = (EditText) findViewById(ViewIds.dynamic_list_text);
		int inputTextColor = isEditing? ColorRes.prompt_edit_black_text_color : ColorRes.prompt_edit_gray_text_color;
		int inputTextSize = isEditing ? DimenRes.prompt_edit_large_text_size : DimenRes.prompt_edit_small_text_size;
		inputView.setTextColor(res.getColor(inputTextColor));
		inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(inputTextSize));

		// update divider style
		updateDividerStyle(isEditing, isInputValid);
	}

	private void setViewVisibility(View view, int visibility) {
		if (view == null) {
			return;
		}

		if (view.getVisibility()!=visibility) {
			view.setVisibility(visibility);
		}
	}

	private void updateDividerStyle(boolean isEditing, boolean isInputValid) {
		Resources res = getResources();
		View divider = findViewById(ViewIds.edit_divider);
		// Editing takes priority over validity: focus style while editing, otherwise the
		// lost-focus style for valid input and the error style for invalid input.
		int color = isEditing ? ColorRes.prompt_edit_divider_focus_color :
				isInputValid ? ColorRes.prompt_edit_divider_lost_focus_color : ColorRes.prompt_edit_divider_error_color;
		int heightRes = isEditing ? DimenRes.prompt_edit_divider_focus_height :
				isInputValid ? DimenRes.prompt_edit_divider_lost_focus_height : DimenRes.prompt_edit_divider_error_height;
		divider.setBackgroundColor(res.getColor(color));
		// The cast assumes the divider sits in a LinearLayout.
		LinearLayout.LayoutParams layoutParameter = (LinearLayout.LayoutParams)divider.getLayoutParams();
		layoutParameter.height = res.getDimensionPixelSize(heightRes);
		divider.setLayoutParams(layoutParameter);
	}

	private void showRangeMessage(boolean isMin) {

		// If the item has no min or max string, nothing is shown and errorText stays as
		// onInputExit left it, which is empty.
		String errorText = "";
		if (isMin) {
			String minString = getMinString();
			if (minString != null && minString.length() > 0) {
				errorText = String.format(getResources().getString(StringResourceIds.THE_MIN_NUM_IS), minString);
			}
		} else {
			String maxString = getMaxString();
			if (maxString != null && maxString.length() > 0) {
				errorText = String.format(getResources().getString(StringResourceIds.THE_MAX_NUM_IS), maxString);
			}
		}

		if (errorText != null && errorText.length() > 0) {
			TextView errorView = (TextView) findViewById(ViewIds.edit_msg);
			errorView.setTextColor(getResources().getColor(ColorRes.prompt_err_msg_text_color));
			errorView.setText(errorText);
			setViewVisibility(errorView, View.VISIBLE);
			this.errorText = errorText;
		}
	}

	private void updateCharCountMessage(boolean isEditing) {
		EntryFormatter df = (EntryFormatter) getDataItem();
		// Non-strict items show no length messages.
		if (!df.isStrict()) {
			return;
		}

		String txt = String.valueOf(textEdit.getText());
		int len = txt==null ? 0 : txt.length();

		TextView errorView = (TextView) findViewById(ViewIds.edit_msg);
		TextView countLabel = (TextView) findViewById(ViewIds.max_char_length_msg);

		int errorColor = getResources().getColor(ColorRes.prompt_err_msg_text_color);
		int grayColor = getResources().getColor(ColorRes.prompt_helper_msg_text_color);

		// display error message if entered input has NOT met the minimum length requirement
		int minVisibility = View.INVISIBLE;
		// For example, with minLength 5 and 2 characters typed, the message reads 3 more to go,
		// gray while editing and in the error color otherwise.
		if (hasMinLength() && len<this.minLength) {
			errorView.setText(String.format(getContext().getString(StringResourceIds.SOME_MORE_TO_GO), this.minLength-len));
			errorView.setTextColor(isEditing?grayColor:errorColor);
			minVisibility = View.VISIBLE;
		}
		setViewVisibility(errorView, minVisibility);

		// max character length info - shown while editing or when the limit is exceeded
		int maxVisibility = View.GONE;
		// For example, with maxLength 20 and threshold 5, 15 or more characters prepare the label
		// 15 of 20. It is shown while editing, or when not editing only at 21 or more characters,
		// and it uses the error color when over the limit.
		if (hasMaxLength() && (this.maxLength - len) <=  displayMaxLengthThreshold) {
			boolean isExcess = len>this.maxLength;
			countLabel.setText(String.format(getContext().getString(StringResourceIds.some_out_of_max), len, this.maxLength));
			countLabel.setTextColor(isExcess?errorColor:grayColor);
			maxVisibility = (isExcess || isEditing)?View.VISIBLE:View.GONE;
		}
		setViewVisibility(countLabel, maxVisibility);
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
