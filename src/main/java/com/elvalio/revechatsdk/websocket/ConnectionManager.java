/*
 * Owns the current WebSocketClient, the connection state and a keep-alive timer. connect creates
 * and starts a new client only while the state is DISCONNECTED. The state itself is updated from
 * outside through setState by the socket event callbacks. startPingTimer either sends a ping each
 * period or closes the socket when the last recorded ack, set through setLastAckTime, is too old.
 */
package com.elvalio.revechatsdk.websocket;

import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.g.AckMessage;
import com.elvalio.revechatsdk.g.outgoing.OutgoingMessageFactory;
import com.elvalio.revechatsdk.g.c.MessageSender;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public enum ConnectionManager {

    INSTANCE;

    private WebSocketClient client;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private ScheduledExecutorService pingExecutor;
    /**
     * 0 means no ack has been recorded since the last connect, and the timer treats that as never
     * stale.
     */
    private long lastAckTime = 0;

    public WebSocketClient getClient() {
        return client;
    }


    public void setLastAckTime(long lastAckTime) {
        this.lastAckTime = lastAckTime;
    }


    /**
     * Stops any earlier timer first so that only one runs. The first tick comes after one period.
     */
    public void startPingTimer(final long period, TimeUnit unit) {

        stopPingTimer();

        pingExecutor = Executors.newScheduledThreadPool(1);
        pingExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                DebugLog.logInfo("ConnectionManager", "sending keep alive");

                long now = System.currentTimeMillis();

                // Close the socket when the last ack is older than the period (in seconds)
                if (lastAckTime != 0 && (now - lastAckTime) >= (period * 1000)) {
                    DebugLog.logDebug("ConnectionManager", "Ack not received");
                    closeSocket();
                } else {
                    AckMessage ackMessage = OutgoingMessageFactory.INSTANCE.createPingRequest();
                    // Each ping is a fresh request from the factory, handed to MessageSender.
                    MessageSender.INSTANCE.send(ackMessage);
                }
            }
        }, period, period, unit);
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    /**
     * Does nothing unless the state is DISCONNECTED. It resets lastAckTime so that an ack from an
     * old socket cannot make the timer close the new one.
     */
    public void connect(final String url, boolean newConnection, WebSocketListener listener) {
        if (state == ConnectionState.DISCONNECTED) {
            lastAckTime = 0;
            client = new WebSocketClient(listener);
            client.connect();
        }
    }

    public ConnectionState getState() {
        return state;
    }

    public void stopPingTimer() {

        DebugLog.logDebug("ConnectionManager", "shutDownPingTimer");

        // shutdown stops later periodic runs; a tick already in progress finishes.
        if (pingExecutor != null)
            pingExecutor.shutdown();
    }

    /**
     * Exceptions from close are logged and swallowed, so callers such as the ping timer keep
     * running.
     */
    public void closeSocket() {
        if (client != null) {
            DebugLog.logDebug("ConnectionManager", "closing socket");

            try {
                client.close();
            } catch (Exception ex) {
                DebugLog.logException("ConnectionManager", ex);
            }
        }
    }
}
