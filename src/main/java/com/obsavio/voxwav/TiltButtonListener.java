package com.obsavio.voxwav;

import android.view.View;

/**
 * Switches between tilt control and manual controls, then saves the choice.
 */
class TiltButtonListener implements View.OnClickListener {
    final VoxWav activity;

    TiltButtonListener(final VoxWav activity) {
        this.activity=activity;
    }

    @Override
    public void onClick(View view) {
        // Listening always stops first, whichever way the box turned.
        activity.stopListening();
        if (activity.tiltCheckBox.isChecked()) {
            // This also fires the toggle's change listener.
            activity.talkToggle.setChecked(false);
            activity.manualControls.setVisibility(View.GONE);
            activity.startTimer("tilt button was enabled");
            activity.prefs.edit().putBoolean("useTilt", true).commit();
        } else {
            activity.stopTimer("tilt button was UNchecked");
            activity.prefs.edit().putBoolean("useTilt", false).commit();
            activity.manualControls.setVisibility(View.VISIBLE);
        }
    }
}
