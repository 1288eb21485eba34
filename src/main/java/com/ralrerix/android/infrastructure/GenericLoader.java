/*
 * An ImageLoader whose cache location is the application's HTML path. It recreates itself from a
 * CacheKey so that derived loads keep the same behavior.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;

public class GenericLoader extends ImageLoader {
    public GenericLoader(String name, ImageLoadListener listener) {
        super(name, listener);
    }

    @Override
    protected ImageLoader createLoader(CacheKey key) {
        return new GenericLoader(key);
    }

    @Override
    protected String getSessionKey() {
        return MstrApplication.getInstance().getHtmlPath();
    }

    GenericLoader(CacheKey key) {
        super(key);
    }
}
