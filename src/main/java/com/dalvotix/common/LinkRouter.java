/*
 * Starts an ACTION_VIEW intent for the parsed link; if no installed activity handles it,
 * startActivity throws ActivityNotFoundException.
 */
package com.dalvotix.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a scheme link to whatever handles it.
 */
public class LinkRouter {

    public static void open(String link, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
