/*
 * Ships a prebuilt SQLite database from the app assets into the app's databases folder so it can
 * later be opened through SQLiteOpenHelper. The constructor stores the folder path in a static
 * field and then runs the preparation step. That step probes for an existing file by opening it
 * read-only. Only when the probe fails does it open and close the helper's own database, which
 * creates the folder, and then stream the asset over the file. Because onCreate and onUpgrade are
 * empty, the schema and data come from the copied asset alone.
 */
package com.welnelin.app.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnelin.app.Utility.AppLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExternalDbHelper extends SQLiteOpenHelper{

    private SQLiteDatabase database;
    private final Context context;

    /**
     * Static, so every instance shares it and each constructor call overwrites it; the probe and
     * the copy both read it, which is why the constructor sets it before calling prepareDatabase.
     */
    private static String databasePath = "";
    public ExternalDbHelper(Context context) {
        super(context,"App_External.db", null, 1);
            this.context = context;
            // The parent directory of the database file plus a trailing slash, so the file name
            // can be appended directly.
            databasePath = context.getDatabasePath("App_External.db").getParent() + "/";

            try {
                prepareDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    /**
     * A missing or unreadable file makes openDatabase throw SQLiteException, which is swallowed
     * and leaves db null; an opened handle is closed at once so the probe does not keep the file
     * open.
     */
    private boolean databaseExists()
    {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(databasePath+"App_External.db", null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e){}

        if(db!=null)
        {
            db.close();
        }
        return db!=null?true:false;
    }

    // Copies the database bundled in the assets into the app's database folder
    private void copyDatabase() throws IOException{
        AppLog.logInfo(5, "CountryListDbHelper", "copyDatabase");
        InputStream is =context.getAssets().open(("App_External.db"));
        String outputFileName = databasePath + "App_External.db";

        OutputStream os = new FileOutputStream(outputFileName);

        byte[] buffer = new byte[1024];
        int length;
        // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the asset; for
        // example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
        while((length = is.read(buffer)) > 0){

            os.write(buffer,0,length);
            AppLog.logDebug(5, "CountryListDbHelper", "buffer:"+length);
        }

        os.flush();
        os.close();
        is.close();

    }

    public void prepareDatabase(){
        try {

            boolean dbExists = databaseExists();
            if (!dbExists)
            {
                // Opening the database first makes the helper create the databases directory and
                // an empty file, which the copy then overwrites. This handle is closed before
                // the copy.
                this.database=this.getReadableDatabase();
                this.close();
                this.database = null;
                copyDatabase();
            }
        }catch (Exception e){

            // Any failure in the probe, the open or the copy is turned into an Error.
            throw new Error("Error copying database");

        }
    }

    @Override
    public synchronized void close() {

        // Closes the handle kept by prepareDatabase if it is still set, then lets the helper close
        // its own.
        if(database != null)
        {
            database.close();
        }

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {

    }


}
