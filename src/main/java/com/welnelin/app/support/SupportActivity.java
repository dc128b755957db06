/*
 * Runs a support chat screen whose messages come from ChatTable through a CursorLoader sorted by
 * time and are shown in a RecyclerView. Text is sent through SupportUtils and saved locally.
 * Images come from the camera or gallery, are resized and uploaded, and on success are copied into
 * a support folder and saved as type 3 messages. Long-click starts multi-row selection in
 * selectedRows, which drives the toolbar menu and bulk delete. A circular-reveal panel with a
 * cover view offers the attach choices, and the pressed/hidden flags coordinate it with back
 * presses.
 */
package com.welnelin.app.support;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.PermissionRequester;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.database.calllog.ChatTable;
import com.welnelin.app.myprofile.ImageUploadTask;
import com.welnelin.app.myprofile.ProfileUtils;
import com.welnelin.app.net.ApiEndpoints;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity itself handles loader callbacks, text changes in the input field and clicks on
 * every interactive view.
 */
public class SupportActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks,
        TextWatcher, View.OnClickListener {

    private String logTag = "SupportActivity";
    private RecyclerView recyclerView;
    private ChatListAdapter chatAdapter;
    private LinearLayoutManager layoutManager;

    private EditText messageInput; 
    private Button sendButton;
    private ImageView uploadButton;

    /**
     * Id passed to initLoader; onCreateLoader ignores it because there is only one loader.
     */
    private int loaderId = 1;
    LinearLayout revealItems;
    private LinearLayout cameraItem,galleryItem;
    private View coverView;

    /**
     * Replaced on every attach click with a requester for the permissions that action needs.
     */
    public PermissionRequester permissionChecker = null;

    SupportAnimator revealAnimator;
    /**
     * hidden is true while the attach panel is invisible. pressed is true from the moment it
     * starts opening until the closing animation ends.
     */
    boolean hidden = true;
    boolean pressed = false;
    /**
     * Selected rows keyed by chat row id, holding the row view so its highlight can be cleared
     * later. A non-empty map means selection mode.
     */
    HashMap<Long, View> selectedRows = new HashMap<>();
    /**
     * When true, the next loaded cursor scrolls the list to its last row and then resets this to
     * false. Sending or saving a message sets it again.
     */
    boolean scrollToEnd = true;
    /**
     * Records whether a permission grant for request code 6 should open the camera (true) or the
     * gallery (false).
     */
    private boolean pendingCamera = false;

    /**
     * Static so it can be read without an instance. It is true between onResume and onPause.
     */
    public static boolean isVisible = false;

    /**
     * Receives the upload result for one image. It keeps the timestamp that was also sent as
     * gmtTimestamp so the local copy is named after it.
     */
    private class UploadCallback implements ImageUploadTask.UploadListener {
        long timestamp;

        public UploadCallback(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public void onUploadResult (String status, String filePath) {
            AppLog.logDebug(5, SupportActivity.this.logTag, "UploadChatImageCallBack:" + status);

            // The status comparison ignores case. A null or other status shows the server error
            // dialog.
            if (status != null && status.equalsIgnoreCase("success")) {

                String directory = AppUtils.getAppDirectory(SupportActivity.this);

                try {
                    // The return value of mkdir is ignored, so a folder that already exists does
                    // not stop the copy.
                    new File(directory + "/" + getString(R.string.support)).mkdir();

                    String newPath = directory + "/" + getString(R.string.support) +
                            "/" + String.valueOf(timestamp) + ".jpg";

                    // For a timestamp T, the copy lands at appDirectory/<support string>/T.jpg. If
                    // copyFile throws IOException, nothing is saved and only the stack trace is
                    // printed.
                    SupportUtils.copyFile(filePath, newPath);

                    // The saved message uses type 3 and holds the local copy's path, which
                    // confirmDeleteSelected and ImageViewActivity later read as a file path.
                    SupportMessage userMsg = new SupportMessage("10000000", newPath,
                            timestamp, 3);

                    // Set before saving so the cursor reload triggered by the insert scrolls to
                    // the new image.
                    scrollToEnd = true;

                    SupportUtils.saveMessage(SupportActivity.this, userMsg);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                AppUtils.showOkDialog(SupportActivity.this, getString(R.string.title_server_error),
                        getString(R.string.server_error));
            }
        }
    }

    private void toggleReveal() {

        AppLog.logDebug(5, logTag, "mPressed:" + pressed);
        AppLog.logDebug(5, logTag, "hidden:" + hidden);

        // First call opens the panel; a call while pressed is true closes it.
        if (!pressed) {

            pressed = true;
            int cx = (revealItems.getLeft() + revealItems.getRight());
            int cy = revealItems.getTop();
            // The reveal grows from radius 0 to the larger of the panel's width and height over
            // 400 ms.
            int radius = Math.max(revealItems.getWidth(), revealItems.getHeight());

            revealAnimator = ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, 0, radius);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(400);
            // The panel is made visible and animated only when it is currently hidden, so a
            // repeated open does not restart it.
            if (hidden) {
                revealItems.setVisibility(View.VISIBLE);
                revealAnimator.start();
                hidden = false;
            }

            // The cover view sits behind the panel, and its click calls toggleReveal, so tapping
            // outside closes the panel.
            coverView.setVisibility(View.VISIBLE);

        } else {
            // The panel is hidden and both flags are reset only in the listener's onAnimationEnd callback.
            // Until then, pressed stays true and back presses keep coming here.
            if (revealAnimator != null && !revealAnimator.isRunning()) {
                // reverse() returns a new animator that runs back to radius 0, and its end
                // listener hides the panel.
                revealAnimator = revealAnimator.reverse();

                revealAnimator.addListener(new SupportAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
                        revealItems.setVisibility(View.INVISIBLE);
                        hidden = true;
                        pressed = false;
                    }

                    @Override
                    public void onAnimationCancel() {

                    }

                    @Override
                    public void onAnimationRepeat() {

                    }
                });
                revealAnimator.start();
            }

            // The cover is removed at once rather than after the animation, including when a
            // still-running animation causes the reverse to be skipped.
            coverView.setVisibility(View.GONE);
        }
    }

    /**
     * Launches an external camera app that writes directly to the file from
     * ProfileUtils.getCapturedImageFile. onActivityResult picks that file up under request code 5.
     * Any exception is logged and no camera opens.
     */
    private void openCamera() {
        AppLog.logDebug(4, logTag, "opening camera");
        try {
            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File file = ProfileUtils.getCapturedImageFile(this);

            // The FileProvider authority is the app's package name, so the provider declared for
            // the app must use that same authority.
            Uri contentUri = FileProvider.getUriForFile(this, AppUtils.getAppPackageName(this), file);

            AppLog.logDebug(4, logTag, "contentUri:" + contentUri);

            List<ResolveInfo> resInfoList =
                    getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Each activity that can handle the capture intent is granted read and write access to
            // the content URI so whichever camera app the user picks can write the photo.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                AppLog.logDebug(4, logTag, "packageName:" + packageName);
                grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            startActivityForResult(takePictureIntent, 5);
        } catch (Exception e) {
            AppLog.logWarning(5, logTag, e);
        }
    }

    /**
     * Opens the system picker on external images. The result returns under request code 2 with the
     * chosen URI in the intent data.
     */
    private void openGallery() {
        AppLog.logDebug(4, logTag, "opening gallery");
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, 2);
    }

    /**
     * On confirm, deletes every chat through SupportUtils and refreshes the menu, which then falls
     * back to the attach-only layout once the count reaches zero.
     */
    private void confirmClearAll() {
        AppLog.logDebug(4, logTag, "action_clear_all");
        final YesNoDialog dialog = new YesNoDialog(this, getString(R.string.clear_chat)+"?",
                getString(R.string.msg_clear_all_chat),
                getString(R.string.txt_clear), getString(R.string.cancel));

        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportUtils.deleteAllChats(SupportActivity.this);
                invalidateOptionsMenu();
                dialog.dismiss();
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

    /**
     * Deletes all selected rows, plus the image files behind any type 3 rows. The dialog text
     * shows the count with singular or plural wording.
     */
    private void confirmDeleteSelected() {
        AppLog.logDebug(4, logTag, "action_delete_selected");
        final YesNoDialog dialog = new YesNoDialog(this, getString(R.string.delete_chat)+"?",
                String.format(getString(R.string.msg_delete_chat), selectedRows.size(),
                        selectedRows.size() == 1 ? getString(R.string.txt_message) : getString(R.string.txt_messages)),
                getString(R.string.txt_delete), getString(R.string.cancel));

        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds one "?" placeholder per selected id and a matching argument array. For
                // example, ids 4, 9 and 12 give "?,?,?" and {"4","9","12"}, in the map's key
                // order.
                String selection[] = new String[selectedRows.size()];
                StringBuilder sb = new StringBuilder(selectedRows.size() * 2);

                int i = 0;
                for (long id : selectedRows.keySet()) {
                    AppLog.logDebug(4, logTag, i + " id:" + id);
                    selection[i] = id + "";
                    if (i > 0)
                        sb.append(",");
                    sb.append("?");
                    i++;
                }

                AppLog.logDebug(4, logTag, "inList:" + sb.toString());

                // Files are looked up and deleted before the rows, because once the rows are gone
                // the stored paths can no longer be read.
                Cursor chatCursor = getContentResolver().query(ChatTable.CONTENT_URI,
                        new String[]{"message", "message_type"},
                        "_id in (" + sb.toString() + ")", selection, null);

                if (chatCursor != null && chatCursor.getCount() != 0) {
                    while (chatCursor.moveToNext()) {
                        int messageType = chatCursor.getInt(chatCursor.getColumnIndex("message_type"));
                        // Only type 3 rows hold a file path in their message column; other types
                        // are left on disk untouched.
                        if (messageType == 3) {
                            String fileName = chatCursor.getString(chatCursor.getColumnIndex("message"));
                            AppLog.logDebug(4, logTag, "deleteFile:" + fileName);

                            SupportUtils.deleteFile(SupportActivity.this, fileName);
                        }
                    }
                }

                if (chatCursor != null) {
                    chatCursor.close();
                }

                // Uses the same IN clause and arguments as the query, so exactly the rows whose
                // files were handled are removed.
                int deleteCount = getContentResolver().delete(ChatTable.CONTENT_URI,
                        "_id in (" + sb.toString() + ")", selection);

                AppLog.logDebug(4, logTag, "deleteCount:" + deleteCount);
                // Clears the highlights and the map and refreshes the menu, leaving selection
                // mode.
                clearSelection();

                Map<String, String> eventData = new HashMap<>();
                eventData.put("Action", "Delete");
                AnalyticsTracker.logEvent("Support Chat", eventData);

                dialog.dismiss();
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

    /**
     * The highlight is reset through the stored views, which assumes those views still show the
     * same rows.
     */
    private void clearSelection() {
        for (long id : selectedRows.keySet()) {
            AppLog.logDebug(4, logTag, " id:" + id);
            selectedRows.get(id).setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.transparent));
        }
        selectedRows.clear();

        invalidateOptionsMenu();
    }

    /**
     * Sets up the views and wiring; it must run after setContentView. The send button starts
     * disabled at half opacity (128 of 255) until onTextChanged sees non-blank text.
     */
    public void initViews() {

        revealItems = (LinearLayout)findViewById(R.id.reveal_items);
        cameraItem = (LinearLayout)findViewById(R.id.attachFromCamera);
        galleryItem = (LinearLayout)findViewById(R.id.attachFromGallery);

        revealItems.setVisibility(View.INVISIBLE);

        coverView = findViewById(R.id.coverView);
        coverView.setOnClickListener(this);

        messageInput = (EditText) findViewById(R.id.enterMessage);
        messageInput.addTextChangedListener(this);
        sendButton = (Button) findViewById(R.id.sendMesage);
        sendButton.setOnClickListener(this);
        sendButton.getBackground().setAlpha(128);
        sendButton.setEnabled(false);
        uploadButton = (ImageView) findViewById(R.id.uploadImage);
        uploadButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        cameraItem.setOnClickListener(this);
        galleryItem.setOnClickListener(this);

        // The adapter starts with no cursor; the first data arrives through onLoadFinished after
        // initLoader.
        chatAdapter = new ChatListAdapter(this, null);
        recyclerView.setAdapter(chatAdapter);

        getLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * Because the loader orders rows by time ascending, the last position is the newest message.
     * For example, 12 rows scroll to position 11.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {

        if (scrollToEnd && cursor != null && cursor.getCount() != 0) {
            layoutManager.scrollToPosition(cursor.getCount() - 1);
            scrollToEnd = false;
        }

        chatAdapter.swapCursor(cursor);
    }

    /**
     * The long passed as position acts as the chat row id. It is both the selection key and the
     * chat_id extra for ImageViewActivity.
     */
    public void onChatClick(View view,long position, ImageView personImageView) {

        AppLog.logDebug(4, logTag, "click position:"+position);
        // In selection mode, a tap toggles the row. Removing the last selected row refreshes the
        // menu so the selection actions disappear.
        if (selectedRows.size() > 0) {
            if (!selectedRows.containsKey(position)) {
                view.setBackgroundColor(ContextCompat.getColor(this, R.color.row_selected_chat));
                selectedRows.put(position, view);
            } else {
                view.setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.transparent));
                selectedRows.remove(position);
                if (selectedRows.size() == 0) {
                    invalidateOptionsMenu();
                }
            }

        } else if (personImageView != null) {
            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("chat_id", position);

            if (Build.VERSION.SDK_INT >= 21) {
                startActivity(intent, ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, personImageView,   // Now we provide the name of the Shareable Element
                                "myImage").toBundle());
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * A null path, such as a camera file that was not found, skips the upload entirely.
     */
    public void uploadImage(String mCurrentPhotoPath) {
        AppLog.logDebug(5, logTag, "Upload Image Path:" + mCurrentPhotoPath);

        if (mCurrentPhotoPath != null) {
            HashMap<String, String> params = new HashMap<>();

            // This single timestamp is sent to the server and also handed to UploadCallback to
            // name the local copy, so both refer to the same moment.
            long milliSeconds = System.currentTimeMillis();


            params.put("tnumber", AppSharedPreferences.getUserId(this));
            params.put("gmtTimestamp", Long.toString(milliSeconds));
            params.put("authKey", AppSharedPreferences.getAuthenticationToken(this));

            ImageUploadTask.startUpload(this, mCurrentPhotoPath, ApiEndpoints.uploadChatImageUrl,
                    params, "file", new UploadCallback(milliSeconds),
                    getString(R.string.progress_uploading_image));
        }
    }

    boolean isChatSelected(long id) {
        return selectedRows.containsKey(id);
    }

    /**
     * A long click only starts selection when nothing is selected yet. Returning true always
     * consumes the event, so no ordinary click follows.
     */
    public boolean onChatLongClick(View view, long id) {

        AppLog.logDebug(4, logTag, "long click position:"+id);
        if (selectedRows.size() > 0) {
            AppLog.logDebug(4, logTag, "already one row selected");
        } else {

            view.setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.row_selected_chat));
            selectedRows.put(id, view);

            invalidateOptionsMenu();
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Rejects any typed or pasted chunk that contains a UTF-16 surrogate character. Characters
     * outside the Basic Multilingual Plane, such as most emoji, are stored as surrogate pairs, so
     * they are dropped.
     */
    public void setupInputFilter() {
        InputFilter filter =new InputFilter(){

            @Override
            public CharSequence filter(CharSequence source,int start,int end,Spanned dest,int dstart,int dend){
                for (int i = start; i < end; i++) {
                    if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                        // Returning an empty string replaces the whole inserted range, so one
                        // surrogate discards the entire chunk, not only that character.
                        return "";
                    }
                }

                // Returning null tells the framework to keep the input unchanged.
                return null;
            }
        };

        messageInput.setFilters(new InputFilter[]{filter});
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String message = s.toString();
        // Text that is empty after trimming, such as "   ", disables sending and dims the button
        // to half opacity.
        if (message.trim().length() == 0) {
            sendButton.setEnabled(false);
            sendButton.getBackground().setAlpha(128);
        } else {
            sendButton.setEnabled(true);
            sendButton.getBackground().setAlpha(255);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.logDebug(5, logTag,
                "requestCode : " + requestCode + " resultCode : " + resultCode + " data : " + data);

        // Cancelled or failed results are ignored. Request code 5 is the camera launch and 2 is
        // the gallery pick.
        if (resultCode == RESULT_OK) {
            AppLog.logDebug(5, logTag, "result code Ok");

            // capturing image or selecting from gallery
            String mCurrentPhotoPath = null;

            if (requestCode == 5) {
                File file = ProfileUtils.getCapturedImageFile(this);

                if (file.exists()) {
                    // The resized copy's path is what gets uploaded. The raw capture is deleted
                    // afterwards so the next capture starts from no file.
                    mCurrentPhotoPath = ProfileUtils.resizeImage(this, file.getPath());
                    file.delete();
                }

            } else if (requestCode == 2) {
                // for gallery
                final Uri imageUri = data.getData();

                AppLog.logDebug(5, logTag, "gallery image uri:" + imageUri);

                // The gallery URI is turned into a file path before resizing, because resizeImage
                // takes a path.
                String filePath = SupportUtils.getDataPath(this, imageUri);

                mCurrentPhotoPath = ProfileUtils.resizeImage(this, filePath);
            }
            AppLog.logDebug(5, logTag, "file Path:" + mCurrentPhotoPath);

            // A camera result whose file is missing leaves the path null, so uploadImage does
            // nothing.
            uploadImage(mCurrentPhotoPath);
       }
    }

    /**
     * Back first closes an open attach panel, then clears a selection, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (pressed) {
            toggleReveal();
        } else if (selectedRows.size() > 0) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sendMesage:
                // The trimmed text is both sent and saved. Because onTextChanged disables the
                // button for blank text, it is normally non-empty here.
                String textMessage = messageInput.getText().toString().trim();
                if (AppUtils.isNetworkAvailable(this)) {
                    try {
                        SupportMessage userMsg = SupportUtils.createOutgoingMessage(this,
                                "10000000", textMessage);

                        // The outgoing message is built before the send and saved after it, so the
                        // local row is written only if the send call does not throw.
                        SupportUtils.splitAndSendMessage(this, "10000000", textMessage);

                        scrollToEnd = true;
                        SupportUtils.saveMessage(this, userMsg);

                        // The input is cleared only on success, so text that failed to send stays
                        // for another try.
                        messageInput.setText("");
                    } catch (StringIndexOutOfBoundsException e) {
                        AppUtils.showOkDialog(this, getString(R.string.invalid_message));
                    } catch (Exception e) {
                        AppLog.logWarning(4, logTag, e);
                    }

                    // The analytics event is logged whenever the network check passed, even if
                    // sending threw.
                    Map<String, String> eventData = new HashMap<>();
                    eventData.put("Action", "Message Sent");
                    AnalyticsTracker.logEvent("Support Chat", eventData);

                } else {
                    AppUtils.showOkDialog(this, getString(R.string.title_connectivity_issue), getString(R.string.internet_not_available));
                }

                // Refreshes the menu because a first saved message moves it from the attach-only
                // layout to the full one.
                invalidateOptionsMenu();
                break;
            case R.id.uploadImage:
                // If the permissions are already granted the camera opens now. Otherwise
                // pendingCamera makes a later grant under request code 6 open the camera.
                permissionChecker = new PermissionRequester(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
                if (permissionChecker.requestPermissions()){
                    openCamera();
                }else{
                    pendingCamera = true;
                }
                break;
            case R.id.coverView:
                toggleReveal();
                break;
            case R.id.attachFromCamera:
                permissionChecker = new PermissionRequester(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
                if (permissionChecker.requestPermissions()){
                    openCamera();
                }else{
                    pendingCamera = true;
                }
                // The panel is closed right after an attach choice, whether or not the permission
                // prompt was shown.
                toggleReveal();
                break;
            case R.id.attachFromGallery:
                permissionChecker = new PermissionRequester(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionChecker.requestPermissions()) {
                    openGallery();
                }else{
                    // Cleared so a later grant under request code 6 opens the gallery instead of
                    // the camera.
                    pendingCamera = false;
                }
                toggleReveal();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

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

        initViews();

        // Must follow initViews, because the filter is attached to messageInput, which initViews
        // looks up.
        setupInputFilter();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Loads all columns of every chat row, oldest first, which is the order swapCursor and the
        // adapter rely on.
        return new CursorLoader(this, ChatTable.CONTENT_URI, null, null, null, "time asc");
    }

    /**
     * onPrepareOptionsMenu clears and rebuilds the menu before it is shown, so the layout chosen
     * here is replaced there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (SupportUtils.countAllMessages(this) > 0) {
            inflater.inflate(R.menu.menu_support, menu);
        } else {
            inflater.inflate(R.menu.menu_support_attach, menu);
        }

        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        swapCursor(loader, (Cursor)o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so the loader can close it.
        chatAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_delete_all:
                confirmDeleteSelected();
                break;
            case R.id.action_attach:
                toggleReveal();
                break;

            case R.id.action_clear_all:
                confirmClearAll();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared here and set in onResume, so it only reflects the foreground period.
        isVisible = false;
    }

    /**
     * Runs after every invalidateOptionsMenu. No selection and no messages gives the attach menu;
     * a selection with messages gives the delete-selected menu; otherwise messages give the full
     * menu. A selection with zero messages leaves the menu empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.clear();

        MenuInflater inflater = getMenuInflater();
        if (selectedRows.size() == 0 && SupportUtils.countAllMessages(this) == 0) {
            inflater.inflate(R.menu.menu_support_attach, menu);
        } else if (selectedRows.size() != 0 && SupportUtils.countAllMessages(this) > 0) {
            inflater.inflate(R.menu.menu_history_clear, menu);
        } else if (SupportUtils.countAllMessages(this) > 0) {
            inflater.inflate(R.menu.menu_support, menu);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.logDebug(4, logTag, "onRequestPermissionsResult");
        boolean permissionsGranted = true;
        switch (requestCode) {
            case 6: {
                // Only the first result is checked. pendingCamera decides whether the grant opens
                // the camera or the gallery.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    if (pendingCamera)
                        openCamera();
                    else
                        openGallery();
                break;
            }
            case 8:{
                // Only the first result is checked, and a grant always opens the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openCamera();
                break;
            }

            case 9:{
                // The loop stops at the first denied result, so the camera opens only if no entry
                // in grantResults is a denial.
                for (int r:grantResults){
                    if (r == PackageManager.PERMISSION_GRANTED){
                        permissionsGranted = true;
                    }else{
                        permissionsGranted = false;
                        break;
                    }
                }

                if (permissionsGranted){
                    openCamera();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isVisible = true;

        // Each return to the screen marks the messages as seen with status "1" and removes the
        // support notification.
        SupportUtils.updateSeenStatus(this, "1");
        SupportUtils.cancelNotification(this);
    }
}
