/*
 * Drives the chat SDK under Robolectric the way a user meets it. Each test calls openChat, which
 * plays the host's part on a push, posts the SDK notification and starts ReveChatActivity from
 * that notification's saved intent. ChatServer on loopback records the frames the SDK sends, read
 * through last and frames, and pushes agent actions such as accept, transfer and shareImage back.
 * setUp starts a fresh server and grants storage and camera, and tearDown closes the screen, drops
 * the connection and waits for the shared ConnectionManager to report DISCONNECTED. until polls
 * the main looper so network replies reach the UI.
 */
package com.elvalio.revechatsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.filepicker.FileChooser;
import com.elvalio.revechatsdk.i.ChatSession;
import com.elvalio.revechatsdk.reportcrash.ReveChatCrashActivity;
import com.elvalio.revechatsdk.storage.ChatTable;
import com.elvalio.revechatsdk.ui.ChatFragment;
import com.elvalio.revechatsdk.ui.ImageViewFragment;
import com.elvalio.revechatsdk.ui.OfflineMessageFragment;
import com.elvalio.revechatsdk.ui.ReveChatActivity;
import com.elvalio.revechatsdk.ui.StatusFragment;
import com.elvalio.revechatsdk.websocket.ConnectionManager;
import com.elvalio.revechatsdk.websocket.ConnectionState;
import com.welnelin.app.AppConfig;
import com.welnelin.stubs.ChatServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The chat SDK's jobs, driven as a user meets them: a "revesdk" push posts the SDK's notification, its
 * intent opens the chat screen, which talks to the chat server stand-in (stubs/server ChatServer) on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK needs nothing of the host's Application
public class ChatJobsTest {

    /**
     * Started fresh for each test; tests read what the SDK sent through last and frames, and set
     * agentAvailable before openChat to change how it answers.
     */
    private ChatServer server;
    private Application app;
    /**
     * The chat screen currently open, or null; openChat replaces it and closeChatScreen tears it
     * down, and current, listTexts, attach and the menu clicks all read through it, so they need
     * openChat first.
     */
    private ActivityController<ReveChatActivity> chat;

    @Before
    public void setUp() throws Exception {
        server = ChatServer.start();
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen opens, since the tests write and read files under external
        // storage and use the attach entries.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // as on a device, the SDK's provider exists before any screen asks for its URI
        app.getContentResolver().acquireContentProviderClient("com.elvalio.revechatsdk.contentprovider.com.welnelin.app").close();
    }

    @After
    public void tearDown() throws Exception {
        closeChatScreen();
        server.dropConnection();
        // Waits up to 100 x 50 ms = 5 s; ConnectionManager.INSTANCE is shared across tests, so a
        // socket still open here would carry into the next test.
        for (int i = 0; i < 100 && ConnectionManager.INSTANCE.getState() != ConnectionState.DISCONNECTED; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void connectsLogsInAndTheAgentDeclinesQueuesAndAccepts() throws Exception {
        ReveChatActivity screen = openChat();
        // server.last returns null until a frame of that kind has arrived, and until fails the
        // test if that takes more than about 10 s.
        until("login", () -> server.last(16) != null);
        JSONObject login = server.last(16);
        // The three values come from openChat: the client id from updateChatState, the user name
        // from the ChatSession builder, and the device id from setCurrentChatId.
        assertEquals(AppConfig.clientId, login.optString("account"));
        assertEquals("Ann Lee", login.optString("name"));
        assertEquals("gcm-reg-1", login.optString("device-id"));

        // an agent is available: the chat request goes out by itself and the chat screen opens
        until("chat request", () -> server.last(22) != null);
        assertEquals("initiate", server.last(22).optJSONObject("stanza").optString("chatSession"));
        assertEquals("ann@mail.example", server.last(19).optString("email"));
        until("chat screen", () -> current() instanceof ChatFragment);

        // After the decline the screen must switch to the offline form with the decline header,
        // not the plain offline header.
        server.decline();
        until("declined form", () -> current() instanceof OfflineMessageFragment);
        assertTrue(texts(current().getView()).contains(app.getString(R.string.revechatsdk_header_offline_window_decline)));

        // back leaves the chat; the next push opens it again, the request waits in the queue, then is taken
        screen.onBackPressed();
        until("socket closed", () -> ConnectionManager.INSTANCE.getState() == ConnectionState.DISCONNECTED);
        openChat();
        // Two request frames in all: the one from before the back press and the one from the
        // reopened screen.
        until("second request", () -> server.frames(22).size() == 2 && current() instanceof ChatFragment);
        server.queue(2);
        // The queue position 2 must appear through the revechatsdk_status_queue format string with
        // 2 as its argument.
        until("queue screen", () -> current() instanceof StatusFragment
                && texts(current().getView()).contains(app.getString(R.string.revechatsdk_status_queue, 2)));
        server.accept("agent-1", "Alice");
        until("agent joined", () -> current() instanceof ChatFragment
                && listTexts().contains(app.getString(R.string.revechatsdk_agent_join_chat)));
    }

    @Test
    public void sendsAndReceivesTextWithTypingShownBothWays() throws Exception {
        ChatFragment screen = openChatWithAgent();
        EditText input = screen.getView().findViewById(R.id.enterMessage);
        input.setText("Hello, my calls drop");
        // Setting the text alone must send a typing frame with status "true"; the "false" one is
        // checked only after the send.
        until("typing sent", () -> "true".equals(server.last(118).optString("status")));
        screen.getView().findViewById(R.id.sendMessage).performClick();
        until("text sent", () -> server.last(18) != null && listTexts().contains("Hello, my calls drop"));
        // The text is addressed to agent-1, the agent that openChatWithAgent had accept the chat.
        assertEquals("agent-1", server.last(18).optString("to"));
        until("typing stopped", () -> "false".equals(server.last(118).optString("status")));

        server.typing(true);
        // Agent typing shows as the action bar subtitle; later String.valueOf must give "", so the
        // subtitle has to be an empty text, since a null subtitle would read "null".
        until("agent typing shown", () -> app.getString(R.string.revechatsdk_agent_typing)
                .equals(String.valueOf(chat.get().getSupportActionBar().getSubtitle())));
        server.say("Which network are you on?");
        server.typing(false);
        until("reply in the list", () -> listTexts().contains("Which network are you on?")
                && "".equals(String.valueOf(chat.get().getSupportActionBar().getSubtitle())));
    }

    @Test
    public void followsATransferResumesAfterReconnectingAndEndsWhenTheAgentLeaves() throws Exception {
        openChatWithAgent();
        server.transfer("agent-2", "Bob");
        say("Are you there?");
        // The transfer is sent before the text, so the text must already name agent-2.
        until("text to the new agent", () -> server.last(18) != null && "agent-2".equals(server.last(18).optString("to")));

        // the connection breaks; while the app is away agent-2 hands over to agent-3, which the resumed session names
        server.dropConnection();
        // Waits up to 200 x 50 ms = 10 s, so the second transfer happens while the SDK has no
        // socket open.
        for (int i = 0; i < 200 && ConnectionManager.INSTANCE.getState() != ConnectionState.DISCONNECTED; i++) {
            Thread.sleep(50);
        }
        server.transfer("agent-3", "Cleo");
        // A second login frame while the server holds a live connection shows the SDK reconnected
        // without any test action.
        until("logged in again", () -> server.frames(16).size() == 2 && server.connected());
        say("Still there?");
        // Two text frames in total over both connections; the second must name agent-3, which the
        // client can learn only from the resumed session.
        until("text to the agent of the resumed session", () -> server.frames(18).size() == 2
                && "agent-3".equals(server.last(18).optString("to")));

        server.endChat();
        // Besides the notice, the start-chat layout must be visible again once the agent has left.
        until("agent left", () -> listTexts().contains(app.getString(R.string.revechatsdk_agent_left_chat))
                && current().getView().findViewById(R.id.startChatLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sendsADocumentAndAnImageAndOpensReceivedOnes() throws Exception {
        openChatWithAgent();
        byte[] pdf = "%PDF-1.4 terms of service".getBytes("UTF-8");
        File terms = write("Download/terms.pdf", pdf);
        File photo = write("DCIM/photo.png", PNG);

        attach(R.id.attachDocument, terms);
        until("document uploaded and sent", () -> server.last(117) != null);
        JSONObject body = server.last(117).optJSONObject("body");
        // server.files maps the uploaded name, which the sent body carries as "image", to the
        // bytes received, so equality shows the whole document arrived.
        assertArrayEquals(pdf, server.files.get(body.optString("image")));
        // A copy is also kept in the SDK's document folder under the name the body carries.
        assertTrue(new File(sdkDir(R.string.revechatsdk_doc), body.optString("name")).exists());

        attach(R.id.attachFromGallery, photo);
        until("image uploaded and sent", () -> server.frames(117).size() == 2);
        body = server.last(117).optJSONObject("body");
        assertTrue(server.files.containsKey(body.optString("image")));
        assertTrue(new File(sdkDir(R.string.revechatsdk_images), body.optString("name")).exists());

        // the agent shares an image: its thumbnail shows, a tap downloads it, the next tap opens it
        server.shareImage("router.png", PNG);
        // The download layout showing on the last row means the shared image arrived but is not
        // downloaded; after the first tap it hides and the file holds PNG.length bytes.
        until("thumbnail", () -> lastRowShows(R.id.downloadLayout));
        lastRow().findViewById(R.id.imageView).performClick();
        File image = new File(sdkDir(R.string.revechatsdk_images_receive), "router.png");
        until("image downloaded", () -> image.length() == PNG.length && !lastRowShows(R.id.downloadLayout));
        lastRow().findViewById(R.id.imageView).performClick();
        until("image viewer", () -> current() instanceof ImageViewFragment);
        // Back from the image viewer returns to the ChatFragment, which the next until requires.
        chat.get().onBackPressed();

        server.shareDocument("manual.pdf", pdf);
        until("document row", () -> current() instanceof ChatFragment && lastRowShows(R.id.downloadLayout));
        lastRow().findViewById(R.id.imageView).performClick();
        File document = new File(sdkDir(R.string.revechatsdk_doc_receive), "manual.pdf");
        until("document downloaded", () -> document.length() == pdf.length && !lastRowShows(R.id.downloadLayout));
        lastRow().findViewById(R.id.imageView).performClick();
        // The second tap on a downloaded document hands it to another activity through ACTION_VIEW
        // with the PDF type.
        Intent view = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void leavesAnOfflineMessageWhenNoAgentIsOnline() throws Exception {
        // Set before openChat so that the connection is answered with no agent available.
        server.agentAvailable = false;
        openChat();
        until("offline form", () -> current() instanceof OfflineMessageFragment);
        View form = current().getView();
        assertTrue(texts(form).contains(app.getString(R.string.revechatsdk_header_offline_window)));
        ((EditText) form.findViewById(R.id.offlineName)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.offlineEmail)).setText("ann@mail.example");
        ((EditText) form.findViewById(R.id.offlinePhone)).setText("4917612345678");
        ((EditText) form.findViewById(R.id.offlineSubject)).setText("Roaming");
        ((EditText) form.findViewById(R.id.offlineMessage)).setText("Please call me back");
        form.findViewById(R.id.offlineSend).performClick();
        until("offline message", () -> server.last(101) != null);
        JSONObject message = server.last(101);
        // The five fields are joined into one string so that a failure shows them all at once.
        assertEquals("Ann Lee|ann@mail.example|4917612345678|Roaming|Please call me back", message.optString("name") + "|"
                + message.optString("email") + "|" + message.optString("phone") + "|" + message.optString("sub") + "|"
                + message.optString("body"));
        assertEquals(app.getString(R.string.revechatsdk_offline_sent), ShadowToast.getTextOfLatestToast());
        // Sending ends the session: the activity finishes and the server sees the connection
        // close.
        until("chat left", () -> chat.get().isFinishing() && !server.connected());
    }

    @Test
    public void clearsTheHistoryEndsTheChatPicksADocumentAndReportsACrash() throws Exception {
        openChatWithAgent();
        say("Thanks");
        until("text in the list", () -> listTexts().contains("Thanks"));
        shadowOf(chat.get()).clickMenuItem(R.id.action_clear_all);
        confirm();
        until("history cleared", () -> listTexts().isEmpty());

        shadowOf(chat.get()).clickMenuItem(R.id.action_close);
        confirm();
        until("chat ended", () -> server.last(22) != null
                && "terminate".equals(server.last(22).optJSONObject("stanza").optString("chatSession")));
        assertTrue(chat.get().isFinishing());
        // The history was cleared just before, so the oldest stored row, index 0, is the notice
        // that the user left.
        assertEquals(app.getString(R.string.revechatsdk_you_left_chat), storedTexts().get(0));

        // the document chooser lists the documents on the storage and hands back the one chosen
        File doc = write("Documents/contract.doc", new byte[10]);
        // The chooser is built on its own, outside the chat screen.
        ActivityController<FileChooser> chooser = Robolectric.buildActivity(FileChooser.class).setup();
        ListView docs = chooser.get().findViewById(R.id.docListView);
        // A count of 1 holds only if contract.doc is the single document the chooser finds on
        // storage in this test.
        until("document listed", () -> docs.getAdapter().getCount() == 1);
        docs.performItemClick(null, 0, 0);
        // The chosen file comes back as a path in the "GetPath" extra of the result intent.
        assertEquals(doc.getPath(), shadowOf(chooser.get()).getResultIntent().getStringExtra("GetPath"));
        chooser.pause().stop().destroy();

        // the crash report screen writes the stack trace and offers to mail it
        Intent crashed = new Intent(app, ReveChatCrashActivity.class).putExtra("exception", new IllegalStateException("boom"));
        ActivityController<ReveChatCrashActivity> crash = Robolectric.buildActivity(ReveChatCrashActivity.class, crashed).setup();
        // Called directly with a null View, as a click handler would be called.
        crash.get().sendMail(null);
        // The mail intent is wrapped in a chooser, so it is read from EXTRA_INTENT of the started
        // intent.
        Intent mail = shadowOf(crash.get()).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("crash-report@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attached stream is a file URI whose contents must include the exception message.
        assertTrue(new String(Files.readAllBytes(new File(Uri.parse(mail.getParcelableExtra(Intent.EXTRA_STREAM)
                .toString()).getPath()).toPath()), "UTF-8").contains("boom"));
        crash.pause().stop().destroy();
    }

    // ---- helpers ----

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** Opens the attach menu, taps an entry and picks the file in the picker that opens. */
    private void attach(int entry, File file) {
        // Opens the attach menu, whose entries live in the current fragment's view, as the next
        // line needs.
        shadowOf(chat.get()).clickMenuItem(R.id.action_attach);
        current().getView().findViewById(entry).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat.get()).getNextStartedActivityForResult();
        // The launched picker is answered with RESULT_OK and a file URI, so no picker UI ever
        // runs.
        shadowOf(chat.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void confirm() {
        // Runs pending main-thread work first, so the confirmation dialog is shown before
        // getLatestDialog is read.
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
    }

    private static File write(String path, byte[] data) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates nested folders such as Download or DCIM/ before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** A folder of the SDK under <external storage>/<app name>/. */
    private File sdkDir(int name) {
        // Resolves to <external storage>/<app_name>/<folder name>, both names read from string
        // resources.
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/" + app.getString(name));
    }

    /** The newest row of the message list. */
    private View lastRow() {
        // Called for its measure and layout pass, since RecyclerView returns no view holder for a
        // position that has not been laid out.
        listTexts();
        RecyclerView list = current().getView().findViewById(R.id.recyclerView);
        // The last adapter position is count - 1, so an empty list gives -1 and no row.
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
    }

    private boolean lastRowShows(int id) {
        View view = lastRow().findViewById(id);
        // A row without that view counts as not showing it.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The texts stored in the SDK's chat table, oldest first. */
    private List<String> storedTexts() {
        List<String> found = new ArrayList<>();
        // Sorted by time ascending so index 0 is the oldest; the try block closes the cursor.
        try (Cursor rows = app.getContentResolver().query(ChatTable.getChatUri(app), null, null, null, "time asc")) {
            while (rows.moveToNext()) found.add(rows.getString(rows.getColumnIndex(ChatTable.KEY_MESSAGE)));
        }
        return found;
    }

    /** Opens the chat and lets agent-1 (Alice) take it. */
    private ChatFragment openChatWithAgent() throws InterruptedException {
        openChat();
        // Waits for the chat request before accepting, so accept answers a request the server has
        // received.
        until("chat request", () -> server.last(22) != null);
        server.accept("agent-1", "Alice");
        until("agent joined", () -> current() instanceof ChatFragment
                && listTexts().contains(app.getString(R.string.revechatsdk_agent_join_chat)));
        return (ChatFragment) current();
    }

    /** Types a text and presses send. */
    private void say(String text) {
        View view = current().getView();
        ((EditText) view.findViewById(R.id.enterMessage)).setText(text);
        view.findViewById(R.id.sendMessage).performClick();
    }


    /** The host's part on a "revesdk" push (GcmIntentService), then the tap on the SDK's notification. */
    private ReveChatActivity openChat() {
        // Closes any open screen first, so a test can call openChat a second time.
        closeChatScreen();
        // These calls set the client id, the session whose name and user id the login carries, and
        // the id sent as device-id.
        ChatNotifier.updateChatState(AppConfig.clientId);
        ChatNotifier.setChatInstance(new ChatSession.ChatSessionBuilder().withSessionId("ann@mail.example")
                .withUserName("Ann Lee").withUserId("4917612345678").build());
        ChatNotifier.setCurrentChatId("gcm-reg-1");
        Bundle push = new Bundle();
        push.putString("source", "revesdk");
        push.putString("message", "We are here to help");
        push.putString("name", "Support");
        ChatNotifier.showNotificationFromBundle(app, push);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        chat = Robolectric.buildActivity(ReveChatActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        return chat.get();
    }

    private void closeChatScreen() {
        if (chat != null) {
            chat.pause().stop().destroy();
            chat = null;
        }
    }

    private Fragment current() {
        // The visible screen is whichever fragment sits in R.id.container.
        return chat.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The texts of the message list, laid out as on a screen. */
    private List<String> listTexts() {
        // Returns an empty list while no fragment or view exists, so conditions polled during
        // screen changes do not throw.
        if (current() == null || current().getView() == null) return new ArrayList<>();
        RecyclerView list = current().getView().findViewById(R.id.recyclerView);
        // An exact 1080 x 4000 px measure and layout make the RecyclerView bind the rows that fit
        // in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return texts(list);
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view == null) return found;
        // Visibility is checked only on the TextView itself, so a visible TextView inside a hidden
        // group still counts; EditText is a TextView, so input fields are collected too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** Lets the main thread run while the network does its part, until the condition holds (10 s at most). */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of idle then 50 ms sleep, about 10 s; the idle lets main-thread work
        // posted from network threads run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle and check, so a condition met during the final sleep still passes and a
        // failure names what was awaited.
        shadowOf(getMainLooper()).idle();
        assertTrue("waited for " + what, condition.getAsBoolean());
    }
}
