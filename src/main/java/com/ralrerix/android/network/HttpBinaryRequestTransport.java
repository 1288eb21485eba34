/*
 * Bridges the app's request layer and a native controller from a JNI library. It builds a JSON
 * configuration from stored settings, display metrics and locale symbols, creates the controller
 * with it, and then forwards requests, response data and cache queries to it. Outgoing requests
 * enter through serverRequest, which queues a RequestTask on a thread pool to call the controller.
 * Network responses come back through returnResponse, which queues a ProcessDataTask to feed bytes
 * or a stream into the controller. A read-write lock guards the controller field: calls made under
 * the lock take the read lock, while destroying, clearing caches and the locale rebuild take the
 * write lock.
 */
package com.ralrerix.android.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.ralrerix.android.CControllerProxy;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.FragmentStack;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.storage.ClientInfo;
import com.ralrerix.android.storage.ConfigCallback;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.LogBuffer;
import com.ralrerix.android.utils.PerformanceLogger;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.ThreadPriorities;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HttpBinaryRequestTransport extends RequestTransport implements ConfigCallback{

	//general config
	private static final String NETWORK_TIMEOUT = "nt";
	/**
	 * Short keys used both to read the stored general settings and to build the JSON handed to the
	 * native controller, so each name must match what the controller expects.
	 */
	private static final String CLEAR_ON_CLOSE = "cc";
	private static final String FOLDER_CACHING = "fc";
	private static final String MAX_RES_SIZE = "mrs";
	private static final String ELT_DPC_TEST_MODE = "dtm";
	private static final String SOFT_CACHE_PERCENTAGE = "scp";
	private static final String MAX_GRID_COLUMNS = "mgc";
	private static final String APP_DATA_FOLDER = "adf";
	private static final String REPORT_STORE_FOLDER = "rsf";
	private static final String TOP_ACTION_BAR_HEIGHT = "tatbh";
	private static final String BOTTOM_ACTION_BAR_HEIGHT = "batbh";
	private static final String IS_TABLET = "it";
	private static final String ELT_CACHE_REALTIME_DATA = "crd";
	private static final String MOBILE_WIDTH = "wid";
	private static final String MOBILE_HEIGHT = "ht";
	private static final String MOBILE_DENSITY = "mdt";
	private static final String ANDROID_OS_VERSION = "os.ver";
	private static final String GENERAL_SETTINGS = "gnl";

	//locale info
	private static final String LOCALE_INFO = "li";
	/**
	 * Keys of the locale block, filled from the DecimalFormatSymbols of the app's current locale.
	 */
	private static final String CURRENCY_SYMBOL = "cs";
	private static final String DECIMAL_POINT = "dp";
	private static final String THOUSAND_SEPARATOR = "ts";
	private static final String PERCENT_SIGN = "ps";
	private static final String MINUS_SIGN = "ms";
	private static final String LANGUAGE_CODE = "lc";
	private static final String COUNTRY_CODE = "cnc";
	
	/**
	 * Used when the general settings carry no column limit, both at creation and on a config
	 * change.
	 */
	private static final int DEFAULT_MAXIMUM_GIRD_COLUMNS = 50;

	static{
		// The native library must be loaded before createControllerInstance or any controller
		// method runs, so it is done once when the class initialises.
		System.loadLibrary("DashboardViewer");
		libraryLoadFinished = true;
		MstrLog.applyPriority();
		try {
			// Loads the debug class only if it is present; its absence is ignored.
			Class.forName("com.ralrerix.android.AndroidNativeDebug");
		} catch (Exception e) {
			//do nothing
		}
	}

	/**
	 * One queued request as passed to RequestTask; surface is null unless the surface overload of
	 * serverRequest was used.
	 */
	private static class RequestData {
		String sessionKey;
		String requestId;
		String params;
		String callbackName;
		String extra;
		Object surface;

		RequestData(String sessionKey, String requestId, String params, String callbackName, String extra){
			this(sessionKey, requestId, params, callbackName, extra, null);
		}

		RequestData(String sessionKey, String requestId, String params, String callbackName, String extra, Object surface){
			this.sessionKey = sessionKey;
			this.requestId = requestId;
			this.params = params;
			this.callbackName = callbackName;
			this.extra = extra;
			this.surface = surface;
		}
	}

	/**
	 * One chunk of a server response for ProcessDataTask, holding either a byte array or a stream
	 * with its length, never both, depending on the constructor used.
	 */
	private static class ResponseData {
		byte[] data;
		InputStream stream;
		int length;
		boolean isFinal;
		String sessionId;
		ServerRequest request;

		ResponseData(byte[] data, boolean isFinal, String sessionId, ServerRequest request){
			this.data = data;
			this.isFinal = isFinal;
			this.sessionId = sessionId;
			this.request = request;
		}

		ResponseData(InputStream stream, int length, boolean isFinal, String sessionId, ServerRequest request) {
			this.stream = stream;
			this.length = length;
			this.isFinal = isFinal;
			this.sessionId = sessionId;
			this.request = request;
		}
	}

	/**
	 * Toolbar heights at 160 dpi, scaled to the device density when the config is built.
	 */
	private  static  final int TOP_ACTION_TOOLBAR_HEIGHT_160_DPI = 48;
	private  static  final int BOTTOM_ACTION_TOOLBAR_HEIGHT_160_DPI = 50;

	/**
	 * Stored configuration, read again by destroyController and replaced by onConfigChanged.
	 */
	private JSONObject mConfig;

	protected CControllerProxy controller;

	/**
	 * Read lock for using the controller, write lock for destroying it or clearing its caches.
	 */
	protected ReentrantReadWriteLock rwl;

	public static boolean libraryLoadFinished;

	private static final String CLASS_NAME = "HttpBinaryRequestTransport";

	/**
	 * Set by destroyController and reset by createController; initControllerIfNecessary rebuilds
	 * only while it is true.
	 */
	private boolean isControllerDestroyed = false;

	public HttpBinaryRequestTransport(MstrApplication app) {
		super(app);
		try{
			// If the stored configuration fails to parse, the exception is swallowed and neither
			// the lock nor the controller is created.
			mConfig = JsonUtils.parseJson(app.getSession().loadConfigurationString());
			rwl = new ReentrantReadWriteLock();
			createController();
		}catch(JSONException ex) {
		}
	}

	public static String buildResultsFromErrorMessage(String text) {
		String retStr;
		// The text is escaped and single-quoted, so "abc" becomes { 'message': 'abc'}.
		retStr = "'" + JsonUtils.escapeJs(text) + "'";
		retStr = "{ 'message': " + retStr + "}";
		return retStr;
	}

	public native CControllerProxy createControllerInstance(String config, byte[] keyData, int keyBytesLen, boolean isKeyNewGenerated);

	@SuppressWarnings({ "deprecation", "boxing" })
	private void createController() {
		try {
			boolean clearOnClose;
			boolean dpcTestMode;
			boolean folderCaching;
			int softCachePercentage = 50;
			int maxGridColumns;
			int cacheRealtimeData = 0;
			int networkTimeout;

			JSONObject genSettings = mConfig.optJSONObject(GENERAL_SETTINGS);
			if (genSettings != null) {
				// Only the value 2 turns clear-on-close on; a missing key defaults to 1 and so to
				// false, yet when the whole settings block is missing the else branch sets it to
				// true.
				clearOnClose = genSettings.optInt(CLEAR_ON_CLOSE, 1) == 2;
				maxGridColumns = genSettings.optInt(MAX_GRID_COLUMNS, DEFAULT_MAXIMUM_GIRD_COLUMNS);
				dpcTestMode = genSettings.optBoolean(ELT_DPC_TEST_MODE, true);
				folderCaching = genSettings.optBoolean(FOLDER_CACHING, true);
				cacheRealtimeData = genSettings.optInt(ELT_CACHE_REALTIME_DATA, 0);
				networkTimeout = genSettings.optInt(NETWORK_TIMEOUT, 60);
			}
			else {
				clearOnClose = true;
				dpcTestMode = true;
				folderCaching = true;
				maxGridColumns = DEFAULT_MAXIMUM_GIRD_COLUMNS;
				networkTimeout = 60;
			}
			
			String applicationDataFolder = application.getFilesDir().getAbsolutePath();
			String reportStoreFolder = application.getStorageDirectory();

			JSONObject soConfig = new JSONObject();
			soConfig.put(FOLDER_CACHING, folderCaching);
			soConfig.put(ELT_DPC_TEST_MODE, dpcTestMode);
			soConfig.put(CLEAR_ON_CLOSE, clearOnClose);
			soConfig.put(MAX_GRID_COLUMNS, maxGridColumns);
			soConfig.put(SOFT_CACHE_PERCENTAGE, softCachePercentage);
			soConfig.put(APP_DATA_FOLDER, applicationDataFolder);
			soConfig.put(REPORT_STORE_FOLDER, reportStoreFolder);
			soConfig.put(IS_TABLET, application.isTablet());
			soConfig.put(ELT_CACHE_REALTIME_DATA, cacheRealtimeData);
			soConfig.put(NETWORK_TIMEOUT, networkTimeout);
			// For a memory class of 64 this gives 64 * 0.1 * 1048576 = 6710886.4, above the floor,
			// so 6710886 is sent after the int cast; small memory classes fall back to the floor
			// value.
			soConfig.put(MAX_RES_SIZE, (int) Math.max(MstrApplication.getMemoryClass() * 0.1 * 1024 * 1024, 3.3554432E6));

			int dpi = getDeviceDPI();
			soConfig.put(MOBILE_DENSITY, dpi);

			// The multiply and divide are integer arithmetic, so the result is truncated before
			// Math.round; at 240 dpi this is 240 * 48 / 160 = 72, and the bottom bar gets 240 * 50
			// / 160 = 75.
			soConfig.put(TOP_ACTION_BAR_HEIGHT,
					Math.round(dpi * TOP_ACTION_TOOLBAR_HEIGHT_160_DPI / 160));

			soConfig.put(BOTTOM_ACTION_BAR_HEIGHT,
					Math.round(dpi * BOTTOM_ACTION_TOOLBAR_HEIGHT_160_DPI / 160));

			// Physical pixel size of the default display, taken from getDeviceResolution.
			Point p = getDeviceResolution();
			soConfig.put(MOBILE_WIDTH, p.x);
			soConfig.put(MOBILE_HEIGHT, p.y);

			java.util.Locale appLocale = StyleUtils.currentLocale();
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(appLocale);

			String thousandSeparator = new String();
			thousandSeparator += symbols.getGroupingSeparator();

			String dp = new String();
			dp += symbols.getDecimalSeparator();

			String currencySymbol = symbols.getCurrencySymbol();

			String percentSign = new String();
			// Each symbol is turned into a one-character string by appending the char to an empty
			// string.
			try {
				percentSign += symbols.getPercent();
			}
			catch (UnsupportedOperationException e)//fall back to the default symbol when it is unavailable
			{
				percentSign += "%";
			}

			String minusSign = new String();
			try {
				minusSign += symbols.getMinusSign();
			}
			catch (UnsupportedOperationException e)//fall back to the default symbol when it is unavailable
			{
				minusSign += "-";
			}

			String strLanguageCode = appLocale.getLanguage();
			String strCountryCode = appLocale.getCountry();

			JSONObject sLocalConfig = new JSONObject();
			sLocalConfig.put(CURRENCY_SYMBOL, currencySymbol);
			sLocalConfig.put(DECIMAL_POINT, dp);
			sLocalConfig.put(THOUSAND_SEPARATOR, thousandSeparator);
			sLocalConfig.put(PERCENT_SIGN, percentSign);
			sLocalConfig.put(MINUS_SIGN, minusSign);
			sLocalConfig.put(LANGUAGE_CODE, strLanguageCode);
			sLocalConfig.put(COUNTRY_CODE, strCountryCode);			

			JSONObject config = new JSONObject();
			config.put(GENERAL_SETTINGS, soConfig);
			config.put(LOCALE_INFO, sLocalConfig);
			config.put(ANDROID_OS_VERSION, android.os.Build.VERSION.SDK_INT);

			String strConfig = config.toString();

			byte[] keyBytes = null;
			boolean isKeyNewGenerated = false;
			// A key is fetched only outside test mode: first without creating one, and if none
			// exists a new one is created and flagged so the controller can tell it is fresh.
			if (!dpcTestMode) {
				keyBytes = application.getDiskObjectManager().getKeyBytes("DSSController", false);
				if (keyBytes == null) {
					isKeyNewGenerated = true;
					keyBytes = application.getDiskObjectManager().getKeyBytes("DSSController", true);
				}
			}

			// Without a key the controller receives null with length 0.
			if (keyBytes != null)
				this.controller = createControllerInstance(strConfig, keyBytes, keyBytes.length, isKeyNewGenerated);
			else
				this.controller = createControllerInstance(strConfig, null, 0, isKeyNewGenerated);
			// The controller calls back into this object to send its network requests.
			this.controller.setTransporter(this);
			isControllerDestroyed = false;
		} catch(JSONException ex) {
			Log.e("MSTR Android", "Error parsing configuration", ex);
		}
	}
	/**
	 * Tears down the controller when forced or when ReconcilerService.shouldReconcile returns
	 * false; otherwise the controller is kept and only its caches are cleared if clear-on-close is
	 * set.
	 */
	private void destroyController(boolean forceDestroyController)
	{
		boolean clearOnClose = false;
		boolean mPersistent = false;

		JSONObject genSettings = mConfig.optJSONObject(GENERAL_SETTINGS);
		if (genSettings != null) {
			clearOnClose = genSettings.optInt(CLEAR_ON_CLOSE, 1) == 2;
		}
		mPersistent = ReconcilerService.shouldReconcile(clearOnClose);
		Log.d("DestroyController", "mPersistent " + mPersistent);
		if(forceDestroyController == true || mPersistent == false) {
			// The write lock waits for every in-flight read-lock holder, such as a running
			// RequestTask, before the controller is destroyed.
			rwl.writeLock().lock();
			try {
				if(controller != null) {
					controller.destroy();
				}
				controller = null;
				isControllerDestroyed = true;
			} finally {
				rwl.writeLock().unlock();
			}
			// Pending listeners would otherwise never hear back, so each gets an empty,
			// unsuccessful response and the map is emptied.
			synchronized (mCallbacks) {
				//answer every pending callback with an empty response
				Collection<SubmitTransactions.ResponseListener> collection = mCallbacks.values() ;
				for(SubmitTransactions.ResponseListener l : collection){
					l.returnResponse("", false);
				}					
				mCallbacks.clear();
			}
		}else {
			if(clearOnClose) {
				clearCaches();
			}
		}
	}

	public void destroyController()
	{
		destroyController(false);
	}

	@Override
	public boolean cancelRequest(String requestId) {
		AppLog.debugLog("MSTR Android", "Received cancel request for request, id=" + requestId);
		boolean ret = false;

		// With no controller the cancel counts as successful; the queued task is removed and
		// cancelled either way.
		rwl.readLock().lock();
		try{ 
			if(controller != null) 
				ret = controller.cancelRequest(requestId);
			else
				ret = true;
		}
		finally{
			rwl.readLock().unlock();
		}

		BaseRequestTask task = (BaseRequestTask)removeTask(requestId);
		if(task != null){
			task.cancel(true);
		}
		return ret;
	}

	public String checkLinkTargetsCache(String url, boolean isSubscription){
		// The cache check is scoped to the page currently on top of the fragment stack.
		String pagekey = FragmentStack.getCurrentPageId();
		return this.controller.checkLinkTargetsCache(url, pagekey,isSubscription);

	}

	public String checkWebDavCache(String url, String cacheKey){
		return controller.checkWebDavCache(url, cacheKey);
	}

	public void clearCaches() {
		rwl.writeLock().lock();
		try{
			if(controller != null)
				controller.clearCaches();
		}
		finally{
			rwl.writeLock().unlock();
		}
	}

	public void clearWebDavCache(){
		controller.clearWebDavCache();
	}

	public boolean doneViewingContentForURL(String url){
		return controller.doneViewingContentForURL(url);
	}

	/**
	 * Get document/folder cache info list
	 * @return map of cid and Client Info
	 */
	public Map<String, ClientInfo> getCacheInfoList(String projectId, String objId, String sessionKey, int level){
		String ret = null;
		Map<String, ClientInfo> cache= new HashMap<String, ClientInfo> ();
		rwl.readLock().lock();
		try{
			if(controller != null)
				ret = controller.getCacheInfoList(projectId, objId, sessionKey, level);
		}
		finally{
			rwl.readLock().unlock();
		}

		// A null or empty result yields an empty map; entries are keyed by cid, so a repeated cid
		// keeps the last item, and a parse error stops the loop but keeps entries already added.
		if(ret != null){
			if(ret.length() > 0){
				try {
					JSONArray result = new JSONArray(ret);
					JSONObject cacheItem = null;
					for (int i = 0, len = result.length(); i < len; i++) {
						cacheItem = result.getJSONObject(i);
						ClientInfo ci = new ClientInfo(cacheItem);
						cache.put(ci.getCid(), ci);
					}
				} catch (JSONException e) {
					MstrLog.ignoreThrowable(e);
				}
			}
		}
		return cache;
	}

	public long getCachedTime(String objectId, int type, String sessionId, String projectId, String serverAddr, int port) {
		long cachedTime = 0;

		rwl.readLock().lock();
		try {
			// A null session id becomes an empty string before the native call; with no controller
			// the method returns 0.
			if (controller != null && sessionId == null)
				sessionId = "";

			if (controller != null)
				cachedTime = controller.getCachedTime(sessionId, projectId, serverAddr, port, objectId, type, ! application.isNetworkReachable(), false);
		}
		finally {
			rwl.readLock().unlock();
		}

		return cachedTime;
	}

	public int getDeviceDPI() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		// The density is clamped to 160..320, so a 480 dpi screen is reported as 320 and a 120 dpi
		// screen as 160.
		int dpi = Math.min(displayMetrics.densityDpi, 320);
		dpi = Math.max(dpi, 160);

		return dpi;
	}

	public Point getDeviceResolution() {
		Context context = application;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		Point point = new Point();

		// From API 17 getRealSize gives the full panel size including system bars.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			display.getRealSize(point);
		}
		else
		{
			//older platforms expose the raw size only through hidden methods
			try {
				// Older platforms expose the raw size only through these methods, reached by
				// reflection.
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				point.x = (Integer) mGetRawW.invoke(display);
				point.y = (Integer) mGetRawH.invoke(display);
			}
			catch (Exception e)
			{
				// If reflection fails, the display metrics size is used instead.
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				point.x = metrics.widthPixels;
				point.y = metrics.heightPixels;
			}
		}

		return point;
	}

	public String getSubscriptionListJSON(){
		// The field is read once into a local so the null check and the call use the same
		// reference; with no controller an empty JSON object string is returned.
		CControllerProxy controller = this.controller;
		if(controller != null)
			return controller.getSubscriptionListJSON();
		else 
			return "{}";
	}

	public String getWebDavCachedContent(String url){
		return controller.getWebDavCachedContent(url);
	}

	public void initControllerIfNecessary(){
		// Only a controller torn down by destroyController is rebuilt.
		if(isControllerDestroyed == true){
			this.createController();
		}
	}

	public boolean invalidateLiveCache(String objectID){
		return controller.invalidateLiveCache(objectID);
	}

	public boolean isCacheItemNewWithURL(String url, String pageKey){
		return this.controller.isCacheItemNewWithURL(url, pageKey);
	}

	public boolean isCached(String projectId, String objId, String sessionKey, int level, String userId, int userType){
		// The offline flag comes from network reachability; the two trailing false arguments
		// differ from those sent by isDocumentCached and isSubscriptionCached.
		return this.controller.isCached(projectId, objId, sessionKey, level, userId, userType, !application.isNetworkReachable(), false, false);
	}

	public boolean isControllerDestroyed() {
		return isControllerDestroyed;
	}

	public boolean isDocumentCached(String projectId, String objectId, String serverAddr, int port, String userId, int userType, boolean includeFilter, boolean includePrompts) {
		boolean ret = false;
		CControllerProxy controller = this.controller;
		if(controller != null){
			// Here the eighth argument is false and includePrompts is passed last, whereas
			// isSubscriptionCached passes true and false in those places.
			ret = controller.isCached(projectId, objectId, serverAddr, port, userId, userType, includeFilter, false, includePrompts);
		}
		return ret;
	}

	public boolean isLayoutCached(String dataSetId, String documentId) {
		CControllerProxy controller = this.controller;
		if (controller != null)
			return controller.isLayoutCached(dataSetId, documentId);
		else
			return false;
	}

	public boolean isSubscriptionCached(String projectId, String objId, String serverAddr, int port, String userId, int userType, boolean includeFilter) {
		CControllerProxy controller = this.controller;
		if (controller != null)
			return controller.isCached(projectId, objId, serverAddr, port, userId, userType, includeFilter, true, false);
		else 
			return false;
	}

	@Override
	public void loadResponse(StringBuilder sb, boolean success, String callback, String reqId) {
		// Closes the timing and log entries opened in serverRequest before the result is passed to
		// the base class.
		PerformanceMonitor.getInstance().endRequest(reqId);
		LogBuffer.getInstance().updateEntry(reqId, success, sb.toString());
		if (success)
		{
			if(reqId.contains("Login"))
			{
				try 
				{
					String loginres = sb.toString();
					// For login requests the body is parsed as JSON; a parse failure is ignored
					// and the response is still delivered.
					JSONObject jsonRes = new JSONObject(loginres);
					String serverVersion = jsonRes.optString("serverversion");
				} catch (JSONException e) 
				{
					MstrLog.ignoreThrowable(e);
				}
			}
		}

		//////////////////////////////DEBUG////////////////////////////////////
		if (AppLog.isDebugEnabled()) {
			// The logged body is cut to at most 2048 characters.
			AppLog.debugLog("MSTR Android", "HTTP JS: request " + reqId + " " + (success ? "SUCCESSFUL!" : "FAILED!") + ", len=" + sb.length() + ", resp="
					+ sb.substring(0, Math.min(sb.length(), 2048)));
		}
		////////////////////////////END DEBUG//////////////////////////////////

		super.loadResponse(sb, success, callback, reqId);
	}

	@Override
	public void onConfigChanged(JSONObject old, final JSONObject config) {
		try {
			super.onConfigChanged(old, config);
			// The new configuration is stored first, so a later destroyController or
			// createController reads it.
			mConfig = config;

			// getJSONObject throws if either block lacks general settings, and the exception is
			// only logged, leaving the controller unchanged.
			JSONObject oldGenSettings = old.getJSONObject(GENERAL_SETTINGS);
			JSONObject newGenSettings = config.getJSONObject(GENERAL_SETTINGS);

			if(controller != null) {
				// A test-mode change alters whether an encryption key is used, so the controller
				// is destroyed and rebuilt instead of being updated; if the old settings lack the
				// key, this path is skipped.
				if (oldGenSettings.has(ELT_DPC_TEST_MODE) && oldGenSettings.getBoolean(ELT_DPC_TEST_MODE) != newGenSettings.getBoolean(ELT_DPC_TEST_MODE)) {
					//the test mode changed, so the controller is recreated
					destroyController(true);

					try{
						rwl.readLock().lock();
						createController();
					} finally {
						rwl.readLock().unlock();
					}
				} else {
					// Otherwise only the general settings are sent as a partial config, with the
					// same defaults as createController.
					try {
						rwl.readLock().lock();
						final JSONObject soConfig = new JSONObject();
						final JSONObject sGnlConfig = new JSONObject();

						sGnlConfig.put(MAX_GRID_COLUMNS, newGenSettings.optInt(MAX_GRID_COLUMNS, DEFAULT_MAXIMUM_GIRD_COLUMNS));
						sGnlConfig.put(CLEAR_ON_CLOSE, newGenSettings.optInt(CLEAR_ON_CLOSE, 1) == 2);
						sGnlConfig.put(FOLDER_CACHING, newGenSettings.optBoolean(FOLDER_CACHING, true));
						sGnlConfig.put(ELT_DPC_TEST_MODE, newGenSettings.optBoolean(ELT_DPC_TEST_MODE, true));
						soConfig.put("gnl", sGnlConfig);
						sGnlConfig.put(ELT_CACHE_REALTIME_DATA, newGenSettings.optInt(ELT_CACHE_REALTIME_DATA, 0));
						sGnlConfig.put(NETWORK_TIMEOUT, newGenSettings.optInt(NETWORK_TIMEOUT, 60));

						controller.changeConfig(soConfig.toString());
					} finally {
						rwl.readLock().unlock();
					}
				}
			}
		} catch (JSONException e) {
			Log.e("MSTR Android", "Exception in onConfigChanged.\n" + e.getMessage());
		}
	}

	public void onLocaleChanged() {
		// The controller is rebuilt under the write lock so the locale symbols built into its
		// configuration match the new locale; requests waiting on the read lock block until it is
		// done.
		clearCaches();
		try{
			rwl.writeLock().lock();
			if(controller != null){
				controller.destroy();
				controller = null;
			}
			createController();
		} finally {
			rwl.writeLock().unlock();
		}
	}

	/**
	 * Feeds bytes to the controller on the calling thread, unlike returnResponse, which hands work
	 * to a background task.
	 */
	public void processData(byte[] data, int pos, boolean isFinished, String requestId, String logData) {
		CControllerProxy controller = this.controller;
		if(controller != null) {
			controller.processData(data, pos, isFinished, requestId, logData);
		}
	}

	public void processLoginServiceData(String levelsJsonData) {
		CControllerProxy controller = this.controller;
		if(controller != null) {
			controller.processLoginServiceData(levelsJsonData);
		}
	}

	public void removeLiveCache(String projectId, String objectId, String serverAddr, int port, String userId) {
		rwl.readLock().lock();
		try{
			if(controller != null)
				controller.removeLiveCache(projectId, objectId, serverAddr, port, userId);
		}
		finally{
			rwl.readLock().unlock();
		}
	}

	/**
	 * Delete document instance cache for each of the given cache entries
	 */
	public void removeLiveCaches(String projectId, String objId, String sessionKey, int level, Collection<ClientInfo> cids){

		// Calls removeLiveCache once per entry, passing each entry's cid in the last position; an
		// empty collection does nothing.
		for(ClientInfo ci : cids){
			removeLiveCache(projectId, objId, sessionKey, level, ci.getCid());
		}
	}

	public void removeProjectCaches(String projectId, String serverAddress, String userId, int userType) {
		rwl.readLock().lock();
		try{
			if(controller != null)
				controller.removeProjectCaches(projectId, serverAddress, userId, userType);
		}
		finally{
			rwl.readLock().unlock();
		}
	}

	/**
	 * Response handling is moved onto the thread pool so the network thread does not block on the
	 * controller lock.
	 */
	public void returnResponse(byte[] data, boolean isFinished, String logData, ServerRequest request){
		ResponseData result = new ResponseData(data, isFinished, logData, request);
		new ProcessDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
	}


	public void returnResponse(InputStream data, int size, boolean isFinished, String logData, ServerRequest request){
		ResponseData result = new ResponseData(data, size, isFinished, logData, request);
		new ProcessDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
	}

	public void sendRequest(String sessionID, String requestID, String params, String callback, String extra) {
		try{
			AppLog.debugLog("MSTR Android", "Received http request (BINARY), id='" + requestID + "', uri=" + params+ ", cb=" + callback);
			// The task is registered under the request id so cancelRequest can find and cancel it.
			ServerRequest req = new ServerRequest(sessionID, params, requestID, callback, extra);
			BinaryRequestTask task = new BinaryRequestTask(this, req);
			addTask(requestID, task);
			task.executeOnExecutor(TaskExecutor.getExecutor(), req);
		}catch(Exception e){
			buildResultsFromException(e);
		}
	}

	public void sendStreamingRequest(String sessionID, String requestID, String params, String callback, String extra) {
		try{
			AppLog.debugLog("MSTR Android", "Received http request (STREAMING), id='" + requestID + "', uri=" + params+ ", cb=" + callback);
			ServerRequest req = new ServerRequest(sessionID, params, requestID, callback, extra);
			// Same flow as sendRequest but with the streaming task type; failures are turned into
			// an error result.
			BinaryRequestTask2 task = new BinaryRequestTask2(this, req);
			addTask(requestID, task);
			task.executeOnExecutor(TaskExecutor.getExecutor(), req);
		}catch(Exception e){
			buildResultsFromException(e);
		}
	}

	@Override
	public void serverRequest(String sessionID, String requestID, String task, String callback, String extra)
	{
		// Opens timing and log entries that loadResponse closes for the same request id.
		PerformanceMonitor.getInstance().startRequest(requestID, task);
		LogBuffer.getInstance().addEntry(requestID, task);
		try {
			// Only the params object is forwarded; if the task has no params object, the put or
			// toString throws and the error result path runs.
			JSONObject j_task = JsonUtils.parseJson(task);
			JSONObject j_params = j_task.optJSONObject("params");
			if(!this.application.isNetworkReachable())
			{
				j_params.put("offline", true);
			}
			task = j_params.toString();
			RequestData param = new RequestData(sessionID, requestID, task, callback, extra);
			new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

			// Performance logging starts for folder browse and execute tasks, labelled by n or
			// ttl, or N/A when that field is absent.
			if (!j_params.isNull("taskId")) {
				String taskId = j_params.getString("taskId");

				if (taskId.equals("folderBrowse"))
					PerformanceLogger.start(taskId, j_params.isNull("n") ? "N/A" : j_params.getString("n"));
				else if (taskId.equals("reportExecute") || taskId.equals("RWExecute"))
					PerformanceLogger.start(taskId, j_params.isNull("ttl") ? "N/A" : j_params.getString("ttl"));
			}
		} catch (Exception e) {

			buildResultsFromException(e);
		} finally{
			// Sets the calling thread's priority to 10 whether or not dispatch succeeded.
			ThreadPriorities.setThreadPriority(10); 		
		}
	}

	private class RequestTask extends AsyncTask<RequestData, Void, Void> {
		@Override
		protected Void doInBackground(RequestData... data) {
			int tid = android.os.Process.myTid();
			ThreadPriorities.setThreadPriority(-3); 
			// The read lock is held for the whole native call, so destroyController cannot free
			// the controller mid-request.
			rwl.readLock().lock();
			try{
				if(controller != null)
					controller.processRequest(data[0].sessionKey, data[0].requestId, data[0].params, data[0].callbackName, data[0].extra, data[0].surface);
				else
				{
					// With no controller, a registered listener is answered with an empty JSON
					// object marked unsuccessful and then removed; otherwise only an error is
					// logged.
					SubmitTransactions.ResponseListener l= getCallback(data[0].requestId);
					if(l!= null)
					{
						l.returnResponse("{}", false);
						removeCallback(data[0].requestId);
					}
					else
					{
						MstrLog.errorWithTag("MSTR Android", "controller is null, and request " + data[0].requestId + "'s callback is empty");
					}
				}
			}
			finally{
				rwl.readLock().unlock();
				ThreadPriorities.setThreadPriority(10); 
			}
			return null;
		}
	}

	private class ProcessDataTask extends AsyncTask<ResponseData, Void, Void>{
		@Override
		protected Void doInBackground(ResponseData... data) {
			ThreadPriorities.setThreadPriority(-3); 
			ResponseData responseData = data[0];
			rwl.readLock().lock();
			try {
				if (controller != null) {
					// Byte arrays, including an empty non-final chunk, go through processData with
					// length 0 when null; only a final chunk without bytes takes the stream path.
					if (responseData.data != null || !responseData.isFinal) {
						controller.processData(responseData.data,
								(responseData.data != null) ? responseData.data.length : 0, 
										responseData.isFinal, 
										responseData.request.requestId, 
										responseData.sessionId);
					} else {
						controller.processStreamData(responseData.stream, responseData.length, responseData.isFinal, responseData.request.requestId, responseData.sessionId);
					}
				}
			} catch (Exception e) {	
				Log.e("MSTR Android", "controller process data error", e);
			} finally {
				rwl.readLock().unlock();
				// Only a final stream response is cleaned up here, by closing the stream and
				// unregistering the request, even if processing threw.
				if (responseData.data == null && responseData.isFinal) {
					try {
						if (responseData.stream != null) responseData.stream.close();
						responseData.request.unregister();
					} catch (Exception e) {
						Log.e("MSTR Android", "controller process data error", e);
					}
				}
			}
			return null;
		}
	}

	public void serverRequest(String sessionID, String requestID, String task, String callback, String extra, SubmitTransactions.ResponseListener st) {
		// The listener is registered before dispatch so the RequestTask fallback or
		// destroyController can answer it.
		addCallback(requestID, st);
		serverRequest(sessionID, requestID, task, callback, extra);
	}

	public void serverRequest(String sessionID, String requestID, String task, String callback, String extra, SubmitTransactions.ResponseListener st, Object surface) {
		addCallback(requestID, st);
		this.serverRequest(sessionID, requestID, task, callback, extra, surface);
	}

	public void serverRequest(String sessionID, String requestID, String task, String callback, String extra, Object surface) {
		int tid = android.os.Process.myTid();
		try {
			JSONObject jTask = JsonUtils.parseJson(task);
			JSONObject jParams = jTask.optJSONObject("params");
			if(!this.application.isNetworkReachable())
			{
				jParams.put("offline", true);
			}

			if( surface instanceof Surface )
			{
				Surface jsurface = (Surface) surface;
				boolean valid = jsurface.isValid() ;

			}
			task = jParams.toString();
			// Same dispatch as the five-argument serverRequest, but the surface object travels
			// with the request to the controller.
			RequestData param = new RequestData(sessionID, requestID, task, callback, extra, surface);
			new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

			if (!jParams.isNull("taskId")) {
				String taskId = jParams.getString("taskId");
				if (taskId.equals("folderBrowse"))
					PerformanceLogger.start(taskId, jParams.isNull("n") ? "N/A" : jParams.getString("n"));
				else if (taskId.equals("reportExecute") || taskId.equals("RWExecute"))
					PerformanceLogger.start(taskId, jParams.isNull("ttl") ? "N/A" : jParams.getString("ttl"));
			}
		} catch (Exception e) {
			buildResultsFromException(e);
		} finally{
			ThreadPriorities.setThreadPriority(10); 		
		}
	}

	/**
	 * Ignored when no controller exists.
	 */
	public void setIsPersonalView(String projectId, boolean isPersonal){
		CControllerProxy controller = this.controller;
		if(controller != null){
			controller.setIsPersonalView(projectId, isPersonal);
		}
	}

	public boolean setNewRibbonTimeForCacheWithURL(String url){
		return this.controller.setNewRibbonTimeForCacheWithURL(url);
	}

	public boolean setVisistedForCacheItemWithURL(String url){
		return this.controller.setVisitedForCacheItemWithURL(url);
	}

}
