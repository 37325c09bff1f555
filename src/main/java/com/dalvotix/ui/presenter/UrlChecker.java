package com.dalvotix.ui.presenter;

import android.net.Uri;

import com.singplus.songengine.utils.EmptyUtils;

/**
 * A web url is http or https; a scheme url has any other scheme. Null or empty is neither.
 */
public class UrlChecker {

    public static boolean isWebUrl(String url) {
        String scheme = getScheme(url);
        return "http".equals(scheme) || "https".equals(scheme);
    }

    public static boolean isSchemeUrl(String url) {
        return getScheme(url) != null && !isWebUrl(url);
    }

    public static boolean isValidTarget(String url) {
        return getScheme(url) != null;
    }

    private static String getScheme(String url) {
        if (!EmptyUtils.isNotEmpty(url)) {
            return null;
        }
        String scheme = Uri.parse(url).getScheme();
        // Lowercasing makes "HTTP" and "http" compare equal in isWebUrl.
        return scheme == null ? null : scheme.toLowerCase();
    }
}
