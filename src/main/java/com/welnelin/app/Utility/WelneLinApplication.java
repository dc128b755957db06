/*
 * Process-wide Application that owns the SIP engine and its single account, and sets up analytics
 * and crash handling at start. createEngine must run before initialize, which starts the engine
 * under the app files directory. initialize then either adds an account built by
 * createAccountConfig or takes the first existing one. deInitialize releases all of it and clears
 * the fields so the cycle can run again. The dialed number and initialized flag are plain fields
 * that other code sets and reads through accessors.
 */
package com.welnelin.app.Utility;

import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.welnelin.app.AppConfig;
import com.welnelin.app.dialer.sip.SipAccount;
import com.welnelin.app.dialer.sip.SipEngine;
import com.welnelin.app.reportcrash.ReportCrashActivity;

import io.fabric.sdk.android.Fabric;

import org.pjsip.pjsua2.AccountConfig;

public class WelneLinApplication extends MultiDexApplication {
    /**
     * engine, account and accountConfig are built by createEngine and initialize and released
     * together by deInitialize.
     */
    private SipEngine engine = null;
    private SipAccount account = null;
    private AccountConfig accountConfig = null;
    /**
     * Starts as an empty string, but deInitialize sets it to null, so getDialedNumber can return
     * null afterwards.
     */
    private String dialedNumber = "";
    private boolean initialized = false;

    public void createEngine(){
        // Builds a SipEngine only when none exists, so repeated calls keep the same engine.
        if(engine == null) {
            AppLog.logDebug(5, "WelneLinApplication", "creating MyApp object");
            engine = new SipEngine();
        }
    }

    public void initialize(final Context context){
        AppLog.logDebug(5, "WelneLinApplication", "initialize");
        try{
            //initialize it
            engine.init(context, getFilesDir().getAbsolutePath());

            //create account, or reuse the first existing one
            try{
                // The inner try logs account setup failures apart from engine start failures;
                // either way initialize returns normally.
                if(engine.accounts.size() == 0){
                    AppLog.logDebug(5, "WelneLinApplication", "create new account");
                    // A new account keeps its config in accountConfig so that getAccountConfig
                    // returns it.
                    accountConfig = createAccountConfig();
                    account = engine.addAccount(accountConfig);
                }
                else{
                    AppLog.logDebug(5, "WelneLinApplication", "getting existing account");
                    account = engine.accounts.get(0);
                    // When an account is reused, its own config is taken so both fields describe
                    // the same account.
                    accountConfig = account.accountConfig;
                }
            }
            catch (Exception e){
                AppLog.logWarning(5, "WelneLinApplication", e);
            }
        }
        catch(Exception e) {
            AppLog.logWarning(5, "WelneLinApplication", e);
        }

        //check account
        if(account == null)
            AppLog.logDebug(5, "WelneLinApplication", "account null");
        else
            AppLog.logDebug(5, "WelneLinApplication", "account not null");
    }

    public void setDialedNumber(String dialedNumber){
        this.dialedNumber = dialedNumber;
    }

    public void setInitialized(boolean initialized){
        this.initialized = initialized;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installed right after the base context is attached and before onCreate, so classes in
        // secondary dex files can load.
        MultiDex.install(this);
    }

    public void deInitialize(){
        AppLog.logDebug(5, "WelneLinApplication", "deInitialize");
        // Each release is guarded because initialize may have stopped partway and left any of the
        // three null.
        if(engine != null)
            engine.destroy();
        if(accountConfig != null)
            accountConfig.delete();
        if(account != null)
            account.delete();
        // Clearing the fields lets createEngine and initialize build everything again.
        engine = null;
        account = null;
        accountConfig = null;
        initialized = false;
        dialedNumber = null;
    }

    public AccountConfig createAccountConfig(){
        AppLog.logDebug(5, "WelneLinApplication", "createAccountConfig");
        //initialize
        AccountConfig ac = new AccountConfig();
        // The account identifies itself as sip:localhost, and ICE is turned off in its NAT
        // settings.
        ac.setIdUri("sip:localhost");

        //setup nat config
        ac.getNatConfig().setIceEnabled(false);

        return ac;
    }

    public SipEngine getEngine(){return engine;}
    public SipAccount getAccount() {
        return account;
    }
    public AccountConfig getAccountConfig(){
        return accountConfig;
    }
    public String getDialedNumber(){return dialedNumber;}
    public boolean isInitialized(){
        return initialized;
    }

    /**
     * Synchronized so that concurrent first calls create only one Tracker, which is built lazily
     * from AppConfig.analyticsKey and then reused.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(AppConfig.analyticsKey);
        }
        return tracker;
    }

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // analyticsEnabled and localyticsEnabled are compile-time constants from AppConfig.
        if(AppConfig.analyticsEnabled) {
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.init(this, AppConfig.analyticsKey);
        }

        if (AppConfig.localyticsEnabled){
            Localytics.autoIntegrate(this);
            AppLog.logDebug(5, "WelneLinApplication", "Localytics Initialized..");
        }

        // An uncaught exception opens the crash report screen, which reads the Throwable from the
        // "exception" extra, and ends this process, which cannot go on after it. Crashlytics, set
        // up after this handler, reports the crash first and then hands it on to this handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                exception.printStackTrace();
                Intent intent = new Intent(WelneLinApplication.this, ReportCrashActivity.class);
                intent.putExtra("exception", exception);
                // NEW_TASK is needed to start an activity from the Application context, and
                // CLEAR_TASK drops the existing task stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        if(AppConfig.crashlyticsEnabled) {
            // Initialize Crashlytics.
            Fabric.with(this, new Crashlytics());
            AppLog.logDebug(5, "WelneLinApplication", "Crashlytics Initialized..");
        }
    }


}
