package com.welnelin.app.sync.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Accounts and Sync framework the binder of the app's account authenticator, so that
 * accounts of type com.welnelin.app.network.sync.syncadapter can be added.
 */
public class AuthenticatorService extends Service {

    private WelneLinAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new WelneLinAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
