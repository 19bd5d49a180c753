/*
 * Gets the WebView default user agent, swallowing any Throwable, and falls back to the http.agent
 * system property, or an empty string when it is unset.
 */
package com.mopub.network;

import android.content.Context;
import android.webkit.WebSettings;

public class Networking {
    public static String getUserAgent(Context context) {
        String userAgent = null;
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable t) {
        }
        return userAgent != null ? userAgent : System.getProperty("http.agent", "");
    }
}
