/*
 * Opens, downloads and tracks one media item for a multimedia widget; each item arrives as a map
 * with keys such as media_url, media_ts, media_suffix and media_title. startDownload fetches the
 * file into the local cache unless it is already there. The request's replies come back through
 * returnResponse and reportProgress, which post state changes to the callback on the UI thread of
 * the widget controller's activity. openLocalFile looks up the cached copy, chooses by suffix
 * between an in-app viewer and an external app, and starts it for a result.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions.ResponseListener;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.activity.MultimediaLocalFileOpenActivity;
import com.ralrerix.android.ui.controller.MultimediaWidgetController;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.Map;

public class MediaFileOpener implements ResponseListener
{
    private MstrApplication application;
    private Context context;
    private MultimediaStateListener callback;
    private MultimediaWidgetController fileController;
    /**
     * Id from the latest startDownload request; cancelDownload uses it, and a later download
     * replaces it.
     */
    private String downloadId;
    private int position = 0;
    
    public MediaFileOpener(MstrApplication application, Context context, MultimediaStateListener callback, MultimediaWidgetController fileController, int position)
    {
        this.application = application;
        this.context = context;
        this.callback = callback;
        this.fileController = fileController;
        this.position = position;
    }
    
    public int getPosition()
    {
        return this.position;
    }
    
    /**
     * Returns the cached file path for the URL, or an empty string when the lookup throws;
     * openLocalFile treats empty as not cached.
     */
    public String getLocalDecryptedFilePath(String url, String ts)
    {
        try
        {
             return RequestHelper.getWebDavCachedContent(application, url);
        }
        catch (InfrastructureException e)
        {
            Log.v("MultimediaWidget", "getLocalDecryptedFilePath failed");
        }
        
        return "";
    }
    
    /**
     * Checks the cache for this URL and timestamp; an empty result, also returned on failure,
     * makes startDownload fetch the file.
     */
    public String getLocalEncryptedFilePath(String url, String ts)
    {
        try
        {
             return RequestHelper.checkWebDavCache(application, url, ts);
        }
        catch (InfrastructureException e)
        {
            Log.v("MultimediaWidget", "getLocalEncryptedFilePath failed");
        }
        
        return "";
    }
    
    
    public void openLocalFile(final Map<String,String> item)
    {
        try
        {
            // Missing keys become empty strings, so the lookups below never see null.
            final String url = item.containsKey("media_url") ? item.get("media_url") : "";
            final String ts = item.containsKey("media_ts") ? item.get("media_ts") : "";
            final String suffix = item.containsKey("media_suffix") ? item.get("media_suffix") : "";
            final String name = item.containsKey("media_title") ? item.get("media_title") : "";
            
            // Nothing is opened unless a cached copy exists.
            String localFile = getLocalDecryptedFilePath(url, ts);
            if(!localFile.equals(""))
            {
               int mediaType = getMediaType(suffix);
               // Assumes the local path ends with the title and swaps that tail for its encoded
               // form: /cache/My File.pdf with title My File.pdf gives /cache/My%20File.pdf. A
               // title longer than the path throws here, and the outer catch logs it.
               String urlBase = localFile.substring(0, localFile.length() - name.length());
               String urlName = Uri.encode(name,"utf-8");
               String fullUri = urlBase + urlName;
               
               Intent intent = null;
               // Suffixes that getMediaType maps to 4 go to an external app, and only when the
               // DisablePreventDataLeakage feature is enabled; otherwise a toast is shown and
               // nothing opens.
               if(4 == mediaType)
               {
                   if(!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.DisablePreventDataLeakage))
                   {
                       SafeToast.makeText(context,StringResourceIds.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
                       return;
                   }

                   // The MIME lookup takes the extension without its dot, so .pdf becomes pdf; an
                   // empty suffix passes an empty string.
                   String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.isEmpty() ? "" : suffix.substring(1));
                   intent = new Intent(Intent.ACTION_VIEW);
                   // Grants the receiving app read access to the file URI.
                   intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                   intent.setDataAndType(IntentUtils.getFileUriFromPath(localFile), type);
               }
               else if(2 == mediaType || 3 == mediaType || 1 == mediaType)
               {
                   intent = new Intent(context,MultimediaLocalFileOpenActivity.class);
                   intent.putExtra("openurl",url);
                   intent.putExtra("opensuffix",suffix);
                   intent.putExtra("openlocalpath", "file://" + localFile);
                   intent.putExtra("opentype",mediaType);
                   intent.putExtra("openname", name);
               }
               
               if(intent != null)
               {
            	   try
            	   {
                       // The controller learns which file is being viewed before the activity
                       // starts; request code 11 identifies the result.
                       fileController.startViewFile(url,fullUri,suffix);
                       ((Activity) context).startActivityForResult(intent,11);
            	   }
            	   catch(ActivityNotFoundException e)
            	   {
                       // Shown when no installed app handles the intent.
                       SafeToast.makeText(context, StringResourceIds.NO_APP_OPEN_FILE, Toast.LENGTH_SHORT).show();
            	   }
               }
               
               ((Activity) context).overridePendingTransition(AnimRes.slide_in_right, AnimRes.slide_out_left);
            }
        }
        catch (Exception e)
        {
            // Any other failure, such as a context that is not an Activity, is only logged.
            Log.v("MultimediaWidget", "openLocalfile failed");
        }
    }
    
    /**
     * Starts a request only when the encrypted cache check comes back empty; otherwise progress
     * jumps straight to 100 without a download.
     */
    public void startDownload(final Map<String,String> item)
    {
        final String url = item.containsKey("media_url") ? item.get("media_url") : "";
        final String ts = item.containsKey("media_ts") ? item.get("media_ts") : "";
        final String role = item.containsKey("media_dbrole") ? item.get("media_dbrole") : "";
        
        if(getLocalEncryptedFilePath(url, ts).isEmpty())
        {
            try
            {
                // This opener is the response listener, so replies arrive in returnResponse and
                // reportProgress.
                this.downloadId = RequestHelper.wcDataService(this.application, url, ts, role, fileController.getModel().getDocumentSettings().getProject(), this);
            }
            catch (InfrastructureException e)
            {
                Log.v("MultimediaWidget", "startDownload failed");
            }
        }
        else
        {
            this.reportProgress(100);
        }
    }
    
    /**
     * Unlike the other methods, reads the keys without defaults, so an absent key passes null.
     * When the cache reports the item as new, its ribbon time is updated too, and a failure there
     * still returns true.
     */
    public boolean isFileNew(Map<String,String> item)
    {
        boolean result = false;
        final String url = item.get("media_url");
        final String ts = item.get("media_ts");
        
        try
        {
            result = RequestHelper.isCacheItemNew(application, url, ts);
        }
        catch (InfrastructureException e)
        {
            Log.v("MultimediaWidget", "isFileNew failed");
        }
        
        //set ribbon time
        if(result)
        {
            try
            {
                RequestHelper.updateRibbonTimeForCache(application, url);
            }
            catch (InfrastructureException e)
            {
                Log.v("MultimediaWidget", "setNewRibbonTimeForCacheWithURL failed");
            }
        }
        
        return result;
    }
    
    public void cancelDownload(Map<String,String> item)
    {
        // No-op when no download has started.
        if(this.downloadId != null && !this.downloadId.equals(""))
        {
            try
            {
                RequestHelper.cancelRequest(application, this.downloadId);
            }
            catch (InfrastructureException e)
            {
                Log.v("MultimediaWidget", "cancelDownload failed");
            }
        }
    }
    
    /**
     * Matches the exact suffix with its dot, as getFileSuffix produces it: .jpg gives 1, .mp4
     * gives 2, .mp3 gives 3, and anything unlisted, including .pdf, .JPG and the empty string,
     * gives 4.
     */
    public int getMediaType(String filename)
    {
        int mediaType = 0;
        if( filename.equals(".txt") || filename.equals(".csv") || filename.equals(".xml") || filename.equals(".htm") || filename.equals(".html")
            || filename.equals(".php")|| filename.equals(".png")|| filename.equals(".gif")|| filename.equals(".bmp")|| filename.equals(".jpeg")|| filename.equals(".jpg") )
        {
            mediaType = 1;
        }
        else if( filename.equals(".mp3") || filename.equals(".wav") || filename.equals(".ogg") || filename.equals(".mid")
                 || filename.equals(".midi")|| filename.equals(".flac") || filename.equals(".amr") )
        {
            mediaType = 3;
        }
        else if( filename.equals(".m4a") || filename.equals(".3gp") || filename.equals(".mp4") )
        {
            mediaType = 2;
        }
        else
        {
            mediaType = 4;
        }
        
        return mediaType;
    }
    
    /**
     * Success resets the callback and shows the item's details; failure returns it to the ready
     * state. Either way the controller releases this opener's selection, on the calling thread
     * rather than the UI thread. Without a controller nothing happens.
     */
    @Override
    public void returnResponse(String content, boolean success)
    {
        if(success)
        {
            if(fileController != null)
            {
                fileController.getController().getActivityCompat().runOnUiThread(new Runnable(){
                    public void run()
                    {
                        MediaFileOpener.this.callback.resetState();
                        MediaFileOpener.this.callback.showDetails();
                    }
                });
                
                fileController.releaseSelection(this);
            }
        }
        else
        {
            if(fileController != null)
            {
                fileController.getController().getActivityCompat().runOnUiThread(new Runnable(){
                    public void run()
                    {
                        MediaFileOpener.this.callback.showReadyState();
                    }
                });
                
                fileController.releaseSelection(this);
            }
        }
    }
    
    /**
     * Values come from the download request or, for cached files, the fixed 100 from
     * startDownload, and reach the callback on the UI thread.
     */
    @Override
    public void reportProgress(final int progress)
    {
        if(fileController != null)
        {
            fileController.getController().getActivityCompat().runOnUiThread(new Runnable(){
                public void run()
                {
                    MediaFileOpener.this.callback.setDownloadProgress(progress);
                }
            });
        }
    }
}
