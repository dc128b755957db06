/*
 * Handles pjsua2 events for one SIP call. Media updates wire each active or remotely held audio
 * stream between the sound device and the call. State updates matter only for the call stored in
 * CallActivity.currentCall. They are posted to CallActivity.currentCallHandler, and on disconnect
 * the native call is deleted and the slot cleared, so a new incoming call is no longer refused as
 * busy. Received DTMF digits are played back locally as tones.
 */
package com.welnelin.app.dialer.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Message;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.dialer.call.CallActivity;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnDtmfDigitParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipCall extends Call {

    Context context;

    public SipCall(final Context context, SipAccount acc, int call_id) {
        super(acc, call_id);
        this.context = context;
    }

    /**
     * Logs the destination URI, then places the call through pjsua2 unchanged.
     */
    @Override
    public void makeCall(String dst_uri, CallOpParam prm) {
        AppLog.debug(Log.WARN, "dst_uri", dst_uri);
        super.makeCall(dst_uri, prm);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        AppLog.debug(Log.WARN, "My Call", "onCallMediaState");
        // Without call info there is no media list to walk, so the update is dropped.
        CallInfo ci;
        try{
            ci = getInfo();
        }catch (Exception e){
            return;
        }
        // Iterate all the call medias
        CallMediaInfoVector cmiv = ci.getMedia();
        AppLog.debug(Log.WARN, "My Call", "CallMediaInfoVector size: " + cmiv.size());
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Remote hold is included along with active, so the audio ports stay connected while
            // the far side has the call on hold.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // unfortunately, on Java too, the returned Media cannot be
                // downcasted to AudioMedia
                Media m = getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);
                try {
                    // connect ports
                    SipEngine.endpoint.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(SipEngine.endpoint.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
       AppLog.debug(Log.WARN, "MyCall", " === NOVA === notify call state");
        // Events for any call other than the current one are ignored, by comparing pjsua call ids.
        if (CallActivity.currentCall == null || getId() != CallActivity.currentCall.getId()) {
            return;
        }

        CallInfo ci = null;
        try {
            ci = getInfo();
        } catch (Exception e) {
        }

        if (ci == null) {
            AppLog.debug(Log.WARN, "MyCall", "call info null");
        } else {
            AppLog.debug(Log.WARN, "MyCall", "call info not null");
            AppLog.debug(Log.WARN, "MyCall", ci.getRemoteUri());
        }


        if (CallActivity.currentCallHandler != null) {
            AppLog.debug(Log.WARN, "MyCall", " === NOVA === calling handler");

            try {
                // what = 2 carries the CallInfo, which is null if getInfo failed. Send failures
                // are only logged.
                Message.obtain(CallActivity.currentCallHandler, 2, ci).sendToTarget();
            } catch (Exception e) {
                AppLog.logException(Log.INFO, "MyCall", e);
            }
        }

        // The handler message above goes out before the delete, so it carries the final state.
        // Clearing currentCall lets onIncomingCall ring the next call instead of answering busy.
        if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            if (CallActivity.currentCall != null) {
                AppLog.debug(Log.WARN, "MyCall", " === NOVA === clear current call");
                CallActivity.currentCall.delete();
                CallActivity.currentCall = null;
            }
        }

    }

    @Override
    public void onDtmfDigit(OnDtmfDigitParam prm) {
        super.onDtmfDigit(prm);
        String strDigit = prm.getDigit();
        AppLog.debug(Log.WARN, "DTMF digit", strDigit);
        // Any digit outside 0-9, * and # keeps 0, the value of TONE_DTMF_0, so it sounds like 0.
        int toneDigit = 0;
        switch (strDigit) {
            case "0":
                toneDigit = ToneGenerator.TONE_DTMF_0;
                break;

            case "1":
                toneDigit = ToneGenerator.TONE_DTMF_1;
                break;

            case "2":
                toneDigit = ToneGenerator.TONE_DTMF_2;
                break;

            case "3":
                toneDigit = ToneGenerator.TONE_DTMF_3;
                break;

            case "4":
                toneDigit = ToneGenerator.TONE_DTMF_4;
                break;

            case "5":
                toneDigit = ToneGenerator.TONE_DTMF_5;
                break;

            case "6":
                toneDigit = ToneGenerator.TONE_DTMF_6;
                break;

            case "7":
                toneDigit = ToneGenerator.TONE_DTMF_7;
                break;

            case "8":
                toneDigit = ToneGenerator.TONE_DTMF_8;
                break;

            case "9":
                toneDigit = ToneGenerator.TONE_DTMF_9;
                break;

            case "*":
                toneDigit = ToneGenerator.TONE_DTMF_S;
                break;

            case "#":
                toneDigit = ToneGenerator.TONE_DTMF_P;
                break;
        }

        // Tones play on the music stream at volume 100, the ToneGenerator maximum.
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);

        try {
            // This blocks the calling pjsua2 callback thread for about 300 ms. The generator is
            // released in finally even if a sleep is interrupted.
            if (toneGenerator.startTone(toneDigit)) {
                Thread.sleep(200);
                toneGenerator.stopTone();
                Thread.sleep(100);
                toneGenerator.stopTone();
            }
        } catch (Exception e) {
            AppLog.logException(Log.WARN, "MyCall", e);
        } finally {
            toneGenerator.release();
        }
    }
}
