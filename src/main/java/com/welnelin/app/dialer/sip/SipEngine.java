package com.welnelin.app.dialer.sip;

import android.content.Context;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * The app's SIP stack: one pjsua2 Endpoint for the process, its UDP and TCP transports, and the
 * SIP accounts added to it. WelneLinApplication creates one engine, initializes it once per
 * registration cycle and destroys it on deInitialize. The accounts (with their buddies) are saved
 * to pjsua2.json in the app directory on destroy and added again by the next init, each entry
 * through an AccountStore. The endpoint is static because the calls reach its audio device
 * manager directly (SipCall.onCallMediaState).
 */
public class SipEngine {

    private static final String TAG = "SipEngine";
    private static final int SIP_PORT = 6000;
    private static final int LOG_LEVEL = 4;
    private static final String CONFIG_NAME = "pjsua2.json";

    public static Endpoint endpoint = null;

    /**
     * The accounts added with addAccount, in order. WelneLinApplication reuses the first one when
     * initialize runs again on the same engine.
     */
    public List<SipAccount> accounts = new ArrayList<SipAccount>();

    private Context context;
    private SystemLogWriter logWriter;
    private String configPath;

    /**
     * Creates and starts the endpoint with its transports. A second call while the endpoint runs
     * keeps it and its accounts. appDir is the app's files directory.
     */
    public void init(Context context, String appDir) {
        this.context = context;
        configPath = appDir + "/" + CONFIG_NAME;

        if (endpoint != null) {
            AppLog.logDebug(5, TAG, "endpoint already started");
            return;
        }

        AppLog.logDebug(5, TAG, "init, appDir:" + appDir);
        endpoint = new Endpoint();
        try {
            endpoint.libCreate();

            EpConfig epConfig = new EpConfig();
            LogConfig logConfig = epConfig.getLogConfig();
            logWriter = new SystemLogWriter();
            logConfig.setWriter(logWriter);
            logConfig.setLevel(LOG_LEVEL);
            logConfig.setConsoleLevel(LOG_LEVEL);
            epConfig.getUaConfig().setUserAgent("WelneLin Android");
            endpoint.libInit(epConfig);

            TransportConfig sipTpConfig = new TransportConfig();
            sipTpConfig.setPort(SIP_PORT);
            endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
            endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, sipTpConfig);

            endpoint.libStart();
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, TAG, e);
            try {
                endpoint.libDestroy();
            } catch (Exception destroyError) {
                AppLog.logWarning(Log.WARN, TAG, destroyError);
            }
            endpoint.delete();
            endpoint = null;
            logWriter = null;
            return;
        }

        loadAccounts();
    }

    private void loadAccounts() {
        if (!new File(configPath).exists()) {
            return;
        }
        try {
            JsonDocument json = new JsonDocument();
            json.loadFile(configPath);
            ContainerNode accountList = json.getRootContainer().readArray("accounts");
            while (accountList.hasUnread()) {
                AccountStore store = new AccountStore();
                store.readFrom(accountList);
                SipAccount account = addAccount(store.account);
                if (account != null) {
                    for (BuddyConfig buddy : store.buddies) {
                        account.addBuddy(buddy);
                    }
                }
            }
            json.delete();
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, TAG, e);
        }
    }

    private void saveAccounts() {
        if (configPath == null) {
            return;
        }
        try {
            JsonDocument json = new JsonDocument();
            ContainerNode accountList = json.getRootContainer().writeNewArray("accounts");
            for (SipAccount account : accounts) {
                AccountStore store = new AccountStore();
                store.account = account.accountConfig;
                for (SipBuddy buddy : account.buddies) {
                    store.buddies.add(buddy.config);
                }
                store.writeTo(accountList);
            }
            json.saveFile(configPath);
            json.delete();
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, TAG, e);
        }
    }

    /**
     * Creates the account on the endpoint; it registers when its config has a registrar.
     * Returns null when pjsua2 refuses the config.
     */
    public SipAccount addAccount(AccountConfig accountConfig) {
        SipAccount account = new SipAccount(context, accountConfig);
        try {
            account.create(accountConfig);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, TAG, e);
            return null;
        }
        accounts.add(account);
        return account;
    }

    /**
     * Saves the accounts, then shuts the endpoint down. The accounts and their configs are
     * released by the caller.
     */
    public void destroy() {
        AppLog.logDebug(5, TAG, "destroy");
        saveAccounts();
        accounts.clear();
        if (endpoint != null) {
            try {
                endpoint.libDestroy();
            } catch (Exception e) {
                AppLog.logWarning(Log.WARN, TAG, e);
            }
            endpoint.delete();
            endpoint = null;
        }
        logWriter = null;
    }
}
