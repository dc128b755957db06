/*
 * Hosts the chat screen. One container swaps between a status fragment, a chat fragment and an
 * offline-message fragment, driven by numbered messages that reach handleMessage through the
 * static handler on the main thread. Fragments are never swapped directly: handleMessage and
 * requestMainFragment put a fragment_type and its arguments in a Bundle and send it to
 * fragmentSwitcher, which is paused in onPause and flushed in onResume. Connectivity broadcasts
 * and socket-closed messages lead to reconnect and retryConnection. Those show a persistent
 * snackbar and lock the message input until a socket-open message clears it. The chatEnded and
 * chatClosedManually flags tie the back button to closing the socket, so a deliberate close is not
 * retried.
 */
package com.elvalio.revechatsdk.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.Utility.PausableHandler;
import com.elvalio.revechatsdk.Utility.Utils;
import com.elvalio.revechatsdk.session.ChatManager;
import com.elvalio.revechatsdk.websocket.ConnectionManager;
import com.elvalio.revechatsdk.websocket.ConnectionState;
import com.elvalio.revechatsdk.g.ChatMessage;
import com.elvalio.revechatsdk.reportcrash.ReveChatCrashActivity;
import com.elvalio.revechatsdk.storage.ChatPreferences;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Handler.Callback so the static handler built in onCreate routes each message's what
 * code to handleMessage.
 */
public class ReveChatActivity extends AppCompatActivity implements Handler.Callback {
    private RelativeLayout parentLayout;
    private FrameLayout container;
    private Snackbar snackbar;
    /**
     * Assigned in onCreate and set to null in onDestroy, so code reading this field sees null once
     * the screen is destroyed.
     */
    public static Handler handler;
    /**
     * Holds the last network state the connectivity receiver saw; only a change from false to true
     * triggers reconnect.
     */
    public boolean online = true;
    private boolean finishOnClose = false;
    private boolean chatEnded = false;
    /**
     * Set by onBackPressed when it closes the connection itself, so the SOCKET_CLOSED case skips
     * retrying.
     */
    boolean chatClosedManually = false;
    /**
     * Set in onDestroy; reconnect returns early once it is true, which also covers a delayed Timer
     * retry firing after the screen is gone.
     */
    boolean destroyed = false;
    private Thread.UncaughtExceptionHandler hostCrashHandler;
    /**
     * Static flag that is true between onResume and onPause.
     */
    public static boolean resumed = false;
    /**
     * Counts retries since the last SOCKET_OPEN, which resets it to 0; the first retry runs at
     * once and each later one waits 10 seconds.
     */
    public int reconnectAttempts = 0;

    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private FragmentSwitcher fragmentSwitcher = new FragmentSwitcher();

    private static class FragmentSwitcher extends PausableHandler {
        @Override
        protected final void processMessage(FragmentActivity activity, Message msg) {
            Fragment fragment = null;
            Bundle bundle = msg.getData();
            // fragment_type picks the fragment: 1 is chat, 2 is offline message, 3 is status; any
            // other value leaves the current fragment in place.
            int fragmentType = bundle.getInt("fragment_type");

            switch (fragmentType) {
                case 1:
                    fragment = new ChatFragment();
                    break;

                case 2:
                    fragment = new OfflineMessageFragment();
                    // The routing key is removed so the offline fragment's arguments carry
                    // title_message without it.
                    bundle.remove("fragment_type");
                    DebugLog.logDebug("ReveChatActivity", "titleMessage:" + bundle.getString("title_message"));
                    fragment.setArguments(bundle);
                    break;

                case 3:
                    DebugLog.logDebug("ReveChatActivity", "FRAGMENT_START_FRAGMENT");
                    fragment = new StatusFragment();
                    // The status fragment gets the whole bundle, including fragment_message and,
                    // for queue updates, queue_no.
                    fragment.setArguments(bundle);
                    break;
            }

            if (fragment != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // replace drops whatever fragment is in the container, so only one of the three is
                // attached there at a time.
                transaction.replace(AppResources.IdRes.container, fragment);
                transaction.commit();
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug("ReveChatActivity", "onReceive");

            try {
                if (Utils.isNetworkAvailable(ReveChatActivity.this)) {
                    DebugLog.logDebug("ReveChatActivity", "online true");

                    // Reconnects only when the state goes from offline to online. Example:
                    // broadcasts of online, offline, online call reconnect once, on the third.
                    if (!online) {
                        reconnect();
                    }
                    online = true;
                } else {
                    DebugLog.logDebug("ReveChatActivity", "online false");
                    online = false;
                    Fragment fragment = getCurrentFragment();
                    DebugLog.logDebug("ReveChatActivity", "fragment:" + fragment);

                    // A visible status fragment shows its own message 2 instead of the snackbar;
                    // if the container has no fragment yet, nothing is shown.
                    if (fragment instanceof StatusFragment) {
                        DebugLog.logDebug("ReveChatActivity", "main fragment visible");
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_message", 2);
                        ((StatusFragment) fragment).applyArguments(bundle);
                    } else if (fragment != null) {
                        DebugLog.logDebug("ReveChatActivity", "main fragment not visible");
                        showSnackBar(getString(AppResources.StringRes.revechatsdk_no_internet));
                    }
                }
            } catch (Exception ex) {
                // A failure while handling a broadcast is only logged and does not leave this
                // method.
                DebugLog.logError("ReveChatActivity", ex.getMessage());
            }

        }
    }

    /**
     * Opens the screen on the status fragment with fragment_message 1 when the network is up and 2
     * when it is not; 2 is the same value the connectivity receiver sends on loss.
     */
    private void requestMainFragment() {
        Bundle bundle = new Bundle();
        int messageType;
        bundle.putInt("fragment_type", 3);
        if (Utils.isNetworkAvailable(this)) {
            messageType = 1;
        } else {
            messageType = 2;
        }
        bundle.putInt("fragment_message", messageType);
        Message message = new Message();
        message.setData(bundle);
        fragmentSwitcher.sendMessage(message);
    }

    private void retryConnection() {
        if (!Utils.isNetworkAvailable(this)) {
            DebugLog.logDebug("ReveChatActivity", "Internet not available");
            // With no network nothing is counted; the connectivity receiver calls reconnect when
            // the network returns.
            return;
        }

        // Example: the first SOCKET_CLOSED after an open raises the count to 1 and reconnects
        // immediately; a second close before any SOCKET_OPEN raises it to 2 and waits 10 seconds.
        reconnectAttempts++;
        if (reconnectAttempts == 1) {
            reconnect();
        } else {
            DebugLog.logDebug("ReveChatActivity", "Will Reconnect after 10 second");
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer is used once, so it is cancelled to end its thread. The reconnect
                    // is posted back to the UI thread because it touches fragments and the
                    // snackbar.
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reconnect();
                        }
                    });
                }
            }, 10000); // Reconnect after every 10 seconds if failed
        }
    }

    /**
     * Acts only when the screen is alive, the network is up and the connection manager reports
     * DISCONNECTED, so a connection that is opening or open is left alone.
     */
    private void reconnect() {
        if (destroyed) {
            return;
        }

        if (!Utils.isNetworkAvailable(this)) {
            return;
        }

        if (ConnectionManager.INSTANCE.getState() != ConnectionState.DISCONNECTED) {
            return;
        }

        DebugLog.logDebug("ReveChatActivity", "Reconnecting");
        Fragment fragment = getCurrentFragment();
        // With the status fragment showing, only its message is switched to 1; ChatApi.connect is
        // called in the other branch, along with the reconnecting snackbar.
        if (fragment instanceof StatusFragment) {
            Bundle arguments = new Bundle();
            arguments.putInt("fragment_message", 1);
            ((StatusFragment) fragment).applyArguments(arguments);
        } else {
            showSnackBar(getString(AppResources.StringRes.revechatsdk_reconnecting));
            ChatApi.connect(this);
        }
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(AppResources.IdRes.container);
    }

    /**
     * Reuses one indefinite snackbar and only changes its text, so it stays up until the
     * SOCKET_OPEN case dismisses it.
     */
    public void showSnackBar(String message) {
        DebugLog.logDebug("ReveChatActivity", "displaySnackBar");
        int duration = Snackbar.LENGTH_INDEFINITE;
        if (snackbar == null) {
            snackbar = Snackbar.make(parentLayout, message, duration);
        } else {
            snackbar.setText(message);
        }

        //disable input
        Fragment fragment = getCurrentFragment();
        // While the snackbar is up the chat input stops taking focus; the SOCKET_OPEN case
        // restores it.
        if (fragment instanceof ChatFragment) {
            ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.container);
            chatFragment.messageInput.setFocusable(false);
        }

        snackbar.show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        DebugLog.logDebug("ReveChatActivity", "handleMessage:");
        int fragmentType;

        // Each case matches a what code, named by its log tag. Handled codes return true, and any
        // other code falls through to false.
        switch (msg.what) {
            case 1:
                DebugLog.logDebug("ReveChatActivity", "PRECHAT_FORM");
                // The visitor id is stored only when none is saved yet, so an id saved earlier is
                // kept.
                if (ChatPreferences.getVisitorId(this) == null) {
                    ChatPreferences.setVisitorId(this, ChatNotifier.getChatInstance().getVisitorId());
                }

                Fragment fragment = getCurrentFragment();
                // A chat request is sent unless the offline-message form is showing.
                if (!(fragment instanceof OfflineMessageFragment)) {
                    ChatApi.proceedToRequest();
                }
                return true;

            case 2:
                DebugLog.logDebug("ReveChatActivity", "CHAT_INITIATE_INTERFACE");
                Bundle bundle = new Bundle();
                Message message = new Message();
                // Codes 2 and 3 both switch to the chat fragment.
                fragmentType = 1;
                bundle.putInt("fragment_type", fragmentType);
                message.setData(bundle);
                fragmentSwitcher.sendMessage(message);
                return true;

            case 3:
                DebugLog.logDebug("ReveChatActivity", "CHATTING_INTERFACE");
                bundle = new Bundle();
                message = new Message();
                fragmentType = 1;
                bundle.putInt("fragment_type", fragmentType);
                message.setData(bundle);
                fragmentSwitcher.sendMessage(message);
                return true;

            case 4:
                DebugLog.logDebug("ReveChatActivity", "FEEDBACK_FORM");
                if (finishOnClose) {
                    finish();
                    DebugLog.logDebug("ReveChatActivity", "Closing socket");
                    ChatApi.closeConnection();
                } else { // When agent closes the chat
                    DebugLog.logDebug("ReveChatActivity", "CHAT CLOSED BY AGENT ");
                    // Marks the chat as ended so pressing back closes the socket. A system line of
                    // type 4 notes that the agent left, and the chat fragment offers to start
                    // again.
                    chatEnded = true;
                    MessageInfo messageInfo = new MessageInfo(getString(AppResources.StringRes.revechatsdk_agent_left_chat),
                            System.currentTimeMillis(), 4);

                    ChatUtils.insertMessage(this, messageInfo);
                    invalidateOptionsMenu();

                    fragment = getCurrentFragment();
                    if (fragment != null && fragment instanceof ChatFragment) {
                        ((ChatFragment) fragment).showStartChat();
                    }
                }
                // Set on both branches, so ChatFragment sees autoScroll true after either outcome.
                ChatFragment.autoScroll = true;
                return true;

            case 5:
                DebugLog.logDebug("ReveChatActivity", "QUEUE_INTERFACE");

                // The retry count serves as the queue position. A positive value keeps the visitor
                // on the status fragment with message 3 and queue_no; zero or less shows the
                // offline window with the decline title.
                int queueNo = ChatManager.INSTANCE.getRetryCount();
                if (queueNo > 0) {
                    bundle = new Bundle();
                    bundle.putInt("fragment_type", 3);
                    bundle.putInt("fragment_message", 3);
                    bundle.putInt("queue_no", queueNo);
                    message = new Message();
                    message.setData(bundle);
                    fragmentSwitcher.sendMessage(message);
                } else { //Agent decline our request
                    bundle = new Bundle();
                    bundle.putInt("fragment_type", 2);
                    bundle.putString("title_message", getString(AppResources.StringRes.revechatsdk_header_offline_window_decline));
                    message = new Message();
                    message.setData(bundle);
                    fragmentSwitcher.sendMessage(message);
                    chatEnded = true;
                }
                return true;

            case 7:
                DebugLog.logDebug("ReveChatActivity", "VISITOR_MESSAGE");
                // For this code msg.obj must hold a ChatMessage; it is converted with
                // createAgentMessage and stored.
                ChatMessage chatMessage = (ChatMessage) msg.obj;
                ChatUtils.insertMessage(this, ChatUtils.createAgentMessage(chatMessage));
                ChatFragment.autoScroll = true;
                invalidateOptionsMenu();
                return true;

            case 8:
                DebugLog.logDebug("ReveChatActivity", "AGENT_MESSAGE");
                invalidateOptionsMenu();
                ChatUtils.playReceiveSound(this);
                return true;

            case 6:
                DebugLog.logDebug("ReveChatActivity", "CHAT_REQUEST_DECLINED");

                bundle = new Bundle();
                // Shows the same offline window as a zero queue position in case 5, with the
                // decline title.
                bundle.putInt("fragment_type", 2);
                bundle.putString("title_message", getString(AppResources.StringRes.revechatsdk_header_offline_window_decline));
                message = new Message();
                message.setData(bundle);
                fragmentSwitcher.sendMessage(message);

                chatEnded = true;
                return true;

            case 9:
                DebugLog.logDebug("ReveChatActivity", "OFFLINE_INTERFACE");
                bundle = new Bundle();
                bundle.putInt("fragment_type", 2);
                // Uses the plain offline title rather than the decline title, and still marks the
                // chat as ended.
                bundle.putString("title_message", getString(AppResources.StringRes.revechatsdk_header_offline_window));
                message = new Message();
                message.setData(bundle);
                fragmentSwitcher.sendMessage(message);

                chatEnded = true;
                return true;

            case 10:
                DebugLog.logDebug("ReveChatActivity", "SHOW_AGENT_TYPING");
                // Typing state is shown as the toolbar subtitle; code 11 clears it with an empty
                // string.
                getSupportActionBar().setSubtitle(getString(AppResources.StringRes.revechatsdk_agent_typing));
                return true;

            case 11:
                DebugLog.logDebug("ReveChatActivity", "HIDE_AGENT_TYPING");
                getSupportActionBar().setSubtitle("");
                return true;

            case 12:
                DebugLog.logDebug("ReveChatActivity", "CHAT_TRANSFERRED");
                return true;

            case 13:
                DebugLog.logDebug("ReveChatActivity", "SOCKET_CLOSED");
                DebugLog.logDebug("ReveChatActivity", "isChatClosedManually:" + chatClosedManually);
                // A close that followed the back button is left alone. Any other close shows the
                // problem on the status fragment or the snackbar, then goes through
                // retryConnection.
                if (!chatClosedManually) {
                    fragment = getCurrentFragment();
                    if (fragment instanceof StatusFragment) {
                        bundle = new Bundle();
                        bundle.putInt("fragment_message", 4);
                        ((StatusFragment) fragment).applyArguments(bundle);
                    } else {
                        showSnackBar(getString(AppResources.StringRes.revechatsdk_connection_problem));
                    }
                    retryConnection();
                }
                return true;

            case 14:
                DebugLog.logDebug("ReveChatActivity", "CHAT_REQUEST_ACCEPTED");

                MessageInfo messageInfo = new MessageInfo(getString(AppResources.StringRes.revechatsdk_agent_join_chat),
                        System.currentTimeMillis(), 4);

                ChatFragment.autoScroll = true;
                ChatUtils.insertMessage(this, messageInfo);
                ChatFragment.autoScroll = true;
                return true;

            case 15:
                DebugLog.logDebug("ReveChatActivity", "SOCKET_OPEN");
                // A successful open resets the retry count, so the next failure reconnects at once
                // again.
                reconnectAttempts = 0;

                // Input is re-enabled only when a snackbar has been created, because showSnackBar
                // is the only place that disables it.
                if (snackbar != null) {
                    snackbar.dismiss();
                    Fragment currentFragment = getCurrentFragment();
                    if (currentFragment instanceof ChatFragment) {
                        //enable input
                        ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.container);
                        chatFragment.messageInput.setFocusable(true);
                    }
                }
                return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebug("ReveChatActivity", "OnActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The back press is handled first. Then, if the chat already ended, the socket is closed
        // and flagged as manual so case 13 does not retry.
        super.onBackPressed();
        DebugLog.logDebug("ReveChatActivity", "onBackPressed");
        if (chatEnded) {
            chatClosedManually = true;
            ChatApi.closeConnection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logDebug("ReveChatActivity", "onCreate");

        // While the chat is open, an uncaught exception opens the SDK's crash report screen (it reads
        // the Throwable from the "exception" extra) and ends the process; onDestroy gives the host's
        // handler back.
        hostCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Context appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                exception.printStackTrace();
                Intent intent = new Intent(appContext, ReveChatCrashActivity.class);
                intent.putExtra("exception", exception);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appContext.startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        setContentView(AppResources.LayoutRes.revechatsdk_activity_chat);

        parentLayout = (RelativeLayout) findViewById(AppResources.IdRes.parentLayout);

        container = (FrameLayout) findViewById(AppResources.IdRes.container);
        container.setVisibility(View.VISIBLE);

        DebugLog.logDebug("ReveChatActivity", "Application_id:com.elvalio.revechatsdk");

        Toolbar myToolbar = (Toolbar) findViewById(AppResources.IdRes.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(getString(AppResources.StringRes.revechatsdk_title_chat_window));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar up arrow behaves like the back button, including its socket close.
                onBackPressed();
            }
        });

        // The handler is created before the first fragment is requested. With a saved state the
        // fragment manager restores the previous fragment, so none is requested.
        handler = new Handler(this);
        if (savedInstanceState == null) {
            requestMainFragment();
        }
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, one of each per activity instance.
        registerReceiver(connectivityReceiver, intentFilter);

        // fragmentSwitcher receives this activity, which it passes to processMessage; onDestroy
        // clears it again.
        fragmentSwitcher.setActivity(this);

        online = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug("ReveChatActivity", "onDestroy");
        Thread.setDefaultUncaughtExceptionHandler(hostCrashHandler);
        // destroyed is set before the receiver, handler and switcher are released, so a Timer
        // retry still pending returns early from reconnect.
        destroyed = true;
        unregisterReceiver(connectivityReceiver);
        handler = null;
        fragmentSwitcher.clearActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with flushPending in onResume; resumed records the same foreground window as a
        // static flag.
        fragmentSwitcher.pause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        fragmentSwitcher.flushPending();
        resumed = true;
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Showing the chat clears every notification this app has posted, including chat alerts.
        notificationManager.cancelAll();
    }

}
