/*
 * Lets the user pick a document and returns its location to the calling activity under the
 * "GetPath" extra. On create it starts a recursive scan of external storage for .doc, .docx, .txt
 * and .pdf files; each match is appended to the documents list on the UI thread and the adapter is
 * told to redraw. Tapping a row returns that file's absolute path as a String, while picking
 * through the system chooser returns the content Uri it handed back. Either way the activity sets
 * RESULT_OK and finishes.
 */
package com.elvalio.revechatsdk.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.DebugLog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileChooser extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public static String TAG = FileChooser.class.getSimpleName();

    private ListView listView;
    private DocumentAdapter adapter;
    List<DocumentItem> files = new ArrayList<DocumentItem>();
    /**
     * Backing list of the adapter; it is appended to only inside runnables posted to the UI
     * thread, so the adapter sees changes only on that thread, each followed by a notify call.
     */
    List<DocumentItem> documents = new ArrayList<DocumentItem>();
    private RelativeLayout browseLayout;
    private File currentDir;

    // Walks the directory tree on background threads and adds document files to the list.
    public void listDocuments(final File dir) {

        // Each call starts its own thread and each subdirectory found makes another call, so the
        // scan runs one thread per directory visited.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String date;

                File[] firstLevelFiles = dir.listFiles();
                Date lastModifiedDate = new Date(dir.lastModified());
                DateFormat formater = DateFormat.getDateInstance();
                date = formater.format(lastModifiedDate);
                // listFiles returns null for unreadable paths or non-directories, so such
                // directories, like empty ones, add nothing.
                if (firstLevelFiles != null && firstLevelFiles.length > 0) {
                    for (int i = 0; i < firstLevelFiles.length; i++) {
                        if (firstLevelFiles[i].isDirectory()) {
                            listDocuments(firstLevelFiles[i]);
                        } else {
                            // Matching is on the name suffix only and is case-sensitive; every
                            // item gets the same fixed icon label.
                            if (firstLevelFiles[i].getName().endsWith(".doc")
                                    || firstLevelFiles[i].getName().endsWith(".txt")
                                    || firstLevelFiles[i].getName().endsWith(".docx")
                                    || firstLevelFiles[i].getName().endsWith(".pdf")) {
                                final DocumentItem item = new DocumentItem(firstLevelFiles[i].getName(), firstLevelFiles[i].length(), formater.format(new Date(firstLevelFiles[i].lastModified())), firstLevelFiles[i].getAbsolutePath(), "file_icon");
                                // The adapter is assigned in onCreate just after the first scan
                                // starts; since runnables posted to the UI thread run only after
                                // onCreate returns, it is already set when these run.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        documents.add(item);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }).start();


    }

    public void browseFiles(View v) {
        Intent galleryIntent = new Intent();
        // The wildcard type is narrowed by EXTRA_MIME_TYPES to Word, plain text and PDF documents;
        // request code 1 identifies the reply in onActivityResult.
        galleryIntent.setType("*/*");
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/msword", "text/plain", "application/pdf"});
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(galleryIntent, "Choose File to Upload.."), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply to request 1 that carries data is forwarded; otherwise the
        // chooser stays open. Here "GetPath" holds the returned Uri, whereas onItemClick puts a
        // String under the same key.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            DebugLog.logDebug(TAG, "File Path : " + data.getData());
            Intent intent = new Intent();
            intent.putExtra("GetPath", data.getData());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.revechatsdk_activity_file_picker);

        browseLayout = (RelativeLayout) findViewById(AppResources.Ids.browseFiles);
        listView = (ListView) findViewById(AppResources.Ids.docListView);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.Ids.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The scan begins before the adapter exists; the UI-thread posting in listDocuments is
        // what makes this order work.
        currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        listDocuments(currentDir);
        adapter = new DocumentAdapter(this, AppResources.LayoutRes.revechatsdk_row_document_view, documents);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getItemAtPosition goes through DocumentAdapter.getItem, so the cast to DocumentItem
        // holds.
        DocumentItem o = (DocumentItem) parent.getItemAtPosition(position);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("GetPath", o.getPath());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
