/*
 * Holds one message's sender name, time and type, which are fixed when it is built, along with
 * local and remote file paths that start as null and can be set later.
 */
package com.elvalio.revechatsdk.ui;

public class MessageInfo {

    private final String name;
    private final long time;
    private final int type;
    private String localPath;
    private String remotePath;

    public MessageInfo(String name, long time, int type) {
        this.name = name;
        this.time = time;
        this.type = type;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getName() {
        return name;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public long getTime() {
        return time;
    }

    /**
     * The int type is widened to long when returned.
     */
    public long getType() {
        return type;
    }

    public String getRemotePath() {
        return remotePath;
    }
}
