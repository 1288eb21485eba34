/*
 * A read-only view of a parsed dictionary: text-area, scientific and tca flags, a language code,
 * and field definitions keyed by attribute and form, by matrix, or as a single root.
 */
package com.ralrerix.android.data.validation;

import com.ralrerix.android.data.validation.dictionary.FieldDefinition;

import java.util.HashMap;

public interface DictionaryInfo {

    boolean isTextArea();

    boolean isScientific();

    HashMap<String, HashMap<String, FieldDefinition>> getAttributeForms();

    HashMap<String, FieldDefinition> getMatrixes();

    FieldDefinition getRootNode();

    String getLanguageCode();

    boolean isTcaMode();
}
