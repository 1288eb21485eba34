/*
 * Adapts a TextRangeDefinition: the min text is the title, the max text is the subtitle, and the
 * "ict" flag controls visibility.
 */
package com.ralrerix.android.data.validation.dictionary;

public class TextRangeField extends FieldBase implements TitledElement {

	public TextRangeField(FieldDefinition definition) {
		super(definition);
	}

	@Override
	public String getSubtitle() {
		return ((TextRangeDefinition)getDefinition()).getMaxText();
	}

	@Override
	public String getTitle() {
		return ((TextRangeDefinition)getDefinition()).getMinText();
	}

	@Override
	public boolean isVisible() {
		return ((TextRangeDefinition)getDefinition()).isInclusive();
	}		
}
