package com.ralrerix.android.filter.model;

import com.ralrerix.android.document.FormatSettings;

/**
 * Format settings extended with the row index of the item.
 */
public interface ItemInfo extends FormatSettings {
     int getRowIndex();
}
