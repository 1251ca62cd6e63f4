/*
 * Maps the mic toggle's checked state to starting or stopping recording on the activity.
 */
package com.obsavio.voxwav;

import android.widget.CompoundButton;

class ToggleRecordingListener implements CompoundButton.OnCheckedChangeListener {
    final VoxWav activity;

    ToggleRecordingListener(final VoxWav activity) {
        this.activity=activity;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            activity.startRecording();
        } else {
            try {
                // Sleeps 100 ms on the calling thread before stopping. The stop is skipped if
                // listening is already false by then.
                Thread.sleep(100L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (activity.listening) activity.stopRecording();
        }
    }
}
