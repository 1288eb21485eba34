/*
 * Adapts an OptionListDefinition into a rating element. The options become the rating values, and
 * the definition's selectable flag picks the symbol style.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import com.ralrerix.android.ui.view.transaction.StarView;

import java.util.ArrayList;

public class StarRatingField extends FieldBase implements RatingElement {
	
	public StarRatingField(FieldDefinition definition) {
		super(definition);
	}

	@Override
	public StarView.StarStyle getStarStyle() {
        // "stl":1 on the definition gives DOT; any other value gives STAR.
        if(((OptionListDefinition)getDefinition()).isSelectable()){
            return StarView.StarStyle.DOT;
        }
        return StarView.StarStyle.STAR;
	}

	@Override
	public ArrayList<Pair<String, String>> getRatingValues() {
		return ((OptionListDefinition)getDefinition()).getOptions();
	}	
}
