/*
 * Switches the screen to its recording view with the listening status, but only if the activity's
 * listening flag is set when this runs.
 */
package com.obsavio.voxwav;

import android.view.View;

class ListeningStateRunnable implements Runnable {
    final VoxWav activity;

    ListeningStateRunnable(final VoxWav activity) {
        this.activity=activity;
    }

    @Override
    public void run() {
        // When listening is false, nothing on screen changes.
        if (activity.listening) {
            VoxWav.statusBox.setText(R.string.listening);
            activity.alternatesLayout.setVisibility(View.GONE);
            activity.recordingLayout.setVisibility(View.VISIBLE);
        }
    }
}
