package com.welnelin.app.voicemail;

/**
 * One voicemail entry from the server's voicemail message (type 3): serial number, caller number,
 * local date-time ("yyyy-MM-dd HH:mm:ss") and status ("0" = not heard yet).
 */
public class VoiceMailRecord {

    private String serialNumber;
    private String callerNumber;
    private String date;
    private String status;

    public VoiceMailRecord(String serialNumber, String callerNumber, String date, String status) {
        this.serialNumber = serialNumber;
        this.callerNumber = callerNumber;
        this.date = date;
        this.status = status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }
}
