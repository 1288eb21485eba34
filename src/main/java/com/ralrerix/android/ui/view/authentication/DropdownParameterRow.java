/*
 * Parameter row showing a label over a spinner of the configured choices; bind builds both, and
 * getValue returns the chosen item's text.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrerix.android.infrastructure.AuthConfig;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;

import java.util.Map;

public class DropdownParameterRow extends AuthenticationParameterRow {
	protected Spinner spinner;

	public DropdownParameterRow(Context context) {
		super(context);
	}

	@Override
	public String getValue() {
		// No spinner exists when the parameter had no selections, so the row then reports an empty
		// string.
		if (spinner == null)
			return "";

		return spinner.getSelectedItem().toString();
	}

	@Override
	public void bind(Map parameter) {
		String key = AuthConfig.getKey(parameter);
		String label = AuthConfig.getLabel(parameter);
		String[] selections = AuthConfig.getSelections(parameter);
		int defaultSelection = AuthConfig.getDefaultSelection(parameter);

		Context context = getContext();

		this.setOrientation(LinearLayout.VERTICAL); //local orientation will be vertical

		this.key = key;
		addLabel(label);

		// With an empty list only the label is shown. The default index is applied after the
		// adapter is set, so it refers to the loaded items.
		if (selections.length != 0) {
			spinner = (Spinner) View.inflate(context, LayoutRes.spinner_view, null);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, selections);
			spinner.setAdapter(adapter);
			addView(spinner);
			spinner.setSelection(defaultSelection, true);
		}
		
		// Left padding indents the label and the spinner; the other sides are zero.
		int localPadding = (int) context.getResources().getDimension(DimenRes.authentication_item_padding_left);
		this.setPadding(localPadding,0,0,0);
	}

	/**
	 * Label text is set only when non-blank, in a fixed 16 sp light grey. It is added first, so it
	 * sits above the spinner in the vertical layout.
	 */
	protected void addLabel(String text) {
		label = new TextView(getContext());
		android.widget.TableRow.LayoutParams layout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		label.setVisibility(View.VISIBLE);
		if (text != null && text.trim().length() != 0)
			label.setText(text);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label.setTextColor(0xffbdbdbd);
		addView(label, layout);
	}

}
