/*
 * Gets the SIP account registered, either directly or after a provisioning exchange. On creation
 * it takes a partial wake lock and a high-performance wifi lock for 20 seconds, and gives
 * ProvisioningUtils a Handler whose callback is this service. Each start request creates the
 * engine, starts provisioning or registers, depending on whether an engine exists, on the static
 * registerEnabled switch, and on the static requested and succeeded flags of ProvisioningUtils.
 * Provisioning results arrive in handleMessage, which on success stores the server address,
 * initializes the application and calls register. register copies the stored user into the account
 * config and applies it.
 */
package com.welnelin.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.welnelin.app.AppConfig;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.WelneLinApplication;
import com.welnelin.app.dialer.sip.SipAccount;
import com.welnelin.app.myprofile.User;
import com.welnelin.app.subscription.ServerAddress;
import com.provision.client.ProvisioningConstants;
import com.provision.ProvisioningUtils;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.StringVector;

public class RegisterService extends Service implements Handler.Callback {

    static String TAG = "RegisterService";
    WelneLinApplication app;
    /**
     * Static switch. When true, start-up goes through provisioning first and register also sets
     * the tunnel caller id. When false, onStartCommand calls register directly.
     */
    public static boolean registerEnabled = true;

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    /**
     * The user extra is added only when user is non-null; onStartCommand reads it back under the
     * same key, USER.
     */
    public static void launch(Context startingContext, User user) {
        Intent i = new Intent(startingContext, RegisterService.class);
        if(user != null) {
            i.putExtra("USER", user);
        }
        startingContext.startService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each lock is taken in its own try block, so a failure on the wake lock still lets the wifi
     * lock be acquired.
     */
    public void acquireLocks() {
        AppLog.logDebug(5, TAG, "lock");
        try {
            wakeLock.acquire();
        } catch(Exception e) {
            AppLog.logWarning(5, TAG, e);
        }

        try {
            wifiLock.acquire();
        } catch(Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
    }

    /**
     * The isHeld checks let both the 20-second timer and onDestroy call this: whichever runs
     * second finds nothing held and skips the release.
     */
    public void releaseLocks() {
        AppLog.logDebug(5, TAG, "unlock");
        try {
            if(wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch(Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
        try {
            if(wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch(Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
    }

    @Override
    public void onCreate() {
        AppLog.logDebug(5, TAG, "onCreate");
        app = (WelneLinApplication)getApplication();
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.welnelin.app.wifilock");
        wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.welnelin.app.wakelock");
        acquireLocks();

        // Caps how long the locks are held at 20000 ms after creation. The no-argument Handler
        // posts to the looper of the thread running onCreate.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseLocks();
            }
        }, 20000);

        // Because the callback is this service, provisioning results are delivered to
        // handleMessage.
        ProvisioningUtils.init(this, new Handler(this), AppConfig.appId, null);

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        AppLog.logDebug(5, TAG, "onDestroy");

        ProvisioningUtils.context = null;
        releaseLocks();
        super.onDestroy();
    }

    /**
     * Chooses one action per start. With no engine, it creates one, then either provisions
     * (registerEnabled and online) or initializes and registers. With an engine, it registers when
     * registerEnabled is false, waits while a provisioning request is pending, registers after a
     * successful one, or provisions again when online. START_NOT_STICKY keeps the system from
     * recreating the service after it is killed, unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        AppLog.logDebug(5, TAG, "onStartCommand");


        User user = null;
        try {
            // A null intent or an unreadable extra leaves user null; the exception is only logged
            // and the start continues.
            user = i.getParcelableExtra("USER");
        } catch(Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
        if(app.getEngine() == null) {
            app.createEngine();//create a engine

            if (registerEnabled) {

                if (AppUtils.isNetworkAvailable(this)) {
                    ProvisioningUtils.startProvisioning(this, AppUtils.getVersionCode(this),"com.welnelin.app");
                }
            } else {

                app.initialize(this);
                register(this, user);
            }
        } else if(!registerEnabled) {
            register(this, user);
        } else if(ProvisioningUtils.requested) {
            AppLog.logDebug(5, TAG, "talking with server.so not calling register");
        } else if(ProvisioningUtils.succeeded) {//if request succeedes
            register(this, user);
        } else if(AppUtils.isNetworkAvailable(this)) {
            ProvisioningUtils.startProvisioning(this, AppUtils.getVersionCode(this), "com.welnelin.app");
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the account settings from the user stored in shared preferences and applies them with
     * acc.modify. It returns early when that user, its user id or its domain is missing. Any other
     * failure is logged, not thrown.
     */
    public void register(Context context, User welnelinUser) {
        AppLog.logDebug(5, TAG, "in regiter function");

        try {
                User welnelinUser2 = AppSharedPreferences.getUser(context);

                if(welnelinUser2 == null || welnelinUser2.getUserId() == null
                        || welnelinUser2.getDomain() == null) {
                    return;
                }

                SipAccount acc = app.getAccount();
                if(acc == null) {
                    AppLog.logDebug(5, TAG, "account null");
                }

                AccountConfig accConfig= app.getAccountConfig();

                long timeOut = accConfig.getRegConfig().getTimeoutSec();
                AppLog.logDebug(5, TAG, "timeOut:" + timeOut);
                String accId = null;
                // With display name Ann, user id 1001 and domain host, accId becomes
                // "Ann"<sip:1001@host>; without a display name it is <sip:1001@host>, and the
                // registrar is sip:host.
                if (welnelinUser2.getDisplayName() != null) {
                    AppLog.logDebug(5, TAG, "displayName not null");
                    String displayName = "\"" + welnelinUser2.getDisplayName() + "\"";
                    accId = displayName + "<sip:" + welnelinUser2.getUserId() + "@" + welnelinUser2.getDomain() + ">";
                } else {
                    accId = "<sip:" + welnelinUser2.getUserId() + "@" + welnelinUser2.getDomain() + ">";
                }

                String registrar = "sip:" + welnelinUser2.getDomain();
                AppLog.logInfo(5, TAG, "acc_id" + accId);
                AppLog.logInfo(5, TAG, "registrar" + registrar);
                AppLog.logInfo(5, TAG, "user.getUserId()" + welnelinUser2.getUserId());


                if (registerEnabled)
                    SettingsTunnel.setCallerId(welnelinUser2.getUserId());

                String acc_id_pre = accConfig.getIdUri();
                String registrar_pre = accConfig.getRegConfig().getRegistrarUri();
                AppLog.logInfo(5, TAG, "acc_id_pre" + acc_id_pre);
                AppLog.logInfo(5, TAG, "registrar_pre" + registrar_pre);

                accConfig.setIdUri(accId);
                accConfig.getRegConfig().setRegistrarUri(registrar);
                AuthCredInfoVector creds = accConfig.getSipConfig().getAuthCreds();
                // Credentials are replaced, not appended. The list is cleared, and a single digest
                // credential for realm "*" is added only when the user id is non-empty, so an
                // empty id leaves no credentials.
                creds.clear();
                if (welnelinUser2.getUserId().equals("") == false) {
                    String password = welnelinUser2.getPassword();
                    AppLog.logDebug(5, TAG, "password:****");
                    creds.add(new AuthCredInfo("Digest", "*", welnelinUser2.getUserId(), 0, password));
                }

                // The proxy list is likewise cleared and then holds the registrar URI alone.
                StringVector proxies = accConfig.getSipConfig().getProxies();
                proxies.clear();
                if (registrar.length() != 0) proxies.add(registrar);

                /* Disable ICE */
                accConfig.getNatConfig().setIceEnabled( false );
                app.setDialedNumber("");

                // acc.modify has its own try block, so a failure there is logged apart from
                // failures while building the config.
                try {
                    AppLog.logDebug(5, TAG, " modifing Account");
                    acc.modify(accConfig);
                } catch(Exception e) {
                    AppLog.logWarning(5, TAG, e);
                }
        } catch(Exception e) {
            AppLog.logWarning(5, TAG, e);
        }

    }

    @Override
    public boolean handleMessage(Message m) {
        AppLog.logDebug(5, TAG, "handleMessage");
        // Clearing the pending flag for every message lets the next onStartCommand stop waiting
        // and then register or provision again.
        ProvisioningUtils.requested = false;
        try {

            // Only codes 12 and 14 change anything; every other code is only logged.
            if (m.what == 11) {
                AppLog.logDebug(5, TAG, "DISPLAY_STATUS");

            } else if (m.what == 12) {
                AppLog.logDebug(5, TAG, "START_APPLICATION");

                // Code 12 saves the returned endpoint as the server address, then initializes the
                // app and registers; a null endpoint de-initializes the app instead. A non-numeric
                // port makes parseInt throw, and the outer catch logs it before anything is saved.
                String[] strArray = ProvisioningUtils.getBssEndpoint();

                if(strArray != null) {
                    String addr = strArray[0];
                    int port = Integer.parseInt(strArray[1]);

                    ServerAddress address = new ServerAddress(addr, port);
                    AppSharedPreferences.saveServerAddress(this, address);

                    app.initialize(this);

                    register(this, null);
                } else {
                    app.deInitialize();
                }

            } else if (m.what == 13) {
                AppLog.logDebug(5, TAG, "LOAD_SCREEN");

            } else if (m.what == 21) {
                AppLog.logDebug(5, TAG, "INVALID_OPCODE");
            } else if (m.what == 22) {
                AppLog.logDebug(5, TAG, "PROVISIONING_FAILED");
            } else if (m.what == 24) {
                AppLog.logDebug(5, TAG, "PROVISIONING_INCORRECT");
            } else if (m.what == 23) {
                AppLog.logDebug(5, TAG, "BALANCE_ERROR");
            } else if (m.what == 25) {
                AppLog.logDebug(5, TAG, "PROVISIONING_RTP_INCORRECT");
            } else if (m.what == 0) {
                AppLog.logDebug(5, TAG, "0");
            } else if (m.what == 35) {
                AppLog.logDebug(4, TAG, "Provisioning Failed");
            } else if (m.what == 15) {

                AppLog.logDebug(4, TAG, "Provisioning Communication Error");

            } else if (m.what == 14) {

                // Code 14 resends the request. nCount runs 1, 2, … 50 and the loop stops early at
                // the first result other than -1, so at most 50 sends are made.
                int nCount = 0;

                int nRetry = 50;

                // resend the request while it keeps failing, up to nRetry times
                while (++nCount <= nRetry) {


                    int errorCode = ProvisioningUtils.provisionTask.sendRequest(ProvisioningConstants.bssCount);

                    if (errorCode != -1)
                        break;

                }


            } else if (m.what == 30) {

                AppLog.logDebug(4, TAG, "Opcode not supported in UAE");

            }

        } catch(Exception e) {
            AppLog.logWarning(4, TAG, e);
        }

        return true;
    }
}
