/*
 * Enum singleton that prints three states to standard output between banner lines: the chat state
 * from ChatManager, the status of the session held by ChatNotifier, and UserSession's state.
 */
package com.elvalio.revechatsdk.Utility;

import com.elvalio.revechatsdk.session.ChatManager;
import com.elvalio.revechatsdk.session.UserSession;

public enum ChatStatePrinter {
    INSTANCE;

    public void printStates() {
        System.out.println("\n************ Current States ****************\n");
        System.out.println("Chat State : " + ChatManager.INSTANCE.getState());
        System.out.println("Visitor State : " + ChatNotifier.getChatInstance().getStatus());
        System.out.println("Agent State : " + UserSession.INSTANCE.getState());
        System.out.println("\n********************************************\n");
    }
}
