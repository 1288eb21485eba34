/*
 * Maps request paths to MIME types by extension and keeps one PageCache per server-and-project
 * key. Its lookups use that cache to check, open or resolve stored pages.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.ui.fragment.interceptor.RequestInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ResourceTypes {
    /**
     * The type patterns accept a path with no query or one ending in a ?v= query; any other query
     * fails them.
     */
    final public static Pattern fontPattern = Pattern.compile(".*\\.woff2($|\\?v=.*$)");
    final public static Pattern imagePattern = Pattern.compile(".*(?:\\.gif|\\.ico|\\.svg|\\.png|\\.jpg)($|\\?v=.*$)");
    final public static Pattern cssPattern = Pattern.compile(".*\\.css($|\\?v=.*$)");
    final public static Pattern jsPattern = Pattern.compile(".*\\.js($|\\?v=.*$)");

    static {
        Pattern.compile(".*(\\.[0-9a-z]{20})(\\.js|\\.css)");
    }

    final public static Pattern apiUsersPattern = Pattern.compile(".*?//.*?/api/users/(.*)");

    public static String getMimeType(String path){
        // The first matching pattern wins. For example, style.css?v=3 is text/css, while
        // style.css?x=1 fails every type pattern and is left to the API pattern or text/html.
        if(cssPattern.matcher(path).matches())
            return "text/css";
        else if(imagePattern.matcher(path).matches())
            return "image/*";
        else if(jsPattern.matcher(path).matches())
            return "application/javascript";
        else if(fontPattern.matcher(path).matches())
            return "font/woff2";
        else if(DossierLink.apiPattern.matcher(path).matches())
            return "application/json";
        else
            return "text/html";
    }

    public static boolean checkEntry(Project project, String pagePath, String tag){
       PageCache cache = getCache(project);
       return cache.isPageCached(pagePath, cache.getKeyResolver().getPhrase(pagePath), tag);
    }


    private static ConcurrentHashMap<String, PageCache> instances = new ConcurrentHashMap();

    public static PageCache getCache(Project project){
       return getOrCreateCache(project.getServer(), project.getProjectId());
    }

    public static PageCache getOrCreateCache(ServerConnection server, String projectId) {
        String serverKey = server.computeKey();
        // The key is the server key followed by the project id, or the server key alone when the
        // id is null. If two threads race, putIfAbsent keeps the first PageCache stored, and both
        // callers get that one.
        String key = serverKey + (projectId != null ? projectId : "");
        if (!instances.containsKey(key)) {
            instances.putIfAbsent(key, new PageCache(serverKey, projectId));
        }
        return instances.get(key);
    }

    public static boolean isValid(Project project, String path, String tag){
        // A null project is reported as not cached instead of failing.
        if(project != null) {
            PageCache cache = getCache(project);
            return cache.isCached(path, tag);
        }

        return false;
    }

    public static boolean isValid(Project project, String path) {
        return isValid(project, path, "");
    }

    public static SessionStore getEntry(ServerConnection server, String projectId) {
        PageCache cache = getOrCreateCache(server, projectId);
        return cache.getKeyResolver();
    }

    public static SessionStore getEntryFor(Project project) {
        return getEntry(project.getServer(), project.getProjectId());
    }

    public static CacheEntry findEntry(RequestInfo request) {
        // Requests without a page path return null before any cache is looked up or created.
        // Otherwise the cache is chosen by the request's session project.
        if(request.getPagePath() == null) return null;
        PageCache cache = getCache(request.getSession());
        return cache.openRequestFile(request);
    }
}
