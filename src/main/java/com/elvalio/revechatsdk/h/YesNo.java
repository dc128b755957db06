/*
 * A plain two-valued yes or no flag.
 */
package com.elvalio.revechatsdk.h;

public enum YesNo {
    YES, NO
}
