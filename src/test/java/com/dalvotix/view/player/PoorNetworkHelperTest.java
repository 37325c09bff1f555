/*
 * Checks the poor-network dialog under Robolectric. Shown on a FragmentActivity, it carries the
 * poor-network string and a single OK button, with the negative button hidden, and it closes when
 * OK is clicked. A null activity creates no dialog at all.
 */
package com.dalvotix.view.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PoorNetworkHelperTest {

    @Test
    public void showsMessageAndOneButtonThatDismisses() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        PoorNetworkHelper.showPoorNetworkDialog(activity);
        // Draining the main looper lets any posted showing step run before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(com.karaoke.singplus.R.string.sp_poor_network), shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nullActivityShowsNothing() {
        PoorNetworkHelper.showPoorNetworkDialog(null);
        // No idling is needed, since nothing should be created; getLatestDialog gives null when
        // this test showed no dialog.
        Dialog latest = ShadowDialog.getLatestDialog();
        assertNull(latest);
    }
}
