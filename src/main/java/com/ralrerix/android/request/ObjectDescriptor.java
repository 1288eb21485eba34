package com.ralrerix.android.request;

/**
 * {@link ObjectDescriptor} describes an object to load.
 * 
 */
public interface ObjectDescriptor {
    /**
     * @return The Id of this object.
     */
    String getId();

    /**
     * @return The type of this object.
     */
    int getType();

    /**
     * Get callback of the task which load object asynchronously.
     * 
     * @return A {@code RequestListener}.
     * 
     */
    RequestListener getCallback();

}
