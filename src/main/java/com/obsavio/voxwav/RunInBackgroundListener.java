/*
 * Each click saves the background toggle's checked state under runInBkg, and commit writes it
 * synchronously.
 */
package com.obsavio.voxwav;

import android.view.View;

class RunInBackgroundListener implements View.OnClickListener {
    final VoxWav activity;

    RunInBackgroundListener(final VoxWav activity) {
        this.activity=activity;
    }

    @Override
    public void onClick(View v) {
        activity.prefs.edit().putBoolean("runInBkg", activity.backgroundToggle.isChecked()).commit();
    }
}
