/*
 * Three strategies for the contents of an option list, chosen by integer code through fromCode.
 * CALCULATED generates numbers from the delegate's min, max and step, MANUAL uses the delegate's
 * option pairs, and DATA_SET reads pairs from JSON data. Each one also finds the stored raw
 * value's index in the list, resolves and displays the current value, and decides which pair field
 * is the key. isKeyAsDisplay switches the display and key behaviour for integer input controls
 * whose definition has display mode 1.
 */
package com.ralrerix.android.ui.view.transaction;

import android.text.TextUtils;
import android.util.Pair;

import com.ralrerix.android.data.validation.dictionary.IntegerField;
import com.ralrerix.android.data.validation.dictionary.TypedElement;
import com.ralrerix.android.ui.controller.datainput.InputControl;
import com.ralrerix.android.utils.logging.MstrLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum ValueSourceType {
	CALCULATED (0) {

		@Override
		public List<Pair<String, String>> buildItems(ListDelegate listDelegate) {
			double minVal = listDelegate.getMinValue();
			double maxVal = listDelegate.getMaxValue();
			double stepVal = listDelegate.getStepValue();

			// Integer arithmetic is used only when min, max and step are all whole numbers;
			// otherwise BigDecimal avoids accumulated binary rounding. Step must be positive for
			// either loop to end.
			boolean isMinInt = Math.floor(minVal) == minVal;
			boolean isMaxInt = Math.floor(maxVal) == maxVal;
			boolean isStepInt = Math.floor(stepVal) == stepVal;

			boolean fixed = isMinInt && isMaxInt && isStepInt;
			List<Pair<String, String>> opts = new ArrayList<Pair<String, String>>();

			if (fixed) {
				int min = (int) minVal;
				int max = (int) maxVal;
				int step = (int) stepVal;

				// E.g. min 1, max 10, step 3 gives 1, 4, 7, 10, and both pair fields hold the same
				// string.
				for (int index = min; index <= max; index += step) {
					String value = String.valueOf(index);
					opts.add(new Pair<String, String>(value, value));
				}
			} else {
				// BigDecimal.valueOf keeps the decimal text of each double, so min 0, max 1, step
				// 0.25 gives 0.0, 0.25, 0.50, 0.75, 1.00, with the scale growing to the step's
				// scale.
				BigDecimal min = BigDecimal.valueOf(minVal);
				BigDecimal max = BigDecimal.valueOf(maxVal);
				BigDecimal step = BigDecimal.valueOf(stepVal);

				while (min.compareTo(max) <= 0) {
					String value = min.toString();
					opts.add(new Pair<String, String>(value, value));
					min = min.add(step);
				}
			}

			return opts;
		}

		@Override
		public String readRawValue(ListDelegate listDelegate) {
			return listDelegate.getRawValue();
		}

		@Override
		public String readValue(ListDelegate listDelegate) {
			return listDelegate.getDefaultValue();
		}

		@Override
		public String resolveValue(ListDelegate listDelegate, String selectedValue) {
			return selectedValue;
		}

		@Override
		public int indexOfValue(ListDelegate listDelegate, List<Pair<String, String>> items) {
			String rawValue = this.readRawValue(listDelegate);
			// An empty raw value matches nothing and yields -1.
			if (items != null && !TextUtils.isEmpty(rawValue)) {
				double minVal = listDelegate.getMinValue();
				double maxVal = listDelegate.getMaxValue();
				double stepVal = listDelegate.getStepValue();

				boolean fixed = Math.floor(minVal) == minVal &&
						Math.floor(maxVal) == maxVal && Math.floor(stepVal) == stepVal;

				if (fixed) {
					for (int index = 0; index < items.size(); index++) {
						if (rawValue.equals(items.get(index).first)) {
							return index;
						}
					}
				} else {
					// The numeric comparison ignores scale, so a raw value of 0.5 finds the item
					// 0.50. The raw value must parse as a decimal here, or the constructor throws
					// NumberFormatException.
					BigDecimal value = new BigDecimal(rawValue);
					for (int index = 0; index < items.size(); index++) {
						String title = items.get(index).first;
						if (!TextUtils.isEmpty(title) && value.compareTo(new BigDecimal(title)) == 0) {
							return index;
						}
					}
				}
			}
			return -1;
		}

	},
	
	MANUAL (1) {

		@Override
		public List<Pair<String, String>> buildItems(ListDelegate listDelegate) {
			return listDelegate.getOptions();
		}

		@Override
		public String readRawValue(ListDelegate listDelegate) {
			return listDelegate.getRawValue();
		}

		@Override
		public String readValue(ListDelegate listDelegate) {
			return listDelegate.getDefaultValue();
		}

		@Override
		public String resolveValue(ListDelegate listDelegate, String selectedValue) {
			// A blank or whitespace-only defined value falls back to the passed value.
			String definedValue = listDelegate.getDefinedValue();
			return definedValue == null || definedValue.trim().length() == 0 ? selectedValue : definedValue;
		}

		@Override
		public int indexOfValue(ListDelegate listDelegate, List<Pair<String, String>> items) {
			String rawValue = this.readRawValue(listDelegate);
			// Matches the raw value against the second field of each pair; a null raw value gives
			// -1.
			if (items != null && rawValue != null) {
				for (int index = 0; index < items.size(); index++) {
					if (rawValue.equals(items.get(index).second)) {
						return index;
					}
				}
			}
			return -1;
		}

		@Override
		public String getDisplayValue(ListDelegate listDelegate, List<Pair<String, String>> items, int selectedIndex) {
			// With no selection, key-as-display controls show the defined value and others show
			// the resolved default; with a selection, the pair's first field is shown.
			if (selectedIndex == -1) {
				if (ValueSourceType.isKeyAsDisplay(listDelegate)) {
					return listDelegate.getDefinedValue();
				}
				return this.resolveValue(listDelegate, this.readValue(listDelegate));
			}
			return items.get(selectedIndex).first;
		}

	},

	DATA_SET (2) {

		@Override
		public List<Pair<String, String>> buildItems(ListDelegate listDelegate) {
			// Each JSON object's v becomes the first field and k the second, and missing fields
			// become empty strings through optString. Any exception, e.g. null data or a
			// non-object entry, is logged and the items built so far are returned.
			List<Pair<String, String>> opts = new ArrayList<Pair<String, String>>();

			try {
				JSONArray data = listDelegate.getJsonData();
				for (int index = 0; index < data.length(); index++) {
					JSONObject obj = data.optJSONObject(index);
					String value = obj.optString("v");
					String key = obj.optString("k");
					opts.add(new Pair<String, String>(value, key));
				}
			} catch (Exception e) {
				MstrLog.ignoreThrowable(e);
			}

			return opts;
		}

		@Override
		public String readRawValue(ListDelegate listDelegate) {
			return listDelegate.getRawValue();
		}

		@Override
		public String readValue(ListDelegate listDelegate) {
			return listDelegate.getDefaultValue();
		}

		@Override
		public String resolveValue(ListDelegate listDelegate, String selectedValue) {
			return (selectedValue);
		}

		@Override
		public String getKeyAt(ListDelegate listDelegate, List<Pair<String,String>>items, int index) {
			// Key-as-display controls use the first field as the key, others the second.
			return ValueSourceType.isKeyAsDisplay(listDelegate)
					? items.get(index).first : items.get(index).second;
		}

		@Override
		public int indexOfValue(ListDelegate listDelegate, List<Pair<String, String>> items) {
			String rawValue = this.readRawValue(listDelegate);
			if (items != null && rawValue != null) {
				for (int index = 0; index < items.size(); index++) {
					if (rawValue.equals(items.get(index).second)) {
						return index;
					}
				}
			}
			return -1;
		}

		@Override
		public String getDisplayValue(ListDelegate listDelegate, List<Pair<String, String>> items, int selectedIndex) {
			if (selectedIndex == -1) {
				if (ValueSourceType.isKeyAsDisplay(listDelegate)) {
					return listDelegate.getDefinedValue();
				}
				return this.resolveValue(listDelegate, this.readValue(listDelegate));
			}
			// With a selection, key-as-display controls show the item's first field; others show
			// the default value, not the item.
			return ValueSourceType.isKeyAsDisplay(listDelegate)
					? items.get(selectedIndex).first : this.readValue(listDelegate);
		}

	};
	
	protected static boolean isKeyAsDisplay(ListDelegate listDelegate) {
		// True only for an InputControl whose model is an IntegerField with display mode 1.
		if (listDelegate instanceof InputControl) {
			TypedElement model = ((InputControl) listDelegate).getModel();
			if (model instanceof IntegerField) {
				return ((IntegerField) model).getDefinition().getDisplayMode() == 1;
			}
		}
		return false;
	}
	
	/**
	 * Returns null for a code with no constant.
	 */
	public static ValueSourceType fromCode(int code) {
		for (ValueSourceType type : ValueSourceType.values()) {
			if (type.getCode() == code) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * Default display logic, used by CALCULATED: with a selection it returns readValue, the
	 * default value, rather than the item text.
	 */
	public String getDisplayValue(ListDelegate listDelegate, List<Pair<String, String>> items, int selectedIndex) {
		if (selectedIndex == -1) {
			if (ValueSourceType.isKeyAsDisplay(listDelegate)) {
				return listDelegate.getDefinedValue();
			}
			return this.resolveValue(listDelegate, this.readValue(listDelegate));
		} else {
			return this.readValue(listDelegate);
		}
	}
	
	/**
	 * Default key is the pair's first field; DATA_SET overrides it.
	 */
	public String getKeyAt(ListDelegate listDelegate, List<Pair<String,String>>items, int index) {
		return items.get(index).first;
	}
	
	public int getCode() {
		return id;
	}

	int id;

	ValueSourceType(int id) {
		this.id = id;
	}

	public abstract List<Pair<String, String>> buildItems(ListDelegate listDelegate);

	public abstract String readValue(ListDelegate listDelegate);

	public abstract String readRawValue(ListDelegate listDelegate);

	public abstract String resolveValue(ListDelegate listDelegate, String defaultValue);

	public abstract int indexOfValue(ListDelegate listDelegate, List<Pair<String, String>> items);

}
