/*
 * Names seven chat states, from IDLE through END.
 */
package com.elvalio.revechatsdk.h;

public enum ChatState {
    IDLE, INITIATE, CHATTING, TRANSFER, BUSY, FEEDBACK, END
}
