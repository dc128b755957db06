/*
 * Reacts to pjsua2 events for one SIP account. While CallActivity.currentCall is set, incoming
 * calls are refused as busy. Otherwise they ring and open CallActivity, which shares that static
 * slot with SipCall. Incoming instant message bodies are sent, by a numeric type on their first
 * line, to history, balance, voicemail, roaming, support and other handlers. Registration results
 * are stored on the application object and announced by broadcast.
 */
package com.welnelin.app.dialer.sip;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.WelneLinApplication;
import com.welnelin.app.balance.BalanceMessageParser;
import com.welnelin.app.dialer.call.CallActivity;
import com.welnelin.app.dialer.history.CallHistoryHandler;
import com.welnelin.app.roaming.RoamingUtils;
import com.welnelin.app.roamingdevice.RoamingDeviceUtils;
import com.welnelin.app.support.SupportUtils;
import com.welnelin.app.voicemail.VoiceMailSaver;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

public class SipAccount extends Account {

    Context context;

    public ArrayList<SipBuddy> buddies = new ArrayList<SipBuddy>();
    public AccountConfig accountConfig;

    public SipAccount(final Context context, AccountConfig config) {
        super();
        accountConfig = config;
        this.context = context;
        // The context is cast to the app's Application subclass, which holds the status text and
        // the initialized flag that onRegState writes.
        mimApp = (WelneLinApplication) context.getApplicationContext();
    }
    WelneLinApplication mimApp;

    /**
     * Creates a buddy bound to this account through pjsua2 create. If that throws, it returns null
     * and the buddy is not added. Otherwise the buddy is kept in buddies, and presence
     * subscription starts when its config asks for it. A subscription failure is ignored and the
     * buddy is still kept.
     */
    public SipBuddy addBuddy(BuddyConfig bud_cfg) {
        SipBuddy bud = new SipBuddy(context, bud_cfg);

        try {
            bud.create(this, bud_cfg);
        } catch (Exception e) {
            bud = null;
        }

        if (bud != null) {
            buddies.add(bud);

            if (bud_cfg.getSubscribe()) {
                try {
                    bud.subscribePresence(true);
                } catch (Exception e) {}
            }
        }

        return bud;
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        System.out.println("======== Incoming call ======== ");

        // The call is wrapped before the busy check so that a busy reply can be sent through the
        // same call object.
        SipCall call = new SipCall(context, this, prm.getCallId());
        AppLog.debug(Log.WARN, "incoming call", "incoming call");
        CallOpParam param = new CallOpParam();
        // Only one call at a time is allowed. A second incoming call while
        // CallActivity.currentCall is set gets 486 Busy Here through hangup and is not stored.
        if (CallActivity.currentCall != null) {
            param.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
            try {
                call.hangup(param);
            } catch (Exception e) {
            }
        } else {
            // 180 Ringing only tells the caller that the phone rings. The call is stored as
            // current so that SipCall.onCallState forwards its state changes, and then
            // CallActivity is started.
            param.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            try {
                call.answer(param);
            } catch (Exception e) {
            }
            CallActivity.currentCall = call;
            Intent intent = new Intent();
            intent.setClass(context, CallActivity.class);
            // NEW_TASK lets the start work from a non-Activity context. CLEAR_TOP brings an
            // existing CallActivity forward by removing the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        AppLog.debug(Log.WARN, "MyAccount", "======== Incoming pager ======== ");
        try {
            AppLog.debug(Log.WARN, "MyAccount", "From: " + prm.getFromUri());
            AppLog.debug(Log.WARN, "MyAccount", "To: " + prm.getToUri());
            AppLog.debug(Log.WARN, "MyAccount", "Contact: " + prm.getContactUri());
            AppLog.debug(Log.WARN, "MyAccount", "Mimetype\t: " + prm.getContentType());
            String message = prm.getMsgBody();
            AppLog.debug(Log.WARN, "MyAccount", "Message : " + message);
            // Lines may end in \n or \r\n. Every handler receives all lines, the type line
            // included.
            String[] messageSplit = message.split("\\r?\\n");

            // the first line carries the message type as key=value
            int type = Integer.parseInt(messageSplit[0].split("=")[1]);
            // Example: the first line "type=2" splits into ["type", "2"] and goes to the balance
            // parser. A line without '=' or with a non-numeric value throws, and the catch below
            // only logs it.
            switch (type) {
                case 1:
                    CallHistoryHandler callHistoryHandler = new CallHistoryHandler(context);
                    callHistoryHandler.parseHistoryResponse(messageSplit);
                    break;

                case 2:
                    BalanceMessageParser balanceMessageParser = new BalanceMessageParser(context);
                    balanceMessageParser.parseMessage(messageSplit);
                    break;

                case 3:
                    VoiceMailSaver voiceMailSaver = new VoiceMailSaver(context);
                    voiceMailSaver.handleVoiceMailMessage(messageSplit);
                    break;

                case 4:
                    AppLog.debug(Log.WARN, "MyAccount", "MESSAGE_TYPE_CALL_FORWARDING_STATUS_TRUE");
                    // Forwarding status goes to roaming when that is available, or else to the
                    // roaming device flow. With neither set, the message is only logged.
                    if(AppSharedPreferences.isRoamingAvailable(context)){
                        RoamingUtils.notifyVerificationStatus(context, true);
                    }
                    else if(AppSharedPreferences.isRoamingDevice(context)){
                        RoamingDeviceUtils.notifyCallForwardingStatus(context, true);
                    }
                    break;

                case 5:
                    AppLog.debug(Log.WARN, "MyAccount", "MESSAGE_TYPE_CALL_FORWARDING_STATUS_FALSE");
                    if(AppSharedPreferences.isRoamingAvailable(context)){
                        RoamingUtils.notifyVerificationStatus(context, false);
                    }
                    else if(AppSharedPreferences.isRoamingDevice(context)) {
                        RoamingDeviceUtils.notifyCallForwardingStatus(context, false);
                    }
                    break;

                case 6:
                    SupportUtils.handleInstantMessage(context, messageSplit);
                    break;

                case 7:
                    AppLog.debug(Log.WARN, "MyAccount", "MESSAGE_TYPE_DEVICE_VERIFICATION_STATUS");
                    RoamingDeviceUtils.handleVerificationMessage(context, messageSplit);
                    break;

                case 8:
                    CallHistoryHandler familySharingHandler = new CallHistoryHandler(context);
                    familySharingHandler.processFamilySharingMessage(messageSplit);
                    break;

                default:
                    AppLog.log(Log.WARN, "MyAccount", "Unknown message type");
                    break;
            }

        } catch (Exception e) {
            AppLog.logException(Log.WARN, "MyAccount", e);
        }
    }

    /**
     * Logs the outcome of an instant message this account sent, after the base class has handled
     * it.
     */
    @Override
    public void onInstantMessageStatus(OnInstantMessageStatusParam prm){
        super.onInstantMessageStatus(prm);
        AppLog.debug(Log.INFO, "MyAccount", "MsgBody:" + prm.getMsgBody());
        AppLog.debug(Log.INFO, "MyAccount", "Uri:" + prm.getToUri());
        AppLog.debug(Log.INFO, "MyAccount", "Response code:" + prm.getCode().swigValue());
        AppLog.debug(Log.INFO, "MyAccount", "Reason:" + prm.getReason());
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        pjsip_status_code code = prm.getCode();
        String rawReason = prm.getReason();

        // An expiration of 0 marks an unregistration result, and any other value marks a
        // registration. A status code divided by 100 that equals 2 is in the 2xx class, for
        // example 200 / 100 = 2.
        if (prm.getExpiration() == 0) {
            if (code.swigValue() / 100 == 2) {
                mimApp.setDialedNumber("Unregistration successful");
                mimApp.setInitialized(false);
            } else {
                // A failed unregistration leaves the initialized flag unchanged.
                mimApp.setDialedNumber("Unregistration failed: " + rawReason);
            }

        } else {
            if (code.swigValue() / 100 == 2) {
                mimApp.setDialedNumber("Registration successful");
                mimApp.setInitialized(true);
            } else {
                mimApp.setDialedNumber("Registration failed: " + rawReason);
                mimApp.setInitialized(false);
            }
        }

        // The broadcast is sent after the status is stored, so a receiver that reads the
        // application object sees the new text and flag.
        Intent intent = new Intent("com.welnelin.app.REGISTRATION");
        context.sendBroadcast(intent);

        AppLog.log(Log.WARN, "MyAccount", "Registration Status:" + mimApp.getDialedNumber());
    }



}
