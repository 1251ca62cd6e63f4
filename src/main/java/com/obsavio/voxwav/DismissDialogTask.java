/*
 * A timer task that closes a dialog when the timer fires and then cancels that same timer, so the
 * dialog is closed once and the timer's work ends there.
 */
package com.obsavio.voxwav;

import android.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

class DismissDialogTask extends TimerTask {
    final VoxWav activity;
    private final AlertDialog dialog;
    private final Timer timer;

    DismissDialogTask(final VoxWav activity, final AlertDialog dialog, final Timer timer) {
        this.activity=activity;
        this.dialog=dialog;
        this.timer=timer;
        }

    @Override
    public void run() {
        dialog.dismiss();
        // Cancelling after the dismiss stops the timer from running any further scheduled tasks.
        timer.cancel();
    }
}
