package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Documentation about a drill method This class maintains the drill method specific information
 */
public class DrillInfo implements Serializable {
	private String mName;

	private String mSetName;

	private String mDrillPathKey;

	private int mDrillPathIndex;

	private int mDrillType;

	private boolean mIsWithin;

	private int mDrillImportance;

	/**
	 * Drill type values including the following: Drill up Drill down Template-based drill to another object Attribute
	 * element-based drill to a report object Drill to any other values
	 */
	public enum DrillType {
		DssDrillReserved(0), DssDrillUp(1), DssDrillDown(2), DssDrillTemplate(3), DssDrillAcross(4), DssDrillOthers(5);

		private int value;

		DrillType(final int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	};

	/**
	 * Drill importance values.
	 */
	public enum DrillImportance {
		DssDrillImportanceReserved(0), DssDrillImportanceHigh(1), DssDrillImportanceMedium(2), DssDrillImportanceLow(3), DssDrillImportanceOthers(
				4);
		private int value;

		DrillImportance(final int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	};

	/**
	 * Load Drill method information into DrillInfo object
	 * 
	 * @param drillInfoJSONObject
	 */
	public void fromJson(final JSONObject drillInfoJSONObject) {
		// A null object leaves every field as it was, so a reused DrillInfo keeps its earlier
		// values.
		if (drillInfoJSONObject == null) {
			return;
		}
		// Missing keys do not fail. Strings become "", ints 0 and the flag false, so an absent "t"
		// or "im" reads as 0.
		mName = drillInfoJSONObject.optString("n");
		mSetName = drillInfoJSONObject.optString("sn");

		mDrillPathKey = drillInfoJSONObject.optString("k");

		// The path index and key can also be replaced later through their setters, after loading.
		mDrillPathIndex = drillInfoJSONObject.optInt("dpi");

		mDrillType = drillInfoJSONObject.optInt("t"); // 4:template type, others

		mDrillImportance = drillInfoJSONObject.optInt("im"); // 4:DSSDrillImportanceOthers, others

		mIsWithin = drillInfoJSONObject.optBoolean("within"); //False
	}

	public int getDrillPathIndex() {
		return mDrillPathIndex;
	}

	public String getDrillPathKey() {
		return mDrillPathKey;
	}

	/**
	 * This provides drill type from DrillType values.
	 * 
	 * @return Drill type value such as DssDrillUp, DssDrillDown, DssDrillTemplate, etc.
	 */
	public DrillType getDrillType() {
		// The raw code is matched as stored. 0 and any unlisted code give DssDrillOthers, so this
		// never returns DssDrillReserved.
		switch (mDrillType) {
		case 1:
			return DrillType.DssDrillUp;
		case 2:
			return DrillType.DssDrillDown;
		case 3:
			return DrillType.DssDrillAcross;
		case 4:
			return DrillType.DssDrillTemplate;
		default:
			return DrillType.DssDrillOthers;
		}
	}

	public String getSetName() {
		return mSetName;
	}

	public String getName() {
		return mName;
	}

	public boolean isWithin() {
		return mIsWithin;
	}

	public void setDrillPathIndex(final int drillPathIndex) {
		mDrillPathIndex = drillPathIndex;
	}

	public void setDrillPathKey(final String drillPathKey) {
		mDrillPathKey = drillPathKey;
	}

	public void setWithin(final boolean isWithin) {
		mIsWithin = isWithin;
	}

	/**
	 * This provides drill importance from DrillImportance values.
	 * 
	 * @return Drill importance value such as DssDrillImportanceHigh, DssDrillImportanceMedium, DssDrillImportanceLow,
	 *         etc.
	 */
	public DrillImportance getDrillImportance() {
		// Codes 0, 4 and anything unlisted all give DssDrillImportanceOthers, so
		// DssDrillImportanceReserved is never returned.
		switch (mDrillImportance) {
		case 1:
			return DrillImportance.DssDrillImportanceHigh;
		case 2:
			return DrillImportance.DssDrillImportanceMedium;
		case 3:
			return DrillImportance.DssDrillImportanceLow;
		default:
			return DrillImportance.DssDrillImportanceOthers;
		}
	}
};
