package com.ralrerix.android.config;

import org.json.JSONObject;

/**
 * The server's default project credentials (the connection's "pdc" object).
 */
public class ProjectCredentials extends SingleValuePrompt {

    public ProjectCredentials(JSONObject jsonObject) {
        super(jsonObject);
    }
}
