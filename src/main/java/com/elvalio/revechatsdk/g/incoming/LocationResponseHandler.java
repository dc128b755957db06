/*
 * Stores the received SessionHandle on SessionHolder through setHandle; nothing else changes.
 */
package com.elvalio.revechatsdk.g.incoming;

import com.elvalio.revechatsdk.f.SessionHolder;
import com.elvalio.revechatsdk.g.SessionHandle;

public enum LocationResponseHandler {
    INSTANCE;

    public void  handleLocationResponse(SessionHandle location) {
        System.out.println("received location response");
        SessionHolder.INSTANCE.setHandle(location);
    }
}
