package com.ralrerix.android.document.model;

import com.ralrerix.android.filter.model.BaseNode;

/**
 * A report section node that names the format key of its background.
 */
public interface ReportContentNode extends BaseNode {
    String getBackgroundFormatKey();
}
