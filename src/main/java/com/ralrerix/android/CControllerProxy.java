/*
 * Connects a native controller to the Android app: the native methods are declared here, and the
 * public instance methods forward its requests to an HttpBinaryRequestTransport. The same methods
 * measure text with Paint and supply locale and format data. The transport is shared state that
 * setTransporter must set before any method that uses it is called, otherwise those calls throw
 * NullPointerException. A Handler on the main looper moves work onto the UI thread: parsed
 * responses are delivered there, and image upload tasks are started there while the calling thread
 * blocks for the result.
 */
package com.ralrerix.android;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.ThreadPriorities;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *    CControllerProxy is the Java side of the native controller: the native methods
 *    are implemented in native code, and the public Java methods are called back from it.
 */

public class CControllerProxy {
    private long CDSSController;
    private static final String CLASS_NAME = "CControllerProxy";

    /**
     * Holds the outgoing request sender and the receiver of responses; it stays null until
     * setTransporter is called.
     */
    private HttpBinaryRequestTransport transporter;

    /**
     * Bound to the main looper, so any Runnable posted here runs on the UI thread, whatever thread
     * made the call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    
    public static native void setCurrentLogPriority(int logPriority);
    
    //CDSSController/Session ops
    public native void clearCaches();
    public native void changeConfig(String configId);

    public native boolean clearWebDavCache();
    public native boolean cancelRequest(String requestKey);

    public native void destroy();

    public native void processRequest(String params, String taskID, String objID, String taskContentType, String requestKey);
    public native void processData(byte[] data,int len, boolean noResultFiles, String requestKey,String parentKey);
    public native void processLoginServiceData( String data );
    public native void processRequest(String params, String taskID, String objID, String taskContentType, String requestKey, Object request);
    public native void processStreamData(InputStream is, int len, boolean noResultFiles, String requestKey,String parentKey);

    public native String getCacheInfoList(String cacheType, String projectID, String serverID, int pid);

    public native String checkWebDavCache( String id, String server );
    public native String checkLinkTargetsCache( String linkTargetParameters, String serverUrl, boolean onDemand);

    public native long getCachedTime(
            String cacheType,
            String projectFileName,
            String fileID,
            int format,
            String subtypeDesc,
            int standardEntry,
            boolean canCurrent,
            boolean needExactMatch);

    public native boolean isCacheItemNewWithURL( String detailID, String serverURL );
    public native boolean isLayoutCached( String serverUrl, String layoutKey );
    public native boolean setVisitedForCacheItemWithURL( String detailID );

    public native boolean setNewRibbonTimeForCacheWithURL( String detailID );

    public native String getWebDavCachedContent( String detailID );
    public native String getSubscriptionListJSON();

    public native void removeProjectCaches(String cacheType, String projectID, String serverID, int pid);
    public native void removeLiveCache(String cacheType, String projectID, String serverID, int pid, String viewKey);

    public native boolean setIsPersonalView( String viewKey, boolean isPersonalized );
    public native void setClearOnClose( boolean clearOnClose );
    public native void setMaxGridColumns( int maxColumns );
    public native boolean invalidateLiveCache( String liveID );

    public native boolean isCached(
            String cacheType,
            String projectFileName,
            String pid,
            int format,
            String subtypeDesc,
            int standardEntry,
            boolean attachPrompt,
            boolean canCurrent,
            boolean needExactMatch);
	
    public native boolean doneViewingContentForURL(String serverURL);

	public void setCurrentLoadingIndicatorRequest(String reqKey) {}
    public native void setRequirePasscode(boolean requirePasscode);

    static void handleJNICrash(Throwable e) {
        MstrLog.fatal(CLASS_NAME, "Throw a JNI Exception", e);
    }
    /**
     * Passes the priority and tag from the caller to MstrLog unchanged.
     */
    static void log(int logPriority, String tagName, String msg) {
        MstrLog.logAtPriority(logPriority, tagName, msg);
    }

    // Misc
    public static boolean hasImageInPackage(String imageName) {
        return ScreenUtils.isImageInPackage(imageName);
    }

    public void returnResponse(String responseStr, boolean isError, String requestKey, String serverName){

        // A Java char takes two bytes, so the string's length times two approximates its byte
        // size. For example, 600,000 chars counts as 1,200,000 bytes against MAX_DOCUMENT_SIZE.
        if(responseStr.length()*2 > SynchronousHttpRequest.MAX_DOCUMENT_SIZE){
            responseStr = HttpBinaryRequestTransport.buildResultsFromErrorMessage("The requested document is too large to be rendered.");
            // On this path the error results are delivered at once on the calling thread with
            // isError false, not posted to the main thread.
            transporter.loadResponse(new StringBuilder(responseStr), false, requestKey, serverName);
            return;
        }

        // Reserves 1024 chars beyond the response, so a 5,000-char response gets a builder with
        // capacity 6,024.
        final int bufferSize = responseStr.length() + 1024;
        final StringBuilder builder = new StringBuilder(bufferSize).append(responseStr);

        // The anonymous Runnable below captures these final copies rather than the parameters.
        final boolean error = isError;
        final String key = requestKey;
        final String server = serverName;

        // loadResponse runs later on the UI thread, so returnResponse returns before the response
        // is handled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                transporter.loadResponse(builder, error, key, server);
            }
        });
    }
    public void setTransporter(HttpBinaryRequestTransport transporter) {
        this.transporter = transporter;
    }

    public void sendRequest(String requestStr, String fullServerURL, String requestKey, String errorHandler, String serverName){
        // The transport takes requestKey before the server URL, so the arguments are reordered
        // here.
        transporter.sendRequest(requestStr, requestKey, fullServerURL, errorHandler, serverName);
    }

    public void sendStreamingRequest(String requestStr, String fullServerURL, String requestKey, String errorHandler, String serverName){

        transporter.sendStreamingRequest(requestStr, requestKey, fullServerURL, errorHandler, serverName);
    }
    
    public boolean isNetworkConnect(){
        // Reachability comes from the application object that the transport holds.
        return transporter.getMyApp().isNetworkReachable();
    }
    
    public void setPreloadProgress(int progress) {
        ReconcilerService.updateProgress(transporter.getMyApp(), progress);
    }

    // Returns the transaction being edited for the given project as JSON, or null if there is none.
    public static String getEditingTransactionOfProject(String projectID, String serverName, String login, int portNumber)
    {
		// Only one submit target exists at a time, and null means no transaction is being edited.
		OfflineTransactionQueue.SubmitTarget currentEditingTransaction = OfflineTransactionQueue.getInstance().getTarget();
		
		if (currentEditingTransaction != null)
		{
			Project.ProjectIdentity pi = new Project.ProjectIdentity();
	        pi.projectId = projectID;
	        pi.serverName = serverName;
	        pi.sessionName = login;
	        pi.sessionPort = portNumber;
	        // Equality is whatever ProjectIdentity.equals defines over the four fields set above.
	        // A mismatch, like an absent target, falls through to return null.
	        if (pi.equals(currentEditingTransaction.key))
	        {
	        	try {
					JSONObject jsonResult = new JSONObject();
					jsonResult.put("editingDocumentId", currentEditingTransaction.documentId);
					jsonResult.put("editingTimeStamp", currentEditingTransaction.timeStamp);
					jsonResult.put("editingPending", currentEditingTransaction.flag);
				
					return jsonResult.toString();
				} catch (JSONException e) {
					// A JSON failure is logged and ignored, so the caller gets null just as when
					// nothing matches.
					MstrLog.ignoreThrowable(e);
				}
	        }
		}
    	return null;
    }

    // --- Font related -----
    
    public int measureText(String text, String family, int size, int style)
    {
        // create paint object and set style
        Paint paint = new Paint();
        // bitwise AND for italic and bold (bits 0 and 1)
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, style & 3);

        // Anti-aliasing and left alignment are set before measuring, so they apply to both
        // measuring paths below.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);

        // bitwise AND for underline and strikethrough (bits 2 and 3)
        if ((style & 3 << 2) != 0)
        {
            // Because shift binds tighter than &, the outer test is style & 12. For example, style
            // 5 gives 5 & 3 = 1, which Typeface.create takes as bold, and 5 & 4 = 4, which turns
            // on underline.
            if ((style & 1 << 2) != 0)
            {
                paint.setUnderlineText(true);
            }
            if ((style & 1 << 3) != 0)
            {
                paint.setStrikeThruText(true);
            }
        }

        paint.setTypeface(tf);
        // set text size
        paint.setTextSize(size);

        // measure text
        if (text != null && text.trim().length() == 0)
        {
            float[] widths = new float[text.length()];
            paint.getTextWidths(text, widths);

            int advance = 0;
            for (int i = 0; i < widths.length; i++)
            {
                // The compound assignment truncates each running sum to int. Widths 3.6 and 3.6
                // give 3 and then 6, not 7.
                advance += widths[i];
            }
            return advance;
        }
        else
        {
            if (text == null)
            {
                return 0;
            }
            Rect rtMeasure = new Rect();
            // Non-blank text is measured by its ink bounds, which can be narrower than its advance
            // width.
            paint.getTextBounds(text, 0, text.length(), rtMeasure);

            return rtMeasure.right - rtMeasure.left;
        }
    }
    
    // --- Locale and number format related -----
    
    public DecimalFormat createDecimalFormat(String aFormatString)
    {
        DecimalFormat df;
        try
        {
            // Pattern symbols follow StyleUtils' current locale rather than the JVM default.
            df = new DecimalFormat(aFormatString, new DecimalFormatSymbols(StyleUtils.currentLocale()));
        }
        catch (Exception e)
        {
            // Any exception from building the pattern falls back to a plain default-locale
            // DecimalFormat without the requested pattern.
            df = new DecimalFormat();
        }
        return df;
    }
    
    public String getLanguageCode()
    {
        return StyleUtils.currentLocale().getLanguage();
    }
    
    public String getCountryCode()
    {
        return StyleUtils.currentLocale().getCountry();
    }
    
    public int getLocaleID()
    {
        int localeID = 0;
        Locale locale = StyleUtils.currentLocale();
        String langCode = locale.getLanguage();
        
        // Traditional Chinese for Taiwan gets its own key, while every other Chinese locale maps
        // through "zh".
        if(langCode.equalsIgnoreCase("zh") && locale.getCountry().equalsIgnoreCase("TW"))
        {
        	langCode = "zh_TW";
        }
        
        Map<String, Integer> map = new HashMap<String, Integer>();
        
        if(map.size() == 0)
        {
        	// These two arrays are parallel and matched by index, so an entry added to one must be
        	// added to the other at the same position. The loop runs over lcInts.length.
        	String[] lcIDs = { "da", "de", "en", "es", "fr", "it", "ja", "ko", "pt", "sv", "zh", "zh_TW" };
        	Integer[] lcInts = { 1030, 1031, 1033, 3082, 1036, 1040, 1041, 1042, 1046, 1053, 2052, 1028 };
        	
        	int length = lcInts.length;
        	for(int i = 0; i < length; i++){
        		map.put(lcIDs[i], lcInts[i]);
        	}
        }
        
        // A locale of fr-CA looks up "fr" and returns 1036, zh-TW returns 1028, and any language
        // not listed returns 0.
        Integer localeIDInt = map.get(langCode);
        if(localeIDInt != null)
        {
        	localeID = localeIDInt;
        }
        
        return localeID;
    }
    
    // In the order of 0~11 (January is 0)
    public String getMonthSymbol(int month, boolean shortVer)
    {
        String[] months;

        // Symbols come from the JVM default locale, not from StyleUtils.currentLocale().
        DateFormatSymbols sym = new DateFormatSymbols();
        if (shortVer)
        {
            months = sym.getShortMonths();
        }
        else
        {
            months = sym.getMonths();
        }
        int index = 0;
        // Indexes the array directly with month, so 0 gives January. A value outside the array
        // throws ArrayIndexOutOfBoundsException.
        return months[index + month];
    }
    
    // In the order of 0~6 (Sunday is 0)
    public String getWeekdaySymbol(int weekday, boolean shortVer)
    {
        String[] weekdays;

        DateFormatSymbols sym = new DateFormatSymbols();
        if (shortVer)
        {
            weekdays = sym.getShortWeekdays();
        }
        else
        {
            weekdays = sym.getWeekdays();
        }
        // DateFormatSymbols weekday arrays are indexed by Calendar constants where Sunday is 1 and
        // slot 0 is empty, so weekday 0 maps to index 1.
        int index = 1;
        return weekdays[index + weekday];
    }
    
    // In the order of 0~1 (AM is 0)
    public String getAmOrPmSymbol(boolean isMorning)
    {
        // The array holds AM at index 0 and PM at index 1.
        String[] ampms = new DateFormatSymbols().getAmPmStrings();
        if (isMorning)
        {
            return ampms[0];
        }
        else
        {
            return ampms[1];
        }
    }
    
    public String getDecimalSymbol(String localeString)
    {
        DecimalFormatSymbols decimalFormatSysbols;
        // Limit 2 splits only at the first underscore. "de_DE" becomes language de and country DE,
        // and "en_US_POSIX" gives country "US_POSIX".
        String locales[] = localeString.split("_",2);
        if(locales.length >1)
        {
            decimalFormatSysbols = new DecimalFormatSymbols(new Locale(locales[0],locales[1]));
        }
        else
        {
            decimalFormatSysbols = new DecimalFormatSymbols(new Locale(localeString));
        }
        
        // Concatenating with "" turns the separator char into a one-char string, such as "," for
        // de_DE.
        return decimalFormatSysbols.getDecimalSeparator() + "";
    }
    
    /*  upload Image to server, return server file name
     *  return null if the file is missing or the request failed.
     */        
    public String uploadImage(String imagePath, String uploadURL, String sessionId){

        String uploadResult = null;
        File imageFile = new File(imagePath);
        if(imageFile.exists()){
            ServerRequest sr = new ServerRequest("", uploadURL, "", "", "");

            // The session parameter name depends on whether the commander uses session IDs or
            // session state.
            String key = Commander.isSessionIdEnabled() ? "sessionID" : "sessionState";
            sr.appendParam(key, sessionId);

            sr.appendParam("taskId", "uploadImageFile");
            sr.appendParam("fileName", imageFile.getName());
            sr.appendParam("taskEnv", "xhr");
            sr.appendParam("taskContentType", "json");
            // The current time in milliseconds goes in as xts, so each request differs.
            sr.appendParam("xts", String.valueOf((new Date()).getTime()));

            sr.addFile(imageFile.getName(), imageFile);
                        
            final UploadImageTask task = new UploadImageTask();
            final ServerRequest request = sr;
            // executeOnExecutor is started from the main thread through the handler, while this
            // thread waits below.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    task.executeOnExecutor(TaskExecutor.getExecutor(),request);
                }
            });
            try {
                // get() blocks until the task finishes, so uploadImage must not run on the main
                // thread. There the posted start could never run and the wait would not end.
                uploadResult = task.get();
            } catch (InterruptedException | ExecutionException e){
                // Interruption or a failed task leaves uploadResult null.
                MstrLog.ignoreThrowable(e);
            }  
        }
        return uploadResult;
    }
    
    public void downgradeThreadPriority() {          
        // Lowers the calling thread to background priority.
        ThreadPriorities.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }
    
    // runs the upload request and returns the uploaded file name from the response
    private static class UploadImageTask extends AsyncTask<ServerRequest, Void, String> {

        @Override
        protected String doInBackground(ServerRequest... params) {
            SynchronousHttpRequest request = new SynchronousHttpRequest(params[0], MstrApplication.getInstance());
            // Runs the request synchronously on the executor's thread.
            String uploadResult = request.executeAsString();
            String fileName = null;
            try {
                // Only a successful request with a body is parsed. A reply without a "file" key or
                // with invalid JSON leaves fileName null.
                if(request.isSuccess() && uploadResult != null){
                    JSONObject rsObject = new JSONObject(uploadResult);
                    fileName = rsObject.getString("file");
                }
            } catch (JSONException e) {
                // no file name in the response; return null
            }
            return fileName;
           
        }
    } 
}
