/*
 * Placeholder user page showing the userId extra as text; Navigator.openUserPage and the chat
 * test's avatar tap open it.
 */
package com.dalvotix.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The page of the user "userId".
 */
public class UserPageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView userView = new TextView(this);
        userView.setText(getIntent().getStringExtra("userId"));
        setContentView(userView);
    }
}
