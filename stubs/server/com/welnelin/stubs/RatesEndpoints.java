// Part of the backend stand-in (see Backend): the rate tables with their versions (outgoing rates, roaming rates,
// country list: getServicesVersion, countryrate, roamingRates, countryList) and family sharing, the links between a
// subscriber and the members it shares with (familyDetails, subsFamily, deleteFamily, deleteParent).
package com.welnelin.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RatesEndpoints {

    /** Service ids of getServicesVersion, as the app reads them. */
    public static final int OUTGOING = 1, ROAMING = 2, COUNTRIES = 3;
    static final String[] SERVICE_NAMES = {null, "Outgoing Rates", "Roaming Rates", "Country List"};
    /** How many members one subscriber may share with. */
    public static final int MAX_MEMBERS = 5;

    /** The server's rate tables; each change raises the version of its table. */
    public static class Tables {
        public final List<JSONObject> outgoing = new ArrayList<>();
        public final List<JSONObject> roaming = new ArrayList<>();
        public final List<JSONObject> countries = new ArrayList<>();
        public final long[] versions = {0, 0, 0, 0};

        /** Sets the rate of one destination prefix and call type ("Mobile"/"Landline"), adding the row if new. */
        public Tables setOutgoing(String destination, String callType, double ratePerMin, String prefix, String iso) {
            JSONObject row = find(outgoing, "numberPrefix", prefix, "callType", callType);
            if (row == null) outgoing.add(row = new JSONObject());
            put(row, "destinationName", destination, "callType", callType, "ratePerMin", String.valueOf(ratePerMin),
                    "numberPrefix", prefix, "rateStatus", "1", "countryISO", iso);
            versions[OUTGOING]++;
            return this;
        }

        /** Drops the rate of one destination prefix and call type. */
        public Tables removeOutgoing(String prefix, String callType) {
            outgoing.remove(find(outgoing, "numberPrefix", prefix, "callType", callType));
            versions[OUTGOING]++;
            return this;
        }

        /** Sets a country's roaming rates: the carrier's and the app's per minute; the saving is worked out. */
        public Tables setRoaming(String country, String iso, double normalRate, double appRate) {
            JSONObject row = find(roaming, "countryISO", iso, null, null);
            if (row == null) roaming.add(row = new JSONObject());
            long saved = Math.round((normalRate - appRate) * 100 / normalRate);
            put(row, "countryName", country, "type", "Voice", "normalRoamingRates", String.valueOf(normalRate),
                    "ajuraRoamingRates", String.valueOf(appRate), "costSaved", String.valueOf(saved), "countryISO", iso);
            versions[ROAMING]++;
            return this;
        }

        /** Sets a country of the country list and whether local numbers (DIDs) are sold there. */
        public Tables setCountry(String name, String iso, String code, boolean didStatus) {
            JSONObject row = find(countries, "countryISO", iso, null, null);
            if (row == null) countries.add(row = new JSONObject());
            put(row, "countryName", name, "countryISO", iso, "countryCode", code);
            try {
                row.put("didStatus", didStatus);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            versions[COUNTRIES]++;
            return this;
        }

        /** The per-minute rate of a number: the row with the longest prefix that starts it, or 0 when none does. */
        public double rateFor(String number) {
            String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
            JSONObject best = null;
            for (JSONObject row : outgoing) {
                String prefix = row.optString("numberPrefix");
                if (digits.startsWith(prefix) && (best == null || prefix.length() > best.optString("numberPrefix").length())) {
                    best = row;
                }
            }
            return best == null ? 0 : Double.parseDouble(best.optString("ratePerMin"));
        }

        private static JSONObject find(List<JSONObject> rows, String key, String value, String key2, String value2) {
            for (JSONObject row : rows) {
                if (value.equals(row.optString(key)) && (key2 == null || value2.equals(row.optString(key2)))) return row;
            }
            return null;
        }

        private static void put(JSONObject row, String... pairs) {
            try {
                for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The rate tables of this run, first filled with a few destinations, each table at version 1. */
    public static Tables tables(BackendState state) {
        synchronized (state) {
            Tables tables = (Tables) state.data.get("rates");
            if (tables == null) {
                tables = new Tables()
                        .setOutgoing("United Kingdom", "Landline", 0.02, "44", "GBR")
                        .setOutgoing("United Kingdom", "Mobile", 0.05, "447", "GBR")
                        .setOutgoing("France", "Landline", 0.03, "33", "FRA")
                        .setOutgoing("France", "Mobile", 0.08, "336", "FRA")
                        .setOutgoing("India", "Landline", 0.04, "91", "IND")
                        .setOutgoing("India", "Mobile", 0.03, "919", "IND")
                        .setRoaming("France", "FRA", 1.2, 0.1)
                        .setRoaming("Spain", "ESP", 1.5, 0.15)
                        .setRoaming("United States", "USA", 2.0, 0.2)
                        .setCountry("United Kingdom", "GBR", "44", true)
                        .setCountry("France", "FRA", "33", true)
                        .setCountry("India", "IND", "91", false);
                tables.versions[OUTGOING] = tables.versions[ROAMING] = tables.versions[COUNTRIES] = 1;
                state.data.put("rates", tables);
            }
            return tables;
        }
    }

    static void register(Backend backend) {
        final BackendState state = backend.state;

        // {tnumber} -> {errorCode, globalServices:[{serviceID, serviceName, serviceVersion}]}
        backend.register("getServicesVersion", r -> {
            if (caller(state, r) == null) return error(19);
            Tables tables = tables(state);
            JSONArray services = new JSONArray();
            for (int id = OUTGOING; id <= COUNTRIES; id++) {
                services.put(new JSONObject().put("serviceID", id).put("serviceName", SERVICE_NAMES[id])
                        .put("serviceVersion", tables.versions[id]));
            }
            return error(0).put("globalServices", services);
        });
        // {tnumber} -> [{destinationName, callType, ratePerMin, numberPrefix, rateStatus, countryISO}]
        backend.register("countryrate", r -> caller(state, r) == null ? error(19) : new JSONArray(tables(state).outgoing));
        // {tnumber} -> [{countryName, type, normalRoamingRates, ajuraRoamingRates, costSaved, countryISO}]
        backend.register("roamingRates", r -> caller(state, r) == null ? error(19) : new JSONArray(tables(state).roaming));
        // GET, no body -> [{countryName, countryISO, countryCode, didStatus}]
        backend.register("countryList", r -> new JSONArray(tables(state).countries));

        // {tnumber} -> {errorCode, subsFamilyDetails:[...], parentNumber ("-1": none), selfPermissionList, relationWithParent}
        backend.register("familyDetails", r -> {
            BackendState.Subscriber s = caller(state, r);
            if (s == null) return error(19);
            JSONObject reply = error(0).put("subsFamilyDetails", new JSONArray(members(s).values()));
            String parent = parentOf(s);
            reply.put("parentNumber", parent == null ? "-1" : parent);
            if (parent != null) {
                JSONObject self = members(state.subscribers.get(parent)).get(s.number);
                reply.put("selfPermissionList", self.getJSONArray("permissionIdList"))
                        .put("relationWithParent", self.getInt("relation"));
            }
            return reply;
        });
        // {function: 1 add | 2 edit, tnumber, subscriberFamily, relation, permissionIdList} -> {errorCode}
        backend.register("subsFamily", r -> {
            BackendState.Subscriber s = caller(state, r);
            if (s == null) return error(19);
            String number = r.get("subscriberFamily");
            int relation = r.json.optInt("relation");
            JSONArray permissions = r.json.optJSONArray("permissionIdList");
            if (number == null || relation < 1 || relation > 4) return error(1);
            if (permissions == null || permissions.length() == 0) return error(29);
            for (int i = 0; i < permissions.length(); i++) {
                int p = permissions.optInt(i);
                if (p != 1 && p != 2) return error(29);
            }
            Map<String, JSONObject> members = members(s);
            int function = r.json.optInt("function");
            if (function == 2) {
                JSONObject member = members.get(number);
                if (member == null) return error(11);
                member.put("relation", relation).put("permissionIdList", permissions);
                return error(0);
            }
            if (function != 1 || number.equals(s.number)) return error(1);
            BackendState.Subscriber member = state.subscribers.get(number);
            if (member == null || !member.registered) return error(18);
            if (Boolean.TRUE.equals(s.data.get("family.blocked"))) return error(27);
            if (number.equals(parentOf(s))) return error(31);
            if (members.containsKey(number)) return error(32);
            if (parentOf(member) != null) return error(28);
            if (members.size() >= MAX_MEMBERS) return error(30);
            link(state, s.number, number, relation, permissions);
            return error(0);
        });
        // {tnumber, subscriberFamily} -> {errorCode}: the member leaves the caller's family
        backend.register("deleteFamily", r -> {
            BackendState.Subscriber s = caller(state, r);
            if (s == null) return error(19);
            String number = r.get("subscriberFamily");
            if (!members(s).containsKey(number)) return error(11);
            unlink(state, s.number, number);
            return error(0);
        });
        // {tnumber} -> {errorCode}: the caller leaves its parent's family
        backend.register("deleteParent", r -> {
            BackendState.Subscriber s = caller(state, r);
            if (s == null) return error(19);
            String parent = parentOf(s);
            if (parent == null) return error(11);
            unlink(state, parent, s.number);
            return error(0);
        });
    }

    /** Makes member (a subscriber) one of parent's family members, sharing the permissions (1 SMS, 2 mobile call). */
    public static void link(BackendState state, String parent, String member, int relation, JSONArray permissions) throws Exception {
        members(state.subscriber(parent)).put(member, new JSONObject().put("subscriberFamily", member)
                .put("permissionIdList", permissions).put("activationTime", System.currentTimeMillis())
                .put("relation", relation).put("status", 1));
        state.subscriber(member).data.put("family.parent", parent);
    }

    /** Ends the link between a parent and one of its members. */
    public static void unlink(BackendState state, String parent, String member) {
        members(state.subscriber(parent)).remove(member);
        state.subscriber(member).data.remove("family.parent");
    }

    /** The number whose family this subscriber is in, or null. */
    public static String parentOf(BackendState.Subscriber s) {
        return (String) s.data.get("family.parent");
    }

    /** Blocks or allows family sharing for a subscriber's account (the server's own setting). */
    public static void blockSharing(BackendState.Subscriber s, boolean blocked) {
        s.data.put("family.blocked", blocked);
    }

    /** The members a subscriber shares with, by number, in the order added. */
    @SuppressWarnings("unchecked")
    public static Map<String, JSONObject> members(BackendState.Subscriber s) {
        Map<String, JSONObject> members = (Map<String, JSONObject>) s.data.get("family.members");
        if (members == null) s.data.put("family.members", members = new LinkedHashMap<>());
        return members;
    }

    /** The registered subscriber that sent the request (tnumber with its authKey), or null. */
    static BackendState.Subscriber caller(BackendState state, Backend.Request r) {
        BackendState.Subscriber s = state.subscribers.get(r.get("tnumber"));
        return s != null && s.registered && s.token != null && s.token.equals(r.get("authKey")) ? s : null;
    }

    private static JSONObject error(int code) throws Exception {
        return new JSONObject().put("errorCode", code);
    }
}
