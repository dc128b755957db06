// Stand-in for pjsua2's AudioMedia (PJSIP SIP stack, not served): an audio port of the conference
// bridge (a call's audio, the microphone or the speaker). There is no sound here; startTransmit
// records which ports feed which, which SimulatedPeer.isAudioConnected reads.
package org.pjsip.pjsua2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AudioMedia extends Media {

    private final Set<AudioMedia> sinks = Collections.synchronizedSet(new HashSet<AudioMedia>());

    AudioMedia() {
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void startTransmit(AudioMedia sink) {
        sinks.add(sink);
    }

    boolean transmitsTo(AudioMedia sink) {
        return sinks.contains(sink);
    }
}
