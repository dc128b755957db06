// Stand-in for pjsua2's CallMediaInfoVector (PJSIP SIP stack, not served): a list of CallMediaInfo,
// as pjsua2's vectors are java.util lists.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
