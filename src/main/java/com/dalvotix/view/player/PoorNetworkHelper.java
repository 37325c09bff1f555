/*
 * Shows a dialog whose text says the network is poor and which has only a positive button;
 * confirming or cancelling just dismisses it.
 */
package com.dalvotix.view.player;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.karaoke.singplus.R;
import com.dalvotix.songengine.widget.SongDialog;

public class PoorNetworkHelper {

    public static void showPoorNetworkDialog(FragmentActivity activity) {
        // With no activity there is no fragment manager or string source, so nothing is shown.
        if (activity == null) {
            return;
        }
        final SongDialog dialog = new SongDialog();
        Bundle bundle = new Bundle();
        bundle.putString("song_dialog_content", activity.getString(R.string.sp_poor_network));
        bundle.putString("song_dialog_positce_btn", activity.getString(R.string.sp___picker_yes));
        dialog.setArguments(bundle);
        dialog.setOnDialogClickListener(new SongDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        // Shown with a null tag, so the dialog cannot be looked up later by tag.
        dialog.show(activity.getSupportFragmentManager(), null);
    }


}
