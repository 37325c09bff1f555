/*
 * Placeholder sing screen that shows the song as "musicName - artists", e.g. "Duet - A".
 */
package com.dalvotix.ui.song;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The sing screen for "musicName" by "artists", joining the collab "workId".
 */
public class SingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView songView = new TextView(this);
        // A missing extra is concatenated as the text "null".
        songView.setText(getIntent().getStringExtra("musicName") + " - " + getIntent().getStringExtra("artists"));
        setContentView(songView);
    }
}
