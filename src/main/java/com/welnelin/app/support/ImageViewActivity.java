/*
 * Shows one support-chat image full screen and lets the user delete it. The chat row id arrives in
 * the "chat_id" extra, and loadPicture reads that row's message column as a file path and decodes
 * it into the ImageView. The toolbar's delete item calls confirmDelete, which removes the row and
 * the file and then closes the screen. A missing id closes the screen at once.
 */
package com.welnelin.app.support;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.database.calllog.ChatTable;

import java.io.File;

public class ImageViewActivity extends AppCompatActivity {

    ImageView pictureView;
    /**
     * Row id of the shown chat; -1 means the intent carried no "chat_id" extra.
     */
    long chatId;
    /**
     * Path read from the row in loadPicture and reused by confirmDelete; it stays null if the row
     * was not found.
     */
    String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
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

        pictureView = (ImageView) findViewById(R.id.chatPic);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // setStatusBarColor only has an effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so
        // both calls are limited to API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        chatId = getIntent().getLongExtra("chat_id", -1);
        AppLog.logDebug(5, "ImageViewActivity", "chatId:" + chatId);

        // Without a valid id there is nothing to show or delete, so the activity ends immediately.
        if (chatId != -1) {
            loadPicture(chatId);
        } else {
            finish();
        }
    }

    /**
     * Queries only the message column for the single row matching the id. If the row exists but
     * the file is gone, filePath is still kept and the view stays empty.
     */
    private void loadPicture(long id) {
        AppLog.logDebug(5, "ImageViewActivity", "showPic");

        Cursor chatCursor = getContentResolver().query(ChatTable.CONTENT_URI,
                new String[]{"message"},
                "_id=?",
                new String[]{id+""}, null);

        if (chatCursor != null && chatCursor.getCount() != 0 ) {
            chatCursor.moveToFirst();

            filePath = chatCursor.getString(chatCursor.getColumnIndex("message"));
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                // The file is decoded at full size, with no sampling.
                Bitmap patientPicBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                pictureView.setImageBitmap(patientPicBitmap);
            }
        }
        // The cursor is closed on every path where it is non-null, including an empty result.
        if (chatCursor != null) {
            chatCursor.close();
        }
    }

    /**
     * On confirm, the row is deleted first and then the file at filePath, and the screen finishes.
     * Cancel only closes the dialog.
     */
    private void confirmDelete(final long id) {
        AppLog.logDebug(4, "ImageViewActivity", "action_clear_all");
        final YesNoDialog dialog = new YesNoDialog(this, getString(R.string.delete_image)+"?",
                getString(R.string.msg_delete_image),
                getString(R.string.txt_delete), getString(R.string.cancel));

        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int deleteCount = getContentResolver().delete(ChatTable.CONTENT_URI,
                        "_id=?", new String[]{id+""});
                SupportUtils.deleteFile(ImageViewActivity.this, filePath);
                AppLog.logDebug(4, "ImageViewActivity", "deleteCount:" + deleteCount);
                dialog.dismiss();

                finish();
            }
        });

        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu_history_clear layout supplies the action_delete_all item that
        // onOptionsItemSelected maps to a single-image delete.
        getMenuInflater().inflate(R.menu.menu_history_clear, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AppLog.logDebug(4, "ImageViewActivity", "id:" + id);
        switch (id) {
            case R.id.action_delete_all:
                confirmDelete(chatId);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
