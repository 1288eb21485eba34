/*
 * A CacheKey for a named project resource, tagged with the suffix "Html".
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.config.Project;

public class HtmlResource extends CacheKey {
    public HtmlResource(String name, Project targetInfo) {
        super(name, targetInfo);
        suffix = "Html";
    }
}
