package com.welnelin.app.support;

/**
 * One support-chat message as stored in the app's chat table: the peer, the text (or the image
 * path for type 3), the time in milliseconds and the type (1 outgoing, 2 incoming, 3 sent image).
 */
public class SupportMessage {

    private final String pearId;
    private final String message;
    private final long time;
    private final long messageType;

    public SupportMessage(String pearId, String message, long time, long messageType) {
        this.pearId = pearId;
        this.message = message;
        this.time = time;
        this.messageType = messageType;
    }

    public String getPearId() {
        return pearId;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public long getMessageType() {
        return messageType;
    }
}
