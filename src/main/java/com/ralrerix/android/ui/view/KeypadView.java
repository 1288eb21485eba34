/*
 * Numeric keypad built from an inflated table: digit buttons append to a code text field, clear
 * empties it, delete drops the last character and enter calls the registered callback. The button
 * ids are filled by the attribute-set constructor, and one shared listener is attached to every
 * button once inflation finishes.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.ViewIds;

public class KeypadView extends TableLayout {

	public interface KeypadCallback
	{
		public void onDone();
	}
	
	public KeypadView(Context context)
	{
		super(context);
	}

	public String getText()
	{
		return codeText.getText().toString();
	}

	private KeypadCallback callback;
	private TextView codeText;

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

		codeText = (TextView)findViewById(ViewIds.txtCode);
		OnClickListener listener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The single listener tells buttons apart by id.
				int id = v.getId();
				if (id == ViewIds.btnClear)
				{
					codeText.setText("");
				}
				else if (id == ViewIds.btnDelete)
				{
					String oldValue = codeText.getText().toString();
					// Delete on an empty code does nothing.
					if (oldValue.length() > 0)
					{
						String newValue = oldValue.substring(0, oldValue.length() - 1);
						codeText.setText(newValue);
					}
				}
				else if (id == ViewIds.btnEnter)
				{

					// Enter with no callback set is ignored.
					if (callback != null)
						callback.onDone();
				}
				else
				{
					// Only the first ten ids are digits, and each digit's index equals its value,
					// so btn7 at index 7 appends "7".
					for (int i = 0; i < 10; ++i)
					{
						if (buttonIds[i] == id)
							codeText.append(String.valueOf(i));
					}
				}
			}
		};

		for (int i = 0; i < buttonIds.length; ++i)
		{
			Button button = (Button)findViewById(buttonIds[i]);
			button.setOnClickListener(listener);
		}
	}

	public void clearText()
	{
		codeText.setText("");
	}

	public void setCallback(KeypadCallback callback)
	{
		this.callback = callback;
	}

	public KeypadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		buttonIds = new int[13];
		buttonIds[0] = ViewIds.btn0;
		buttonIds[1] = ViewIds.btn1;
		buttonIds[2] = ViewIds.btn2;
		buttonIds[3] = ViewIds.btn3;
		buttonIds[4] = ViewIds.btn4;
		buttonIds[5] = ViewIds.btn5;
		buttonIds[6] = ViewIds.btn6;
		buttonIds[7] = ViewIds.btn7;
		buttonIds[8] = ViewIds.btn8;
		buttonIds[9] = ViewIds.btn9;
		buttonIds[10] = ViewIds.btnClear;
		buttonIds[11] = ViewIds.btnDelete;
		buttonIds[12] = ViewIds.btnEnter;
	}

	/**
	 * Shared by all instances and filled by each attribute-set constructor; indexes 10 to 12 hold
	 * the clear, delete and enter keys.
	 */
	private static int[] buttonIds;

}
