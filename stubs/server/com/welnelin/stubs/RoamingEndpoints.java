// Part of the backend stand-in (see Backend): roaming with the own SIM or a GSM device, visiting-country numbers,
// call priority, roaming packages and roaming schedules.
//
// The server keeps, per subscriber (data "roaming"), the DID it reserved for roaming and what follows from it: the
// USSD code that forwards the subscriber's line to the DID, whether the forwarding was verified by a test call, the
// visiting-country number with its call-through DID, the call priority, and for a GSM device the SIM the device
// holds. The registration reply carries it as roamingbo / deviceroamingbo, ussd and isForwardSuccess /
// isDeviceForwardSuccess (CoreEndpoints.SUBSCRIPTION_DATA). Free DIDs, call-through DIDs and the packages on sale are
// kept per run in state.data.
//
// The mobile network is modelled just far enough for the test calls: which number each line forwards to (set when
// the phone dials a "*21*<number>#" code, cleared by "#21#", see dial()), and whether a GSM device is switched on
// and registered. Results that reach the app later (the test call's outcome, the device's registration) go to the
// subscriber's outbox of pushes (data "pushes": GCM data bundles as maps), which a test hands to the app.
//
// updatetcnumber, priority and unsubscribe are shared with the virtual numbers: NumbersEndpoints, loaded after this
// class, answers the requests about one of the subscriber's numbers and hands the others to the handlers here.
package com.welnelin.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RoamingEndpoints {

    public static final long DAY = 24L * 60 * 60 * 1000;
    /** Subscriber data keys. */
    public static final String ROAMING = "roaming", DEVICE = "roaming.device", PUSHES = "pushes",
            PACKS = "roaming.packs", EMAILS = "roaming.emails", SCHEDULES = "roamingSchedules";
    /** state.data keys. */
    public static final String DID_POOL = "roaming.didPool", CALL_THROUGH = "roaming.callThrough",
            CATALOG = "roaming.catalog", FORWARDING = "roaming.forwarding";

    private static final SecureRandom random = new SecureRandom();

    /** A subscriber's roaming as the server keeps it. */
    public static class Roaming {
        public String did;
        public String ussd;
        /** 1 own SIM, 3 GSM device. */
        public int service;
        /** GSM device: the number of the SIM in the device. */
        public String deviceSim;
        public boolean verified;
        public String travelNumber;
        public String travelIso;
        public String callThroughDid;
        public int priority;
        public long reservedAt;
    }

    static void register(Backend backend) {
        final BackendState state = backend.state;

        // {tnumber, serviceid:"1"} -> {did, ussd} | {}: reserves a DID and the code that forwards the line to it
        // {tnumber, serviceid:"3", gsmDeviceSim} -> {status:"success"|"fail"}: roaming through the subscriber's device
        backend.register("subscriberoaming", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            if ("3".equals(r.get("serviceid"))) {
                JSONObject device = s == null ? null : device(s);
                String sim = digits(r.get("gsmDeviceSim"));
                if (device == null || sim.length() < 8) {
                    return new JSONObject().put("status", "fail").toString();
                }
                Roaming roaming = new Roaming();
                roaming.service = 3;
                roaming.did = device.getString("userName");
                roaming.deviceSim = sim;
                roaming.reservedAt = System.currentTimeMillis();
                s.data.put(ROAMING, roaming);
                publish(s);
                return new JSONObject().put("status", "success").toString();
            }
            if (s == null || !"1".equals(r.get("serviceid")) || Boolean.FALSE.equals(s.data.get("status"))) return "{}";
            Roaming roaming = roaming(s);
            if (roaming == null) {
                List<String> pool = didPool(state);
                if (pool.isEmpty()) return "{}";
                roaming = new Roaming();
                roaming.service = 1;
                roaming.did = pool.remove(0);
                roaming.ussd = "*21*" + roaming.did + "#";
                roaming.reservedAt = System.currentTimeMillis();
                s.data.put(ROAMING, roaming);
                publish(s);
            }
            return new JSONObject().put("did", roaming.did).put("ussd", roaming.ussd).toString();
        });

        // {tnumber, did} -> true (the test call is placed; its outcome comes as push type 3) | UNSUBSCRIBE
        backend.register("validatefwding", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            Roaming roaming = s == null ? null : roaming(s);
            if (roaming == null || roaming.service != 1 || !roaming.did.equals(digits(r.get("did")))) return "UNSUBSCRIBE";
            testCall(state, s, roaming, roaming.did.equals(forwarding(state).get(s.number)));
            return "true";
        });

        // {tnumber, tcnumber, serviceid 1|3, priority, countryISO, did} -> the call-through DID for the visiting
        // country | 0 (none there) | -1 (not a number calls can go to) | UNSUBSCRIBE; tcnumber 0 removes it -> 1
        backend.register("updatetcnumber", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            Roaming roaming = s == null ? null : roaming(s);
            if (roaming == null || !roaming.did.equals(digits(r.get("did")))) return "UNSUBSCRIBE";
            String number = digits(r.get("tcnumber"));
            if (number.equals("0")) {
                roaming.travelNumber = roaming.travelIso = roaming.callThroughDid = null;
                roaming.priority = 0;
                publish(s);
                return "1";
            }
            if (number.length() < 7 || number.length() > 15 || number.equals(s.number)) return "-1";
            roaming.travelNumber = number;
            roaming.travelIso = r.get("countryISO");
            roaming.priority = Integer.parseInt(r.get("priority"));
            String callThrough = callThrough(state).get(roaming.travelIso);
            roaming.callThroughDid = callThrough;
            publish(s);
            return callThrough == null ? "0" : callThrough;
        });

        // {tnumber, did, priority, isDeviceRoaming?} -> success | UNSUBSCRIBE: calls ring on the SIM (0) or the app (1)
        backend.register("priority", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            Roaming roaming = s == null ? null : roaming(s);
            if (roaming == null || !roaming.did.equals(digits(r.get("did")))) return "UNSUBSCRIBE";
            int priority = Integer.parseInt(r.get("priority"));
            if (priority != 0 && priority != 1) return "failed";
            roaming.priority = priority;
            publish(s);
            return "success";
        });

        // {tnumber, did, isDeviceRoaming?} -> success | failed: ends roaming, the DID goes back to the pool
        backend.register("unsubscribe", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            Roaming roaming = s == null ? null : roaming(s);
            if (roaming == null || !roaming.did.equals(digits(r.get("did")))) return "failed";
            end(state, s);
            return "success";
        });

        // {tnumber:"+"+number} -> {status:"success", userName, password} | {status:"fail"} (no device of the subscriber's)
        backend.register("fetchDeviceInfo", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            JSONObject device = s == null ? null : device(s);
            if (device == null) return new JSONObject().put("status", "fail").toString();
            return new JSONObject().put("status", "success").put("userName", device.getString("userName"))
                    .put("password", device.getString("password")).toString();
        });

        // {tnumber, email} -> success | INVALID | fail: mails the device's credentials to the address
        backend.register("sendEmail", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            JSONObject device = s == null ? null : device(s);
            String email = r.get("email");
            if (device == null) return "fail";
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "INVALID";
            emails(s).add(new JSONObject().put("to", email).put("userName", device.getString("userName"))
                    .put("password", device.getString("password")));
            return "success";
        });

        // {tnumber, subscriberUserId} -> true (the device's registration is checked; the outcome comes as push
        // type 11, routerRegister 1 or 0) | false (not the subscriber's device)
        backend.register("verifyDevice", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            JSONObject device = s == null ? null : device(s);
            if (device == null || !device.getString("userName").equals(r.get("subscriberUserId"))) return "false";
            push(s, "type", "11", "routerRegister", device.getBoolean("online") ? "1" : "0");
            return "true";
        });

        // {tnumber, subscriberUserId} -> true (a test call to the subscriber's number must reach the device: the SIM
        // is in it, or the line forwards to that SIM; the outcome comes as push type 3) | false
        backend.register("verifyDeviceFwding", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            Roaming roaming = s == null ? null : roaming(s);
            JSONObject device = s == null ? null : device(s);
            if (roaming == null || roaming.service != 3 || device == null
                    || !roaming.did.equals(r.get("subscriberUserId"))) return "false";
            boolean reaches = roaming.deviceSim.equals(s.number) || roaming.deviceSim.equals(forwarding(state).get(s.number));
            testCall(state, s, roaming, reaches && device.getBoolean("online"));
            return "true";
        });

        // {tnumber, countryISO} -> the packs on sale for the country [{packId, countryISO, talkTime, buyingPrice,
        // validity, type}] (type 1 calls received there, type 2 calls made to the home country) | []
        backend.register("packInfo", r -> {
            if (CoreEndpoints.caller(state, r) == null) return "[]";
            JSONArray packs = new JSONArray();
            for (JSONObject pack : catalog(state)) {
                if (pack.getString("countryISO").equals(r.get("countryISO"))) packs.put(pack);
            }
            return packs.toString();
        });

        // {tnumber, countryISO?} -> {currentPacks:[... activationDate, expirationDate], upsellPacks:[...]}: the packs
        // held and not yet expired; the call pack of the same country is offered for the days the first one has left
        backend.register("getUserPack", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            JSONObject reply = new JSONObject().put("currentPacks", new JSONArray()).put("upsellPacks", new JSONArray());
            if (s == null) return reply.toString();
            List<JSONObject> held = packs(s);
            held.removeIf(p -> p.optLong("expirationDate") <= System.currentTimeMillis());
            for (JSONObject p : held) reply.getJSONArray("currentPacks").put(p);
            JSONObject upsell = upsell(state, held);
            if (upsell != null) reply.getJSONArray("upsellPacks").put(upsell);
            return reply.toString();
        });

        // {tnumber, userTask:"choose", packs:[ids], daysValid, activationDate} -> SUCCESS | FAIL | UNSUBSCRIBE
        // {tnumber, userTask:"upsell", packs:[id]} -> success | INSUFFICIENT_BALANCE | fail
        // {tnumber, userTask:"extend", daysValid} -> SUCCESS | INSUFFICIENT_BALANCE | FAIL
        // Each debits days x the daily prices from the balance.
        backend.register("choosepack", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            String task = r.get("userTask");
            if (s == null) return "choose".equals(task) ? "FAIL" : "fail";
            List<JSONObject> held = packs(s);
            held.removeIf(p -> p.optLong("expirationDate") <= System.currentTimeMillis());
            if ("choose".equals(task)) {
                Roaming roaming = roaming(s);
                if (roaming == null || !roaming.verified) return "UNSUBSCRIBE";
                JSONArray ids = r.json.optJSONArray("packs");
                int days = parseDays(r.get("daysValid"));
                List<JSONObject> chosen = new ArrayList<>();
                for (int i = 0; ids != null && i < ids.length(); i++) chosen.add(onSale(state, ids.getLong(i)));
                if (chosen.isEmpty() || chosen.contains(null) || days <= 0 || chosen.get(0).getInt("type") != 1) return "FAIL";
                double cost = 0;
                for (JSONObject p : chosen) cost += p.getDouble("buyingPrice") * days;
                if (s.balance < cost) return "FAIL";
                s.balance -= cost;
                long start = Math.max(r.json.optLong("activationDate"), System.currentTimeMillis() - DAY);
                held.clear();
                for (JSONObject p : chosen) {
                    held.add(new JSONObject(p.toString()).put("activationDate", start).put("expirationDate", start + days * DAY));
                }
                return "SUCCESS";
            }
            if ("upsell".equals(task)) {
                JSONObject offer = upsell(state, held);
                JSONArray ids = r.json.optJSONArray("packs");
                if (offer == null || ids == null || ids.length() != 1 || ids.getLong(0) != offer.getLong("packId")) return "fail";
                double cost = offer.getDouble("buyingPrice") * offer.getInt("validity");
                if (s.balance < cost) return "INSUFFICIENT_BALANCE";
                s.balance -= cost;
                long end = held.get(0).getLong("expirationDate");
                offer.remove("validity");
                held.add(offer.put("activationDate", System.currentTimeMillis()).put("expirationDate", end));
                return "success";
            }
            if ("extend".equals(task)) {
                int days = parseDays(r.get("daysValid"));
                if (held.isEmpty() || days <= 0) return "FAIL";
                double cost = 0;
                for (JSONObject p : held) cost += p.getDouble("buyingPrice") * days;
                if (s.balance < cost) return "INSUFFICIENT_BALANCE";
                s.balance -= cost;
                for (JSONObject p : held) p.put("expirationDate", p.getLong("expirationDate") + days * DAY);
                return "SUCCESS";
            }
            return "fail";
        });

        // {tnumber, deleteSchedule:"0"|"1", scheduleTime} -> success | fail: adds (or removes) a time at which the
        // subscriber plans to roam; the registration reply lists them as roamingSchedules
        backend.register("scheduleRoaming", r -> {
            BackendState.Subscriber s = CoreEndpoints.caller(state, r);
            long time;
            try {
                time = Long.parseLong(r.get("scheduleTime"));
            } catch (Exception e) {
                return "fail";
            }
            if (s == null) return "fail";
            List<Long> schedules = schedules(s);
            if ("1".equals(r.get("deleteSchedule"))) return schedules.remove(time) ? "success" : "fail";
            if (!"0".equals(r.get("deleteSchedule")) || time <= System.currentTimeMillis()) return "fail";
            if (!schedules.contains(time)) schedules.add(time);
            return "success";
        });
    }

    // ---- the network and the subscriber's device, as a test plays them

    /** The phone of number dials a code: "*21*<n>#" (or "**21*<n>#") forwards the line to n, "#21#" stops it. */
    public static void dial(BackendState state, String number, String code) {
        synchronized (state) {
            String from = digits(number);
            if (code.matches("\\*\\*?21\\*\\+?[0-9]+#")) forwarding(state).put(from, digits(code.substring(code.indexOf("21*") + 3)));
            else if (code.equals("#21#")) forwarding(state).remove(from);
        }
    }

    /** Roaming with the own SIM as an earlier activation left it: a DID reserved and the forwarding verified. */
    public static Roaming activated(BackendState state, BackendState.Subscriber s) {
        synchronized (state) {
            Roaming roaming = new Roaming();
            roaming.service = 1;
            roaming.did = didPool(state).remove(0);
            roaming.ussd = "*21*" + roaming.did + "#";
            roaming.verified = true;
            roaming.reservedAt = System.currentTimeMillis();
            s.data.put(ROAMING, roaming);
            forwarding(state).put(s.number, roaming.did);
            publish(s);
            return roaming;
        }
    }

    /** The GSM device the subscriber owns (bought earlier), switched on and registered or not. */
    public static JSONObject ownDevice(BackendState state, BackendState.Subscriber s, boolean online) {
        synchronized (state) {
            try {
                JSONObject device = device(s);
                if (device == null) {
                    device = new JSONObject().put("userName", "gsm" + s.number.substring(Math.max(0, s.number.length() - 6)))
                            .put("password", Long.toString(Math.abs(random.nextLong()) % 100000000L, 36));
                    s.data.put(DEVICE, device);
                }
                return device.put("online", online);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Takes the pushes waiting for the subscriber (GCM data bundles), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> takePushes(BackendState state, BackendState.Subscriber s) {
        synchronized (state) {
            List<Map<String, String>> pushes = (List<Map<String, String>>) s.data.remove(PUSHES);
            return pushes == null ? new ArrayList<Map<String, String>>() : pushes;
        }
    }

    // ---- state

    public static Roaming roaming(BackendState.Subscriber s) {
        return (Roaming) s.data.get(ROAMING);
    }

    static JSONObject device(BackendState.Subscriber s) {
        return (JSONObject) s.data.get(DEVICE);
    }

    @SuppressWarnings("unchecked")
    public static List<JSONObject> packs(BackendState.Subscriber s) {
        return (List<JSONObject>) s.data.computeIfAbsent(PACKS, k -> new ArrayList<JSONObject>());
    }

    @SuppressWarnings("unchecked")
    public static List<JSONObject> emails(BackendState.Subscriber s) {
        return (List<JSONObject>) s.data.computeIfAbsent(EMAILS, k -> new ArrayList<JSONObject>());
    }

    @SuppressWarnings("unchecked")
    public static List<Long> schedules(BackendState.Subscriber s) {
        return (List<Long>) s.data.computeIfAbsent(SCHEDULES, k -> new ArrayList<Long>());
    }

    @SuppressWarnings("unchecked")
    public static List<String> didPool(BackendState state) {
        return (List<String>) state.data.computeIfAbsent(DID_POOL,
                k -> new ArrayList<>(Arrays.asList("447700900500", "447700900501", "447700900502")));
    }

    /** Visiting country ISO -> the call-through DID calls there use; countries not listed have none. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> callThrough(BackendState state) {
        return (Map<String, String>) state.data.computeIfAbsent(CALL_THROUGH, k -> {
            Map<String, String> dids = new LinkedHashMap<>();
            dids.put("FRA", "33170000100");
            dids.put("ESP", "34910000100");
            dids.put("USA", "12125550100");
            return dids;
        });
    }

    /** The packs on sale: per country a type 1 pack (calls received there) and mostly a type 2 one (calls home). */
    @SuppressWarnings("unchecked")
    public static List<JSONObject> catalog(BackendState state) {
        return (List<JSONObject>) state.data.computeIfAbsent(CATALOG, k -> {
            List<JSONObject> packs = new ArrayList<>();
            Object[][] rows = {{101L, "FRA", 1, 1.5}, {102L, "FRA", 2, 0.5}, {201L, "ESP", 1, 2.0}, {202L, "ESP", 2, 0.75},
                    {301L, "USA", 1, 2.5}};
            try {
                for (Object[] row : rows) {
                    packs.add(new JSONObject().put("packId", row[0]).put("countryISO", row[1]).put("talkTime", 0)
                            .put("buyingPrice", row[3]).put("validity", 1).put("type", row[2]));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return packs;
        });
    }

    /** Line number -> the number it forwards to. */
    @SuppressWarnings("unchecked")
    static Map<String, String> forwarding(BackendState state) {
        return (Map<String, String>) state.data.computeIfAbsent(FORWARDING, k -> new LinkedHashMap<String, String>());
    }

    private static JSONObject onSale(BackendState state, long id) throws Exception {
        for (JSONObject p : catalog(state)) if (p.getLong("packId") == id) return p;
        return null;
    }

    /** The call pack of the held incoming pack's country, for the whole days that pack has left, or null. */
    private static JSONObject upsell(BackendState state, List<JSONObject> held) throws Exception {
        if (held.isEmpty() || held.size() > 1 || held.get(0).getInt("type") != 1) return null;
        JSONObject in = held.get(0);
        for (JSONObject p : catalog(state)) {
            if (p.getInt("type") == 2 && p.getString("countryISO").equals(in.getString("countryISO"))) {
                long left = in.getLong("expirationDate") - Math.max(System.currentTimeMillis(), in.getLong("activationDate"));
                return new JSONObject(p.toString()).put("validity", Math.max(1, (int) ((left + DAY - 1) / DAY)));
            }
        }
        return null;
    }

    /** The test call's outcome: saved with the roaming and sent to the app as push type 3. */
    private static void testCall(BackendState state, BackendState.Subscriber s, Roaming roaming, boolean reached) {
        if (reached) roaming.verified = true;
        publish(s);
        push(s, "type", "3", "FRDCHK", reached ? "200OK" : "486BUSY");
    }

    /** Ends the subscriber's roaming (unsubscribed, or ended by the server): the DID goes back to the pool, the
     *  visiting number and the packs go. */
    public static void end(BackendState state, BackendState.Subscriber s) {
        synchronized (state) {
            Roaming roaming = roaming(s);
            if (roaming == null) return;
            if (roaming.service == 1) didPool(state).add(roaming.did);
            s.data.remove(ROAMING);
            packs(s).clear();
            publish(s);
        }
    }

    /** What the registration reply tells about the roaming. */
    static void publish(BackendState.Subscriber s) {
        Roaming roaming = roaming(s);
        for (String key : new String[]{"roamingbo", "deviceroamingbo", "ussd", "isForwardSuccess", "isDeviceForwardSuccess"}) {
            s.data.remove(key);
        }
        if (roaming == null) return;
        try {
            JSONObject bo = new JSONObject().put("didNumber", roaming.did)
                    .put("destCountry", roaming.travelIso == null ? "0" : roaming.travelIso)
                    .put("destCountryNum2", roaming.travelNumber == null ? "0" : roaming.travelNumber)
                    .put("priority", roaming.priority);
            boolean device = roaming.service == 3;
            s.data.put(device ? "deviceroamingbo" : "roamingbo", bo);
            if (roaming.ussd != null) s.data.put("ussd", roaming.ussd);
            s.data.put(device ? "isDeviceForwardSuccess" : "isForwardSuccess", roaming.verified ? 1 : 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static void push(BackendState.Subscriber s, String... pairs) {
        Map<String, String> push = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) push.put(pairs[i], pairs[i + 1]);
        ((List<Map<String, String>>) s.data.computeIfAbsent(PUSHES, k -> new ArrayList<Map<String, String>>())).add(push);
    }

    private static int parseDays(String days) {
        try {
            return Integer.parseInt(days);
        } catch (Exception e) {
            return -1;
        }
    }

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }
}
