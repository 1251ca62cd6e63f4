/*
 * Each click saves the text-to-speech toggle as useTTS and speaks a confirmation when it is turned
 * on.
 */
package com.obsavio.voxwav;

import android.view.View;

class TtsToggleListener implements View.OnClickListener {
    final VoxWav activity;

    TtsToggleListener(final VoxWav activity) {
        this.activity=activity;
    }

    public void onClick(View view) {
        activity.prefs.edit().putBoolean("useTTS", activity.ttsToggle.isChecked()).commit();
        // Only enabling is announced; turning it off is silent.
        if (activity.ttsToggle.isChecked()) activity.speakStatus("T T S Enabled");
    }
}
