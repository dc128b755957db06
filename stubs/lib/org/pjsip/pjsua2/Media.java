// Stand-in for pjsua2's Media (PJSIP SIP stack, not served): a media port; audio ones are AudioMedia.
package org.pjsip.pjsua2;

public class Media {
    Media() {
    }
}
