/*
 * Factory for a SongDialog: it puts the content and button texts into the fragment's arguments
 * under the keys SongDialog reads, and adapts SongDialog's two-method listener onto the
 * ResultCallbacks.
 */
package com.dalvotix.songengine.widget;

import android.os.Bundle;

import com.dalvotix.core.ResultCallback;

/**
 * A SongDialog with confirm and cancel buttons that reports to callbacks; onCancel may be null.
 */
public class ConfirmDialog extends SongDialog {

    public static ConfirmDialog newInstance(String content, String confirmText, String cancelText,
                                            final ResultCallback<Object> onConfirm, final ResultCallback<Object> onCancel) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putString("song_dialog_content", content);
        bundle.putString("song_dialog_positce_btn", confirmText);
        bundle.putString("song_dialog_negative_btn", cancelText);
        // Arguments must be set before the fragment is shown, because onCreateDialog reads them; a
        // null cancelText leaves the dialog with only the confirm button.
        dialog.setArguments(bundle);
        dialog.setOnDialogClickListener(new OnDialogClickListener() {
            @Override
            public void onConfirm() {
                // Both callbacks always receive null; only the call itself carries meaning.
                onConfirm.onResult(null);
            }

            @Override
            public void onCancel() {
                // SongDialog routes the cancel button, back and touches outside here, so a null
                // onCancel silences all three.
                if (onCancel != null) {
                    onCancel.onResult(null);
                }
            }
        });
        return dialog;
    }
}
