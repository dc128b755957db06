// Stand-in for pjsua2's AuthCredInfoVector (PJSIP SIP stack, not served): a list of AuthCredInfo, as
// pjsua2's vectors are java.util lists.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
