/*
 * Sends the user's answer to a confirmation dialog through the activity's commander as a yes or no
 * command, using the background send so the click handler returns at once.
 */
package com.obsavio.voxwav;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final VoxWav activity;

    ConfirmDialogListener(final VoxWav activity) {
        this.activity=activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        // A neutral button or any other value falls through and sends nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                activity.commander.sendInBackground("VC.confirmyes");
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                activity.commander.sendInBackground("VC.confirmno");
                break;
        }

    }
}
