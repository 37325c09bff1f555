/*
 * Single-instance helper that shows a one-item popup, a TextView labelled with the delete string,
 * below an anchor view, and calls back once that item is tapped.
 */
package com.dalvotix.songengine.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvotix.core.ResultCallback;
import com.karaoke.singplus.R;

/**
 * A popup at a row with one delete item.
 */
public enum PopupWindowHelper {
    INS;

    public void show(Activity activity, View anchor, final ResultCallback<Object> callback) {
        TextView deleteItem = new TextView(activity);
        deleteItem.setText(R.string.sp_delete);
        deleteItem.setTextColor(Color.BLACK);
        deleteItem.setBackgroundColor(Color.WHITE);
        // Padding is in raw pixels, not dp, so the item's size varies with screen density.
        deleteItem.setPadding(32, 24, 32, 24);

        // The last argument makes the popup focusable, so it takes key focus and the back key
        // dismisses it.
        final PopupWindow popupWindow = new PopupWindow(deleteItem, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the callback, so the popup is gone even when the callback
                // removes the row it was anchored to.
                popupWindow.dismiss();
                callback.onResult(null);
            }
        });
        // Shown under the anchor's bottom-left corner.
        popupWindow.showAsDropDown(anchor);
    }
}
