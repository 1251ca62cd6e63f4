/*
 * Drives the activity's startRecording and stopRecording from the press gesture on a view.
 */
package com.obsavio.voxwav;

import android.view.MotionEvent;
import android.view.View;

/**
 * Push-to-talk: pressing starts listening and releasing stops it, as does a cancelled touch.
 */
class TouchToTalkListener implements View.OnTouchListener {
    final VoxWav activity;

    TouchToTalkListener(final VoxWav activity) {
        this.activity=activity;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            activity.startRecording();
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            try {
                // The 100 ms pause delays the stop a little after release and blocks the UI thread
                // meanwhile. Unlike the toggle listener, it stops without checking listening.
                Thread.sleep(100L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            activity.stopRecording();
        }
        // Consuming ACTION_DOWN is what keeps the later UP or CANCEL coming to this listener, and
        // the view's own click handling is bypassed.
        return true;
    }
}
