/*
 * Sends authentication requests (Usher token, badge login, dossier login with credentials,
 * identity login, OIDC configuration and OAuth token exchange) and routes each task's listener
 * events back to the callback of the caller who started it. Each request method detaches and
 * cancels the previous task of its kind, builds a new one with the current interactive and
 * cacheable flags, stores the caller's callback in a map keyed by the task, then starts it. On
 * success the JSON response is reduced to a small map chosen by task type and passed to that
 * callback and to the global LoginCustomization callback. Failure and completion go through the
 * same lookup, and each path removes the callback and nulls the field holding the finished task.
 */
package com.ralrerix.android.infrastructure;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.LoginRequest;
import com.ralrerix.android.request.LoginTask;
import com.ralrerix.android.request.OAuthTokenTask;
import com.ralrerix.android.request.FlaggedRequestTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.SimpleTask;
import com.ralrerix.android.request.UsherSessionTask;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.infrastructure.login.LoginCallback;
import com.ralrerix.android.infrastructure.login.LoginCustomization;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener of every task it creates, so all results come back through the
 * RequestListener methods below.
 */
public class AuthRequestManager implements RequestListener {
	
	/**
	 * requestType is the value from getRequestType: 1 to 6 by task class, or 0 for null or an
	 * unknown task.
	 */
	public static interface RequestCallback {
		void onComplete(AuthRequestManager manager, int requestType);
		void onSuccess(AuthRequestManager manager, int requestType, Map<String, Object> result);
		void onFailure(AuthRequestManager manager, int requestType, InfrastructureException error);
	}
	
	/**
	 * Each field holds the latest task of one kind, or null once it has been cleared or cancelled.
	 */
	private LoginRequest dossierRequest;
	private FlaggedRequestTask badgeRequest;
	private UsherSessionTask tokenRequest;
	private LoginTask identityRequest;
	private SimpleTask oidcRequest;
	private OAuthTokenTask authRequest;
	
	/**
	 * Maps each running task to its caller's callback; every access locks the map itself.
	 */
	private HashMap<BaseRequestTask, RequestCallback> pendingCallbacks;
	
	/**
	 * Both flags start true and are copied into a task only when it is built, so changing them
	 * does not affect tasks already running.
	 */
	private boolean cacheable;
	private boolean interactive;
	
	/**
	 * Compares by reference, so only the field that still holds this exact task is nulled and a
	 * newer task of the same kind keeps its field.
	 */
	private void clearRequest(BaseRequestTask request) {
		if (request == null) {
			return;
		}
		if (request == dossierRequest) {
			dossierRequest = null;
		} else if (request == badgeRequest) {
			badgeRequest = null;
		} else if (request == tokenRequest) {
			tokenRequest = null;
		} else if (request == identityRequest) {
			identityRequest = null;
		} else if (request == oidcRequest) {
			oidcRequest = null;
		} else if (request == authRequest) {
			authRequest = null;
		}
	}
	
	private void registerCallback(BaseRequestTask request, RequestCallback callback) {
		if (request == null || callback == null) {
			return;
		}
		
		synchronized (pendingCallbacks) {
			pendingCallbacks.put(request, callback);
		}
	}
	
	/**
	 * The first matching instanceof check decides, so if one of these task classes extended
	 * another, the earlier check would win.
	 */
	private int getRequestType(BaseRequestTask request) {
		if (request == null) {
			return 0;
		}
		if (request instanceof LoginRequest) {
			return 1;
		} else if (request instanceof FlaggedRequestTask) {
			return 2;
		} else if (request instanceof UsherSessionTask) {
			return 3;
		} else if (request instanceof LoginTask) {
			return 4;
		} else if (request instanceof SimpleTask) {
			return 5;
		} else if (request instanceof OAuthTokenTask) {
			return 6;
		}
		return 0;
	}
	
	private RequestCallback getCallback(BaseRequestTask request) {
		if (request == null) {
			return null;
		}
		
		synchronized (pendingCallbacks) {
			return pendingCallbacks.get(request);
		}
	}
	
	private void removeCallback(BaseRequestTask request) {
		if (request == null) {
			return;
		}
		
		synchronized (pendingCallbacks) {
			pendingCallbacks.remove(request);
		}
	}
	
	public AuthRequestManager() {
		cacheable = true;
		interactive = true;
		pendingCallbacks = new HashMap<BaseRequestTask, RequestCallback>(5);
	}
	
	/**
	 * The callback is removed right after cancel, so any later event from this task finds no
	 * callback to notify.
	 */
	public void cancelDossierRequest() {
		if (dossierRequest != null) {
			// cancel execution
			dossierRequest.cancel();
			removeCallback(dossierRequest);
			dossierRequest = null;
		}
	}
	
	/**
	 * Also cancels the dossier login, so cancelDossierRequest need not be called as well.
	 */
	public void cancelOidcAndDossier() {
		if (oidcRequest != null) {
			// cancel execution
			oidcRequest.cancel();
			removeCallback(oidcRequest);
			oidcRequest = null;
		}
		if (dossierRequest != null) {
			// cancel execution
			dossierRequest.cancel();
			removeCallback(dossierRequest);
			dossierRequest = null;
		}
	}
	
	public void cancelIdentityRequest() {
		if (identityRequest != null) {
			// cancel execution
			identityRequest.cancel();
			removeCallback(identityRequest);
			identityRequest = null;
		}
	}
	
	public void cancelBadgeRequest() {
		if (badgeRequest != null) {
			// cancel execution
			badgeRequest.cancel();
			removeCallback(badgeRequest);
			badgeRequest = null;
		}
	}
	
	public void cancelTokenRequest() {
		if (tokenRequest != null) {
			// cancel execution
			tokenRequest.cancel();
			removeCallback(tokenRequest);
			tokenRequest = null;
		}
	}
	
	/**
	 * The dossier login is cancelled before cancelOidcAndDossier runs, so that call finds its
	 * dossier field already null and only cancels the OIDC task. The OAuth task has no cancel
	 * method of its own and is handled inline.
	 */
	public void cancelAll() {
		cancelBadgeRequest();
		cancelTokenRequest();
		cancelDossierRequest();
		cancelIdentityRequest();
		cancelOidcAndDossier();
		if (authRequest != null) {
			// cancel execution
			authRequest.cancel();
			removeCallback(authRequest);
			authRequest = null;
		}
	}
	
	/**
	 * Set the "interactive" flag used for requests created afterwards.
	 * @param interactive
	 */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}
	
	public void setCacheable(boolean enabled) {
		cacheable = enabled;
	}
	
	public void requestUsherToken(String serverName, ServerConnection server, RequestCallback callback) {
		// The listener is detached before cancelling so the replaced task can no longer report
		// back and clear the new task's callback or field.
		if (tokenRequest != null) {
			tokenRequest.setListener(null);
			tokenRequest.cancel();
		}
		
		tokenRequest = new UsherSessionTask(serverName);
		tokenRequest.setServerInfo(server);
		tokenRequest.setListener(this);
		// Interactive requests deliver their events on the main thread.
		tokenRequest.setRunOnMainThread(interactive);
		tokenRequest.setEnabled(cacheable);
		registerCallback(tokenRequest, callback);
		tokenRequest.executeParallel();
	}
	
	public void requestBadgeLogin(boolean useUsher, boolean remembered, ServerConnection server, RequestCallback callback) {
		if (badgeRequest != null) {
			badgeRequest.setListener(null);
			badgeRequest.cancel();
		}
		
		badgeRequest = new FlaggedRequestTask(useUsher, remembered);
		badgeRequest.setServerInfo(server);
		badgeRequest.setListener(this);
		badgeRequest.setRunOnMainThread(interactive);
		badgeRequest.setEnabled(cacheable);
		registerCallback(badgeRequest, callback);
		badgeRequest.executeParallel();
	}
	
	public void requestDossierLogin(boolean remember,
			String userName,
			String password,
			String newPassword,
			String usherCode,
			int usherOption,
			ServerConnection server,
			RequestCallback callback) {
		// Credentials go to the login customization callback before anything else, even if the
		// request later fails.
		notifyCredentialChange(userName, password, newPassword, usherOption);
		
		if (dossierRequest != null) {
			dossierRequest.setListener(null);
			dossierRequest.cancel();
		}
		
		// save user info
		updateServerSetting(userName, server, usherOption);
		
		// build new request
		dossierRequest = new LoginRequest(
				userName,
				password,
				newPassword,
				usherCode,
				usherOption);
		
		dossierRequest.setServerInfo(server);
		dossierRequest.setRememberLogin(remember);
		dossierRequest.setListener(this);
		dossierRequest.setRunOnMainThread(interactive);
		dossierRequest.setEnabled(cacheable);
		registerCallback(dossierRequest, callback);
		// Unlike the other request kinds, dossier login is executed serially rather than in
		// parallel.
		dossierRequest.executeSerial();
	}
	
	public void requestMstrLogin(String mstrName, ServerConnection server, RequestCallback callback) {
		if (identityRequest != null) {
			identityRequest.setListener(null);
			identityRequest.cancel();
		}
		
		identityRequest = new LoginTask(mstrName);
		identityRequest.setServerInfo(server);
		identityRequest.setListener(this);
		identityRequest.setRunOnMainThread(interactive);
		identityRequest.setEnabled(cacheable);
		registerCallback(identityRequest, callback);
		identityRequest.executeParallel();
	}
	
	public void requestOidcConfig(ServerConnection server, RequestCallback callback) {
		if (oidcRequest != null) {
			oidcRequest.setListener(null);
			oidcRequest.cancel();
		}
		
		oidcRequest = new SimpleTask();
		oidcRequest.setServerInfo(server);
		oidcRequest.setListener(this);
		oidcRequest.setRunOnMainThread(interactive);
		oidcRequest.setEnabled(cacheable);
		registerCallback(oidcRequest, callback);
		oidcRequest.executeParallel();
	}
	
	public void requestAuthToken(final String code,
			final String userName,
			final long state,
			ServerConnection server,
			RequestCallback callback) {
		if (authRequest != null) {
			authRequest.setListener(null);
			authRequest.cancel();
		}
		
		authRequest = new OAuthTokenTask(code,
				userName,
				state);
		
		authRequest.setServerInfo(server);
		authRequest.setListener(this);
		authRequest.setRunOnMainThread(interactive);
		authRequest.setEnabled(cacheable);
		
		registerCallback(authRequest, callback);
		
		authRequest.executeParallel();
	}
	
	@Override
	public void onRequestStart(BaseRequestTask service) {
		// dummy
	}
	
	@Override
	public void onRequestProgress(BaseRequestTask service, long transfered,
			long total) {
		// dummy
	}
	
	@Override
	public void onRequestSucceeded(BaseRequestTask service, Object response) {
		// The response must be a JSON string; only a JSONException is caught below.
		String result = (String) response;
		
		try {
			JSONObject json = JsonUtils.parseJson(result);
			RequestCallback callback = getCallback(service);
			// With no callback registered, the response is not parsed into a map and the task is
			// only cleared.
			if (callback != null) {
				Map<String, Object> returnValue = null;

				// Only the first entry of "iams" is used, and it must have all four keys. Scopes
				// are joined with spaces and "offline_access" is appended unless some scope
				// already matches it ignoring case: ["openid","profile"] becomes "openid profile
				// offline_access", while ["openid","OFFLINE_ACCESS"] stays "openid
				// OFFLINE_ACCESS".
				if(service instanceof SimpleTask) {
					if(json.has("iams")) {
						JSONArray iamArray = json.getJSONArray("iams");
						if(iamArray.length() > 0) {
							JSONObject iam = iamArray.getJSONObject(0);
							if (iam.has("nativeClientId") && iam.has("authorization_endpoint") && iam.has("token_endpoint") && iam.has("scopes")) {
								JSONArray scopesArray = iam.getJSONArray("scopes");
								String scopes = "";
								boolean hasOfflineAccessScope = false;
								for(int i=0; i<scopesArray.length(); i++) {
									String scopeStr = scopesArray.getString(i);
									if (scopeStr.equalsIgnoreCase("offline_access")) {
										hasOfflineAccessScope = true;
									}
									scopes = scopes + " " + scopeStr;
								}

								if (!hasOfflineAccessScope) {
									scopes = scopes.trim() + " offline_access";
								} else {
									scopes = scopes.trim();
								}
								returnValue = ImmutableMap.of("nativeClientId", iam.getString("nativeClientId"),
										"authorization_endpoint", iam.getString("authorization_endpoint"),
										"token_endpoint", iam.getString("token_endpoint"),
										"scopes", scopes);
								callback.onSuccess(this, getRequestType(service), returnValue);
								removeCallback(service);
							}
						}
					}
					// A missing or incomplete config goes through the failure path. Returning here
					// also skips the login customization events fired for other task types.
					if(returnValue == null) {
						onRequestFailed(service, new InfrastructureException("Invalid OIDC Config"));
					}
					return;
				}else if (service instanceof LoginRequest ||
						service instanceof LoginTask ||
						service instanceof OAuthTokenTask) {
					
					// "X-MSTR-AuthToken" is required: getString throws if it is missing, and the
					// catch below turns that into a failure. The identity token is added only when
					// the response has it.
					if (json.has("X-MSTR-IdentityToken")) {
						returnValue = ImmutableMap.of("X-MSTR-AuthToken",json.getString("X-MSTR-AuthToken"),"X-MSTR-IdentityToken", json.optString("X-MSTR-IdentityToken",null));
					} else {
						returnValue = ImmutableMap.of("X-MSTR-AuthToken",json.getString("X-MSTR-AuthToken"));
					}
				} else if (service instanceof FlaggedRequestTask) {
					// The code comes from "code", else "resourceCode", else an empty string.
					// "usherSession" is required, and "badgeInfo" is added only when present.
					String code = null;
					if(json.has("code")) {
						code = json.getString("code");
					}
					else {
						code = json.optString("resourceCode", "");
					}
					
					if(json.has("badgeInfo")) {
						returnValue = ImmutableMap.of("usherSession", json.getString("usherSession"), "code", code,"badgeInfo",json.getJSONObject("badgeInfo"));
					}else {
						returnValue = ImmutableMap.of("usherSession", json.getString("usherSession"), "code", code);
					}
				} else if (service instanceof UsherSessionTask) {
					returnValue = ImmutableMap.of("usherToken", json.getString("usherToken"));
				}
				
				// A task of any other type reaches here with a null map.
				callback.onSuccess(this, getRequestType(service), returnValue);
				
				// The global login callback gets the same map as the caller, as both a login event
				// and an auth event.
				LoginCallback logincallback = LoginCustomization.getInstance().getCallback();
				Map<String, Object> map = returnValue;
				if (logincallback != null) {
					logincallback.onLoginEvent(map);
					logincallback.onAuthEvent(map);
				}				

				// A finished dossier login makes the cached user for that server be refreshed.
				if (service instanceof LoginRequest) {
					SessionUtils.refreshUser(service.getServerInfo());
				}
				removeCallback(service);
			}
			clearRequest(service);
			
		} catch (JSONException e) {
			MstrLog.ignoreThrowable(e);
			onRequestFailed(service, new InfrastructureException(e));
		}
	}
	
	@Override
	public void onRequestFailed(BaseRequestTask service, InfrastructureException error) {
		RequestCallback callback = getCallback(service);
		if (callback != null) {
			callback.onFailure(this, getRequestType(service), error);
			removeCallback(service);
		}

		LoginCallback logincallback = LoginCustomization.getInstance().getCallback();
		// ImmutableMap.of does not accept null values, so a null error is sent to the login
		// callback as a null map rather than as a map entry.
		Map<String, Object> map = (error != null) ? ImmutableMap.of("error", error) : null;
		if (logincallback != null) {
			logincallback.onLogoutEvent(map);
			logincallback.onAuthEvent(map);
		}

		clearRequest(service);
	}
	
	@Override
	public void onRequestEnd(BaseRequestTask service) {
		// Success and failure handling both remove the callback, so onComplete reaches the
		// callback only if neither of them ran first for this task.
		RequestCallback callback = getCallback(service);
		if (callback != null) {
			callback.onComplete(this, getRequestType(service));
			removeCallback(service);
		}
		clearRequest(service);
	}
	
	/**
	 * An option of 8 is guest mode. A cached guest user is kept as is; otherwise a new guest user
	 * is saved. For other options, a new user named userName replaces the cached one when none is
	 * cached or its abbreviation differs: cached "alice" with login "bob" saves a user "bob". A
	 * cached user with a null abbreviation is kept.
	 */
	private void updateServerSetting(String userName,
			ServerConnection server,
			int queryOption) {
		
		User user = SessionUtils.getUserInfo(server);
		
		// keep the cached guest user in guest mode
		if (user != null && user.isGuest() && queryOption == 8) {
			return;
		}
		
		if (queryOption == 8) {
			user = new User(null);
			user.setGuest(true);
			SessionUtils.saveUser(server, user);
		} else {
			if (user == null || (user.getAbbreviation() != null && !user.getAbbreviation().equals(userName))) {
				user = new User(null);
				user.setAbbreviation(userName);
				SessionUtils.saveUser(server, user);
			}
		}
	}
	
	/**
	 * Null entries are dropped before sending, so a login without a new password sends no
	 * "new_password" key. "auth_mode" is always present because it is a boxed int.
	 */
	private void notifyCredentialChange(String userName, String password, String newPassword, int queryOption) {
		LoginCallback callback = LoginCustomization.getInstance().getCallback();
		if (callback == null) {
			return;
		}
		Map<String, Object> credential = new HashMap<String, Object>();
		credential.put("username", userName);
		credential.put("password", password);
		credential.put("new_password", newPassword);
		credential.put("auth_mode", queryOption);
		credential.values().removeAll(Collections.singleton(null));
		callback.onLoginEvent(credential);
	}
}
