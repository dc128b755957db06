/*
 * Pairs a pjsua2 buddy with its config and an app context. Presence state changes are only logged,
 * and nothing else reacts to them.
 */
package com.welnelin.app.dialer.sip;

import android.content.Context;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;

public class SipBuddy extends Buddy {
    Context context;

    public BuddyConfig config;

    public SipBuddy(Context context, BuddyConfig config) {
        super();
        this.config = config;
        this.context = context;
    }

    @Override
    public void onBuddyState() {
       AppLog.debug(Log.WARN, "MyBuddy", "notify Buddy state");
    }
}
