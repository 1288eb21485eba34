package com.ralrerix.android.infrastructure;

import com.ralrerix.android.config.Project;

/**
 * A CacheKey for a named project resource, tagged with the suffix "Image".
 */
public class ImageResource extends CacheKey {
    public ImageResource(String name, Project targetInfo) {
        super(name, targetInfo);
        suffix = "Image";
    }
}
