/*
 * Starts activities by class with the given bundle as intent extras; openUserPage is the same call
 * aimed at UserPageActivity.
 */
package com.dalvotix.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvotix.ui.user.UserPageActivity;

public class Navigator {

    public static void startActivity(Activity activity, Class<? extends Activity> cls, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        // Extras are added before starting, so the target reads them from getIntent in its
        // onCreate.
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * bundle carries the "userId" of the user to show.
     */
    public static void openUserPage(Activity activity, Bundle bundle) {
        startActivity(activity, UserPageActivity.class, bundle);
    }
}
