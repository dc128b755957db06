/*
 * Shows a crash screen for a Throwable passed in the launching intent. When the user chooses to
 * send, sendMail checks for write permission and requests it if needed; the report goes out only
 * once that permission is granted. The report is a mail chooser carrying the exception summary as
 * text and the full stack trace, written to a file on external storage, as an attachment. dontSend
 * and the chooser's return both finish the activity.
 */
package com.elvalio.revechatsdk.reportcrash;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.elvalio.revechatsdk.AppResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public class ReveChatCrashActivity extends Activity {
	/**
	 * Makes a folder named after the app under external storage and prints the stack trace to
	 * error.txt in it. The path is returned even when the file could not be opened, in which case
	 * nothing is written.
	 */
	private String writeErrorLog(Throwable t){

		String dir = getResources().getString(AppResources.StringRes.app_name);
		try {
			File file = new File(Environment.getExternalStorageDirectory() + "/" + dir);
			file.mkdir();
		} catch (Exception e) {e.printStackTrace();}

		String fileName = Environment.getExternalStorageDirectory()+"/"+dir+"/error.txt";
		File file = new File(fileName);
		PrintStream errorStream = null;
		try {
			errorStream = new PrintStream(file);
		} catch (FileNotFoundException e) {e.printStackTrace();}
		if (errorStream != null) {
			t.printStackTrace(errorStream);
			errorStream.close();
		}

		return fileName;
	}

	private void sendCrashReport() {
		Bundle b = getIntent().getExtras();
		// The launching intent must carry the Throwable as a serializable extra under the
		// "exception" key.
		Throwable t = (Throwable) b.getSerializable("exception");

		Intent intent = new Intent(Intent.ACTION_SEND);
		String[] addr = {"crash-report@mail.example"};
		intent.putExtra(Intent.EXTRA_EMAIL, addr);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Crash Report");
		intent.putExtra(Intent.EXTRA_TEXT, t.toString());
		String filePath = writeErrorLog(t);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
		intent.setType("message/rfc822");

		// Request code 1 ties the chooser's return to onActivityResult, which finishes the
		// activity whatever the result.
		startActivityForResult(Intent.createChooser(intent, "Crash detected,Send mail to developer:"), 1);
	}

	public void dontSend(View w) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);

		if(requestCode == 1) {
			dontSend(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.revechatsdk_activity_send_log);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first entry is checked, which matches the single permission that sendMail
		// requests; if that permission is denied, nothing happens.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (permissions[0]) {
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					sendCrashReport();
					break;
			}
		}
	}

	public void sendMail(View w) {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            sendCrashReport();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 6);
        }
	}
}
