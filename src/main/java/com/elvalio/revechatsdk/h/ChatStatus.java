/*
 * Five chat status values; a ChatSession starts at IDLE.
 */
package com.elvalio.revechatsdk.h;

public enum ChatStatus {
    IDLE, INITIATE, CHATTING, QUEUE, FEEDBACK
}
