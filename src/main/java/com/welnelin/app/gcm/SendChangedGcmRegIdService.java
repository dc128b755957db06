/*
 * Started service that forwards the registration id in its "registration_id" extra to the server
 * through GcmRegistrationRequest. It only does so when a user id is stored, and it does all its
 * work in onStartCommand.
 */
package com.welnelin.app.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;

public class SendChangedGcmRegIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any exception, such as one from a null intent, is logged instead of propagating out of
        // onStartCommand.
        try{
            String userId = AppSharedPreferences.getUserId(SendChangedGcmRegIdService.this);
            String regId = intent.getStringExtra("registration_id");
            AppLog.logDebug(5, "SendChangedGcmRegIdService", "regId:" + regId);
            // Both the user id and the extra must be present; otherwise it only logs.
            if (userId != null && regId != null) {
                AppLog.logDebug(5, "SendChangedGcmRegIdService", "Registered," +
                        "sending GCM Registration Id to server:");
                GcmRegistrationRequest gcmRegistrationRequest = new GcmRegistrationRequest(SendChangedGcmRegIdService.this);
                gcmRegistrationRequest.updateRegistrationId(userId, regId);
            } else {
                AppLog.logDebug(5, "SendChangedGcmRegIdService",
                        "Not resigered or GCM reg Id null,so not sending GCM Registration Id to server:");
            }
        } catch (Exception e){
            AppLog.logWarning(5, "SendChangedGcmRegIdService", e);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return Service.START_NOT_STICKY;
    }
}
