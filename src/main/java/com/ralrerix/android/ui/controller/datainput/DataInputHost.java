package com.ralrerix.android.ui.controller.datainput;

import android.graphics.Rect;

import com.ralrerix.android.ui.controller.Commander;

import org.json.JSONArray;

/**
 * Owns each field's raw and formatted values, which controllers read and write. Controllers are
 * paired with it through attachController and detachController.
 */
public interface DataInputHost {
	
	public int getDataInputControlRenderStyle();
	 
	/**
     * Get the commander for this view
     */
    public Commander getCommander();
    
	public float getFontSize();

	public int getDataType();

	public int getHorizontalAlignment();
	public String getPlaceholder();
	public String getFormatString();
	
    public String getValue();
    /**
     * Each field has its own raw and formatted value
     */
	public void setRawValue(String rawValue);
    public void setValue(String value);

    public String getRawValue();
    public boolean isValid();
	public float getScaleRatio();
	public Rect getBoundsFor(InputControl control);
	public boolean isEditing();
	public boolean isModified();
	public void clearValue();
	public Rect getBoundsAt(int index, int top);
	public void detachController(InputControl inputControlDefault);
	public void attachController(InputControl control);
	/**
	 * Callers pass either a URL or a model key here.
	 */
	public JSONArray getJsonData(String key);
	/** The control being edited, for the data-input dialogs. */
	public InputControl getEditableController();
	/** The data-input dialog of this host was dismissed. */
	public void onEditorDismissed();
}
