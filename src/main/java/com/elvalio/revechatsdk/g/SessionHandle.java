/*
 * An empty type; SessionHolder keeps one instance of it.
 */
package com.elvalio.revechatsdk.g;

public class SessionHandle {
}
