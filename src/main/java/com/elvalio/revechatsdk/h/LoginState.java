/*
 * Two login states; a ChatSession starts as LOGGED_OUT.
 */
package com.elvalio.revechatsdk.h;

public enum LoginState {
    LOGGED_IN, LOGGED_OUT
}
