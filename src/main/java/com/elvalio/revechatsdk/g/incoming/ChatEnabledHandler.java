/*
 * Shows the chat-enabled or chat-disabled screen, depending on the text of a status message.
 */
package com.elvalio.revechatsdk.g.incoming;

import com.elvalio.revechatsdk.g.StatusMessage;
import com.elvalio.revechatsdk.ui.LocalMessageHandler;

public enum  ChatEnabledHandler {
    INSTANCE;

    public void handleChatEnabled(StatusMessage statusMessage) {
        // Only the exact strings "true" and "false" have an effect; any other value does nothing.
        switch (statusMessage.getStatus()) {
            case "true":
                LocalMessageHandler.INSTANCE.showChatEnabled();
                break;
            case "false":
                LocalMessageHandler.INSTANCE.showChatDisabled();
                break;
        }
    }
}
