/*
 * Watches the cellular call state to keep the active SIP call from overlapping a phone call. When
 * a cellular call rings, the SIP call is put on hold; when the phone returns to idle, the SIP call
 * is resumed. The ringing flag records that this listener did the hold, so an idle state without a
 * prior ring leaves the SIP call alone.
 */
package com.welnelin.app.dialer.call;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welnelin.app.Utility.AppLog;

public class PhoneStateMonitor extends PhoneStateListener {
    Context context;

    public PhoneStateMonitor(Context context) {
        this.context = context;

    }

    /**
     * Set only when RINGING finds a current SIP call, and cleared on every IDLE.
     */
    private boolean ringing = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        AppLog.logInfo(5, "PhoneStateMonitor", "Phone State - "+ state + " Incoming Number - ");

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                AppLog.logInfo(5, "PhoneStateMonitor", "Phone State is IDLE");
                if(ringing && CallActivity.currentCall != null) {
                    try {
                        // Only a SIP call that RINGING put on hold is resumed, once the cellular
                        // call is rejected or, if answered, ends.
                        CallOptions.unHoldCall();
                    } catch (Exception e){

                        e.printStackTrace();
                    }
                }
                // Cleared even if unhold failed or no call remained, so a later IDLE does not
                // retry.
                ringing = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                AppLog.logInfo(5, "PhoneStateMonitor", "Phone State is RINGING");
                // With no SIP call, ringing stays false and nothing is resumed later.
                if(CallActivity.currentCall != null) {
                    try {
                        ringing = true;
                        CallOptions.holdCall();
                    } catch (Exception e){

                        e.printStackTrace();
                    }
                }

                break;
            // An answered cellular call keeps the SIP call on hold until IDLE.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                AppLog.logInfo(5, "PhoneStateMonitor", "Call State is OFFHOOK");
                break;
            default:
                break;
        }
    }
}
