/*
 * Shows a crash screen and, when the user chooses to send, emails a report of the Throwable stored
 * under "exception" in the launching intent. sendMail first asks for external-storage write
 * permission through PermissionRequester. sendReport then runs either at once or from
 * onRequestPermissionsResult once access is granted. It writes the stack trace to a file, attaches
 * it to an email chooser and waits for request code 1. Either closing the chooser or tapping don't
 * send returns to MainActivity and finishes this screen.
 */
package com.welnelin.app.reportcrash;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.PermissionRequester;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public class ReportCrashActivity extends Activity {

    PermissionRequester permissionHelper = null;

    /**
     * Builds the path <external storage>/<app name>/error.txt and returns it even when the file
     * could not be opened, in which case no trace is written.
     */
    private String writeErrorLog(Throwable exception) {
        String errorFileLoc = null;
        String appName = getResources().getString(R.string.app_name);
        File dir = null;

        try {
            dir = new File(Environment.getExternalStorageDirectory()+ "/" + appName);
            // mkdir returns false for an existing folder; the result is ignored, so a folder
            // already there is reused.
            dir.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }

        errorFileLoc = Environment.getExternalStorageDirectory() + "/" + appName + "/";

        errorFileLoc += "error.txt";

        PrintStream fileStr = null;

        File file = new File(errorFileLoc);

        try {
             // PrintStream on a File truncates an existing file, so error.txt holds only the
             // latest trace.
             fileStr = new PrintStream(file);
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        }

        if (fileStr != null) {
            exception.printStackTrace(fileStr);

            fileStr.close();
        }

        return errorFileLoc;
    }

    private void sendReport() {
        Bundle bundle = getIntent().getExtras();
        Throwable exception = (Throwable) bundle.getSerializable("exception");
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);


        emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{"crash-reports@mailbox.example"});

        emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Crash Report");
        // The body carries only the exception's toString; the full trace goes in the attachment.
        emailIntent.putExtra(Intent.EXTRA_TEXT,exception.toString());


        String errorFileLoc = writeErrorLog(exception);

        // The attachment is a file URI built from the path writeErrorLog returned.
        Uri uri = Uri.parse("file://" + errorFileLoc);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        emailIntent.setType("message/rfc822");

        // Request code 1 is what onActivityResult matches to return to the main screen once the
        // chooser closes, whether or not mail was sent.
        startActivityForResult(Intent.createChooser(emailIntent, "Crash detected,Send mail to developer:"), 1);
    }

    /**
     * Also called with a null view from onActivityResult; v is never read.
     */
    public void dontSend(View v) {

        Intent intent = new Intent(this, MainActivity.class);

        startActivity(intent);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            dontSend(null);
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_log);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first requested permission is checked, and only a grant leads to sendReport; a
        // denial leaves the screen as it is.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (permissions[0]) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:

                    sendReport();
                    break;
            }
        }
    }

    public void sendMail(View v) {
        permissionHelper = new PermissionRequester(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When requestPermissions returns true the report goes out immediately; the other route to
        // sendReport is onRequestPermissionsResult.
        if (permissionHelper.requestPermissions()) {
            sendReport();
        }
    }
}
