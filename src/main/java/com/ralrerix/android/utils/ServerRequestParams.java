/*
 * Builds the fixed set of parameters describing this client for server requests. It takes the
 * locales from the app's chosen locale, and the message locale and time zone from the device, then
 * adds a device id and a phone or tablet client type. Every value is a string.
 * getRequestParamString joins the same map as key=value pairs separated by '&', in HashMap
 * iteration order.
 */
package com.ralrerix.android.utils;

import com.google.common.base.Joiner;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.SynchronousHttpRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ServerRequestParams {

    public static Map<String, Object> getRequestParams() {
        Map<String, Object> requestParamMap = new HashMap<>();
        requestParamMap.put("applicationType", "39");
        // get the locale of the application
        final Locale currentLocale = StyleUtils.currentLocale();

        // set MDLocale and displayLocale
        String currentLanguage = currentLocale.getLanguage();
        // The language code alone, for example "en", is used for the metadata, display and
        // warehouse locales.
        final String locale = currentLanguage;
        requestParamMap.put("mdLocale", locale);
        requestParamMap.put("displayLocale", locale);
        requestParamMap.put("whLocale", locale);
        //MessagesLocale option is set to device locale
        String defaultLanguage = Locale.getDefault().getLanguage();
        requestParamMap.put("messagesLocale", defaultLanguage);

        // Language "en" with country "US" gives "en_US"; with no country it stays "en".
        String numberLocaleValue = currentLanguage;
        String currentCountry = currentLocale.getCountry();
        if (!currentCountry.isEmpty()) {
            numberLocaleValue += "_" + currentCountry;
        }
        requestParamMap.put("numberLocale", numberLocaleValue);

        // set time zone in request params
        String defaultTimeZone = TimeZone.getDefault().getID();
        requestParamMap.put("timeZone", defaultTimeZone);

        MstrApplication application = MstrApplication.getInstance();

        // set client Id
        String uuidStr = SynchronousHttpRequest.getDeviceId().toString();
        requestParamMap.put("clientId", uuidStr);

        // set client type
        String clientType = application.isTablet() ? "4" : "3";
        requestParamMap.put("clientType", clientType);

        requestParamMap.put("includeUserInfo", "true");
        requestParamMap.put("includeStatsSettings", "true");
        requestParamMap.put("numberLocaleOverride", "true");
        return requestParamMap;
    }

    public static String getRequestParamString() {
        return Joiner.on('&').withKeyValueSeparator('=').join(getRequestParams());
    }
}
