// Part of the backend stand-in (see Backend): the support chat's image upload. Text and replies travel over SIP
// MESSAGE and pushes, so the server's part here is keeping the images the subscriber sends to support.
package com.welnelin.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

class SupportEndpoints {

    /** The images a subscriber sent to support, by the gmtTimestamp sent with each (kept in Subscriber.data). */
    @SuppressWarnings("unchecked")
    static Map<Long, byte[]> supportImages(BackendState.Subscriber s) {
        return (Map<Long, byte[]>) s.data.computeIfAbsent("supportImages", k -> new LinkedHashMap<Long, byte[]>());
    }

    static void register(Backend backend) {
        final BackendState state = backend.state;

        // multipart {tnumber, gmtTimestamp, authKey, file} -> success | failure
        backend.register("uploadChatImage", r -> {
            BackendState.Subscriber s = state.subscribers.get(String.valueOf(r.get("tnumber")).replace("+", ""));
            byte[] image = r.files.get("file");
            long time;
            try {
                time = Long.parseLong(r.get("gmtTimestamp"));
            } catch (NumberFormatException e) {
                return "failure";
            }
            if (s == null || s.token == null || !s.token.equals(r.get("authKey")) || image == null || image.length == 0) {
                return "failure";
            }
            supportImages(s).put(time, image);
            return "success";
        });
    }
}
