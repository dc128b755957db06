// Stand-in for pjsua2's CallSetting (PJSIP SIP stack, not served): media counts and flags of a call
// operation; flag 1 is pjsua's PJSUA_CALL_UNHOLD (release a local hold on reinvite).
package org.pjsip.pjsua2;

public class CallSetting {

    static final long PJSUA_CALL_UNHOLD = 1;

    long audioCount;
    long videoCount;
    long flag;

    CallSetting(boolean useDefaultValues) {
        audioCount = useDefaultValues ? 1 : 0;
    }

    public void setAudioCount(long count) {
        audioCount = count;
    }

    public void setVideoCount(long count) {
        videoCount = count;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public void delete() {
    }
}
