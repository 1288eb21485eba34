package com.ralrerix.android.filter.model;

import com.ralrerix.android.document.FormatSettings;

/**
 * Format settings extended with the container type of the item.
 */
public interface ItemInfo extends FormatSettings {
     int getContainerType();
}
