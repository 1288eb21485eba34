/*
 * Serves as the delegate for several transaction views over one model element: slider, toggle
 * image, star rating, stepper, barcode, Likert scale and checkable list. createView picks the view
 * from the model's index. Each delegate method reads the part of the model that its view needs by
 * casting to the matching element interface, so a method is only usable when the model implements
 * that interface. A selected raw value always goes to the host, and the formatted value goes
 * either to the host or, for locked range elements, to the display value.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

import com.ralrerix.android.data.validation.dictionary.LabeledFlag;
import com.ralrerix.android.data.validation.dictionary.ListElement;
import com.ralrerix.android.data.validation.dictionary.MultiSelectField;
import com.ralrerix.android.data.validation.dictionary.NumericRange;
import com.ralrerix.android.data.validation.dictionary.OptionField;
import com.ralrerix.android.data.validation.dictionary.RangeElement;
import com.ralrerix.android.data.validation.dictionary.RatingElement;
import com.ralrerix.android.data.validation.dictionary.TitledElement;
import com.ralrerix.android.data.validation.dictionary.TypedElement;
import com.ralrerix.android.ui.view.transaction.BarcodeTransactionDelegate;
import com.ralrerix.android.ui.view.transaction.BarcodeTransactionView;
import com.ralrerix.android.ui.view.transaction.CheckableTransactionView;
import com.ralrerix.android.ui.view.transaction.ChoiceListDelegate;
import com.ralrerix.android.ui.view.transaction.LikertScaleView;
import com.ralrerix.android.ui.view.transaction.MultiChoiceDelegate;
import com.ralrerix.android.ui.view.transaction.NumericInputDelegate;
import com.ralrerix.android.ui.view.transaction.OptionsDelegate;
import com.ralrerix.android.ui.view.transaction.RangeDelegate;
import com.ralrerix.android.ui.view.transaction.SliderTransactionView;
import com.ralrerix.android.ui.view.transaction.StarDelegate;
import com.ralrerix.android.ui.view.transaction.StarRatingTransactionView;
import com.ralrerix.android.ui.view.transaction.StarView;
import com.ralrerix.android.ui.view.transaction.StepperTransactionView;
import com.ralrerix.android.ui.view.transaction.TextTransactionDelegate;
import com.ralrerix.android.ui.view.transaction.ToggleImageView;

import java.util.ArrayList;

import org.json.JSONArray;

public class ValueController extends InputControl implements NumericInputDelegate, MultiChoiceDelegate, StarDelegate, TextTransactionDelegate, RangeDelegate, ChoiceListDelegate, OptionsDelegate, BarcodeTransactionDelegate {
    public ValueController(TypedElement model, DataInputHost inputData) {
        super(model, inputData);
    }
    
	/**
	 * Reports the model's stacked flag; the model must be a MultiSelectField.
	 */
	@Override
    public boolean isMultiSelect() {
	     return ((MultiSelectField) getModel()).isStacked();
	}

	/**
	 * The star style and the rating items both come from a RatingElement.
	 */
	@Override
    public StarView.StarStyle getStarStyle() {
		 return ((RatingElement) getModel()).getStarStyle();
	}

	@Override
    public ArrayList<Pair<String, String>> getItems() {
	    return ((RatingElement) getModel()).getRatingValues();
	}

	/**
	 * The placeholder is the titled element's subtitle, while getTextValue returns its title.
	 */
	@Override
    public String getPlaceholder() {
	    return ((TitledElement) getModel()).getSubtitle();
	}

	/**
	 * getOptions and getTitle both read an OptionField.
	 */
	@Override
    public ArrayList<Pair<String, String>> getOptions() {
	    return ((OptionField) getModel()).getOptions();
	}

    @Override
    public View createView() {
    	View view;
        // The index selects the view: 4 slider, 7 toggle image, 10 star rating, 12 stepper, 13
        // barcode, 14 Likert scale, 2 checkable list; any other index gets an empty View.
        switch (getModel().getIndex()) {
        	case 4:
                view = new SliderTransactionView(inputData.getCommander().getActivity(), this);
                break;
        	case 7:
                view = new ToggleImageView(inputData.getCommander().getActivity(), this);
        		break;
        	case 10:
                view = new StarRatingTransactionView(inputData.getCommander().getActivity(), this);
        		break;
        	case 12:
                view = new StepperTransactionView(inputData.getCommander().getActivity(), this);
        		break;
        	case 13:
                view = new BarcodeTransactionView(inputData.getCommander().getActivity(), this);
        		break;
        	case 14:
                view = new LikertScaleView(inputData.getCommander().getActivity(), this);
        		break;
        	case 2:
            	if (((MultiSelectField)getModel()).isStacked()) {
                    view = new CheckableTransactionView(inputData.getCommander().getActivity(), this);
            	} else {
                    view = new CheckableTransactionView(inputData.getCommander().getActivity(), this);
            	}
            	break;
            default:
            	view = new View(inputData.getCommander().getActivity());
            	break;
        }
        return view;
    }

    /**
     * Editable models store the formatted value in the host. Read-only range elements only set the
     * display value and leave the host's formatted value as it was.
     */
    @Override
    public void onValueSelected(String rawValue, String value) {
        inputData.setRawValue(rawValue);
        if (isEditable()) {
            inputData.setValue(value);
        } else {	
        	setDisplayValue(value);
        }
        refreshDisplay();
    }
    @Override
    public boolean isValid() {
        return inputData.isValid();
    }
	@Override
    public double getMinValue() {
		// Range elements supply their own minimum; any other model is cast to NumericRange, so a
		// model that is neither throws ClassCastException. getMaxValue and getStepValue follow the
		// same pattern.
		if (getModel() instanceof RangeElement) {
			return ((RangeElement)getModel()).getMinimum();
		}
		return ((NumericRange)getModel()).getMinimum();
	}
	@Override
    public double getMaxValue() {
		if (getModel() instanceof RangeElement) {
			return ((RangeElement)getModel()).getMaximum();
		}
		return ((NumericRange)getModel()).getMaximum();
	}
	@Override
    public int getDataType() {
	    return getModel().getDataType();
	}

    /**
     * Font size is taken from the host, not the model.
     */
    @Override
    public float getFontSize() {
        return inputData.getFontSize();
    }
    @Override
    public String getRawValue() {
        return inputData.getRawValue();
    }

    @Override
    public ArrayList<String> getOptionValues() {
		// Range elements list their items; otherwise the values come from a MultiSelectField.
		if (getModel() instanceof RangeElement) {
			return ((RangeElement)getModel()).getItems();
		}
        return ((MultiSelectField) getModel()).getValues();
	}
	@Override
    public double getStepValue() {
		// Range elements give their step; numeric ranges give their interval.
		if (getModel() instanceof RangeElement) {
			return ((RangeElement)getModel()).getStep();
		}
		return ((NumericRange)getModel()).getInterval();
	}
	@Override
	public double getLabelWidthPercent() {
		// The value label takes a quarter of the slider row; the slider gets the rest.
		return 25.0;
	}
	
	@Override
    public boolean isEditable() {
		// Only range elements can be read-only. This result also decides which path onValueSelected
		// takes.
		if (getModel() instanceof RangeElement) {
			return !((RangeElement)getModel()).isLocked();
		}
		return true;
	}
	@Override
    public ArrayList<Pair<String, String>> getChoiceOptions() {
		return ((ListElement) getModel()).getPairs();
	}
	@Override
    public String getTextValue() {
		 return ((TitledElement) getModel()).getTitle();
	}
	@Override
    public boolean isNumeric() {
	    return ((TitledElement) getModel()).isVisible();
	}
	/**
	 * Both match queries read the same LabeledFlag: isMatching reads its enabled flag, and
	 * getMatchKey reads its label.
	 */
	@Override
    public boolean isMatching() {
		 return ((LabeledFlag) getModel()).isEnabled();
	}
	/**
	 * getLabel, getChoiceOptions and getDefaultKey all read a ListElement: its summary, pairs and
	 * unit.
	 */
	@Override
    public String getLabel() {
	    return ((ListElement) getModel()).getSummary();
	}
	@Override
    public String getMatchKey() {
		 return ((LabeledFlag) getModel()).getLabel();
	}
	@Override
    public String getDefaultKey() {
	    return ((ListElement) getModel()).getUnit();
	}
	/**
	 * Only range elements give a default numeric value, and unlike getMinValue this cast has no
	 * fallback.
	 */
	@Override
    public double getDefaultNumericValue() {
		 return ((RangeElement) getModel()).getDefaultValue();
	}
	/**
	 * Required here means the range element is locked, which is also what makes isEditable return
	 * false.
	 */
	@Override
    public boolean isRequired() {
		 return ((RangeElement) getModel()).isLocked();
	}
	@Override
    public String getTitle() {
		 return ((OptionField) getModel()).getTitle();
	}

	/**
	 * Row bounds come from the host unchanged.
	 */
	@Override
    public Rect getBoundsAt(int index, int top) {
	    return inputData.getBoundsAt(index, top);
	}

    /**
     * The argument is passed to the host as the data key, and the host decides how it is resolved.
     */
    @Override
    public JSONArray getJsonOptions(String url) {
        return getInputData().getJsonData(url);
    }
}
