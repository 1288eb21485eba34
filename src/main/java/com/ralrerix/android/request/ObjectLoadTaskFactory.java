package com.ralrerix.android.request;

import com.ralrerix.android.config.Project;

import java.util.Map;

/**
 * {@link ObjectLoadTaskFactory} is the factory of {@link ObjectLoadTask}.
 */
public class ObjectLoadTaskFactory {
    /**
     * Generates a {@link ObjectLoadTask} object.
     * 
     * @param project Information about the current project.
     * @param descriptor The object to load.
     * @param params Extra params to be included in HTTP request.
     * @return A new instance of {@link ObjectLoadTask}.
     */
    public ObjectLoadTask createLoadTask(Project project, ObjectDescriptor descriptor, Map<String, Object> params) {
        // Each call returns a new task, and nothing is cached. A null descriptor is accepted
        // because run() then finishes without sending a request.
        return new ObjectLoadTask(project, descriptor, params);
    }
}
