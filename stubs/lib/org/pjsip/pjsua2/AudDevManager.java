// Stand-in for pjsua2's AudDevManager (PJSIP SIP stack, not served): the sound device's ports, the
// microphone (capture) and the speaker (playback). No sound device is opened.
package org.pjsip.pjsua2;

public class AudDevManager {

    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    AudDevManager() {
    }

    public AudioMedia getCaptureDevMedia() {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() {
        return playback;
    }
}
