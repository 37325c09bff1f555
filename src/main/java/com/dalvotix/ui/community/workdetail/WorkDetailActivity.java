/*
 * Placeholder detail screen that shows the workId extra as plain text; without the extra the
 * TextView is empty.
 */
package com.dalvotix.ui.community.workdetail;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The detail of the work "workId".
 */
public class WorkDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView workView = new TextView(this);
        workView.setText(getIntent().getStringExtra("workId"));
        setContentView(workView);
    }
}
