/*
 * Base contract shared by every element interface here: a data type, an index and type resolution.
 */
package com.ralrerix.android.data.validation.dictionary;

public interface TypedElement {
    public int resolveType(int inType);
    public int getDataType();
    public int getIndex();
}
