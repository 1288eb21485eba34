package com.ralrerix.android.infrastructure.cache;

/**
 * Login-screen customization read with Gson from the login_customization raw resource; a field
 * absent from the JSON keeps its default (null or 0).
 */
public class LoginConfig {
    public String backgroundColor;
    public String textColor;
    public String accentColor;
    public String imageName;
    public int layoutMode;
    public int theme;
    public int equalWidth;
    public ObjectCacheRecord[] pages;
    public CacheStatus iconStatus;
    public CacheResult serverResult;
    public ProjectCacheState changeServerState;
    public CacheUpdate rememberMeUpdate;
}
