/*
 * DialogFragment that builds a plain AlertDialog from its arguments: content, confirm text and an
 * optional cancel text. Clicks and cancellation go to one OnDialogClickListener held in a field,
 * which the caller sets before showing, as ConfirmDialog does.
 */
package com.dalvotix.songengine.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with a confirm button, and a cancel button when "song_dialog_negative_btn" is given.
 * Confirm calls onConfirm; the cancel button, back or a touch outside call onCancel.
 */
public class SongDialog extends DialogFragment {

    /**
     * Every path calls it without a check, so it must be set before the dialog is shown.
     */
    private OnDialogClickListener listener;

    public interface OnDialogClickListener {
        void onConfirm();

        void onCancel();
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read on every creation, so the arguments must be set before the fragment is shown.
        Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(bundle.getString("song_dialog_content"))
                .setPositiveButton(bundle.getString("song_dialog_positce_btn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onConfirm();
                    }
                });
        // An absent key returns null, so without a cancel text there is one button, and back or an
        // outside touch are the only ways to cancel.
        if (bundle.getString("song_dialog_negative_btn") != null) {
            builder.setNegativeButton(bundle.getString("song_dialog_negative_btn"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    listener.onCancel();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The negative button dismisses rather than cancels, so this runs only for back or an
        // outside touch, and the listener hears onCancel once per path.
        listener.onCancel();
    }
}
