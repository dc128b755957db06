/*
 * Activity opened with a contact data URI whose row has the MIME type SyncUtils.MIME_TYPE_PROFILE,
 * such as the profile rows SyncUtils writes into contacts. It reads a phone number from that row
 * and launches RegisterService. A background thread then polls until the application reports it is
 * initialized. The call is started on the UI thread and the activity finishes. With no network it
 * shows a dialog and finishes. If initialization does not complete within about five seconds, it
 * finishes without calling.
 */
package com.welnelin.app.sync.syncadapter;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.WelneLinApplication;
import com.welnelin.app.dialer.call.CallActivity;
import com.welnelin.app.service.RegisterService;

/**
 * Activity which starts when any contact is pressed for calling purpose.
 * It also starts the initialization of the app in case the app is not initialized.
 */
public class CallIntentActivity extends AppCompatActivity {
    private static String TAG = "CallIntentActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_intent);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            // The provider that owns the URI reports the row's MIME type. For a contact data row,
            // this is the type stored in that row.
            String contentType = getContentResolver().getType(uri);
            AppLog.logDebug(Log.WARN, TAG, "content type:" + contentType);

            if (contentType != null) {
                // A null URI, a null type or any other type leaves the activity showing its layout
                // with nothing else done.
                if (contentType.equalsIgnoreCase(SyncUtils.MIME_TYPE_PROFILE)) {
                    handleContactUri(uri);
                }
            }
        }

    }

    /**
     * In this method we are handling the URI of clicked contacts.
     */
    private void handleContactUri(Uri uri) {
        Cursor c = null;
        String phoneNo = null;

        try {
            AppLog.logDebug(Log.WARN, TAG, "URI:" + uri);
            // Phone.NUMBER is the DATA1 column. For the profile rows that SyncUtils writes, DATA1
            // holds "PING" followed by the number, so that whole string is what gets read here.
            c = getContentResolver().query(uri, new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            }, null, null, null);
            if (c != null) {
                // The return value of moveToFirst is not checked. On an empty cursor, getString
                // throws, the catch below logs it, and phoneNo stays null.
                c.moveToFirst();
                phoneNo = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }

        } catch (Exception ex) {
            // On any query failure phoneNo stays null, so no call is attempted; the finally block
            // still closes the cursor.
            AppLog.logWarning(Log.INFO, TAG, ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        AppLog.logDebug(Log.INFO, TAG, "Contact Number from URI:" + phoneNo);
        // When no number was read, the method ends with the activity still open.
        if (phoneNo != null) {
            final WelneLinApplication application = (WelneLinApplication) getApplication();
            final String number = phoneNo;
            AppLog.logDebug(Log.INFO, TAG, "App not registered,so start registration");

            // When offline, the dialog is shown and the activity finishes at once; registration is
            // not launched.
            if (!AppUtils.isNetworkAvailable(this)) {
                AppUtils.showOkDialog(this, getString(R.string.internet_not_available));
                finish();
            } else {
                // The registration service is launched on every open. The thread below detects its
                // effect only through application.isInitialized().
                RegisterService.launch(this, null);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Counts failed checks of the initialized flag. If the app is already
                        // initialized, the loop is skipped and the call starts at once.
                        int retryCount = 0;
                        // Wait up to 10 x 500 ms for the application to finish initializing
                        while (!application.isInitialized()) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                AppLog.logWarning(Log.INFO, TAG, e);
                            }
                            retryCount++;
                            // Ten checks at 500 ms apart allow about 5 seconds. After that, the
                            // activity finishes without placing the call.
                            if (retryCount == 10) {
                                finish();
                                return;
                            }
                        }
                        // Starting CallActivity and finishing go back to the UI thread, because
                        // this code runs on the background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CallActivity.startCall(CallIntentActivity.this, number, 2);
                                CallIntentActivity.this.finish();
                            }
                        });
                    }
                });

                thread.start();
            }
        }
    }
}
