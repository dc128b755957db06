// Part of the backend stand-in (see Backend): the dialer's endpoints. getDestNumberCost prices a dialled number from
// the server's outgoing rate table (RatesEndpoints.tables, longest matching prefix); callback queues a GSM callback:
// the switch calls the subscriber's mobile back and bridges the call to the destination.
package com.welnelin.stubs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class DialerEndpoints {

    /** errorCode values: accepted, no rate for the destination, balance short of one minute, caller not registered. */
    static final int OK = 0, NO_RATE = 1, LOW_BALANCE = 2, NOT_AUTHORISED = 19;

    static void register(Backend backend) {
        final BackendState state = backend.state;

        // {tnumber, destNum, authKey, versionId} -> {errorCode, rate}: the per-minute rate of destNum
        backend.register("getDestNumberCost", r -> {
            if (RatesEndpoints.caller(state, r) == null) return reply(NOT_AUTHORISED);
            double rate = RatesEndpoints.tables(state).rateFor(r.get("destNum"));
            return rate == 0 ? reply(NO_RATE) : reply(OK).put("rate", rate);
        });
        // {tnumber, destNum, authKey, versionId} -> {errorCode}; a callback costs the leg to the subscriber's mobile
        // plus the leg to destNum, so the balance must cover one minute of both
        backend.register("callback", r -> {
            BackendState.Subscriber s = RatesEndpoints.caller(state, r);
            if (s == null) return reply(NOT_AUTHORISED);
            String destination = r.get("destNum");
            RatesEndpoints.Tables tables = RatesEndpoints.tables(state);
            double destinationRate = tables.rateFor(destination);
            if (destinationRate == 0) return reply(NO_RATE);
            if (s.balance < destinationRate + tables.rateFor(s.number)) return reply(LOW_BALANCE);
            callbacks(s).add(destination);
            return reply(OK);
        });
    }

    /** The callbacks the switch has queued for this subscriber (destination numbers, oldest first). */
    @SuppressWarnings("unchecked")
    static List<String> callbacks(BackendState.Subscriber s) {
        Object list = s.data.get("callbacks");
        if (list == null) s.data.put("callbacks", list = new ArrayList<String>());
        return (List<String>) list;
    }

    private static JSONObject reply(int errorCode) throws Exception {
        return new JSONObject().put("errorCode", errorCode);
    }
}
