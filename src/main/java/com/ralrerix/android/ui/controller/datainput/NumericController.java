/*
 * Presents a metric element as a ChoiceView and acts as its list delegate. Every delegate query
 * reaches the model through a cast to MetricElement, so the model must implement it. The options,
 * range, step, display mode and selected index all come from that element, while the JSON data is
 * fetched from the host under the element's key.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.util.Pair;
import android.view.View;

import com.ralrerix.android.data.validation.dictionary.MetricElement;
import com.ralrerix.android.data.validation.dictionary.TypedElement;
import com.ralrerix.android.ui.view.transaction.ChoiceView;
import com.ralrerix.android.ui.view.transaction.ListDelegate;

import java.util.List;

import org.json.JSONArray;

public class NumericController extends DataInputController implements ListDelegate{
    
    public NumericController(TypedElement model,
			DataInputHost inputData) {
		super(model, inputData);
	}

	private MetricElement getMetricElement() {
    	return (MetricElement) getModel();
    }
    
	@Override
	public int getListType() {
		 return getMetricElement().getCount();
	}
	@Override
	public int getSelectedIndex() {
		return getMetricElement().getSize();
	}
	/**
	 * The host, not the model, supplies the JSON list, looked up by the element's key.
	 */
	@Override
	public JSONArray getJsonData() {
		return getInputData().getJsonData( getMetricElement().getKey());
	}

	@Override
	public View createView() {
		return new ChoiceView(inputData.getCommander().getActivity(), this);
	}
	@Override
	public double getMinValue() {
			 return getMetricElement().getMinValue();
	}
	@Override
	public double getMaxValue() {
		return getMetricElement().getMaxValue();
	}
	@Override
	public List<Pair<String, String>> getOptions() {
		return getMetricElement().getEntries();
	}
	@Override
	public double getStepValue() {
		return getMetricElement().getAverage();
	}
	@Override
	public String getDefinedValue() {
		return getMetricElement().getDisplayLabel();
	}
	@Override
	public int getDisplayMode() {
		 return getMetricElement().getTotal();
	}
    

}
