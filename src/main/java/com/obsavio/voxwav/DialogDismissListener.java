/*
 * A click handler that only closes the dialog whose button was pressed and sends nothing to the
 * commander.
 */
package com.obsavio.voxwav;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final VoxWav activity;

    DialogDismissListener(final VoxWav activity) {
        this.activity=activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
