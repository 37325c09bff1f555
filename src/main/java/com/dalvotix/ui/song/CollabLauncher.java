/*
 * Packs the collab's song and work details into a bundle under fixed keys and starts SingActivity
 * through Navigator.
 */
package com.dalvotix.ui.song;

import android.app.Activity;
import android.os.Bundle;

import com.dalvotix.common.Navigator;

/**
 * Opens the sing screen to join the collab work workId of authorId.
 */
public class CollabLauncher {

    public static void join(Activity activity, String musicId, String musicName, String artists, String workId, String authorId) {
        Bundle bundle = new Bundle();
        // These key names are what SingActivity and the chat test read back.
        bundle.putString("musicId", musicId);
        bundle.putString("musicName", musicName);
        bundle.putString("artists", artists);
        bundle.putString("workId", workId);
        bundle.putString("authorId", authorId);
        Navigator.startActivity(activity, SingActivity.class, bundle);
    }
}
