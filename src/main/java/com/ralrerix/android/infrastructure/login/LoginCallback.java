/*
 * Host hooks for login: a request to start login in an activity, plus auth, login, logout and
 * error events carrying parameter maps.
 */
package com.ralrerix.android.infrastructure.login;

import android.app.Activity;

import java.util.Map;

public interface LoginCallback {
  interface Tag {}

  void onLoginRequested(Activity activity, int state, Tag tag);

  void onAuthEvent(Map<String,Object> params);

  void onLoginEvent(Map<String,Object> params);

  void onLogoutEvent(Map<String,Object> params);

  void onErrorEvent(Map<String,Object> params);
}
