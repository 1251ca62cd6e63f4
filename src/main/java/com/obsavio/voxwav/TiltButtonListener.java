/*
 * Switches between tilt-driven and button-driven talking. It calls stopRecording first, then
 * starts or stops the sensor, hides or shows the talk buttons and saves the choice as useTilt.
 */
package com.obsavio.voxwav;

import android.view.View;

class TiltButtonListener implements View.OnClickListener {
    final VoxWav activity;

    TiltButtonListener(final VoxWav activity) {
        this.activity=activity;
    }

    @Override
    public void onClick(View view) {
        activity.stopRecording();
        if (activity.sensorToggle.isChecked()) {
            // Unchecks the mic toggle so it does not stay on while the sensor controls recording.
            activity.micToggle.setChecked(false);
            activity.talkButtonsLayout.setVisibility(View.GONE);
            activity.startSensor("tilt button was enabled");
            activity.prefs.edit().putBoolean("useTilt", true).commit();
        } else {
            activity.stopSensor("tilt button was UNchecked");
            activity.prefs.edit().putBoolean("useTilt", false).commit();
            activity.talkButtonsLayout.setVisibility(View.VISIBLE);
        }
    }
}
