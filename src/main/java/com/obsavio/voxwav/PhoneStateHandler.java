/*
 * A telephony callback that stores the latest call state on the activity and shows a readable
 * label in the shared status box. When the phone is ringing, it also reports the caller to the
 * commander.
 */
package com.obsavio.voxwav;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneStateHandler extends PhoneStateListener {
    final VoxWav activity;

    PhoneStateHandler(final VoxWav activity) {
        this.activity=activity;
    }

    @SuppressWarnings("ConstantConditions")
    public void onCallStateChanged(int state, String incomingNumber) {
        // A state outside the three cases keeps this default, so the box shows N/A.
        String str = "N/A";
        activity.callState = state;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                str = "Phone Idle";
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                str = "Off Hook";
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                str = "Ringing";
                // The event joins the label and the number with &&, so the number 5551234 gives
                // Ringing&&5551234.
                activity.commander.sendEvent("Ringing&&" + incomingNumber);
                break;
        }
        VoxWav.statusBox.setText(str);
    }
}
