/*
 * Classifies a link string into a UrlType when constructed, and offers helpers that read its query
 * parameters or build Android intents for it. A string that java.net.URL accepts and that lacks
 * "Main.aspx?" is treated as web: either a dossier linking URL or http/https. Any other string is
 * checked against the mailto, tel and sms prefixes, then two app-scheme patterns, then the evt
 * query parameter, and last a shared-link form. Query parameters are split by parseParams into a
 * case-insensitive map that the later getters read. Static helpers strip an in-app flag or a
 * default port, look for unsafe characters and build an origin string.
 */
package com.ralrerix.android.ui;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.document.ExpressionParser;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.utils.logging.MstrLog;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class UrlParser {
    /**
     * The characters hasUnsafeCharacters looks for.
     */
    public static CharSequence[] unsafeCharacters = { "{", "}", "[", "]", "|" };
    /**
     * Loaded from string resources the first time a parser is built, then shared by all instances.
     */
    private static String platformUrlScheme;
    private static String externalUrlScheme;

    /**
     * Stays URLTypeUnknown when nothing matches, including for empty or null input.
     */
    UrlType urlType;
    /**
     * Filled by parseParams, which runs from parseEventType or getAppParams; each run replaces the
     * map.
     */
    Map<String, String> params;
    private String url;
    /**
     * Set only when parseSharedLink accepts the candidate as a dossier link.
     */
    String sharedLinkUrl;

    public UrlParser(String url) {
        this.url = url;
        urlType = UrlType.URLTypeUnknown;

        if (TextUtils.isEmpty(url)) {
            return;
        }

        boolean isUrlValid = false;

        // Strings containing "Main.aspx?" skip the URL check, so they are never classified as HTTP
        // and go through the scheme and evt checks instead.
        if (!url.contains("Main.aspx?")) {
            try {
                new java.net.URL(url);
                isUrlValid = true;
            } catch (MalformedURLException e) {
                isUrlValid = false;
            }
        }

        // Must run before the patterns are built, since the patterns embed both scheme names.
        initSchemes();

        // First detect http or https urls
        if (isUrlValid) {
            classifyHttp();
        } else {
            Pattern p1 = Pattern.compile("(" + platformUrlScheme + "|" + externalUrlScheme + ")://pr$", Pattern.CASE_INSENSITIVE);
            Pattern p2 = Pattern.compile("(" + platformUrlScheme + "|" + externalUrlScheme + ")://gb.*$", Pattern.CASE_INSENSITIVE);
            // Email
            if (url.startsWith("mailto")) {

                urlType = UrlType.URLTypeEmail;
            } else if (url.startsWith("tel")) {
                urlType = UrlType.URLTypeTel;
            } else if (url.startsWith("sms")) {
                urlType = UrlType.URLTypeSMS;
            } else if (p1.matcher(url).matches()) {
                urlType = UrlType.URLTypeRepromtOrFilter;
            } else if (p2.matcher(url).matches()) {
                urlType = UrlType.URLTypeSwitchGrouping;
            } else {
                // Anything not matched so far goes to the evt check, which falls back to
                // shared-link parsing.
                parseEventType();
            }
        }

    }

    private void parseParams(String urlText) {
        // Pieces that do not split into exactly two parts on "=" are dropped, such as a key
        // without a value or a value containing "=". The first occurrence of a key wins, compared
        // without case, and values are not URL-decoded. For example, "evt=1&EVT=2&x&y=a=b" yields
        // only {evt=1}.
        String[] urlParts = urlText.split("&");
        params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String pairString : urlParts) {
            String[] pairs = pairString.split("=");
            if (pairs.length == 2 && !params.containsKey(pairs[0])) {
                params.put(pairs[0], pairs[1]);
            }
        }
    }

    private void parseEventType() {
        boolean parsed = false;
        // Without a '?' the index is -1, so the whole url is parsed as parameters.
        int index = url.indexOf('?');
        String paramsStr = url.substring(index + 1);

        parseParams(paramsStr);

        if (params.size() > 0) {
            String evt = params.get("evt");
            if (evt != null) {
                // Once evt is present, shared-link parsing is skipped, even if its value matches
                // none of the codes below and the type stays Unknown.
                parsed = true;
                if (evt.equalsIgnoreCase("2048500"))
                {
                    urlType = UrlType.URLTypeInfoWindow;
                }
                else if (evt.equalsIgnoreCase("2048001") ||
                        evt.equalsIgnoreCase("4001"))
                {
                    urlType = UrlType.URLTypeExecuteRSD;
                }
                else if (evt.equalsIgnoreCase("2048030"))
                {
                    urlType = UrlType.URLTypeRefresh;
                }
                else if (evt.equalsIgnoreCase("4002")) {
                    urlType = UrlType.URLTypeSwitchLayout;
                }
                else if (evt.equalsIgnoreCase("3175")) {
                    urlType = UrlType.URLTypeAnnotation;
                }
                else if (evt.equalsIgnoreCase("3037")) {
                    urlType = UrlType.URLTypeShare;
                }
                else if (evt.equals("3988")) {
                    urlType = UrlType.URLTypeOffline;
                }
                else if (evt.equals("3999")) {
                    urlType = UrlType.URLTypeGoSetting;
                }
                else if (evt.equals("3998")) {
                    urlType = UrlType.URLTypeStatus;
                }
                else if (evt.equals("3994")) {
                    urlType = UrlType.URLTypeHelp;
                }
                else if (evt.equals("3124")) {
                    urlType = UrlType.URLTypeToPreviousDocument;
                }
                else if (evt.equals("3997")) {
                    urlType = UrlType.URLTypeSubscription;
                }
                else if (evt.equals("3995")) {
                    urlType = UrlType.URLTypeHomeScreen;
                }
                else if (evt.equals("3996")) {
                    urlType = UrlType.URLTypeSharedLibrary;
                }
                else if (evt.equals("4003")) {
                    urlType = UrlType.URLTypePendingTransaction;
                }
                else if (evt.equals("3989")) {
                    urlType = UrlType.URLTypeInfoMenu;
                }
                else if (evt.equals("2048076")) {
                    urlType = UrlType.URLTypePanelStackSelector;
                }
                else if (evt.equals("4000")) {
                    urlType = UrlType.URLTYPELogout;
                }
                else if (evt.equals("3140")){
                    urlType = UrlType.URLTypeExecuteDossier;
                }
            }
        }

        if (!parsed) {
            // Reached only when the url has no evt parameter.
            parseSharedLink();
        }
    }

    private void parseSharedLink() {
        // p1 = schema://
        Pattern p1 = Pattern.compile("(" + platformUrlScheme + "|" + externalUrlScheme + ")://.*$", Pattern.CASE_INSENSITIVE);

        if (p1.matcher(url).matches()) {
            String potentialSharedLinkUrl = null;

            if (params.size() > 0 && params.get("url") != null) {
                potentialSharedLinkUrl = params.get("url");
            } else {
                int index = url.indexOf("&");
                if (index > 0) {
                    potentialSharedLinkUrl = url.substring(url.indexOf("://") + 3, index);
                } else {
                    potentialSharedLinkUrl = url.substring(url.indexOf("://") + 3);
                }

                if (potentialSharedLinkUrl.toLowerCase().startsWith("url=")) {
                    potentialSharedLinkUrl = potentialSharedLinkUrl.substring("url=".length());
                }
            }

            // The type changes only if DossierLink recognises the candidate; otherwise it stays as
            // it was.
            if (DossierLink.isDossierLink(potentialSharedLinkUrl)) {
                urlType = UrlType.URLTypeSharedLink;
                this.sharedLinkUrl = potentialSharedLinkUrl;
            }
        }
    }

    private void classifyHttp() {
        // The dossier linking pattern is tested first, so such links are not reported as plain
        // HTTP.
        if (DossierLink.linkingInfoPattern.matcher(url).matches()) {
            //EXECUTE the Target Document in DossierLink.linkingInfoPattern
            urlType = UrlType.URLTypeExecuteTargetInDossier;
        } else {
            String protocol;
            try {
                protocol = new java.net.URL(url).getProtocol();
                // Other protocols, such as ftp, leave the type Unknown.
                if (protocol.equals("http") || protocol.equals("https")) {
                    urlType = UrlType.URLTypeHTTP;
                }
            } catch (MalformedURLException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
    }

    private void initSchemes() {
        // The resource lookup needs the application instance to exist.
        if (TextUtils.isEmpty(platformUrlScheme)) {
            platformUrlScheme = MstrApplication.getInstance().getString(R.string.platform_external_url_schema);
        }

        if (TextUtils.isEmpty(externalUrlScheme)) {
            externalUrlScheme = MstrApplication.getInstance().getString(R.string.external_url_scheme);
        }
    }

    public UrlType getUrlType() {
        return urlType;
    }

    public boolean isInAppUrl() {
        // The listed types count as not in-app; every other type, including tel, sms and shared
        // links, counts as in-app.
        return (urlType != UrlType.URLTypeEmail
                && urlType != UrlType.URLTypeHTTP
                && urlType != UrlType.URLTypeExecuteRSD
                && urlType != UrlType.URLTypeRefresh
                && urlType != UrlType.URLTypeShare
                && urlType != UrlType.URLTypeUnknown
                && urlType != UrlType.URLTYPELogout
                && urlType != UrlType.URLTypeExecuteDossier
                && urlType != UrlType.URLTypeExecuteTargetInDossier);
    }

    public boolean isCacheDisabled() {
        boolean b = false;
        if (params.containsKey("useCache")) {
            // Only the exact value "0" disables the cache.
            b = "0".equals(params.get("useCache")); // override the flag only when useCache=0. Invalid value will fallback to false
        }
        return b;
    }

    public Intent getIntent() {
        return createViewIntent();
    }

    // builds a send intent from a mailto: url
    public Intent createEmailIntent() {

        // Expects the url to be a mailto link.
        MailTo mailTo = MailTo.parse(url);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        String toStr = mailTo.getTo();
        String subjectStr = mailTo.getSubject();
        if (toStr != null) {
            // Comma-separated addresses become an array; subject and body are added even when they
            // are null.
            intent.putExtra(Intent.EXTRA_EMAIL, toStr.split(","));
        }

        String ccStr = mailTo.getCc();
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
        if (ccStr != null) {
            intent.putExtra(Intent.EXTRA_CC, ccStr.split(","));
        }
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

        return intent;
    }

    public HashMap<String, String> getAppParams() {
        // Reparsing replaces the params map built during construction.
        int index = url.indexOf('?');
        String paramsStr = url.substring(index + 1);
        parseParams(paramsStr);

        HashMap<String, String> appParams = new HashMap<String, String>();

        // "e" is returned only when "a" is present and the expression formats to a non-empty
        // string.
        if (params.containsKey("a")) {
            appParams.put("a", params.get("a"));

            if (params.containsKey("e")) {

                String expressionText = params.get("e");
                if (expressionText != null && !expressionText.isEmpty()) {
                    String formatted;
                    formatted = ExpressionParser.parseFormattedString(expressionText);
                    if (formatted != null && !formatted.isEmpty()) {
                        appParams.put("e", formatted);
                    }
                }
            }
        }
        return appParams;
    }
    
    public String getPanelName() {
        return params.get("panelName");
    }

    public HashMap<String, String[]> getPanelKeys() {
        HashMap<String, String[]> panelKeys = new HashMap<String, String []>();

        if (params.containsKey("psKey")) {
            // The pattern escapes '|' because a bare pipe is regex alternation, so "k1|k2" becomes
            // ["k1", "k2"]. At each level a key takes precedence over a name.
            panelKeys.put("psKey", params.get("psKey").split("\\|"));
        } else if (params.containsKey("psName")) {
            panelKeys.put("psName", params.get("psName").split("\\|"));
        }

        if (params.containsKey("pKey")) {
            panelKeys.put("pKey", params.get("pKey").split("\\|"));
        } else if (params.containsKey("pName")) {
            //space will be encoded as %20, decode it here
            panelKeys.put("pName", params.get("pName").replace("%20"," ").split("\\|"));
        }
        return panelKeys;
    }

    public Intent getDefaultIntent() {
        return createViewIntent();
    }

    public Intent createViewIntent(){
        // Uri.parse builds the Uri without validating the string.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Removes the in-app flag from the url parameters, e.g.
     * inapp=1 as the first param eg.inapp=1&a=3299&b=8B9CFEC949EF857D6A5E7E93F2A13EA2&c=3&evt=2048048
     * inapp=1 as the last param eg.a=3299&b=8B9CFEC949EF857D6A5E7E93F2A13EA2&c=3&evt=2048048&inapp=1
     * inapp=1 in the middle param eg.a=3299&inapp=1&b=8B9CFEC949EF857D6A5E7E93F2A13EA2&c=3&evt=2048048
     * inapp=1 as the only url param
     * @param urlString url to process
     * @return the url without the flag, or null if the url has no such flag
     */
    public static String stripInAppFlag(String urlString) {
        String strippedUrl = null;
        // since there's no minimum valid http url, hard to tell whether the string is url, assume it needs to be greater than http://
        if (urlString == null || urlString.length() < 8 || urlString.indexOf('?') == -1) {
            // Null means the input had no in-app flag to remove.
            return strippedUrl;
        }

        String urlParams = urlString.substring(urlString.indexOf('?') + 1);
        if (urlParams != null) {
            // Empty pieces from "&&" are dropped first, so i counts only non-empty parameters.
            String[] originalParams = urlParams.split("&");

            ArrayList<String> params = new ArrayList<String>();
            for (int i = 0; i < originalParams.length; i++) {
                if (!TextUtils.isEmpty(originalParams[i])) {
                    params.add(originalParams[i]);
                }
            }

            for (int i = 0; i < params.size(); i++) {
                String strParam = params.get(i);

                // Only the exact text "inapp=1" matches, ignoring case, and only its first
                // occurrence is acted on; "inapp=0" is kept.
                if ("inapp=1".equalsIgnoreCase(strParam)) {
                    if (params.size() == 1) { //eg inapp=1
                        strippedUrl = urlString.substring(0, urlString.indexOf('?'));
                    } else {
                        if (i == 0) { //eg. inapp=1&mstr=true
                            strippedUrl = urlString.replace(strParam + "&", "");
                        } else { //eg. a=true&inapp=1
                            strippedUrl = urlString.replace("&" + strParam, "");
                        }
                    }
                    break;
                }

            }
        }
        return strippedUrl;
    }

    public static boolean hasUnsafeCharacters(String url) {
        for (CharSequence unsafeStr : unsafeCharacters) {
            if (url.contains(unsafeStr)) {
                return true;
            }
        }
        return false;
    }

    public static String stripDefaultPort(String strUrl){
        //should evaluate the HTTP URL (null or with no port will return directly)
        if(TextUtils.isEmpty(strUrl)){
            return strUrl;
        }
        URI uri;
        try{
            // A string that URI cannot parse is returned unchanged.
            uri = new URI(strUrl);
            int port = uri.getPort();
            if("http".equals(uri.getScheme()) && 80 == port){
                return removePort(strUrl, uri);
            }
            if("https".equals(uri.getScheme()) && 443 == port){
                return removePort(strUrl, uri);
            }
        }catch(URISyntaxException e){
            MstrLog.ignoreThrowable(e);
        }
        return strUrl;
    }

    public String getEmailSubject() {
        return params.get("emailSubject");
    }

    private static String removePort(String strUrl, URI uri) {
        String authority = uri.getRawAuthority();
        int start = strUrl.indexOf(authority);
        int colon = start + authority.lastIndexOf(':');
        return strUrl.substring(0, colon) + strUrl.substring(start + authority.length());
    }

    public static String buildOrigin(URL url) {
        if (url == null) {
            return null;
        }

        // origin no need include the path.
        String protocol = url.getProtocol();
        int port = url.getPort();
        if (port == 0 || port == -1) {
            if ((protocol != null) && protocol.equalsIgnoreCase("https")) {
                port = 443;
            } else {
                port = 80;
            }
        }

        return protocol + "://" + url.getHost() + ":" + port;
    }


    public enum UrlType {
        URLTypeUnknown, URLTypeExecuteRSD, URLTypeHTTP, URLTypeInfoWindow, URLTypeEmail, URLTypeTel, URLTypeSMS, URLTypeRefresh, URLTypeSwitchLayout,
        URLTypeSwitchGrouping, URLTypeRepromtOrFilter, URLTypeAnnotation, URLTypeShare, URLTypeGoSetting, URLTypeStatus, URLTypeHelp, URLTypeToPreviousDocument,
        URLTypeSubscription,  URLTypeHomeScreen, URLTypeSharedLibrary, URLTypePendingTransaction, URLTypeInfoMenu, URLTypePanelStackSelector,
        URLTYPELogout, URLTypeOffline, URLTypeExecuteTargetInDossier, URLTypeExecuteDossier, URLTypeSharedLink;
    }

}
