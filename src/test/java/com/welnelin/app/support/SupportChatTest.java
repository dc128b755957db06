/*
 * Drives the support chat screen under Robolectric against a test backend and a simulated SIP
 * peer, and checks what the app sends, stores in the chat table and shows. setUp runs before each
 * test and starts a fresh backend, resets the peer and registers a user. Most tests open the chat
 * through open(), which starts MainActivity with the support extra and then builds SupportActivity
 * from the intent MainActivity started. Results are read back through rows(), which returns the
 * chat table as "type:message:is_seen" strings, oldest first. In those strings the assertions
 * expect type 1 for sent text, 2 for replies and 3 for images. The screen side is read from the
 * RecyclerView, which list() lays out and the text and image helpers walk; screen keeps the open
 * controller so tearDown can close it.
 */
package com.welnelin.app.support;

import static android.os.Looper.getMainLooper;
import static com.welnelin.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.AppTestSupport;
import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.database.calllog.ChatTable;
import com.welnelin.stubs.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SimulatedPeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The app's own support chat: text over SIP MESSAGE, images to uploadChatImage, replies by push and SIP. */
@RunWith(RobolectricTestRunner.class)
public class SupportChatTest {

    /**
     * Replaced in each setUp; requests(name) returns what the app posted to that call, and state
     * lets a test change a subscriber on the server side.
     */
    private Backend backend;
    private Application app;
    /**
     * Set by open() and by the replies test; it stays null in a test that never opens the chat,
     * which tearDown checks for.
     */
    private ActivityController<SupportActivity> screen;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // The peer is used only through static calls, so its record is cleared here before
        // lastSentMessages is read in a test.
        SimulatedPeer.reset();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.registeredUser(app, backend, 5f);
        // Granted before any activity starts, so the chat's permission checks in these tests find
        // both permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Closes the chat in lifecycle order: pause, then stop, then destroy.
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void sendsATextAsSipMessageToSupportAndStoresItAsSent() throws Exception {
        SupportActivity chat = open();
        // SIP is registered after the chat is open, and the send below goes out through the
        // simulated peer.
        AppTestSupport.registerSip(app);
        View send = chat.findViewById(R.id.sendMesage);
        assertFalse("nothing typed, nothing to send", send.isEnabled());
        ((EditText) chat.findViewById(R.id.enterMessage)).setText("  My calls drop after a minute ");
        // The input has two leading spaces and one trailing space; the SIP body, the list and the
        // stored row all expect the trimmed text.
        send.performClick();

        List<SimulatedPeer.SentMessage> sent = SimulatedPeer.lastSentMessages();
        assertEquals(1, sent.size());
        // The actual address is passed as the failure message, so a mismatch shows where the
        // message went.
        assertTrue(sent.get(0).getTo(), sent.get(0).getTo().startsWith("<sip:10000000@sip.example"));
        assertEquals("My calls drop after a minute", sent.get(0).getBody());
        assertEquals("", ((EditText) chat.findViewById(R.id.enterMessage)).getText().toString());
        waitFor("the sent row shown", () -> listTexts(chat).contains("My calls drop after a minute"));
        // Exactly one row: type 1 for a sent text, with is_seen 0.
        assertEquals("[1:My calls drop after a minute:0]", rows().toString());
    }

    @Test
    public void sendsAPhotoFromTheCameraUploadsItAndShowsIt() throws Exception {
        SupportActivity chat = open();
        chat.findViewById(R.id.uploadImage).performClick();
        // The upload button starts the camera for a result instead of sending anything itself.
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes its photo where it was asked to
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the camera app: it writes a 1200x900 JPEG at quality 90 into the Uri the chat
        // passed as EXTRA_OUTPUT.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo(1200, 900).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data is null, so the chat has to read the photo from its own output Uri.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The upload runs asynchronously, so the test waits for the stored row before it reads the
        // backend's requests.
        waitFor("the image stored", () -> rows().size() == 1);
        Backend.Request upload = backend.requests("uploadChatImage").get(0);
        assertEquals(AppTestSupport.NUMBER, upload.get("tnumber"));
        // The auth key is expected to be "token-" followed by the number, the token the test
        // backend holds for the registered user.
        assertEquals("token-" + AppTestSupport.NUMBER, upload.get("authKey"));
        assertTrue(upload.files.get("file").length > 0);
        // For an image row the message column holds a file path, so index 1 of the split is that
        // path while the path contains no colon.
        String[] row = rows().get(0).split(":");
        assertEquals("3", row[0]);
        File kept = new File(row[1]);
        // The kept copy is named after the gmtTimestamp the upload sent, for example
        // 1700000000000.jpg.
        assertEquals(upload.get("gmtTimestamp") + ".jpg", kept.getName());
        assertTrue(kept.exists());
        waitFor("the image shown", () -> shownImages(chat) == 1);
    }

    @Test
    public void repliesByPushAndSipAreStoredOnceCountedAndNotifiedThenSeenOnTheScreen() throws Exception {
        // MainActivity is running but the chat is not open, so the replies arrive unseen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.registerSip(app);
        AppTestSupport.push(app, "type", "9", "support", "Hello, how can we help?", "timestamp", "1700000000000");
        // The SIP body is key=value lines: type, time t and text m; the text runs on past its line
        // break, and the stored row keeps the newline.
        SimulatedPeer.deliverInstantMessage("<sip:10000000@sip.example>", "text/plain",
                "type=6\nt=1700000060000\nm=Please restart\nthe app");
        // The same push with the same timestamp arrives a second time; the assertion below expects
        // only two rows, so the repeat is not stored again.
        AppTestSupport.push(app, "type", "9", "support", "Hello, how can we help?", "timestamp", "1700000000000");

        assertEquals("[2:Hello, how can we help?:0, 2:Please restart\nthe app:0]", rows().toString());
        assertEquals(2, SupportUtils.countUnseenSupportMessages(app));
        // Notification id 3; its text fills the format string with the count "2" and the word from
        // txt_messages.
        Notification notification = supportNotification();
        assertEquals(app.getString(R.string.support_chat_notification, "2", app.getString(R.string.txt_messages)),
                notification.extras.getString(Notification.EXTRA_TEXT));

        // the notification opens the support chat, which shows the replies as seen
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The notification's content intent goes to MainActivity as a new intent, and
        // startedSupport picks out the SupportActivity start it causes.
        screen = Robolectric.buildActivity(SupportActivity.class, startedSupport(main.get())).setup();
        waitFor("replies shown", () -> listTexts(screen.get()).contains("Please restart\nthe app"));
        // Opening the chat marks every reply seen and removes the notification.
        assertEquals(0, SupportUtils.countUnseenSupportMessages(app));
        assertNull(supportNotification());

        // while the chat is open a reply is seen at once and notifies nothing
        AppTestSupport.push(app, "type", "9", "support", "Did it help?", "timestamp", "1700000120000");
        // With the chat open, a pushed reply shows in the list at once and stays seen.
        waitFor("new reply shown", () -> listTexts(screen.get()).contains("Did it help?"));
        assertEquals(0, SupportUtils.countUnseenSupportMessages(app));
        assertNull(supportNotification());
    }

    @Test
    public void opensAnImageAndDeletesIt() throws Exception {
        // The image row is stored before the chat opens, so the first load shows it.
        File image = storeSentImage(1700000000000L);
        SupportActivity chat = open();
        waitFor("the image shown", () -> shownImages(chat) == 1);
        imageViews(list(chat)).get(0).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        // The viewer is built from the intent the click started, and a drawable in chatPic shows
        // the image was loaded.
        ActivityController<ImageViewActivity> view = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup();
        assertNotNull(((ImageView) view.get().findViewById(R.id.chatPic)).getDrawable());

        shadowOf(view.get()).clickMenuItem(R.id.action_delete_all);
        confirm();
        // A confirmed delete in the viewer finishes it and removes both the row and the file.
        assertTrue(view.get().isFinishing());
        assertTrue(rows().isEmpty());
        assertFalse(image.exists());
    }

    @Test
    public void selectedRowsAreDeletedAndClearAllEmptiesTheChat() throws Exception {
        // Four rows one second apart, oldest first: text "first" (type 1), the image (type 3),
        // "third" (type 2) and "fourth" (type 1).
        SupportUtils.saveMessage(app, new SupportMessage("10000000", "first", 1700000000000L, 1));
        File image = storeSentImage(1700000001000L);
        SupportUtils.saveMessage(app, new SupportMessage("10000000", "third", 1700000002000L, 2));
        SupportUtils.saveMessage(app, new SupportMessage("10000000", "fourth", 1700000003000L, 1));
        SupportActivity chat = open();
        waitFor("rows shown", () -> listTexts(chat).contains("fourth"));

        RecyclerView list = list(chat);
        // A long press on the first row starts selection; the plain click then adds the second
        // row, the image.
        assertTrue(list.getChildAt(0).performLongClick());
        list.getChildAt(1).performClick();
        shadowOf(chat).clickMenuItem(R.id.action_delete_all);
        confirm();
        waitFor("selected rows gone", () -> rows().size() == 2 && !listTexts(chat).contains("first"));
        assertFalse(image.exists());
        // After the delete, "first" and the image are gone, so the oldest row left is "third".
        assertEquals("third", rows().get(0).split(":")[1]);

        shadowOf(chat).clickMenuItem(R.id.action_clear_all);
        confirm();
        // Waits until both the table and the laid-out list are empty.
        waitFor("all rows gone", () -> rows().isEmpty() && list(chat).getChildCount() == 0);
    }

    // ---- rules and error paths

    @Test
    public void longTextGoesOutInChunksWithQuotesEscapedAndIsStoredWhole() throws Exception {
        SupportActivity chat = open();
        AppTestSupport.registerSip(app);
        // "It's" (4 chars) plus " roaming calls fail" (19 chars) repeated until at least 330:
        // 4+19*17=327 is short, so 18 repeats give 346 chars.
        StringBuilder text = new StringBuilder("It's");
        while (text.length() < 330) text.append(" roaming calls fail");
        ((EditText) chat.findViewById(R.id.enterMessage)).setText(text);
        chat.findViewById(R.id.sendMesage).performClick();

        StringBuilder joined = new StringBuilder();
        for (SimulatedPeer.SentMessage m : SimulatedPeer.lastSentMessages()) {
            // Each chunk body is at most 162 characters; the 346 chars plus one escape make 347,
            // which needs at least 3 chunks.
            assertTrue(m.getBody().length() <= 162);
            joined.append(m.getBody());
        }
        assertEquals(3, SimulatedPeer.lastSentMessages().size());
        // Joined chunks equal the text with each apostrophe preceded by a backslash, while the
        // stored row below keeps the text unescaped.
        assertEquals(text.toString().replace("'", "\\'"), joined.toString());
        assertEquals("[1:" + text + ":0]", rows().toString());

        // characters outside the basic plane (emoji) are refused by the input
        EditText input = chat.findViewById(R.id.enterMessage);
        // "ok " followed by a surrogate pair; the whole input is expected to be cleared, including
        // the "ok ".
        input.setText("ok \uD83D\uDE00");
        assertEquals("", input.getText().toString());
    }

    @Test
    public void offlineNothingIsSentAndARefusedUploadFromTheGalleryStoresNothing() throws Exception {
        SupportActivity chat = open();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the offline send.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) chat.findViewById(R.id.enterMessage)).setText("hello");
        chat.findViewById(R.id.sendMesage).performClick();
        // With no active network the send stops at a dialog, and nothing is sent or stored.
        assertEquals(app.getString(R.string.internet_not_available), AppTestSupport.dialogMessage());
        assertTrue(SimulatedPeer.lastSentMessages().isEmpty());
        assertTrue(rows().isEmpty());
        shadowOf(cm).setActiveNetworkInfo(online);

        // a photo picked in the gallery; the server refuses it (the stored token is no longer the subscriber's)
        backend.state.subscriber(AppTestSupport.NUMBER).token = "renewed";
        // Static, so it must be set before the provider is queried; the provider returns this
        // path.
        Gallery.picked = new File(app.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(Gallery.picked)) {
            photo(300, 200).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers Gallery under the "media" authority, so the content Uri handed back below
        // resolves to it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(chat).clickMenuItem(R.id.action_attach);
        chat.findViewById(R.id.attachFromGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Waits for both the single upload request and the server error dialog, because the answer
        // arrives asynchronously.
        waitFor("upload answered", () -> backend.requests("uploadChatImage").size() == 1
                && app.getString(R.string.server_error).equals(AppTestSupport.dialogMessage()));
        // A refused upload leaves no row.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void aCancelledPermissionRequestLeavesTheChatOpen() throws Exception {
        SupportActivity chat = open();
        // a request that is interrupted or cancelled delivers empty results
        chat.onRequestPermissionsResult(6, new String[0], new int[0]);
        chat.onRequestPermissionsResult(8, new String[0], new int[0]);
        assertFalse(chat.isFinishing());
    }

    // ---- helpers

    /** The gallery's side: the content Uri it hands back resolves to the picked file (MediaStore's _data column). */
    public static class Gallery extends ContentProvider {
        /**
         * Shared with the test through static state; query returns a row from it for every Uri.
         */
        static File picked;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection and Uri are ignored: a one-row cursor with only the DATA
            // column holds the picked file's path.
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            rows.addRow(new Object[]{picked.getPath()});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not used by these tests: insert returns no Uri, and delete and update
            // report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The support chat as its notification opens it: MainActivity with fragment 4 starts SupportActivity. */
    private SupportActivity open() {
        // The extra value 4 is the one a notification tap uses to reach the support chat.
        Intent tap = new Intent(app, MainActivity.class).putExtra("main_activity_fragment_to_display", 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        screen = Robolectric.buildActivity(SupportActivity.class, startedSupport(main)).setup();
        return screen.get();
    }

    /** The start of the support chat among what the activity started (the permission request comes too). */
    private static Intent startedSupport(Activity activity) {
        // Drains the activities MainActivity started and skips others, such as the permission
        // request, until one targets SupportActivity by class name.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && SupportActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        // Reaching here means the queue ran out without a SupportActivity start.
        throw new AssertionError("the support chat was not started");
    }

    /** An image row as a finished upload leaves it: the copy in the support folder and a type 3 row. */
    private File storeSentImage(long time) throws Exception {
        // mkdirs is needed because the support folder may not exist yet in a fresh test.
        File dir = new File(com.welnelin.app.Utility.AppUtils.getAppDirectory(app), app.getString(R.string.support));
        dir.mkdirs();
        // Named "<time>.jpg", the same naming the camera test expects for a kept upload.
        File image = new File(dir, time + ".jpg");
        try (OutputStream out = new FileOutputStream(image)) {
            photo(60, 40).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A type 3 row whose message is the file's path.
        SupportUtils.saveMessage(app, new SupportMessage("10000000", image.getPath(), time, 3));
        return image;
    }

    private static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single solid colour gives valid image content; only the size changes between tests.
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        return bitmap;
    }

    /** The chat table's rows as "type:message:is_seen", oldest first. */
    private List<String> rows() {
        List<String> found = new ArrayList<>();
        // A null projection returns all columns, and "time asc" puts the oldest row first;
        // try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(ChatTable.CONTENT_URI, null, null, null, "time asc")) {
            while (c.moveToNext()) {
                found.add(c.getInt(c.getColumnIndex("message_type")) + ":" + c.getString(c.getColumnIndex("message"))
                        + ":" + c.getInt(c.getColumnIndex("is_seen")));
            }
        }
        return found;
    }

    private Notification supportNotification() {
        // Support notifications use id 3; the shadow returns null when none is posted, which the
        // assertions rely on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
    }

    private void confirm() {
        // Idle first so the confirmation dialog is showing before it is looked up, then again so
        // the work posted by the Yes click runs.
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The message list, laid out as on a screen. */
    private static RecyclerView list(SupportActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // A RecyclerView creates child views only during layout, so it is measured and laid out at
        // 1080x4000 before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static List<String> listTexts(SupportActivity chat) {
        return texts(list(chat), new ArrayList<String>());
    }

    private static List<String> texts(View view, List<String> found) {
        // Only visible TextViews count, so hidden labels inside rows do not show up in the texts.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static int shownImages(SupportActivity chat) {
        int n = 0;
        for (ImageView v : imageViews(list(chat))) if (v.getDrawable() != null) n++;
        return n;
    }

    private static List<ImageView> imageViews(View view) {
        List<ImageView> found = new ArrayList<>();
        // Only ImageViews with id imageView count, so other icons in a row are left out; the
        // ViewGroup check runs on its own.
        if (view instanceof ImageView && view.getId() == R.id.imageView) found.add((ImageView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(imageViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
