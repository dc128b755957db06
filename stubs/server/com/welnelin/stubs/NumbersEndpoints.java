// Part of the backend stand-in (see Backend): virtual ("Ajura") numbers. The server keeps a catalogue of
// packages and a pool of free numbers per country (state.data, filled on first use after each start), and each
// subscriber's numbers in data "azuranumbers" (did -> entry shaped as the registration reply's azuranumberbo:
// didNumber, destCountry, destCountryNum2, renewalDate, priority). Buying debits the balance and takes a number
// from the pool; unsubscribing puts it back.
//
// updatetcnumber, priority and unsubscribe are shared with roaming: the handler here answers the requests about
// a number (updatetcnumber with serviceid 2, or a did that is one of the subscriber's numbers) and hands every
// other request to the handler registered before it (RoamingEndpoints, which Backend loads first).
package com.welnelin.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NumbersEndpoints {

    /** state.data keys: ISO -> packages [{daysValid, charge}], ISO -> free numbers, ISOs needing an address. */
    public static final String CATALOG = "numbers.catalog";
    public static final String POOL = "numbers.pool";
    public static final String ADDRESS_REQUIRED = "numbers.addressRequired";
    /** Subscriber data key: did -> the number's entry. */
    public static final String NUMBERS = "azuranumbers";

    public static void register(Backend backend) {
        final BackendState state = backend.state;

        // GET getGlobalPackage/<ISO> -> [{daysValid, charge, isAddressRequired}], longest first; [] when the
        // country has no packages or no free number left
        backend.register("getGlobalPackage", r -> {
            String iso = r.pathTail.trim().toUpperCase(Locale.ROOT);
            JSONArray packages = catalog(state).get(iso);
            JSONArray reply = new JSONArray();
            if (packages == null || pool(state, iso).isEmpty()) return reply.toString();
            boolean address = addressRequired(state).contains(iso);
            for (int i = 0; i < packages.length(); i++) {
                JSONObject p = packages.getJSONObject(i);
                reply.put(new JSONObject().put("daysValid", p.getInt("daysValid"))
                        .put("charge", p.getString("charge")).put("isAddressRequired", address ? 1 : 0));
            }
            return reply.toString();
        });

        // {tnumber, serviceid:2, countryISO, daysValid} -> {didNumber, renewalDate} | {} (no such package, no free
        // number, balance too low)
        backend.register("subscribeazura", r -> {
            BackendState.Subscriber s = subscriber(state, r);
            String iso = r.get("countryISO");
            JSONObject pack = findPackage(catalog(state).get(iso), r.get("daysValid"));
            if (s == null || pack == null || pool(state, iso).isEmpty()) return "{}";
            double charge = Double.parseDouble(pack.getString("charge"));
            if (s.balance < charge) return "{}";
            s.balance -= charge;
            String did = pool(state, iso).remove(0);
            Calendar renewal = Calendar.getInstance();
            renewal.add(Calendar.DAY_OF_YEAR, pack.getInt("daysValid"));
            JSONObject number = new JSONObject().put("didNumber", did).put("destCountry", iso)
                    .put("destCountryNum2", s.number)
                    .put("renewalDate", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(renewal.getTime()))
                    .put("priority", 0);
            numbers(s).put(did, number);
            return new JSONObject().put("didNumber", did).put("renewalDate", number.getString("renewalDate")).toString();
        });

        // {tnumber, tcnumber, serviceid:2, priority:"0", countryISO, did} -> 1 | -1: forward the number to tcnumber
        Backend.Endpoint updateTcNumber = backend.endpoint("updatetcnumber");
        backend.register("updatetcnumber", r -> {
            JSONObject number = number(state, r);
            if (!"2".equals(r.get("serviceid")) && number == null && updateTcNumber != null) {
                return updateTcNumber.answer(r);
            }
            String forward = r.get("tcnumber");
            if (number == null || forward == null || !forward.matches("[0-9]{7,15}")) return "-1";
            number.put("destCountryNum2", forward).put("priority", 0);
            return "1";
        });

        // {tnumber, did, priority} -> success | UNSUBSCRIBE (the number is no longer the subscriber's)
        Backend.Endpoint priority = backend.endpoint("priority");
        backend.register("priority", r -> {
            JSONObject number = number(state, r);
            if (number == null) return priority != null ? priority.answer(r) : "UNSUBSCRIBE";
            number.put("priority", Integer.parseInt(r.get("priority")));
            return "success";
        });

        // {tnumber, did} -> success | failed: the number goes back to its country's pool
        Backend.Endpoint unsubscribe = backend.endpoint("unsubscribe");
        backend.register("unsubscribe", r -> {
            JSONObject number = number(state, r);
            if (number == null) return unsubscribe != null ? unsubscribe.answer(r) : "failed";
            numbers(subscriber(state, r)).remove(number.getString("didNumber"));
            pool(state, number.getString("destCountry")).add(number.getString("didNumber"));
            return "success";
        });
    }

    /** The registered subscriber that sent the request with its own auth key, or null. */
    static BackendState.Subscriber subscriber(BackendState state, Backend.Request r) {
        return CoreEndpoints.caller(state, r);
    }

    /** The subscriber's numbers, did -> entry. */
    @SuppressWarnings("unchecked")
    public static Map<String, JSONObject> numbers(BackendState.Subscriber s) {
        return (Map<String, JSONObject>) s.data.computeIfAbsent(NUMBERS, k -> new LinkedHashMap<String, JSONObject>());
    }

    /** The request's did when it is one of the requesting subscriber's numbers, else null. */
    private static JSONObject number(BackendState state, Backend.Request r) {
        BackendState.Subscriber s = subscriber(state, r);
        String did = r.get("did");
        return s == null || did == null ? null : numbers(s).get(did.replace("+", ""));
    }

    private static JSONObject findPackage(JSONArray packages, String days) throws Exception {
        if (packages == null || days == null) return null;
        for (int i = 0; i < packages.length(); i++) {
            if (days.equals(packages.getJSONObject(i).getString("daysValid"))) return packages.getJSONObject(i);
        }
        return null;
    }

    /** ISO -> packages, longest first: the countries that have numbers (didStatus 1 in the app's country list). */
    @SuppressWarnings("unchecked")
    public static Map<String, JSONArray> catalog(BackendState state) {
        return (Map<String, JSONArray>) state.data.computeIfAbsent(CATALOG, k -> {
            Map<String, JSONArray> catalog = new LinkedHashMap<>();
            String[][] prices = {{"GBR", "5.00"}, {"USA", "4.00"}, {"CAN", "4.00"}, {"AUS", "6.00"}, {"DEU", "6.00"},
                    {"FRA", "6.00"}, {"NLD", "6.00"}, {"ESP", "6.00"}, {"SWE", "6.00"}, {"HKG", "8.00"}};
            for (String[] country : prices) {
                double month = Double.parseDouble(country[1]);
                JSONArray packages = new JSONArray();
                try {
                    packages.put(new JSONObject().put("daysValid", 365).put("charge", String.format(Locale.ROOT, "%.2f", month * 9)));
                    packages.put(new JSONObject().put("daysValid", 90).put("charge", String.format(Locale.ROOT, "%.2f", month * 2.7)));
                    packages.put(new JSONObject().put("daysValid", 30).put("charge", country[1]));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                catalog.put(country[0], packages);
            }
            return catalog;
        });
    }

    /** The free numbers of one country. */
    @SuppressWarnings("unchecked")
    public static List<String> pool(BackendState state, String iso) {
        Map<String, List<String>> pools = (Map<String, List<String>>) state.data.computeIfAbsent(POOL, k -> {
            Map<String, List<String>> free = new LinkedHashMap<>();
            String[][] numbers = {{"GBR", "442079460100", "442079460101"}, {"USA", "12025550140", "12025550141"},
                    {"CAN", "16135550140", "16135550141"}, {"AUS", "61255501000", "61255501001"},
                    {"DEU", "493023125000", "493023125001"}, {"FRA", "33199001000", "33199001001"},
                    {"NLD", "31205550100", "31205550101"}, {"ESP", "34915550100", "34915550101"},
                    {"SWE", "46855501000", "46855501001"}, {"HKG", "85255501000", "85255501001"}};
            for (String[] country : numbers) {
                List<String> list = new ArrayList<>();
                for (int i = 1; i < country.length; i++) list.add(country[i]);
                free.put(country[0], list);
            }
            return free;
        });
        return pools.computeIfAbsent(iso == null ? "" : iso, k -> new ArrayList<String>());
    }

    @SuppressWarnings("unchecked")
    private static List<String> addressRequired(BackendState state) {
        return (List<String>) state.data.computeIfAbsent(ADDRESS_REQUIRED, k -> new ArrayList<>(java.util.Arrays.asList("DEU", "FRA")));
    }
}
