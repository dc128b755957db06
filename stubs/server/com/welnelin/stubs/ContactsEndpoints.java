// Part of the backend stand-in (see Backend): the contact sync. The app posts the numbers of its phone book; the
// server keeps them as that subscriber's contacts and answers which of them are subscribers it knows.
package com.welnelin.stubs;

import org.json.JSONArray;

import java.util.LinkedHashSet;
import java.util.Set;

class ContactsEndpoints {

    static void register(Backend backend) {
        final BackendState state = backend.state;

        // {tnumber, contacts:[numbers], isContactUpdate} -> JSON array of the numbers that are registered
        // subscribers | "no contacts found"
        backend.register("azuracontacts", r -> {
            BackendState.Subscriber poster = state.subscriber(r.get("tnumber"));
            JSONArray posted = r.json == null ? null : r.json.optJSONArray("contacts");
            @SuppressWarnings("unchecked")
            Set<String> book = (Set<String>) poster.data.get("contacts");
            if (book == null) {
                book = new LinkedHashSet<>();
                poster.data.put("contacts", book);
            }
            JSONArray known = new JSONArray();
            for (int i = 0; posted != null && i < posted.length(); i++) {
                String number = posted.getString(i);
                book.add(number.replace("+", ""));
                BackendState.Subscriber s = state.subscribers.get(number.replace("+", ""));
                if (s != null && s.registered) known.put(number);
            }
            return known.length() == 0 ? "no contacts found" : known.toString();
        });
    }
}
