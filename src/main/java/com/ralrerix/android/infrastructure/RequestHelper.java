/*
 * Builds parameter maps for server tasks and hands them to the binary transport, which posts each
 * one to its NativeMain entry as a JSON object with a single params entry. Most public methods
 * fill a fresh map and call sendRequest or sendRequestWithSession. Those add the current-page
 * defaults, a request ID and the offline flag. They may first obtain a session, either an auth
 * token from the login manager's session registry or a sessionState from SessionManager, and they
 * end in dispatchRequest. dispatchRequest fills in missing host and project keys and wraps the
 * callback in a ResponseHandler, which forwards responses and, for three session error codes,
 * drops the session and sends the same map again. A few helpers query the transport's caches
 * directly instead of sending a task, and a static counter shared by all requests supplies the
 * suffix of generated request IDs.
 */
package com.ralrerix.android.infrastructure;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.ClientInfo;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.SessionInfo;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.filter.model.JsonWidget;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.SubmitTransactions.ResponseListener;
import com.ralrerix.android.network.SubmitTransactions.SubmitResult;
import com.ralrerix.android.network.SubmitTransactions.SubmitTransactionListener;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.PagedItems;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.VisualizationController;
import com.ralrerix.android.utils.UriUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// manages the transaction request from client to server.
public class RequestHelper {

	// Tasks that are sent without adding the current document to the parameters
	private static final Set<String> TASKS_WITHOUT_CURRENT_DOCUMENT = ImmutableSet.of("getPrivileges",
			"getOfflineTransaction", "preloadSubscription", "preloadReport", "folderBrowse", "getSubscriptions",
			"submitOfflineTransaction", "getProjectSettings", "mobileLogin");

	/**
	 * Helper class that wraps multiple options for the requestHelper
	 */
	public static class RequestOptions {
		/**
		 * Its project keys are copied into the map by executeDocument when no subscription is
		 * given, and it is always the project passed to sendRequest, so it also decides whether a
		 * session is requested.
		 */
		public Project unit = null;
		public DocumentSettings document = null;
		public JSONObject subscription = null;
		/**
		 * Dossier link whose subtype, source answer XML and own map entries feed executeDocument;
		 * a null link or an empty subtype makes executeDocument fall back to a fixed st value.
		 */
		public DossierLink control = null;
		public ResponseListener callback = null;
		public String objectId = null;
		public String selectorKeys = null;
		/**
		 * Chooses reportExecute over RWExecute in executeDocument, together with the report-only
		 * keys reportID and styleName.
		 */
		public boolean isReport = false;
		public boolean isLinkDrill = false;
		public boolean isRefresh = false;
		public boolean usePersonalView = false;
		public boolean useCsp = false;
		/**
		 * Sent unchanged as currentDocument by executeDocument; because the key is then present,
		 * sendRequestWithSession does not replace it with the page on top of the fragment stack.
		 */
		public String currentDocument = "0";
		public String messageId = null;
		public boolean resetDossier = false;
		/**
		 * Combined with resetDossier: isResetDossier is true only when both are true, so a reset
		 * with useDefaultState false sends isResetDossier false but still sends status.
		 */
		public boolean useDefaultState = true;
		/**
		 * Sent only when resetDossier is true; otherwise its value never reaches the map.
		 */
		public int status;
	}

	/**
	 * Response handler for all requests sent through this helper.
	 * Resends the request when the native layer reports a session error.
	 */
    public static class ResponseHandler implements SubmitTransactionListener {
    	
    	/**
    	 * Passed back into sendRequestWithSession when a session error makes the handler send the
    	 * request again.
    	 */
    	private MstrApplication application;
    	private RequestContext context;
    	/**
    	 * Set to true just before a session error starts a resend and cleared at the start of
    	 * every returnResponse call, so isResendingRequest reports whether the latest response
    	 * started a resend.
    	 */
    	private boolean isResending = false;
    	
    	/**
    	 * A new handler is built for every dispatch, so each attempt, including a resend, has its
    	 * own context and resend flag.
    	 */
    	ResponseHandler(MstrApplication application, RequestContext context) {
			this.application = application;
			this.context = context;
		}
		
		/**
		 * Routes one response. Successes go straight to the callback, and so do failures unless
		 * the context flag is set and the body is non-empty JSON carrying one of three session
		 * error codes. For those codes the session is dropped and the same parameter map is sent
		 * again, except that the first code on a drill or prompt task is returned to the caller.
		 * Any exception, such as a failure body that is not valid JSON, is turned into a message
		 * error for the callback.
		 */
		@Override
		public void returnResponse(String response, boolean isSuccess) {
			try {
				isResending = false;
				if(isSuccess){
					if (context.getCallback() != null) {
						context.getCallback().returnResponse(response, isSuccess);
					}
				} else if(context.isFlagSet() && response != null && !response.isEmpty()){
					JSONObject jsonObj = new JSONObject(response);
					
					// optInt yields 0 when the body has no code, so such failures match none of
					// the three values and reach the callback through the else branch below.
					int nativeCode = jsonObj.optInt("code");
									
					// Only these three values trigger the session handling; every other code is
					// passed to the callback as it came.
					if (nativeCode == -2147468986 || nativeCode == -2147209051 || nativeCode == -2147207307) {
						// Session related errors: the session is dropped and the request is sent again.
						if (isDrillOrPromptTask(context.taskName) && nativeCode == -2147468986) {
							// for drilling or prompts the error is returned to the caller
							if (context.getCallback() != null) {
								context.getCallback().returnResponse(response, isSuccess);
							}
						} else {
							// Marked before resending, so isResendingRequest is true while the new
							// attempt is in flight.
							isResending = true;
							Project unit = context.getUnit();
							
							// The sessionState the failed attempt carried, written into the map by
							// the SessionManager path of sendRequestWithSession; it is passed to
							// removeSession so that only that session is dropped.
							String sessionState = (String) context.params.get("sessionState");
							
							// With the registry enabled, the server's session state is reset
							// through onServerChanged, using the project's server or, without one,
							// the login manager's current server. Otherwise only the single
							// session of this project is removed from SessionManager.
							if(Commander.isSessionManagerEnabled()) {
								LoginManager loginManager = LoginManager.getInstance();
								ServerConnection server; 
								if(unit != null && unit.getServer() != null) {
									server= unit.getServer();
								}else {
									server = loginManager.getServer();
								}
								
								loginManager.getSessionRegistry().onServerChanged(ImmutableMap.<String,Object>of("server", server));
							}else {
								SessionManager.getInstance().removeSession(unit, sessionState);						
							}
							
							// The marker is read and removed again by sendRequestWithSession,
							// which passes it on as retryAfterSessionInvalid. The map still holds
							// the requestID written by dispatchRequest, so the resend keeps the
							// same request ID.
							context.params.put("reSendingRequest", true);
							// Resent with flag and includeSessionState both true, so a session is
							// requested again whenever the network is reachable. A later session
							// error can start another resend through the new handler that
							// dispatchRequest creates.
							RequestHelper.sendRequestWithSession(this.application, context.taskName, context.params, context.unit, true, true, context.callback);
							
						} 
					} else {
						if(context.getCallback() != null){
							context.getCallback().returnResponse(response, isSuccess);
						}
					}
				} else{ // failed response, pass to the callback
					if (context.getCallback() != null) {
						context.getCallback().returnResponse(response, isSuccess);
					}
				}
			} catch (Exception e) {
				// getMessage may be null; String.valueOf then turns it into the text null before
				// it is quoted.
				sendErrorMessage(context.getCallback(), e.getMessage());
			}
		}
		
		/**
		 * Check if it's a drilling or prompt task
		 */
		private boolean isDrillOrPromptTask(String taskName) {
			// The first two names match in any letter case and the last two only exactly; for
			// example griddrill counts, getprompts does not.
			return "GridDrill".equalsIgnoreCase(taskName) || "DrillWithin".equalsIgnoreCase(taskName)
					|| "RWGridDrillToReport".equals(taskName) || "getPrompts".equals(taskName);
		}
		
		/**
		 * Progress is only forwarded; with a null callback it is dropped.
		 */
		@Override
		public void reportProgress(int progress) {
			if (context.getCallback() != null) {
				context.getCallback().reportProgress(progress);
			}
		}

		/**
		 * Start and finish events reach the callback only when it also implements
		 * SubmitTransactionListener; plain ResponseListener callbacks never see them.
		 */
		@Override
		public void onSubmitSingleTransactionStart(String message, String taskId, String taskExeType, int uuid, String sessionState, String projectID, String keyHelper) {
			ResponseListener callback = context.getCallback();
			if (callback != null && callback instanceof SubmitTransactionListener) {
				((SubmitTransactionListener) callback).onSubmitSingleTransactionStart(message, taskId, taskExeType, uuid, sessionState, projectID, keyHelper);
			}
			
		}
		
		@Override
		public void onSubmitSingleTransactionFinish(boolean isValidResponse,
				String taskId, String taskExeType, String message, int uuid,
				String sessionState, String projectID, String keyHelper) {
			ResponseListener callback = context.getCallback();
			if (callback != null && callback instanceof SubmitTransactionListener) {
				((SubmitTransactionListener) callback).onSubmitSingleTransactionFinish(isValidResponse, taskId, taskExeType, message, uuid, sessionState, projectID, keyHelper);
			}
			
		}
		
		public boolean isResendingRequest(){
			return isResending;
		}
    }

	/**
	 * Holds the task, parameters, project and callback of a request sent to the native layer.
	 */
	private static class RequestContext {
		/**
		 * Copied from the flag argument of the send call; a failed response can start a resend
		 * only when it is true.
		 */
		private boolean flag;
		/**
		 * The project given to dispatchRequest, which in the SessionManager path may be the
		 * application's client settings; null for requests sent without a project.
		 */
		private Project unit;
		private String taskName;
		/**
		 * The same map instance the caller built, already holding requestID and any session keys,
		 * so a resend reuses every value in it.
		 */
		private Map<String, Object> params;
		private ResponseListener callback;

		public RequestContext(String taskName, Map<String, Object> params, ResponseListener callback) {
			this.taskName = taskName;
			this.params = params;
			this.callback = callback;
		}

		public ResponseListener getCallback() {
			return callback;
		}

		public Project getUnit() {
			return unit;
		}

		public boolean isFlagSet() {
			return flag;
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		public void setUnit(Project unit) {
			this.unit = unit;
		}
	}
	
	/**
	 * Builds a one-key JSON object whose message text is escaped by JSONObject.quote, logs it as
	 * severe and passes it to the callback with success false. For example the text session is
	 * null becomes {"message":"session is null"}.
	 */
	private static void sendErrorMessage(ResponseListener callback, String errorMsg) {
		String errRsp = "{\"message\":" + JSONObject.quote(String.valueOf(errorMsg)) + "}";
		MstrLog.severe(errRsp);
		if (callback != null) {
			callback.returnResponse(errRsp, false);
		}
	}
	
	/**
	 * Delegates to the binary transport's cache. Without a transport the result is an empty
	 * string, and any exception from the transport is rethrown as InfrastructureException carrying
	 * only its message.
	 */
	public static String getWebDavCachedContent(MstrApplication mstrService, String url) throws InfrastructureException {
		try {
			if (mstrService.getBinaryTransport() != null) {
				return mstrService.getBinaryTransport().getWebDavCachedContent(url);
			} else {
				return "";
			}
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	/**
	 * Same transport-or-default pattern as getWebDavCachedContent, returning false when no
	 * transport exists.
	 */
	public static boolean updateRibbonTimeForCache(MstrApplication mstrService, String url) throws InfrastructureException {
		try {
			if (mstrService.getBinaryTransport() != null) {
				return mstrService.getBinaryTransport().setNewRibbonTimeForCacheWithURL(url);
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	/**
	 * Called for every task outside the nine names in TASKS_WITHOUT_CURRENT_DOCUMENT. A map that
	 * already has either page key is left alone, so callers that set pendingDocument or
	 * currentDocument themselves keep their values.
	 */
	private static void addCurrentDocumentDefaults(Map<String, Object> params) {
		// send the current page only if neither the pending nor the current page is set
		if(!params.containsKey("pendingDocument") && 
				!params.containsKey("currentDocument")) {
			params.put("currentDocument", FragmentStack.getCurrentPageId());
		}
	}

	/**
	 * Final step shared by every send path: it completes the map, serializes it under params and
	 * hands it to the transport with a ResponseHandler around the callback. It changes the
	 * caller's map, so the keys it adds stay in place for a later resend. Without a transport
	 * nothing is sent and the callback receives an error string.
	 */
	private static void dispatchRequest(MstrApplication mstrService, String requestID, String taskId,
			Map<String, Object> params, Project unit, boolean flag, ResponseListener callback)
			throws JSONException {
		// Creates the base request json object
		JSONObject mainObject = new JSONObject();
		
		// For all non login tasks, fill in the host url if it is missing
		if(!SessionTask.isLoginTask(taskId)){
			// Login tasks skip this fallback. For other tasks a missing or empty hostUrl is taken
			// from the project server's base URL, else from the application's secure session URL;
			// if neither exists the key stays absent.
			String hostUrl = (String) params.get("hostUrl");
			if(hostUrl == null || hostUrl.isEmpty()){
				if(unit !=null && unit.getServer() !=null){
					params.put("hostUrl", unit.getServer().getProjectBaseUrl(false));
				}else if(mstrService.getSecureSessionUrl() != null && !mstrService.getSecureSessionUrl().isEmpty()){
					params.put("hostUrl", mstrService.getSecureSessionUrl());
				}
			}
		}

		// Gets the transaction keys to be sent with the request if a project has
		// been provided
		if(unit != null){
			// Each of the three keys is added only when absent, so values placed by callers or by
			// the session path win. iServer is the server ID when Commander.useServerId is on,
			// else the session name.
			if(!params.containsKey("iServer")){
				params.put("iServer", Commander.useServerId() ? unit.getServerId(): unit.getSessionName());
			}
			
			if(!params.containsKey("projectID")){
				params.put("projectID", unit.getProjectId());
			}
			
			if(!params.containsKey("iServerPort")){
				params.put("iServerPort", unit.getSessionPort());
			}
			
		}

		// Written unconditionally with the chosen ID, which is also why a resend of this map
		// reuses the same ID.
		params.put("requestID", requestID);

		// new JSONObject(params) copies the entries at this moment, so later changes to params do
		// not alter the body already built.
		mainObject.put("params", new JSONObject(params));

		if (mstrService.getBinaryTransport() != null) {
			RequestContext c = new RequestContext(taskId, params, callback);
			c.setFlag(flag);
			c.setUnit(unit);
			// A surface object, placed by renderGraphData, selects the transport overload that
			// also receives the surface; all other requests use the plain overload.
			Object surfaceObj = params.get("surface");
			
			if (surfaceObj != null) {
				mstrService.getBinaryTransport().serverRequest("NativeMain", 
						requestID, mainObject.toString(), "", "", new ResponseHandler(mstrService, c), surfaceObj);
					
			} else {
				mstrService.getBinaryTransport().serverRequest("NativeMain", requestID,
						mainObject.toString(), "", "", new ResponseHandler(mstrService, c));
			}
		} else {
			if(callback != null) {
				// The callback gets a fixed single-quoted message with success false.
				callback.returnResponse("{'message':'cannot find transport for network'}", false);
			}
		}
	}

	/**
	 * Sends a request to the native layer given an Application instance.
	 * The session state is requested only when a project is provided.
	 * 
	 * @param mstrService
	 *            The current application instance
	 * @param taskId
	 *            The Task ID
	 * @param params
	 *            The parameters for the display state
	 * @param unit
	 *            The project of the request, may be null
	 * @param flag
	 *            Flag passed to the response handler, enables resending after session errors
	 * @param callback
	 *            The one and only callback for the this request
	 * @return The requestid for this request
	 * @throws JSONException
	 *             Thrown when we fail to construct a valid JSON object
	 */
	public static String sendRequest(MstrApplication mstrService, String taskId, Map<String, Object> params, Project unit, 
			boolean flag, ResponseListener callback) throws JSONException {
		// includeSessionState follows from the project: with a project, a session is requested
		// whenever the other conditions in sendRequestWithSession hold; without one, the request
		// goes straight to dispatchRequest.
		return sendRequestWithSession(mstrService, taskId, params, unit, flag, unit != null ? true : false, callback);
	}
	
	/**
	 * Sends a request to the native layer given an Application instance, given
	 * a flag for whether or not the we should send the session
	 * 
	 * @param mstrService
	 *            The current application instance
	 * @param taskId
	 *            The Task ID
	 * @param params
	 *            The parameters for the display state
	 * @param unit
	 *            The project of the request, may be null
	 * @param flag
	 *            Flag passed to the response handler, enables resending after session errors
	 * @param includeSessionState
	 *            Whether a session is requested before sending
	 * @param callback
	 *            The one and only callback for the this request
	 * @return The requestid for this request
	 * @throws JSONException
	 *             Thrown when we fail to construct a valid JSON object
	 */
	public static String sendRequestWithSession(MstrApplication mstrService, String taskId, Map<String, Object> params,
			Project unit, boolean flag, boolean includeSessionState, ResponseListener callback) throws JSONException {
		
		// Nine tasks, such as folderBrowse and mobileLogin, skip the current-page default, and so
		// does a null task.
		if (taskId != null && !TASKS_WITHOUT_CURRENT_DOCUMENT.contains(taskId)) {
			addCurrentDocumentDefaults(params);
		}
		
		String requestID;
		// A caller-supplied or previously dispatched requestID is reused. Otherwise the ID is the
		// current time in milliseconds, the task name and the next counter value joined as text;
		// for example time T, task pollStatus and counter 7 give T followed by pollStatus7.
		if (params.get("requestID") != null) {
			requestID = (String) params.get("requestID");
		} else {
			requestID = System.currentTimeMillis() + taskId + RequestHelper.nextRequestId();
		}
		
		// Recomputed on every send, including resends, from the current network state.
		params.put("offline", !mstrService.isNetworkReachable());
		
		boolean resendingRequest = false;
		// check if this request is being re-sent after a session error
		if(params.containsKey("reSendingRequest")) {
			resendingRequest = (Boolean)params.get("reSendingRequest");
			params.remove("reSendingRequest");
		}
		
		// We will request session only for certain tasks if the flag is enabled
		if ((!"setCurrentView".equals(taskId) || flag) && includeSessionState && mstrService.isNetworkReachable()) {
			
			// Registry path: the captured finals let a background task acquire an auth token,
			// overwrite the project, session, host and server keys in the map, and dispatch from
			// that thread. This method returns the request ID before the dispatch happens.
			if(Commander.isSessionManagerEnabled()) {
					final String requestId = requestID;
					final String _task = taskId;
					final Map<String, Object>_params =params;
					final Project _unit =unit;
					final boolean _flag =flag;
					final ResponseListener _l = callback;
					final boolean retryRequest = resendingRequest;
					TaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							com.ralrerix.android.cache.SessionManager sessionRegistry = LoginManager.getInstance().getSessionRegistry();
							
							ServerConnection server; 
							// The project's own server is preferred. Without a project or server,
							// the login manager's current server is used, and it also supplies the
							// hostUrl and iServer values below.
							if(_unit != null && _unit.getServer() != null) {
								server = _unit.getServer();
							}else {
								server = LoginManager.getInstance().getServer();
							}
			
							
							// retryAfterSessionInvalid carries the resend marker, so the registry
							// is told whether this call follows a session error.
							Map<String, Object> sessionMap =  sessionRegistry.acquireAuthToken(ImmutableMap.<String, Object>of("server", server, "needShowSessionTimeOutError", true, "retryAfterSessionInvalid", retryRequest));
							// A session counts as present only when the returned map holds the
							// auth token entry. A null map, or one without that entry, sends
							// session is null to the listener, and nothing is dispatched.
							boolean sessionExist = sessionMap != null && sessionMap.containsKey("X-MSTR-AuthToken");
							if(sessionExist) {
								MstrApplication.getInstance().getAppConfig().addServer(LoginManager.getInstance().getServer(), false);
								String authToken = (String) sessionMap.get("X-MSTR-AuthToken");
								// Without a project, projectID and iServerPort are sent as empty
								// strings. These puts replace any values the caller set for the
								// same keys.
								String proj_id = (_unit != null) ? _unit.getProjectId():"";
								_params.put("projectID", proj_id);
								_params.put("sessionID", authToken);
								_params.put("hostUrl", server.getProjectBaseUrl(false));
								_params.put("iServer", server.getName());
								_params.put("iServerPort", (_unit !=null)?_unit.getSessionPort():"");
								try {
									// A JSONException from dispatching on the worker thread is
									// logged and reported to the listener, because it cannot reach
									// this method's caller.
									dispatchRequest(mstrService, requestId, _task, _params, _unit, _flag, _l);
								} catch (JSONException e) {
									MstrLog.ignoreThrowable(e);
									sendErrorMessage(_l, e.getMessage());
								}
							}else {
								 sendErrorMessage(_l, "session is null");
							}
							
						}
					});
			}else {
			

				HttpBinaryRequestTransport transport = mstrService.getBinaryTransport();
				// SessionManager path: it needs the transport and either a project or the
				// application's client settings. When either is missing the callback, if any, gets
				// an error, and the method still returns the request ID.
				if ((unit == null && mstrService.getClientSettings() == null) || transport == null) {
					// could not find the project or the transport
					if(callback != null) {
						sendErrorMessage(callback, "Cannot find specified project.");
					}
				} else {
					// Sets the callback in the transport
					transport.addCallback(requestID, callback);
					// Requests a session for the specified task
					SessionManager.getInstance().requestSession(unit == null ? mstrService.getClientSettings() : unit, null,
							new SessionManager.SessionCallback() {
	
								// Called when a session is returned for the specific task
								@Override
								public void onResult(Map result) {
									String sessionState = (String) result.get("sessionState");
									String errorMessage = (String) result.get("errorMessage");
									ResponseListener listener = transport.getCallback(requestID);
									
									// The request continues only when no callback was given or the
									// callback is still registered under this ID; otherwise the
									// session result is dropped without any response.
									if (callback == null || listener != null) {
										// A non-empty sessionState is stored in the map, where a
										// later session error lets ResponseHandler find and remove
										// that session. A null or empty state counts as failure,
										// and the result's errorMessage is sent instead.
										if (sessionState != null && sessionState.length() > 0) {
											try {
												params.put("sessionState", sessionState);
												dispatchRequest(mstrService, requestID, taskId, params, unit == null ? mstrService
														.getClientSettings() : unit, flag, callback);
											} catch (JSONException e) {
												MstrLog.ignoreThrowable(e);
												if(callback != null) {
													ResponseListener l = callback;
													sendErrorMessage(l, e.getMessage());
													// After an error the registration made before the
													// session request is removed, so the transport no
													// longer holds this callback.
													transport.removeCallback(requestID);
												}
											}
										} else {
											if (callback != null) {
												ResponseListener l = callback;
												sendErrorMessage(l, errorMessage);
												transport.removeCallback(requestID);
											}
										}
									}
								}
							}, false);
				}
			}
			
		} else {
			// No session step: the map goes straight to dispatchRequest on the calling thread.
			dispatchRequest(mstrService, requestID, taskId, params, unit, flag, callback);
		}

		// In the asynchronous paths this ID is returned before the request has been dispatched or
		// has failed.
		return requestID;
	}

	/**
	 * Requests the subscriptions
	 * @param mstrService
	 *            The current application context
	 * @param callback
	 *            The requestor who initiated this request
	 * @throws JSONException
	 */
	public static String getSubscriptions(MstrApplication mstrService, ResponseListener callback)
			throws JSONException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("taskId", "getSubscriptions");

		// No project is passed, and the task is in the set that skips the current page, so the map
		// is dispatched directly without a session.
		return sendRequest(mstrService, "getSubscriptions", params, null, false, callback);
	}
	
	
	/**
	 * Simply helper method that browses a folder
	 * @param mstrService
	 *            The current application context
	 * @param jChild - The json object represent the child
	 * @param callback
	 *            The requestor who initiated this request
	 * @throws InfrastructureException
	 */
	public static String browseFolder(MstrApplication mstrService, JSONObject jChild, boolean root, boolean refresh,
			ResponseListener callback) throws InfrastructureException {
		// The application's client settings serve as the project to browse.
		return browseFolderWithUnit(mstrService,jChild,root,refresh, mstrService.getClientSettings(),
				callback );
	}

	
	/**
	 * Simply helper method that browses a folder
	 * @param mstrService
	 *            The current application context
	 * @param jChild - The json object represent the child
	 * @param unit
	 *            The project to browse
	 * @param callback
	 *            The requestor who initiated this request
	 * @throws InfrastructureException
	 */
	public static String browseFolderWithUnit(MstrApplication mstrService, JSONObject jChild, boolean root, boolean refresh,
			Project unit, ResponseListener callback) throws InfrastructureException {
		
		String requestId = null;

		try {
			Map<String, Object> methodParams = new HashMap<String, Object>();

			// Adds all the parameters shared amongst the objects
			methodParams.put("taskId", "folderBrowse");
			methodParams.put("styleName", "MojoFolderStyle");
			methodParams.put("includeObjectDesc", true);
			
			methodParams.put("objectType", "8,3,55");
			methodParams.put("useEncoding", true);
			methodParams.put("dereferenceShortcuts", false);
			methodParams.put("st", 2048);
			
			
			// A root browse starts from the project itself, sending its ID as did together with
			// system folder 7. Any other browse copies did, n and acg from the child JSON, where
			// optString gives an empty string for a missing key.
			if (root) {
				methodParams.put("did", unit.getProjectId());
				methodParams.put("desc", unit.getSessionName());
				methodParams.put("systemFolder", 7);
			} else {
				methodParams.put("folderID", jChild.optString("did"));
				methodParams.put("did", jChild.optString("did"));
				methodParams.put("n", jChild.optString("n"));
				methodParams.put("acg", jChild.optString("acg"));
			}

			// unit is dereferenced here and above, so it must be non-null; a null project ends in
			// an InfrastructureException from the catch below.
			methodParams.put("iServer", unit.getSessionName());
			methodParams.put("projectID", unit.getProjectId());
			methodParams.put("iServerPort",unit.getSessionPort());
			// hostUrl is the server name here, and dispatchRequest keeps it because the key is
			// already present.
			methodParams.put("hostUrl", unit.getServerName());

			methodParams.put("refresh", refresh);
			methodParams.put("includeObjectDesc", true);
			methodParams.put("useEncoding", true);
			methodParams.put("t", 8);

			// flag true lets a session error on this browse start a resend.
			requestId = sendRequest(mstrService, "folderBrowse", methodParams, unit, true, callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}

		return requestId;
	}
	
	private static void addPendingDocumentDefaults(Map<String, Object> params) {
		// send the pages only if neither the pending nor the current page is set
		if(!params.containsKey("pendingDocument") && !params.containsKey("currentDocument")) {
			// Used by getPrompts and answerPrompts, which send both page keys. Once the keys are
			// present, addCurrentDocumentDefaults in sendRequestWithSession leaves them alone.
			String top = FragmentStack.getTopPageId();
			String current = FragmentStack.getCurrentPageId();
			
			// "0" is sent as the pending page when the top page is the current page
			if (TextUtils.equals(current, top)) {
				top = "0";
			}
			
			// For example, current P with top P sends pending 0 and current P, while current P
			// with top Q sends pending Q and current P.
			params.put("pendingDocument", top);
			params.put("currentDocument", current);
		}
	}
	
	/**
	 * Make a web request to fetch a data array for a incremental grid that is partially initialized
	 */
	public static String fetchIncrementalXtab(String messageID, JsonWidget message, int controlInfoIndex, int rowPosition, 
			int maxRows, ViewController viewController, ResponseListener l) throws InfrastructureException {
		
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("messageID", messageID);
			params.put("taskId", "DocXtabIncrementalFetch");
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			
			params.put("nodeKey", message.getNodeKey());
			
			params.put("sliceID", controlInfoIndex);
			
			// The size comes from the style handler's bounds, truncated toward zero by the int
			// casts, so 320.9 by 200.5 becomes 320 by 200. viewController must be a
			// VisualizationController; otherwise the cast throws and the error is rethrown.
			RectF rect = ((VisualizationController) viewController).getStyleHandler().getBounds();			 
			int width = (int)rect.width();
			int height = (int)rect.height();			
					
			params.put("width", width);
			params.put("height", height);
			params.put("rowPosition", rowPosition);
			params.put("maxRows", maxRows);
	
			// No project and flag false: the request is dispatched without a session step and is
			// never resent after a session error.
			return sendRequest(mstrService, "DocXtabIncrementalFetch", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}		
	}
	
	// Metric selector
	public static String setMetricSelectorExpression(MessageNode message, String ExpressionItem, Project unit, boolean renderCtrlNodeInGBSection, ResponseListener l)
			throws InfrastructureException {
		// Only repeatable message nodes are accepted; any other node fails before a map is built.
		if (!message.isRepeatable())
			throw new InfrastructureException("This request is for metric conditional selector only!");
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "setDocSelectorExpression");
			params.put("selectorKeyContext", message.getControlKeyContext());
			params.put("ctlKey", message.getControlKey());

			// The expression must hold at least three parts separated by semicolons, and the first
			// two must be integers. For example 1;2;10 sends expFunctionType 1, expFunction 2 and
			// expConstants 10, while fewer parts or non-numeric values throw and are rethrown as
			// InfrastructureException.
			String[] expressionItemArray = ExpressionItem.split(";");
			params.put("expFunctionType", Integer.valueOf(expressionItemArray[0]));
			params.put("expFunction", Integer.valueOf(expressionItemArray[1]));
			params.put("expConstants", expressionItemArray[2]);
			params.put("renderCtrlNodeInGBSection", renderCtrlNodeInGBSection);

			return sendRequest(MstrApplication.getInstance(), "setDocSelectorExpression", params, unit, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
 
	
	

	/**
	 * Builds a reportExecute or RWExecute request from RequestOptions. The project keys come from
	 * the subscription when one is given, found in the app config by its host, server and project
	 * ID, and otherwise from options.unit, which must then be non-null.
	 */
	public static String executeDocument(RequestOptions options)
			throws InfrastructureException {

		try {
			MstrApplication mstrService = MstrApplication.getInstance();

			String taskId;
			
			if (options.isReport) {
				taskId = "reportExecute";
			} else {
				taskId = "RWExecute";
			}
			Map<String, Object> params = new HashMap<String, Object>();

			params.put("dssId", options.objectId);
			params.put("ttl", "n");
			
			// Sets the default state, in case there isn't any dossier link subtype
			if(options.control == null || options.control.getSubtype().isEmpty()){
				// A dossier link with a non-empty subtype supplies st; otherwise a fixed default
				// is used, 768 for reports and 14081 for documents.
				params.put("st", options.isReport ? 768 : 14081);
			} else {
				params.put("st", options.control.getSubtype());
			}
			
			params.put("isLinkDrill", options.isLinkDrill);

			params.put("isRefresh", options.isRefresh);
			
			params.put("usePersonalView", options.usePersonalView);
			params.put("isResetDossier", options.resetDossier && options.useDefaultState);
			if (options.resetDossier) {
				params.put("status", options.status);
			}
			
			params.put("did", options.objectId);
			params.put("taskId", taskId);
            
			if (options.messageId != null && !options.messageId.isEmpty()) {
				params.put("messageId", options.messageId);
			}
			
			if (options.isReport) {
				params.put("reportID", options.objectId);
				params.put("styleName", "AndroidTabletMessageResultStyle");
			} else {
				params.put("objectID", options.objectId);
			}
			
			if (options.control != null && options.control.getSrcAnswerXML() != null) {
				params.put("srcAnswerXML", options.control.getSrcAnswerXML());
			}
			
			
			if (options.control != null) {
				options.control.addToMap((HashMap<String, Object>) params);
			}

			// Document prompt answers are used only when no reset is requested and a selection
			// exists. They take the place of any linkAnswers entry, which is removed.
			if (!options.resetDossier && options.document != null
					&& options.document.getPrompts() != null && options.document.getPrompts().hasSelection()) {
				params.put("promptsAnswerXML", options.document.getPrompts().getTitle());
				params.remove("linkAnswers");
			}

			if (options.subscription != null) {
				params.put("sub_id", options.subscription.optString("sub_id"));
				params.put("unread", options.subscription.optString("unread"));
				params.put("n", options.subscription.optString("n"));
				params.put("t", options.subscription.optString("t"));
				String proj_id = options.subscription.optString("projectID");
				params.put("projectID", proj_id);
				String subHost = options.subscription.optString("hostUrl");
				params.put("hostUrl", subHost);
				String subIServer = options.subscription.optString("iServer");
				params.put("iServerPort",options.subscription.optInt("iServerPort", 0));
				// The matching project is looked up only to choose the iServer value, which is the
				// server ID or session name exactly as in the other branch.
				Project subUnit = mstrService.getAppConfig().findObject(subHost, subIServer, proj_id);
				params.put("iServer", Commander.useServerId() ? subUnit.getServerId() : subUnit.getSessionName());
			} else {
				params.put("projectID", options.unit.getProjectId());
				params.put("iServer", Commander.useServerId() ? options.unit.getServerId(): options.unit.getSessionName());
				params.put("iServerPort", options.unit.getSessionPort());
				params.put("hostUrl", options.unit.getServerName());
			}
			
			// selectorKeys are sent only for link drills.
			if (options.isLinkDrill && options.selectorKeys != null) {
				params.put("selectorKeys", options.selectorKeys);
			}

			params.put("csp", options.useCsp);
			// Set on every path, so sendRequestWithSession never replaces it with the current
			// page; the RequestOptions default is 0.
			params.put("currentDocument", options.currentDocument);
			
			// flag true makes executions eligible for a resend after a session error.
			return sendRequest(mstrService, taskId, params, options.unit, true, options.callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
  
	public static String validateTransaction(String nodeKey, ResponseListener l) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "validateTransaction");
			params.put("nodeKey", nodeKey);
			
			return sendRequest(MstrApplication.getInstance(), "validateTransaction", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	public static boolean doneViewingContent(MstrApplication mstrService, String url) throws InfrastructureException {
		try {
			if (mstrService.getBinaryTransport() != null) {
				// Same transport-or-false pattern as the other cache helpers; transport exceptions
				// are rethrown with their message.
				return mstrService.getBinaryTransport().doneViewingContentForURL(url);
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	public static boolean isCacheItemNew(MstrApplication mstrService, String url, String jData) throws InfrastructureException {
		try {
				if (mstrService.getBinaryTransport() != null) {
					// Same transport-or-false pattern, passing the JSON data along with the URL.
					return mstrService.getBinaryTransport().isCacheItemNewWithURL(url, jData);
				} else {
					return false;
				}
			}
			 catch (Exception e) {
				 throw new InfrastructureException(e.getMessage());
		}
	}

	/**
	 * Returns false when there is no transport or project, and also when the transport call
	 * throws; the exception is only logged.
	 */
	public static boolean isSubscriptionCached(Project unit, String subID, int unread, boolean fresh) {
		boolean ret = false;
		try {
			if (MstrApplication.getInstance().getBinaryTransport() != null && unit != null) {
				HttpBinaryRequestTransport r = MstrApplication.getInstance().getBinaryTransport();
				String proj_id = unit.getProjectId();
				String url = unit.getServerName();
				String iServer = unit.getSessionName();
				int port = unit.getSessionPort();
				ret = r.isSubscriptionCached(proj_id, url, iServer, port, subID, unread, fresh);
			}
		} catch (Exception e) {
			MstrLog.ignoreThrowable(e);
		}
		
		return ret;
	}
	
	/**
	 * Shared by all requests for the suffix of generated IDs. Both methods below hold the class
	 * lock, so two concurrent calls cannot read the same value between resets; after
	 * Integer.MAX_VALUE the increment wraps to negative values.
	 */
	private static int requestCounter=0;

	/**
	 * After a reset, the next generated ID ends in 0 again.
	 */
	public synchronized static void resetCounter() { requestCounter=0; }
	public synchronized static int nextRequestId(){ return requestCounter++; }

	public static String refreshDocument(DocumentSettings docModel, Project unit, ResponseListener callback)
			throws InfrastructureException {
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("refreshMessageIdOnly", true);
			params.put("taskId", "docRefresh");
			// Prompt answers are sent only when the model has prompts with a selection. No page
			// key is set, so the current page is added by default.
			if (docModel != null && docModel.getPrompts() != null && docModel.getPrompts().hasSelection()) {
				params.put("promptsAnswerXML", docModel.getPrompts().getTitle());
			}
			return sendRequest(mstrService, "docRefresh", params, unit, true, callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	/**
	 * Refreshes the document on the server and then, when the response asks for it,
	 * executes the document again.
	 * 
	 * @throws InfrastructureException
	 */
	public static String refreshDocumentAndDownload(final Activity activity, final int iPhone, DocumentSettings docModel, 
			final Project subUnit, MstrApplication mstrService, final boolean isPending,final String key,
			final ResponseListener callback) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("fresh", isPending);
			params.put("taskId", "docRefresh");
			
			if (docModel != null && docModel.getPrompts() != null && docModel.getPrompts().hasSelection()) {
				params.put("promptsAnswerXML", docModel.getPrompts().getTitle());
			}
			
			// The caller's callback is wrapped: the wrapper parses the refresh response and
			// decides whether to execute the document again.
			return sendRequest(mstrService, "docRefresh", params, subUnit, true,new ResponseListener() {

				@Override
				public void returnResponse(String response, boolean success) {
					try {
						JSONObject jobj = new JSONObject(response);
						// Only a successful response with downloadBinary true triggers
						// executeRWDocument with the returned id, using key as the current
						// document and 0 as the pending one and reusing the caller's callback.
						// Every other outcome reports an empty JSON object with the original
						// success flag.
						boolean downloadBinary = jobj.optBoolean("downloadBinary", false);
						if (success && downloadBinary) {
							String id = jobj.optString("id");
							
							RequestHelper.executeRWDocument(subUnit, mstrService, iPhone,
									ScreenUtils.getAvailableWidth(activity), ScreenUtils.getAvailableHeight(activity), id,
									false, key, "0", callback);
						} else if(callback!=null){
							JSONObject resultObj = new JSONObject();
							response = resultObj.toString();
							callback.returnResponse(response, success);
						}
					} catch (Exception e) {
						// Parse failures and exceptions from the follow-up execution become an
						// error message built from the exception's text.
						response = e.toString();
						if(callback!=null){
							sendErrorMessage(callback, response);
						}
					}			
				}

				// Progress of the refresh is not forwarded to the caller's callback.
				@Override
				public void reportProgress(int progress) {
					
				}
				});
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String executeReport(Project unit, String objectId, 
			int objectType, boolean refresh, DocumentSettings model, boolean usePrompts, boolean isDrill,
			ResponseListener callback) throws InfrastructureException {
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			// A null project is replaced with the client settings before its keys are copied.
			unit = unit == null ? mstrService.getClientSettings() : unit;
			String taskId;
			// Type 3 selects reportExecute with a report ID and style, and any other type runs
			// RWExecute with objectID; for example 55 gives RWExecute.
			if (objectType == 3) {
				taskId = "reportExecute";
			} else {
				taskId = "RWExecute";
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskId);
			if (objectType == 3) {
				params.put("reportID", objectId);
				params.put("styleName", "AndroidTabletMessageResultStyle");
			} else {
				params.put("objectID", objectId);
			}
			params.put("dssId", objectId);
			params.put("did", objectId);
			params.put("objType", objectType);
			params.put("forceExec", refresh);
			params.put("isLinkDrill", isDrill);
			
			// A forced refresh also sends doNotUpdateCaches and freshExec.
			if (refresh) {
				params.put("doNotUpdateCaches", true);
				params.put("freshExec", true);
			}

			// With prompts enabled, linkAnswers is sent empty, and the prompt answers are added
			// when the model has a selection.
			if (usePrompts) {
				params.put("linkAnswers", "");
				if (model != null && model.getPrompts() != null && model.getPrompts().hasSelection()) {
					params.put("promptsAnswerXML", model.getPrompts().getTitle());
				}
			}
			
			
			params.put("projectID", unit.getProjectId());
			params.put("iServer", Commander.useServerId() ? unit.getServerId(): unit.getSessionName());
			params.put("iServerPort", unit.getSessionPort());
			params.put("hostUrl", unit.getServerName());
            
			return sendRequest(mstrService, taskId, params, unit, true, callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	/**
	 * Sends androidRWExecute for an existing message: dssId goes out as messageID, and
	 * pendingDocument and currentDocument are sent as passed, so no page defaults are added. A
	 * null project is replaced with the client settings.
	 */
	public static String executeRWDocument(Project unit, MstrApplication mstrService, int iPhone, int maxWidth, 
			int maxHeight, String dssId, boolean isCsp, String currentDocument, String targetDocument, ResponseListener callback)
					throws InfrastructureException {
			try {
				unit = unit == null ? mstrService.getClientSettings() : unit;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("messageID", dssId);
				params.put("executionOrientation", iPhone);
				params.put("availableHeight", maxHeight);
				params.put("availableWidth", maxWidth);
				params.put("useTerseElementId", 1);
				params.put("taskId", "androidRWExecute");
				params.put("isIncludeData", false);
				params.put("styleName", "RWDocumentMobileStyle");
				
				params.put("projectID", unit.getProjectId());
				params.put("iServer", Commander.useServerId() ? unit.getServerId(): unit.getSessionName());
				params.put("iServerPort", unit.getSessionPort());
				params.put("hostUrl", unit.getServerName());
				params.put("enableIncremental", true);
				params.put("pendingDocument", targetDocument);
				params.put("currentDocument", currentDocument);
				params.put("csp", isCsp);
				
				return sendRequest(mstrService, "androidRWExecute", params, unit, true, callback);
			} catch (Exception e) {
				throw new InfrastructureException(e.getMessage());
			}
		}	
	
	/**
	 * Fills the caller's map in place, so the map keeps these keys afterwards.
	 * sendRequestWithSession gets flag and includeSessionState both false, so no session is
	 * requested and a session error is never resent; the current page is still added unless the
	 * map already has a page key.
	 */
	public static String renderDossierPageData(HashMap<String,Object> params, Project unit, ResponseListener callback)
			throws InfrastructureException {
		
		MstrApplication mstrService = MstrApplication.getInstance();

		try {
			unit = unit == null ? mstrService.getClientSettings() : unit;
			params.put("useTerseElementId", 1);
			params.put("taskId", "renderDossierPageData");
			params.put("isIncludeData", false);
			params.put("styleName", "RWDocumentMobileStyle");
			
			params.put("projectID", unit.getProjectId());
			params.put("iServer", Commander.useServerId() ? unit.getServerId(): unit.getSessionName());
			params.put("iServerPort", unit.getSessionPort());
			params.put("hostUrl", unit.getServerName());
			params.put("enableIncremental", true);

			return sendRequestWithSession(mstrService, "renderDossierPageData", params, unit, false, false, callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}

		
	}
	
	/**
	 * The object type is 3 for reports and 55 otherwise, and both page keys are set through
	 * addPendingDocumentDefaults. getPrompts is also one of the tasks whose first session error
	 * code is returned to the caller instead of being resent.
	 */
	public static String getPrompts(MstrApplication mstrService, Project unit, String messageId,
			final ResponseListener callback, boolean isReport, boolean includeFormat, int showPrompts, boolean promptsRequireServerApplication) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("msgID", messageId);
			params.put("objectType", isReport ? 3 : 55);
			params.put("taskId", "getPrompts");
			params.put("includeFormats", includeFormat);
			params.put("showPrompts", showPrompts);
			params.put("promptsRequireServerApplication", promptsRequireServerApplication);
			addPendingDocumentDefaults(params);
			return sendRequest(mstrService, "getPrompts", params, unit, true, callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	public static String browseElements(MstrApplication mstrService, Project unit, PagedItems.SearchQuery sq,
			int blockBegin, int blockCount,
			final ResponseListener callback) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "browseElements");
			// Each query field checked for null here is sent as an empty string instead.
			params.put("attributeID", sq.attributeID != null ? sq.attributeID : "");
			params.put("blockBegin", blockBegin);
			params.put("blockCount", blockCount);
			params.put("filterXML", sq.filterXML != null ? sq.filterXML : "");
			params.put("shortFilterXML",sq.shortFilterXML != null ? sq.shortFilterXML : "");
			params.put("matchCase", sq.matchCase);
			params.put("dataSourcesXML",sq.dataSourcesXML != null ? sq.dataSourcesXML : "");
			params.put("targetAttributeID",sq.targetAttributeID != null ? sq.targetAttributeID : "");
			params.put("searchPattern",sq.searchPattern != null ? sq.searchPattern : "");
			params.put("searchForms",sq.searchFormID != null ? sq.searchFormID : "");
			params.put("requestFromSearchBoxSelector",sq.requestFromSearchBoxSelector);
			params.put("datasetID",sq.dataSetID != null ? sq.dataSetID : "");			
			params.put("messageID",sq.messageID != null ? sq.messageID : "");
			params.put("browseFlags", 1);
			params.put("ctlKey", sq.controlKey != null ? sq.controlKey : "");
			params.put("styleName", "MojoAttributeStyle");
			return sendRequest(mstrService, "browseElements", params, unit, true, callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	

	/**
	 * entryList.check decides the path. When it returns true, the answers are read and sent at
	 * once, and that request's ID is returned. Otherwise the callback given to check sends the
	 * same map later, and this method returns a string built in the request ID format; the later
	 * send, finding no requestID in the map, generates its own.
	 */
	public static String answerPrompts(final MstrApplication mstrService, final Project unit, final String messageId, final EntryList entryList, boolean restoreRequired,
			boolean ignoreCache, final ResponseListener callback) throws InfrastructureException {
		try {
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("msgID", messageId);
			params.put("objectType", 55);
			params.put("taskId", "answerPrompts");
			params.put("isPartialUpdate", restoreRequired);
			params.put("ignoreCache", ignoreCache);
			addPendingDocumentDefaults(params);
			
			if (entryList.check(new EntryList.DoneCallback() {
				@Override
				public void run() {
					// In the deferred path a JSONException is only logged, and the callback
					// receives no response for it.
					try {
						params.put("promptAnswerXML", entryList.getTitle());
						RequestHelper.sendRequest(mstrService, "answerPrompts", params, unit, true, callback);
					} catch (JSONException e) {
						MstrLog.ignoreThrowable(e);
					}
				}
			})) {
				params.put("promptAnswerXML", entryList.getTitle());
				return sendRequest(mstrService, "answerPrompts", params, unit, true, callback);
			}

			// call is asynchronous
			return System.currentTimeMillis() + "answerPrompts" + nextRequestId();
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	public static String pollStatus(MstrApplication mstrService, String dssId, 
			Project unit, ResponseListener callback) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("messageID", dssId);
			params.put("taskId", "pollStatus");
			// dssId is sent as messageID, and flag true allows a resend after a session error.
			return sendRequest(mstrService, "pollStatus", params, unit, true, callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String updateTooltipAfterRotation(JsonWidget message, int controlInfoIndex, ArrayList<JSONObject> rotatedDataArray, ResponseListener l)
			throws InfrastructureException {
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "updateTooltipAfterRotation");
			// The node key goes out under the lower-case key nodekey, unlike nodeKey in the fetch
			// and graph tasks.
			params.put("nodekey", message.getNodeKey());
			params.put("sliceID", controlInfoIndex);
			
			// The rotated entries travel as one JSON array under tripleIds, with their count as
			// selectedNum.
			JSONArray rotatedArray = new JSONArray(rotatedDataArray);
			params.put("tripleIds", rotatedArray);
			params.put("selectedNum", rotatedDataArray.size());
			
			return sendRequest(mstrService, "updateTooltipAfterRotation", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String handleUserSingleTapNoSelect(MstrApplication mstrService, JsonWidget message, int controlInfoIndex, int x, int y, 
			ResponseListener l) throws InfrastructureException {
		// Same tap request with selectable false.
		return handleUserSingleTap(mstrService, message, controlInfoIndex, x, y, false, l);
	}

	public static String handleUserSingleTapOnMain(JsonWidget message, int controlInfoIndex, int x, int y, ResponseListener l)
			throws InfrastructureException {
		// Uses the application singleton and sends selectable true.
		return handleUserSingleTap(MstrApplication.getInstance(), message, controlInfoIndex, x, y, true, l);
	}
	
	public static String handleUserSingleTap(MstrApplication mstrService, JsonWidget message, int controlInfoIndex, int x, int y, boolean selectable, 
			ResponseListener l) throws InfrastructureException {
		try {
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", "handleUserSingleTap");
			params.put("taskEnv", "xhr");
			
			params.put("nodekey", message.getNodeKey());
			
			params.put("sliceID", controlInfoIndex);
			params.put("x", x);
			params.put("y", y);
			params.put("selectable", selectable);
			// No project and flag false, so the tap is dispatched without a session step and never
			// resent after a session error.
			return sendRequest(mstrService, "handleUserSingleTap", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}		
	}

	public static String applySorts(String key, int number, String id, String fid, boolean asc, ResponseListener l)
			throws InfrastructureException {
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", "applySorts");
			params.put("taskEnv", "xhr");
			
			params.put("key", key);
			// sortType is the caller's number here, whereas applySortsWithAxis and clearSorts
			// always send 1.
			params.put("sortType", number);
			
			// The sort list always holds exactly one entry with the id, form id and direction.
			ArrayList<JSONObject> sortArray = new ArrayList<JSONObject>();
			JSONObject single = new JSONObject();
			single.put("id", id);
			single.put("fid", fid);
			single.put("asc", asc);
			
			sortArray.add(single);

			params.put("sortList", new JSONArray(sortArray));
			
			return sendRequest(mstrService, "applySorts", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String outlineManipulation(String gridNodeKey, int controlInfoIndex, int type, int axis, int ordinal, boolean isCollapse, ResponseListener l)
			throws InfrastructureException {
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", "outlineManipulation");
			params.put("taskEnv", "xhr");
			
			params.put("key", gridNodeKey);
			// The names shift between argument and key: type is sent as axis, and axis is sent as
			// depth.
			params.put("axis", type);
			params.put("depth", axis);
			params.put("ordinal", ordinal);
			params.put("isCollapse", isCollapse);
			params.put("sliceID", controlInfoIndex);
			
			return sendRequest(mstrService, "outlineManipulation", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String applySortsWithAxis(String key, String id, String fid, int axis, int ordinal, int unitIndex, boolean asc, ResponseListener l)
			throws InfrastructureException {
		
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", "applySorts");
			params.put("taskEnv", "xhr");
			
			params.put("key", key);
			params.put("sortType", 1);
			
			ArrayList<JSONObject> sortArray = new ArrayList<JSONObject>();
			JSONObject single = new JSONObject();
			single.put("id", id);
			single.put("fid", fid);
			single.put("asc", asc);
			
			// Like applySorts, but the single sort entry also carries axis, ordinal and unitindex.
			single.put("axis", axis);
			single.put("ordinal", ordinal);
			single.put("unitindex", unitIndex);
			
			sortArray.add(single);

			params.put("sortList", new JSONArray(sortArray));
			
			return sendRequest(mstrService, "applySorts", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	public static String clearSorts(String key, ResponseListener l)
			throws InfrastructureException {
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", "applySorts");
			params.put("taskEnv", "xhr");
			
			params.put("key", key);
			params.put("sortType", 1);
			
			// Reuses the applySorts task with clearSort true and no sortList.
			params.put("clearSort", true);
			
			return sendRequest(mstrService, "applySorts", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}		
	
	public static String fetchXtabIncremental(String messageID, JsonWidget message, int controlInfoIndex, int rowPosition, 
			int maxRows, ViewController viewController, ResponseListener l) throws InfrastructureException {
		
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("messageID", messageID);
			params.put("taskId", "DocXtabIncrementalFetch");
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			
			params.put("nodeKey", message.getNodeKey());
			
			params.put("sliceID", controlInfoIndex);
			
			// Same task and keys as fetchIncrementalXtab; only the size source differs, using the
			// default style's content rect instead of the style handler's bounds.
			RectF rect = ((VisualizationController) viewController).getDefaultStyle().getContentRect();
			int width = (int)rect.width();
			int height = (int)rect.height();			
			
			params.put("width", width);
			params.put("height", height);
			
			params.put("rowPosition", rowPosition);
			params.put("maxRows", maxRows);
	
			return sendRequest(mstrService, "DocXtabIncrementalFetch", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}		
	}
	
	public static String stopGraphRendering(JsonWidget message, int controlInfoIndex, ResponseListener l) throws InfrastructureException {
		
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", "stopGraphRendering");
			params.put("taskEnv", "xhr");
			
			params.put("nodekey", message.getNodeKey());
			
			params.put("sliceID", controlInfoIndex);
			
			// No project and flag false, like the other graph tasks.
			return sendRequest(mstrService, "stopGraphRendering", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
		
	}
	
	public static String renderGraphData(String messageID, JsonWidget message, int controlInfoIndex, boolean isReportSlice, 
			ViewController viewController, boolean animationEnable, boolean isDataChangedForGraphRWD, SurfaceTexture st, ResponseListener l)
			throws InfrastructureException {
		
		try {
			String _taskId = "renderGraphData";
			// Report slices use renderReportData and send the size as availableWidth and
			// availableHeight; other slices use renderGraphData with width and height.
			if (isReportSlice){
				_taskId = "renderReportData";
			}
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("messageID", messageID);
			params.put("taskId", _taskId);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			
			params.put("nodeKey", message.getNodeKey());
			
			params.put("sliceID", controlInfoIndex);
			
			params.put("isAnimationEnable", animationEnable);
			params.put("isDataChanged", isDataChangedForGraphRWD);
			
			RectF rect =  ((VisualizationController) viewController).getDefaultStyle().getContentRect();
			
			
			if (isReportSlice){
				int availableHeight = (int)rect.height();
				int availableWidth = (int)rect.width();
				
				params.put("availableHeight", availableHeight);
				params.put("availableWidth", availableWidth);				
			}else{
				int width = (int)rect.width();
				int height = (int)rect.height();			
				
				params.put("width", width);
				params.put("height", height);				
			}
			
			// A new Surface wraps the given SurfaceTexture on each call. It travels in the map
			// under surface, where dispatchRequest picks it up and chooses the transport overload
			// that receives it.
			params.put("surface", new Surface(st));

			return sendRequest(mstrService, _taskId, params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	public static String getGraphCreated(String messageID, JsonWidget message, int controlInfoIndex, boolean isReportSlice, 
			ViewController viewController, boolean animationEnable, boolean isDataChangedForGraphRWD,
			ResponseListener l) throws InfrastructureException {
		
		try {
			String _taskId = "getRWGraphCreated";
			// Same task switch and size handling as renderGraphData, without a surface, plus the
			// display density as DPI.
			if (isReportSlice){
				_taskId = "getReportCreated";
			}
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("messageID", messageID);
			params.put("taskId", _taskId);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			
			params.put("nodeKey", message.getNodeKey());
			
			params.put("sliceID", controlInfoIndex);
			
			params.put("isAnimationEnable", animationEnable);
			params.put("isDataChanged", isDataChangedForGraphRWD);
			
			RectF rect =  ((VisualizationController) viewController).getDefaultStyle().getContentRect();
			
			
			if (isReportSlice){
				int availableHeight = (int)rect.height();
				int availableWidth = (int)rect.width();
				
				params.put("availableHeight", availableHeight);
				params.put("availableWidth", availableWidth);				
			}else{
				int width = (int)rect.width();
				int height = (int)rect.height();			
				
				params.put("width", width);
				params.put("height", height);				
			}

			// Resources.getSystem gives the system display metrics, because this method has no
			// activity to ask.
			int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
			params.put("DPI", dpi);
			return sendRequest(mstrService, _taskId, params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String checkBackgroundTransparent(Activity activity, String messageID, JsonWidget message, int controlInfoIndex,boolean isReportSlice, ResponseListener l) 
			throws InfrastructureException {
		
		try {
			String _taskId = "checkRWGraphBackgroundTransparent";
			// The report flag only switches the task name; the keys sent are the same for both.
			if (isReportSlice) {
				_taskId = "checkReportBackgroundTransparent";
			}
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("messageID", messageID);
			params.put("taskId", _taskId);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			
			params.put("nodeKey", message.getNodeKey());
			
			params.put("sliceID", controlInfoIndex);

			return sendRequest(mstrService, _taskId, params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String getGraphImage(Activity activity, String messageID, JsonWidget message, int controlInfoIndex,boolean isReport, ViewController viewController, boolean animationEnable,
			boolean isDataChangedForGraphRWD, ResponseListener l) throws InfrastructureException {
		
		try {
			String _taskId = "getRWGraphImage";
			if (isReport){
				_taskId = "getReportGraphImage";
			}
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("messageID", messageID);
			params.put("taskId", _taskId);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			
			params.put("nodeKey", message.getNodeKey());
			
			params.put("sliceID", controlInfoIndex);
			
			params.put("isAnimationEnable", animationEnable);
			params.put("isDataChanged", isDataChangedForGraphRWD);
			
			// For reports the size is the activity's screen size rather than the view's content
			// rect; viewController is cast only in the other branch.
			if (isReport){
				int availableHeight = ScreenUtils.getScreenHeight(activity);
				int availableWidth = ScreenUtils.getScreenWidth(activity);
				
				params.put("availableHeight", availableHeight);
				params.put("availableWidth", availableWidth);				
			}else{
				RectF rect =  ((VisualizationController) viewController).getDefaultStyle().getContentRect();
				int width = (int)rect.width();
				int height = (int)rect.height();			
				
				params.put("width", width);
				params.put("height", height);				
			}

			int dpi;
			// DPI comes from the activity's resources when an activity is given, else from the
			// system display metrics.
			if(activity == null) {
				dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
			} else {
				dpi = activity.getResources().getDisplayMetrics().densityDpi;
			}
			
			params.put("DPI", dpi);
			return sendRequest(mstrService, _taskId, params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String applyGraphSelectorAction( String selectorKeyContext, String ctrlKeys, int sliceID, int x, int y,
			ResponseListener l) throws InfrastructureException {
		
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "applyGraphSelectorAction");
			
			params.put("selectorKeyContext", selectorKeyContext);
			params.put("ctrlKeys", ctrlKeys);
			params.put("sliceID", sliceID);
			params.put("x", x);
			params.put("y", y);
			
			
			// flag true, unlike the tap requests, so a session error on this selector action leads
			// to a resend.
			return sendRequest(MstrApplication.getInstance(), "applyGraphSelectorAction", params, null, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String setDocSelectorElements( String selectorKeyContext, String tks, String controlKey, String elemList, String elementName,
			ResponseListener l) throws InfrastructureException {
		
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "androidSetDocSelectorElements");
			
			params.put("selectorKeyContext", selectorKeyContext);
			params.put("tks", tks);
			params.put("ctlKey", controlKey);
			params.put("elemList", elemList);
			params.put("elemListName", elementName);
			
			
			// flag true makes this selector change eligible for a resend after a session error.
			return sendRequest(MstrApplication.getInstance(), "androidSetDocSelectorElements", params, null, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String setMultiDocSelectorElements(boolean isAdd, String elemList, ResponseListener l) throws InfrastructureException {
		
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "setMultiDocSelectorElements");
			
			params.put("multiSelect", isAdd);
			
			// elemList must parse as a JSON array; otherwise JSONArray throws, and the error is
			// rethrown as InfrastructureException.
			JSONArray selectorObjects = new JSONArray(elemList);
			params.put("selectorObjects", selectorObjects);
			
			return sendRequest(MstrApplication.getInstance(), "setMultiDocSelectorElements", params, null, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	
	public static String filterSelection(boolean isAdd, String selectorObjs, HashMap<String, Object> p,ResponseListener l) throws InfrastructureException {
		
		try {
			// Writes into the caller's map p, which keeps the added keys afterwards; selectorObjs
			// must parse as a JSON array.
			p.put("taskId", "filterSelection");
			
			p.put("multiSelect", isAdd);
			
			JSONArray selectorObjects = new JSONArray(selectorObjs);
			p.put("selectorObjects", selectorObjects);
			
			return sendRequest(MstrApplication.getInstance(), "filterSelection", p, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	public static String setDocSelectorElementsForSelector(MessageNode message, String eleList, Project unit, boolean renderCtrlNodeInGBSection,
			ResponseListener l) throws InfrastructureException {
		try {
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "androidSetDocSelectorElements");
			
			params.put("selectorKeyContext", message.getControlKeyContext());
			params.put("ctlKey", message.getControlKey());
			params.put("include", message.isInclude());
			params.put("elemList", eleList);
			
			// Control style 9 sets isSearchBoxSelector true and every other style sets it false;
			// style 11 also adds cal true.
			if (message.getControlStyle() == 9) {
				params.put("isSearchBoxSelector", true);
			} else {
				params.put("isSearchBoxSelector", false);
			}
			
			if (message.getControlStyle() == 11) {
				params.put("cal", true);
			}
			
			params.put("searchOnServer", message.isSearchOnServer());
			
			params.put("renderCtrlNodeInGBSection", renderCtrlNodeInGBSection);
			
			return sendRequest(MstrApplication.getInstance(), "androidSetDocSelectorElements", params, unit, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String setCurrentPanel(MessageNode message, String key, ResponseListener l, boolean isPanel)
			throws InfrastructureException {
		
		try {
			String taskName;
			// isPanel picks setCurrentPanel, otherwise requestNewPanel.
			if (isPanel) {
				taskName = "setCurrentPanel";
			} else {
				taskName = "requestNewPanel";
			}
		
			MstrApplication mstrService = MstrApplication.getInstance();
			
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", taskName);
			// The panel stack key is the message's first target key, so an empty list throws and
			// is rethrown; key goes out both as directKeys and as key.
			params.put("panelStackKey", message.getTargetKeys().get(0));
			params.put("directKeys", key);
			params.put("selectorKeyContext", message.getControlKeyContext());
			params.put("key", key);
			params.put("isIncludeData", false);
			
			return sendRequest(mstrService, taskName, params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String setCurrentPanelForQuery(InfoWindow msg, String key, ResponseListener l, boolean isPanel)
			throws InfrastructureException {
		
		try {
			String taskName;
			if (isPanel) {
				taskName = "setCurrentPanel";
			} else {
				taskName = "requestNewPanel";
			}
		
			MstrApplication mstrService = MstrApplication.getInstance();
			
			final Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", taskName);
			// Query variant: the info window's node key serves as both panelStackKey and
			// selectorKeyContext.
			params.put("panelStackKey", msg.getNodeKey());
			params.put("directKeys", key);
			params.put("selectorKeyContext", msg.getNodeKey());
			params.put("key", key);
			params.put("isIncludeData", false);
			
			return sendRequest(mstrService, taskName, params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String changeDocGroupBy(DocumentSettings docModel, String groupbyElements, ResponseListener l, boolean isRWDGroupBy) throws InfrastructureException {
		
		try {
			
			MstrApplication mstrService = MstrApplication.getInstance();
			
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", "changeDocGroupBy");
			params.put("messageID", docModel.getMessageID());
			// The same elements string is sent as gbUnits for document group-by and as gbNodes
			// otherwise.
			if(isRWDGroupBy) {
				params.put("gbUnits", groupbyElements);
			} else {
				params.put("gbNodes", groupbyElements);
			}
			params.put("isIncludeData", false);
			params.put("enableIncremental", true);
			
			return sendRequest(mstrService, "changeDocGroupBy", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	public static String groupByElements(MstrApplication mstrService, DocumentSettings docModel,
			String groupbyElements, String gbSuppressionIDList, boolean requireNext,
			ResponseListener l) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "groupbyElements");
			params.put("messageID", docModel.getMessageID());
			params.put("gbUnits", groupbyElements);
			params.put("changedUnit", gbSuppressionIDList);
			// requireNext is sent as enableIncremental.
			params.put("enableIncremental", requireNext);
			return sendRequest(mstrService, "groupbyElements", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	public static String groupByIncrementalFetch(MstrApplication mstrService, DocumentSettings docModel,
			String nodeKey, int startIndex, int endIndex, 
			String groupbyElements, String gbSuppressionIDList,
			ResponseListener l) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "groupbyIncrementalFetch");
			params.put("messageID", docModel.getMessageID());
			params.put("nodeKey", nodeKey);
			// Fetches the index range from startIndex to endIndex of one node, always with
			// enableIncremental true.
			params.put("startIndex", startIndex);
			params.put("endIndex", endIndex);
			params.put("gbUnits", groupbyElements);
			params.put("changedUnit", gbSuppressionIDList);
			params.put("enableIncremental", true);

			return sendRequest(mstrService, "groupbyIncrementalFetch", params, null, false, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	/**
	 * Sets the current view on the native server library.
	 * 
	 * @param mstrService The application object for communicating with
	 * the native server library.
	 * @param closedPageGuids The IDs of the pages that have been closed in the
	 * dossier.
	 * @param currentPageGuid The ID of the page that was just restored in the
	 * dossier.
	 * @param layoutKey The layout key of the page that was just restored.
	 * @param providedUnit The project that should be sent with the request.
	 * @param flag Flag passed on with the request.
	 * @param callback Callback for when a response is received for this request.
	 * @return An empty string.
	 * @throws InfrastructureException If an error occurred while sending the
	 * request to the native server library.
	 */
	public static String setCurrentView(MstrApplication mstrService,
			ArrayList<String> closedPageGuids, String currentPageGuid,
			String layoutKey, Project providedUnit, boolean flag, ResponseListener callback)
			throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "setCurrentView");
			
			// Include the information about all the pages that have been closed.
			if (closedPageGuids != null) {
				JSONArray closedPages = new JSONArray(closedPageGuids);
				params.put("closed", closedPages);
			}
			
			// Include the information about the page that was just restored.
			if (FragmentStack.isValidPageId(currentPageGuid)) {
				params.put("restored", currentPageGuid);
				params.put("layoutKey", layoutKey);
			}
			
			SerialRequestQueue queue = SerialRequestQueue.getInstance();
			// The map is queued on SerialRequestQueue with the given project, flag and callback
			// instead of being sent here, and an empty string is returned rather than a request
			// ID. sendRequestWithSession requests a session for this task only when flag is true.
			queue.enqueue(mstrService, "setCurrentView", params, providedUnit, flag, callback);
			return "";
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	/**
	 * Opens the project's session before a document executes, as sendRequestWithSession does for
	 * each task: the REST auth token in library mode, the task sessionState otherwise. The callback
	 * runs on the UI thread with "" and true once a session exists, else an error response and false.
	 */
	public static void connect(final MstrApplication mstrService, final Project unit, final boolean allowAuthPrompt,
			final ResponseListener callback) throws InfrastructureException {
		// Checked before any thread hop, so a missing project fails synchronously with an
		// exception instead of reaching the callback; callback is dereferenced without a check, so
		// it must be non-null.
		if (unit == null) {
			throw new InfrastructureException("Cannot find specified project.");
		}
		if (Commander.isSessionManagerEnabled()) {
			// Token acquisition runs on a background executor, and the outcome is posted to the UI
			// thread; retryAfterSessionInvalid is false here.
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					ServerConnection server = unit.getServer() != null ? unit.getServer() : LoginManager.getInstance().getServer();
					Map<String, Object> sessionMap = LoginManager.getInstance().getSessionRegistry().acquireAuthToken(ImmutableMap.<String, Object>of(
							"server", server, "needShowSessionTimeOutError", true, "retryAfterSessionInvalid", false));
					final boolean sessionExist = sessionMap != null && sessionMap.containsKey("X-MSTR-AuthToken");
					UiThread.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (sessionExist) {
								callback.returnResponse("", true);
							} else {
								sendErrorMessage(callback, "session is null");
							}
						}
					});
				}
			});
		} else {
			// The current activity and allowAuthPrompt are passed to SessionManager, and the
			// session result is posted to the UI thread before the callback sees it.
			SessionManager.getInstance().requestSession(unit, mstrService.getCurrentActivity(), new SessionManager.SessionCallback() {
				@Override
				public void onResult(final Map result) {
					final String sessionState = (String) result.get("sessionState");
					UiThread.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (sessionState != null && sessionState.length() > 0) {
								callback.returnResponse("", true);
							} else {
								sendErrorMessage(callback, (String) result.get("errorMessage"));
							}
						}
					});
				}
			}, allowAuthPrompt);
		}
	}

	public static String loadDocLayout(Activity activity, int iPhone, String nodeKey, ResponseListener l, 
			boolean isSetDocLayout, boolean isReload, String desiredElements, Project providedUnit) throws InfrastructureException {
		try {
			
			MstrApplication mstrService = MstrApplication.getInstance();
			
			String taskId;
			// setDocLayout is used only for a set that is not a reload; every other combination is
			// loadDocLayout.
			if(isSetDocLayout && !isReload) {
				taskId ="setDocLayout" ;
			} else {
				taskId ="loadDocLayout";
			}

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskId);
			params.put("layoutKey", nodeKey);
			params.put("executionOrientation", iPhone);
			
			// Non-empty desiredElements rewrite the taskId parameter to loadDocLayout, while the
			// local taskId given to sendRequest keeps its value. For example isSetDocLayout true
			// and isReload false with elements sends setDocLayout as the task but loadDocLayout in
			// the map. reload true is added only for a set that reloads without desired elements.
			if (desiredElements != null && desiredElements.length() > 0) {
				params.put("taskId", "loadDocLayout");
				params.put("desiredElements", desiredElements);
			} else if(isSetDocLayout && isReload) {
				params.put("reload", true);
			}

			params.put("availableHeight", ScreenUtils.getAvailableHeight(activity));
			params.put("availableWidth", ScreenUtils.getAvailableWidth(activity));
			params.put("isIncludeData", false);
			
			return sendRequest(mstrService, taskId, params, providedUnit, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String markRow(String nodeKey, int index, int type, String changedCellsJSON, 
			int graphControlInfoIndex, ResponseListener callback) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "markRow");
			
			params.put("nodeKey", nodeKey);
			params.put("rowOrdinal", index);
			params.put("actionType", type);
			params.put("updateChanges", changedCellsJSON);
			
			// The graph slice index is always sent here, even when it is -1, unlike in changeData.
			params.put("sliceID", graphControlInfoIndex);

			return sendRequest(MstrApplication.getInstance(), "markRow", params, null, false, callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String changeData(String nodeKey, ArrayList<JSONObject> changedCells, boolean doSliceWiseDataChange, 
			String changedCellsJSON, int graphControlInfoIndex, ResponseListener callback) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "changeData");
			
			params.put("cells", new JSONArray(changedCells));
			params.put("autoRefresh", doSliceWiseDataChange);
			params.put("updateChanges", changedCellsJSON);
			params.put("nodeKey", nodeKey);

			// sliceID is omitted when the index is -1, and doSliceWiseDataChange is sent as
			// autoRefresh.
			if (graphControlInfoIndex != -1) {
				params.put("sliceID", graphControlInfoIndex);
			}

			return sendRequest(MstrApplication.getInstance(), "changeData", params, null, false, callback);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}
	
	/**
	 * Sends a Document Transaction.
	 * 
	 * @param currentDocument
	 *            The message ID of the document.
	 * @param keyContext
	 *            The key context for the transaction.
	 * @param providedUnit
	 *            The {@code Project} that the transaction should be sent to.
	 * @param l
	 *            The {@code ResponseListener} that returns a response.
	 * @return A generated Request ID.
	 * @throws InfrastructureException 
	 */
	public static String docTransaction(String currentDocument, boolean performOverride, String conflicts, String keyContext, int actions, 
			Project providedUnit, ResponseListener l) throws InfrastructureException {
		try {
			
			MstrApplication mstrService = MstrApplication.getInstance();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "DocTransaction");
			params.put("messageID", currentDocument);
			params.put("keyContext", keyContext);
			
			params.put("actions", actions);

			params.put("enableIncremental", true);
			// performOverride is sent as isPending, and conflicts as timestamp.
			params.put("isPending", performOverride);
			params.put("timestamp", conflicts);

			return sendRequest(mstrService, "DocTransaction", params, providedUnit, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	public static String getOfflineTransaction(ResponseListener callback) throws InfrastructureException {
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "getOfflineTransaction");
			// No project, and the task is in the set that skips the current page, so the map is
			// dispatched directly.
			return sendRequest(mstrService, "getOfflineTransaction", params, null, false, callback);
		} catch (JSONException e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	public static String submitOfflineTransaction(MstrApplication mstrService, Project providedUnit, ResponseListener callback) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "submitOfflineTransaction");
			
			// The project and its server must be non-null, and their keys are set here, so
			// dispatchRequest adds none. iServer is the session name whatever
			// Commander.useServerId says; only JSONException is converted, so a null project
			// raises the runtime exception as it is.
			params.put("hostUrl", providedUnit.getServer().getProjectBaseUrl(false));
			params.put("projectID", providedUnit.getProjectId());
			params.put("iServer", providedUnit.getSessionName());
			params.put("iServerPort",providedUnit.getSessionPort());
			
			return sendRequest(mstrService, "submitOfflineTransaction", params, providedUnit, true, callback);
		} catch (JSONException e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	public static String editOfflineTransaction(MstrApplication mstrService,
			Project providedUnit, String currentDocument, boolean performOverride, Boolean showDoc, String conflicts, 
			int availableWidth, int availableHeight, ResponseListener callback) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "editOfflineTransaction");
			params.put("hostUrl", providedUnit.getServer().getProjectBaseUrl(false));
			params.put("projectID", providedUnit.getProjectId());
			params.put("iServer", providedUnit.getSessionName());
			params.put("iServerPort",providedUnit.getSessionPort());
			params.put("documentId", currentDocument);
			// showDoc is sent as isPending, performOverride as usePersonalView, and conflicts as
			// timeStamp.
			params.put("isPending", showDoc);
			params.put("timeStamp", conflicts);
			params.put("availableWidth", availableWidth);
			params.put("availableHeight", availableHeight);
			params.put("usePersonalView", performOverride);
			params.put("enableIncremental", true);
			return sendRequest(mstrService, "editOfflineTransaction", params, providedUnit, true, callback);
		} catch (JSONException e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	public static String deleteOfflineTransaction(MstrApplication mstrService,
            String providedProjectID, String dbURL, String sessionName, String portNumber,
            String documentId, String showDoc,
            String conflicts, int availableWidth, int availableHeight, ResponseListener callback) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "deleteOfflineTransaction");
			params.put("projectID", providedProjectID);
			params.put("hostUrl", dbURL);
			params.put("iServer", sessionName);
			
			params.put("iServerPort",portNumber);
			params.put("documentId", documentId);
			// All connection values arrive as strings and no project is passed, so no session is
			// requested; showDoc is sent under isPendings.
			params.put("isPendings", showDoc);
			params.put("timeStamp", conflicts);
			params.put("availableWidth", availableWidth);
			params.put("availableHeight", availableHeight);
			return sendRequest(mstrService, "deleteOfflineTransaction", params, null, true, callback);
		} catch (JSONException e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	public static String checkCache(MstrApplication mstrService,
			ClientInfo clientInfo, Project providedUnit, boolean disableForNoCacheDoc, ResponseListener callback)
			throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "checkCache");
			// The client's ID, utm and type are copied from ClientInfo.
			params.put("cid", clientInfo.getClientId());
			params.put("utm", clientInfo.getUtm());
			params.put("tp", clientInfo.getType());
			params.put("disableForNoCacheDoc", disableForNoCacheDoc);

			return sendRequest(mstrService, "checkCache", params,
					providedUnit, true, callback);
		} catch (JSONException e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	public static String mobileDuplicateMessage(MstrApplication mstrService,
			Project providedUnit, String objectId, String messageId, ResponseListener l)
			throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "mobileDuplicateMessage");
			params.put("msgID", messageId);
			params.put("objectID", objectId);
			// flag true lets a session error on duplication start a resend.
			return sendRequest(mstrService, "mobileDuplicateMessage", params, providedUnit, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}	
	
	public static String checkWebDavCache(MstrApplication mstrService, String url, String jData) throws InfrastructureException {
		try {
				if (mstrService.getBinaryTransport() != null) {
					// Same transport-or-default pattern as getWebDavCachedContent, returning an
					// empty string without a transport.
					return mstrService.getBinaryTransport().checkWebDavCache(url, jData);
				} else {
					return "";
				}
			}
			 catch (Exception e) {
				 throw new InfrastructureException(e.getMessage());
		}
	}
	
	public static String wcDataService(MstrApplication mstrService, String url, String timeStamp, 
			String roleID, Project providedUnit, ResponseListener l) throws InfrastructureException {
		
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			
			
			// Each single value is wrapped in a one-element JSON array.
			JSONArray urlArray = new JSONArray();
			urlArray.put(url);
			JSONArray roleIDArray = new JSONArray();
			roleIDArray.put(roleID);
			JSONArray timeStampArray = new JSONArray();
			timeStampArray.put(timeStamp);
			
			
			params.put("taskId", "wcDataService");
			
			params.put("contentUrls", urlArray);
			params.put("DBRoleIDs", roleIDArray);
			params.put("timeStamps", timeStampArray);
			
			// The project keys come from the client settings when no project is given. sendRequest
			// still receives the original providedUnit, so a null project means no session step;
			// the listener is also stored in the map under callback.
			Project unit =  providedUnit == null ? mstrService.getClientSettings() : providedUnit;
			
			params.put("projectID", unit.getProjectId());
			params.put("iServer",  unit.getSessionName());
			params.put("iServerPort", unit.getSessionPort());
			params.put("hostUrl", unit.getServerName());
			
			params.put("callback", l);
					
	
			return sendRequest(mstrService, "wcDataService", params, providedUnit, true, l);
		} catch (Exception e) {
			 throw new InfrastructureException(e.getMessage());
		}
		
	}


	public static boolean cancelRequest(MstrApplication mstrService, String id) throws InfrastructureException{
		try {
			if (mstrService.getBinaryTransport() != null) {
				// Returns the transport's answer for this ID, or false when there is no transport.
				return mstrService.getBinaryTransport().cancelRequest(id);
			} else
				return false;
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	} 
	
	public static boolean setVisitedForCacheItem(String url) throws InfrastructureException {
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			if (mstrService.getBinaryTransport() != null) {
				// Same transport-or-false pattern, using the application singleton.
				return mstrService.getBinaryTransport().setVisistedForCacheItemWithURL(url);
			} else
				return false;
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	public static String getDocumentJSON(Activity activity, int iPhone, String id, Project providedUnit,
			ResponseListener callback) throws InfrastructureException {
		try {
			
			MstrApplication mstrService = MstrApplication.getInstance();
			
			Map<String, Object> params = new HashMap<String, Object>();
			// The id is sent as currentDocument, so no page default is added; there is no project
			// and flag is false.
			params.put("currentDocument", id);
			params.put("executionOrientation", iPhone);
			params.put("availableHeight", ScreenUtils.getAvailableHeight(activity));
			params.put("availableWidth", ScreenUtils.getAvailableWidth(activity));
			params.put("useTerseElementId", 1);

			params.put("taskId", "getDocumentJSON");
			params.put("isIncludeData", false);
			params.put("styleName", "RWDocumentMobileStyle");
			
			return sendRequest(mstrService, "getDocumentJSON", params, null, false,callback);
			
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	/**
	 * Sends a request to grid drill a report.
	 * 
	 * @param unit The {@code Project} where the grid drilling will be done.
	 * @param l The {@link ResponseListener} that will be notified with the
	 * response in {@link ResponseListener#returnResponse(String, boolean)}.
	 *
	 * @throws InfrastructureException If an error occurs during the sending of
	 * the request.
	 */
	public static String gridDrill(DrillInfo drillInfo, String reportId,
			List<String> elements, Project unit,
			ResponseListener l)
			throws InfrastructureException {
		try {
			// isWithin selects DrillWithin, else GridDrill. Both are drill tasks for which
			// ResponseHandler returns the first session error code to the caller instead of
			// resending.
			String taskId = drillInfo.isWithin()
					? "DrillWithin"
					: "GridDrill";
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskId);
			
			// Sets up the options required for constructing the drill request.
			params.put("messageID", reportId);
			params.put("drillPathKey", drillInfo.getDrillPathKey());
			params.put("drillPathIndex", drillInfo.getDrillPathIndex());
			params.put("elementList", new JSONArray(elements));
			
			return sendRequest(MstrApplication.getInstance(), taskId, params,
					unit, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	/**
	 * Sends a request to drill within the specified report.
	 * 
	 * @param unit The {@code Project} where the drilling will be done.
	 * @param l The {@link ResponseListener} that will be notified with the
	 * response in {@link ResponseListener#returnResponse(String, boolean)}.
	 *
	 * @throws InfrastructureException If an error occurs during the sending of
	 * the request.
	 */
	public static String drillWithin(String element, DrillInfo drillInfo,
			String messageId, List<String> elements, String nodeKey,
			String controlKey, int controlInfoIndex, Project unit,
			ResponseListener l)
			throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "DrillWithin");
			
			// Sets up the options required for constructing the drill request.
			params.put("messageID", messageId);
			params.put("drillPathKey", drillInfo.getDrillPathKey());
			params.put("drillPathIndex", drillInfo.getDrillPathIndex());
			params.put("elementList", new JSONArray(elements));
			params.put("nodeKey", nodeKey);
			params.put("controlKey", controlKey);
			// controlInfoIndex is sent as text under sliceId.
			params.put("sliceId", String.valueOf(controlInfoIndex));
			params.put("drillCellElement", element);
			
			return sendRequest(MstrApplication.getInstance(), "DrillWithin",
					params, unit, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	/**
	 * Sends a request to drill from a document grid to a report.
	 * 
	 * @param unit The {@code Project} where the grid drilling will be done.
	 * @param l The {@link ResponseListener} that will be notified with the
	 * response in {@link ResponseListener#returnResponse(String, boolean)}.
	 *
	 * @throws InfrastructureException If an error occurs during the sending of
	 * the request.
	 */
	public static String gridDrillToReport(DrillInfo drillInfo, String reportId,
			List<String> elements, String gridNodeKey,
			String rwGroupbyElements, Project unit,
			ResponseListener l)
			throws InfrastructureException {
		try {
			MstrApplication mstrService = MstrApplication.getInstance();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "RWGridDrillToReport");
			
			// Sets up the options required for constructing the drill request.
			params.put("messageID", reportId);
			params.put("drillPathKey", drillInfo.getDrillPathKey());
			params.put("drillPathIndex", drillInfo.getDrillPathIndex());
			params.put("elementList", new JSONArray(elements));
			params.put("nodeKey", gridNodeKey);
			params.put("rwGroupByElements", rwGroupbyElements);

			// displayMode and both retain values are fixed for every drill to a report.
			params.put("displayMode", -1);
			params.put("retainParent", 3);
			params.put("retainThreshold", 3);

			return sendRequest(mstrService, "RWGridDrillToReport",
					params, unit, true, l);
		} catch (Exception e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	/**
	 * Sends a request to get the settings of a project.
	 */
	public static String getProjectSettings(MstrApplication mstrService,
			Project providedUnit, boolean isCheck,
			ResponseListener callback) throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "getProjectSettings");

			// The project and its server must be non-null; isCheck is sent as checkCache.
			params.put("hostUrl", providedUnit.getServer().getProjectBaseUrl(false));

			params.put("projectID", providedUnit.getProjectId());
			params.put("iServer", providedUnit.getSessionName());
			params.put("iServerPort",providedUnit.getSessionPort());
			params.put("checkCache", isCheck);

			return sendRequest(mstrService, "getProjectSettings", params,
					providedUnit, true, callback);
		} catch (JSONException e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	public static boolean isDocumentCached(Project subUnit, String subID, int unread, boolean fresh){
		// Delegates with isDeck false.
		return isDocumentCached(subUnit,subID,unread,fresh,false);
	}
	
	public static boolean isDocumentCached(Project subUnit, String subID, int unread, boolean fresh, boolean isDeck){
		// Returns false when there is no transport or project, and also when the transport call
		// throws; the exception is only logged.
		boolean ret = false;
		try {
			if (MstrApplication.getInstance().getBinaryTransport() != null
					&& subUnit != null) {
				HttpBinaryRequestTransport r = MstrApplication.getInstance().getBinaryTransport();
				String proj_id = subUnit.getProjectId();
				String url = subUnit.getServerName();
				String iServer = subUnit.getSessionName();	
				int port = subUnit.getSessionPort();	
				ret = r.isDocumentCached(proj_id, url, iServer, port, subID, unread, fresh, isDeck);
			}
		} catch (Exception e) {
			MstrLog.ignoreThrowable(e);
		}
		
		return ret;
	}
	
	/**
	 * Checks if the layout of the document is in the cache.
	 */
	public static boolean isLayoutCached(String projectID, String nodeKey){
		boolean ret = false;
		
		try {
				// An empty or null project ID or node key returns false without touching the
				// transport.
				if (!TextUtils.isEmpty(projectID) && !TextUtils.isEmpty(nodeKey) && 
						MstrApplication.getInstance().getBinaryTransport() != null) {
					
					ret = MstrApplication.getInstance().getBinaryTransport().isLayoutCached(projectID, nodeKey);
				}
		} catch (Exception e) {
			MstrLog.ignoreThrowable(e);
		}
		
		return ret;
	}

	/**
	 * Sends a request and waits up to ten minutes for its response.
	 * 
	 * @return the result holding the success flag and the response message
	 */
	public static SubmitResult sendRequestSync(MstrApplication mstrService, String ID, Map<String, Object> p, Project unit, boolean flag ) throws InterruptedException{
	
		// Blocks the calling thread until the listener reports a result or ten minutes pass.
		final SubmitResult result = new SubmitResult();
		
		// A single-element array lets the anonymous listener change the flag the waiting code
		// reads.
		final boolean[] done = new boolean[1];
		
		ResponseListener l = new ResponseListener() {
			
			@Override
			public void returnResponse(String response, boolean isSuccess) {
				// The fields are written before the lock is taken; the waiting thread reads them
				// only after the notify, under the same lock.
				result.success = isSuccess;
				result.message = response;

				// notify the waiting thread that the response is set
				synchronized (result) {
					done[0] = true;
					result.notify();
				}
			}
			
			@Override
			public void reportProgress(int progress) {
			}
		};
		try {
			// The lock is held while sending, so a response delivered on another thread waits at
			// its synchronized block until wait releases the lock, and its notify cannot be lost.
			// A response delivered inline on this thread re-enters the lock and sets done first.
			synchronized (result) {
				sendRequest(mstrService, ID, p, unit, flag, l);
				// Skipped when the response already arrived inline; otherwise waits up to 600000
				// ms (10 × 60 × 1000), after which the result is returned as it stands. A
				// JSONException from sending skips the wait, and the unfilled result is returned
				// at once.
				if (!done[0])
					result.wait(10 * 60 * 1000);
			}
		} catch (JSONException e) { }

		return result;
	}

	/**
	 * Decides from the stored credentials and the home screen setup. The auth mode defaults to 1,
	 * which returns true, and an empty login or password then returns false. A home screen type
	 * other than 3 and 4, a project not found on the server, a host with the connected marker, or
	 * any URI failure returns true; only the remaining case returns false. For example mode 2 with
	 * login and password, type 3, a found project and no marker gives false.
	 */
	public static boolean needsHomeScreenContext(MstrApplication mstrService, ServerConnection serverConnection) throws JSONException {
		JSONObject wscJson = serverConnection.getWscJson();
		String loginID = wscJson.optString("lo", "");
		String password = wscJson.optString("ps", "");
		String authMode = wscJson.optString("am", "1");

		// If UDC is enabled, the credentials come from the server group.
		ServerConfig appConfig = mstrService.getAppConfig();
		// With UDC enabled, all three values are replaced by the server group's credentials, each
		// with the same defaults.
		if(serverConnection.isUdcEnabled()){
            JSONObject loginJSON = appConfig.getServerGroup().getCredentialsJson();
			authMode = loginJSON.optString("am", "1");
            loginID = loginJSON.optString("lo", "");
            password = loginJSON.optString("ps", "");			
		}

		if ("1".equals(authMode)) {
			return true;
		}
		if (loginID.length()==0||password.length()==0) {
			return false;
		}
		final SessionInfo homeScreenConfig = appConfig.getHomeScreenConfig();
		int type = homeScreenConfig.getType();
		if (type != 3 && type != 4)
			return true;

		if(serverConnection.findProjectByName(homeScreenConfig.getProjectId()) == null)
			return true;
		
		try {
			URI uri = new URI(serverConnection.getProjectBaseUrl(false));
			android.content.ContentValues map = UriUtils.getValuesForHost(uri);
			if (map.get("MSTR_CONNECTED") != null)
				return true;
		} catch (Exception e) {
			Log.e("RequestHelper", "Exeception checking home screen context", e);
			return true;
		}
		return false;
	}
	
	public static String syncManipulation(String key, String controlKey, Project unit,
			ResponseListener callback)
			throws InfrastructureException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", "syncManipulation");
			params.put("syncAllManipulations", true);
			// controlKey is sent as messageId and key as currentDocument, so the current-page
			// default is not added.
			params.put("messageId", controlKey);
			params.put("currentDocument", key);
			return sendRequest(MstrApplication.getInstance(), "syncManipulation", params, unit, true, callback);
		} catch (JSONException e) {
			throw new InfrastructureException(e.getMessage());
		}
	}

	/**
	 * 0 and 1 map to 1, 2 and 3 map to themselves, and every other code, including negatives such
	 * as -1, maps to 4.
	 */
	public static int mapCodeToType(int code) {
		switch (code) {
			case 0:
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				return 4;
		}
	}
}
