/*
 * Turns an agent-status message into local chat state and a screen update.
 * handleAgentStatusResponse first stores the availability flag on UserSession and the chat status
 * on the shared ChatNotifier chat instance. It then reads the flag back and takes the available or
 * not-available path. Each path switches on the status just stored to set a ChatManager state and
 * call the matching LocalMessageHandler method. The order matters: both private paths read the
 * ChatNotifier status, so it must be written before they run.
 */
package com.elvalio.revechatsdk.g.incoming;

import com.elvalio.revechatsdk.Utility.ChatNotifier;
import com.elvalio.revechatsdk.session.ChatManager;
import com.elvalio.revechatsdk.session.UserSession;
import com.elvalio.revechatsdk.g.AgentStatus;
import com.elvalio.revechatsdk.h.ChatState;
import com.elvalio.revechatsdk.h.ChatStatus;
import com.elvalio.revechatsdk.h.YesNo;
import com.elvalio.revechatsdk.ui.LocalMessageHandler;

public enum AgentStatusHandler {
    INSTANCE;

    /**
     * Maps the stored chat status to a ChatManager state and the matching screen. A status with no
     * case here leaves both state and UI unchanged.
     */
    private void handleAvailableStatus(AgentStatus status) {
        System.out.println("processing agent available status");
        System.out.println(ChatNotifier.getChatInstance().getStatus());

        switch (ChatNotifier.getChatInstance().getStatus()) {
            case IDLE:
                ChatManager.INSTANCE.setState(ChatState.IDLE);
                LocalMessageHandler.INSTANCE.showIdle();
                break;
            case INITIATE:
                ChatManager.INSTANCE.setState(ChatState.INITIATE);
                LocalMessageHandler.INSTANCE.showInitiate();
                break;
            case CHATTING:
                ChatManager.INSTANCE.setState(ChatState.CHATTING);
                LocalMessageHandler.INSTANCE.showChatting();
                break;
            case QUEUE:
                // The queue value also acts as a marker: -1 maps to IDLE and any other value, for
                // example 3, maps to BUSY. The raw value is passed on unchanged as the retry count
                // and to showQueue, so -1 reaches both as well.
                int pos = status.getQueue();
                if (pos == -1) {
                    ChatManager.INSTANCE.setState(ChatState.IDLE);
                } else {
                    ChatManager.INSTANCE.setState(ChatState.BUSY);
                }
                ChatManager.INSTANCE.setRetryCount(pos);
                LocalMessageHandler.INSTANCE.showQueue(pos);
                break;
            case FEEDBACK:
                ChatManager.INSTANCE.setState(ChatState.FEEDBACK);
                LocalMessageHandler.INSTANCE.showFeedback();
                break;
        }
    }

    /**
     * Only FEEDBACK keeps the feedback screen. Every other chat status, CHATTING included, falls
     * back to IDLE with the not-available screen.
     */
    private void handleNotAvailableStatus(AgentStatus status) {
        System.out.println("processing agent not available status");
        switch (ChatNotifier.getChatInstance().getStatus()) {
            case CHATTING:
                ChatManager.INSTANCE.setState(ChatState.IDLE);
                LocalMessageHandler.INSTANCE.showNotAvailable();
                break;
            case FEEDBACK:
                ChatManager.INSTANCE.setState(ChatState.FEEDBACK);
                LocalMessageHandler.INSTANCE.showFeedback();
                break;
            default:
                ChatManager.INSTANCE.setState(ChatState.IDLE);
                LocalMessageHandler.INSTANCE.showNotAvailable();
                break;
        }
    }

    public void handleAgentStatusResponse(AgentStatus status) {
        System.out.println("received agent status response");
        // Only the exact lowercase string "yes" marks the agent available; "no" and any other
        // value set NO. A null value throws from the string switch.
        switch (status.getAgentStatus()) {
            case "yes":
                UserSession.INSTANCE.setState(YesNo.YES);
                break;
            case "no":
                UserSession.INSTANCE.setState(YesNo.NO);
                break;
            default:
                UserSession.INSTANCE.setState(YesNo.NO);
                break;
        }
        // Unrecognised status strings fall back to IDLE, so the branch below sees one of four
        // stored values.
        switch (status.getStatus()) {
            case "idle":
                ChatNotifier.getChatInstance().setStatus(ChatStatus.IDLE);
                break;
            case "initiate":
                ChatNotifier.getChatInstance().setStatus(ChatStatus.INITIATE);
                break;
            case "chatting":
                ChatNotifier.getChatInstance().setStatus(ChatStatus.CHATTING);
                break;
            case "queue":
                ChatNotifier.getChatInstance().setStatus(ChatStatus.QUEUE);
                break;
            default:
                ChatNotifier.getChatInstance().setStatus(ChatStatus.IDLE);
                break;
        }
        // The flag is read back from UserSession rather than kept locally. The first switch always
        // sets YES or NO, so one of the two paths always runs.
        if (UserSession.INSTANCE.getState() == YesNo.YES) {
            handleAvailableStatus(status);
        } else if (UserSession.INSTANCE.getState() == YesNo.NO) {
            handleNotAvailableStatus(status);
        }
    }
}
