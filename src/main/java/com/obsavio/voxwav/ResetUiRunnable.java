/*
 * Returns the screen to its idle push-to-talk state once a recording ends. It restarts the tilt
 * sensor if that mode is checked and can give a vibration cue.
 */
package com.obsavio.voxwav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;

class ResetUiRunnable implements Runnable {
    final VoxWav activity;

    ResetUiRunnable(final VoxWav activity) {
        this.activity=activity;
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        activity.recordingLayout.setVisibility(View.GONE);
        VoxWav.statusBox.setText("");
        activity.micToggle.setChecked(false);
        activity.actionButton.setEnabled(true);
        activity.actionButton.setText(R.string.press_and_hold_to_speak);
        if (activity.sensorToggle.isChecked()) {
            activity.startSensor("finished copy and tilt button is on");
        }
        if (activity.vibrateEnabled) {
            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{70, 50, 70, 70}, -1);
        }
    }
}
