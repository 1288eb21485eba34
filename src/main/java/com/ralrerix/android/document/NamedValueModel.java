/*
 * String-valued prompt: setValue casts its argument to String and stores it as the inherited
 * answer, which getValue returns; getMaxValue returns the inherited max.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.answers.ValueHolder;

public class NamedValueModel extends ValuePrompt implements ValueHolder {

	public void setAnswer(String name) {
		answer = name;
	}
	
	@Override
	public String getValue() {
		// Reads the answer written by setValue.
		return answer;
	}
	
	@Override
	public String getMaxValue() {
		return max;
	}
	
	@Override
	public void setValue(Object value) {
		setAnswer((String)value);
	}
}
