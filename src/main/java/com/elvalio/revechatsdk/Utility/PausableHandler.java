/*
 * Handler that holds messages while paused and replays them in arrival order once flushPending is
 * called. Each message is handed to the subclass's processMessage along with the activity attached
 * at that moment, or null after clearActivity.
 */
package com.elvalio.revechatsdk.Utility;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import java.util.Vector;

public abstract class PausableHandler extends Handler {
    private boolean paused;
    final Vector<Message> pendingMessages = new Vector<Message>();

    public final void flushPending() {
        paused = false;
        while ((pendingMessages.size() > 0)) {

            Message message = pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            // Queued messages are re-sent through the looper instead of being processed inline. If
            // pause is called again before they arrive, they are queued again.
            sendMessage(message);


        }
    }

    FragmentActivity activity = null;

    public final void setActivity(FragmentActivity monitorAgentDashboard) {
        if (monitorAgentDashboard == null) {
            throw new NullPointerException();
        }
        this.activity = monitorAgentDashboard;
    }

    protected abstract void processMessage(FragmentActivity monitorAgentDashboard, Message message);

    public final void pause() {
        paused = true;
    }

    public final void clearActivity() {
        this.activity = null;
    }

    @Override
    public final void handleMessage(Message message) {
        if (paused) {

            // The looper recycles the original Message after handleMessage returns, so a copy is
            // stored instead.
            Message test = new Message();

            test.copyFrom(message);

            pendingMessages.add(test);

        } else {
            processMessage(activity, message);
        }
    }
}
