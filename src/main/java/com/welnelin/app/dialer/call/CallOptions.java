/*
 * Applies in-call controls for the call screen: hold and resume on the shared live call,
 * speakerphone, and microphone mute, and updates the matching icon and label color. Hold state is
 * tracked in this object, while speaker and mute state are read from AudioManager each time.
 * resetAudio undoes speaker and mute when the call screen is destroyed.
 */
package com.welnelin.app.dialer.call;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

import org.pjsip.pjsua2.CallOpParam;

public class CallOptions 
{
    Context context;
    /**
     * Local hold state; changes only after the matching call operation returns without throwing.
     */
    private boolean holdActive = false;

	public CallOptions(Context context) {
        this.context = context;
    }

	/**
	 * Requires a live call; a null currentCall throws, which callHold catches.
	 */
	public static void holdCall() 
	{
		AppLog.logDebug(5, "CallOptions", "holdCall");
		CallOpParam prm = new CallOpParam(true);
		CallActivity.currentCall.setHold(prm);
	}

	/**
	 * Resumes by sending a re-INVITE with option flag 1 set.
	 */
	public static void unHoldCall() 
	{
		AppLog.logDebug(5, "CallOptions", "unHoldCall");
		CallOpParam prm = new CallOpParam(true);
		prm.getOpt().setFlag(1);
		CallActivity.currentCall.reinvite(prm);
	}

    public void  resetAudio()
    {
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Toggles hold on the live call. If the native call throws, the icon, label and holdActive
     * stay as they were.
     */
    public void callHold(View view, View textView) 
    {
        ImageView imageview = (ImageView) view.findViewById(R.id.hold);
        // The label is found by id within the passed view; a view's findViewById also matches the
        // view itself.
        TextView labelView = (TextView) textView.findViewById(R.id.holdTextView);

        if (holdActive) {

            try {
                unHoldCall();
                holdActive = false;
                AppLog.logDebug(5, "CallOptions", "Call Unhold");
                imageview.setImageResource(R.drawable.hold_inactive);
                labelView.setTextColor(Color.parseColor("#e0e0e0"));
            } catch (Exception ex) {
                AppLog.logWarning(5, "CallOptions", ex);
            }
        } else {
            try {
                holdCall();
                holdActive = true;

                AppLog.logDebug(5, "CallOptions", "Call Hold");
                imageview.setImageResource(R.drawable.hold_active);
                labelView.setTextColor(Color.parseColor("#26a9e0"));
            } catch (Exception ex) {
                AppLog.logWarning(5, "CallOptions", ex);
            }
        }
    }

	/**
	 * Flips speakerphone from the system's current setting, so the icon follows the real audio
	 * route, not a stored flag.
	 */
	public void mic(View view, View labelTextView) 
	{
		AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		ImageView imageview = (ImageView)view.findViewById(R.id.mic);
		TextView labelView = (TextView) labelTextView.findViewById(R.id.micTextView);

		if (audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(false);
            imageview.setImageResource(R.drawable.speaker_inactive);
            labelView.setTextColor(Color.parseColor("#e0e0e0"));
		} else {
			audioManager.setSpeakerphoneOn(true);
            imageview.setImageResource(R.drawable.speaker_active);
            labelView.setTextColor(Color.parseColor("#26a9e0"));
		}
	}

	/**
	 * Flips microphone mute from the system's current setting, with the same inactive and active
	 * colors as the other controls.
	 */
	public void mute(View view, View labelTextView) 
	{
		AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        ImageView imageview = (ImageView) view.findViewById(R.id.mute);
        TextView labelView = (TextView) labelTextView.findViewById(R.id.muteTextView);

		if (audioManager.isMicrophoneMute()) {
            imageview.setImageResource(R.drawable.mute_inactive);
            labelView.setTextColor(Color.parseColor("#e0e0e0"));
			audioManager.setMicrophoneMute(false);
		} else {
            imageview.setImageResource(R.drawable.mute_active);
            labelView.setTextColor(Color.parseColor("#26a9e0"));
			audioManager.setMicrophoneMute(true);
		}
	}
}
