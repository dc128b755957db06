package com.welnelin.app.Utility;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import java.util.Vector;

/**
 * Handler that extends the Android dispatch to allow queuing of messages.
 */

public abstract class QueuedHandler extends Handler {

    /**
     * The attached activity handed to {@link #deliverMessage}.
     */
    FragmentActivity activity = null;

    /**
     * true if the message queue is held.
     */
    private boolean queueing;

    /**
     * Pending messages queue.
     */
    final Vector<Message> pendingMessages = new Vector<>();

    /**
     * Queues the message while the queue is held, otherwise delivers it to the attached activity.
     *
     * @param message the message as received from the handler
     * @see Handler#dispatchMessage
     */
    @Override
    public final void handleMessage(Message message) {
        if (queueing) {
            // Message objects cannot be reused, so we need to clone the message
            // before we enqueue the message.
            Message clone = new Message();
            clone.copyFrom(message);
            // Copies keep their arrival order; releaseQueue drains them from index 0.
            pendingMessages.add(clone);
        } else {
            // If no activity is attached and the queue is not held, deliverMessage receives null.
            deliverMessage(activity, message);
        }
    }

    /**
     * Dispatches a message received from Handler after deciding whether to queue or not.
     * <p/>
     * This method has the same contract as {@link #handleMessage} except that it is given a
     * reference to the attached activity to make things a bit easier.
     *
     * @param activity Reference to the activity to which we are attached.
     * @param message  The message that was given to handleMessage.
     */
    protected abstract void deliverMessage(FragmentActivity activity, Message message);

    /**
     * Hold messages for later processing.
     */
    public final void holdQueue() {
        queueing = true;
    }

    /**
     * Releases the message queue.  All the pending messages are delivered as soon as the queue
     * is released.  Future messages get delivered directly.
     */
    public final void releaseQueue() {
        // The flag is cleared before draining, so the re-sent copies reach deliverMessage when the
        // looper hands them back instead of being queued again.
        queueing = false;
        while (pendingMessages.size() > 0) {
            Message message = pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            // Messages are re-posted through the looper, not delivered inline. They arrive after
            // messages already waiting there, and a holdQueue before then queues them again.
            sendMessage(message);
        }
    }

    /**
     * Attaches the activity to this handler.
     *
     * @param activity The activity to attach
     * @throws NullPointerException if activity is set to null.
     */
    public final void attachActivity(FragmentActivity activity) {
        // Null is rejected here, so detachActivity is the only way to clear the reference.
        if (activity == null) {
            throw new NullPointerException();
        }
        this.activity = activity;
    }

    /**
     * Detaches the message queue from the current activity leaving the message
     * queue as is.
     */
    public final void detachActivity() {
        // Pending messages are kept and go to whatever activity is attached when the queue is
        // released.
        activity = null;
    }
}
