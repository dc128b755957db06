// Stand-in for pjsua2's StringVector (PJSIP SIP stack, not served): a list of strings (e.g. an
// account's proxies), as pjsua2's vectors are java.util lists.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector extends ArrayList<String> {
}
