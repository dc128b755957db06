/*
 * A single enum constant holds one SessionHandle, replaced on each setHandle call.
 */
package com.elvalio.revechatsdk.f;

import com.elvalio.revechatsdk.g.SessionHandle;

public enum SessionHolder {
    INSTANCE;

    private SessionHandle handle;

    public void setHandle(SessionHandle handle) {
        this.handle = handle;
    }
}
