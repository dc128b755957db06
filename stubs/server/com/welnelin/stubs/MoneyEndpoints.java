// Part of the backend stand-in (see Backend): balances, credit transfers, mobile top-ups and outcall packages,
// all against the subscribers' own balances in BackendState. Credit only enters through the web shop, which is
// billing and stands in as unpaid (WebShop), so here credit only moves between subscribers or is spent.
package com.welnelin.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class MoneyEndpoints {

    static final long DAY = 24L * 60 * 60 * 1000;
    /** Successful top-ups a subscriber may make in one day before mobiletopup answers "4". */
    static final int TOPUPS_PER_DAY = 5;

    /** A credit transfer as the server keeps it. */
    static class Transfer {
        String transactionId;
        String payer;
        String receiver;
        double amount;
        String remarks;
        long time;
        int status; // 1 done, 0 failed
    }

    /** A top-up operator: the numbers it serves (country code and leading digits) and its price list. */
    static class Operator {
        final String id, name, countryCode, currency;
        final List<String> prefixes;
        /** Amount in the operator's currency -> price charged to the balance (US$). */
        final TreeMap<Integer, Double> prices = new TreeMap<>();

        Operator(String id, String name, String countryCode, String currency, String prefixes, Object... prices) {
            this.id = id;
            this.name = name;
            this.countryCode = countryCode;
            this.currency = currency;
            this.prefixes = Arrays.asList(prefixes.split(","));
            for (int i = 0; i < prices.length; i += 2) this.prices.put((Integer) prices[i], (Double) prices[i + 1]);
        }

        boolean serves(String countryCode, String number) {
            if (!this.countryCode.equals(countryCode)) return false;
            for (String p : prefixes) if (number.startsWith(p)) return true;
            return false;
        }
    }

    /** An outcall package on sale: validity in days (0 = no end date), talk time in minutes (0 = unlimited). */
    static class Pack {
        final long id;
        final String name, countryIso;
        final int validity, talktime;
        final double price;
        final boolean popular;
        final String exceptionText;

        Pack(long id, String name, String countryIso, int validity, double price, int talktime, boolean popular,
             String exceptionText) {
            this.id = id;
            this.name = name;
            this.countryIso = countryIso;
            this.validity = validity;
            this.price = price;
            this.talktime = talktime;
            this.popular = popular;
            this.exceptionText = exceptionText;
        }
    }

    /** A package a subscriber holds. */
    static class OwnedPack {
        Pack pack;
        long activation, expiration;
        int talktimeLeft;
        boolean autoRenewal;
    }

    static void register(Backend backend) {
        final BackendState state = backend.state;

        // {tnumber} -> the balance as bare float text
        backend.register("getbalance", r -> format(caller(state, r).balance));

        // {tnumber, serviceid, receiverNumber, amount, remarks} -> {errorCode}: 0 done, 1 failed, 25 not an app user
        backend.register("transferCredit", r -> {
            BackendState.Subscriber payer = caller(state, r);
            BackendState.Subscriber receiver = receiver(state, payer, r.get("receiverNumber"));
            if (receiver == null || !receiver.registered) return new JSONObject().put("errorCode", 25);
            double amount;
            try {
                amount = cents(Double.parseDouble(r.get("amount")));
            } catch (RuntimeException e) {
                amount = 0;
            }
            Transfer t = new Transfer();
            t.transactionId = "TR" + (transfers(state).size() + 1000);
            t.payer = payer.number;
            t.receiver = receiver.number;
            t.amount = amount;
            t.remarks = r.get("remarks") == null ? "" : r.get("remarks");
            t.time = System.currentTimeMillis();
            boolean ok = amount >= 1 && amount <= payer.balance && receiver != payer;
            if (ok) {
                payer.balance = cents(payer.balance - amount);
                receiver.balance = cents(receiver.balance + amount);
            }
            t.status = ok ? 1 : 0;
            transfers(state).add(t);
            return new JSONObject().put("errorCode", ok ? 0 : 1);
        });

        // {tnumber} -> {errorCode, amountPaidBo[], amountReceivedBo[]}; only done transfers reach the receiver
        backend.register("fetchTransferHistory", r -> {
            BackendState.Subscriber s = caller(state, r);
            JSONArray paid = new JSONArray();
            JSONArray received = new JSONArray();
            for (Transfer t : transfers(state)) {
                if (t.payer.equals(s.number)) {
                    paid.put(transferJson(t).put("receiverNumber", t.receiver));
                } else if (t.receiver.equals(s.number) && t.status == 1) {
                    received.put(transferJson(t).put("payerNumber", t.payer));
                }
            }
            return new JSONObject().put("errorCode", 0).put("amountPaidBo", paid).put("amountReceivedBo", received);
        });

        // {rechnum, countryCode} -> {operator, operatorName, priceMap (JSON text), currency}; "null"s when no
        // operator serves the number
        backend.register("getMtuOperator", r -> {
            caller(state, r);
            Operator op = operatorFor(state, digits(r.get("countryCode")), nationalNumber(r.get("rechnum")));
            if (op == null) {
                return new JSONObject().put("operator", "null").put("operatorName", "null").put("priceMap", "{}")
                        .put("currency", "null");
            }
            JSONObject prices = new JSONObject();
            for (Map.Entry<Integer, Double> e : op.prices.entrySet()) {
                prices.put(String.valueOf(e.getKey()), format(e.getValue()));
            }
            return new JSONObject().put("operator", op.id).put("operatorName", op.name)
                    .put("priceMap", prices.toString()).put("currency", op.currency);
        });

        // {tnumber, countryCode, operator, amount, transactionID, rechnum} -> {transactionID, amountCharged,
        // messageStatus}: "0" failed, "1" done (balance debited), "2" insufficient balance, "4" daily limit reached.
        // A transactionID that was done already gets its answer again, without a second charge; any other is tried anew.
        backend.register("mobiletopup", r -> {
            BackendState.Subscriber s = caller(state, r);
            String transactionId = r.get("transactionID");
            Map<String, JSONObject> done = topups(s);
            JSONObject earlier = done.get(transactionId);
            if (earlier != null && "1".equals(earlier.getString("messageStatus"))) return earlier;
            String status;
            double price = 0;
            Operator op = operatorById(state, r.get("operator"));
            String number = nationalNumber(r.get("rechnum"));
            String countryCode = digits(r.get("countryCode"));
            Double listed = null;
            try {
                listed = op == null ? null : op.prices.get(Integer.valueOf(r.get("amount")));
            } catch (RuntimeException e) {
                // not an amount of the price list
            }
            if (op == null || !op.serves(countryCode, number) || listed == null) {
                status = "0";
            } else if (successfulToday(done) >= TOPUPS_PER_DAY) {
                status = "4";
            } else if (listed > s.balance) {
                status = "2";
            } else {
                price = listed;
                s.balance = cents(s.balance - price);
                status = "1";
            }
            JSONObject answer = new JSONObject().put("transactionID", transactionId)
                    .put("amountCharged", format(price)).put("messageStatus", status).put("time", System.currentTimeMillis());
            done.put(transactionId, answer);
            return answer;
        });

        // GET, no body -> the popular packages as a JSON array ("" when there are none)
        backend.register("getPopularOutPack", r -> {
            JSONArray list = new JSONArray();
            for (Pack p : packs(state)) if (p.popular) list.put(packJson(p));
            return list.length() == 0 ? "" : list.toString();
        });

        // GET getOutPack/<ISO3> -> that country's packages as a JSON array ("[]" when there are none)
        backend.register("getOutPack", r -> {
            JSONArray list = new JSONArray();
            for (Pack p : packs(state)) if (p.countryIso.equalsIgnoreCase(r.pathTail.trim())) list.put(packJson(p));
            return list.toString();
        });

        // {tnumber, packId} -> success | failure | INSUFFICIENT BALANCE | ALREADY EXIST. A package for a country
        // that already has one replaces it.
        backend.register("buyOutPack", r -> {
            BackendState.Subscriber s = caller(state, r);
            Pack p = packById(state, r.get("packId"));
            if (p == null) return "failure";
            List<OwnedPack> owned = ownedPacks(s);
            OwnedPack same = null;
            for (OwnedPack o : owned) {
                if (o.pack.countryIso.equalsIgnoreCase(p.countryIso)) same = o;
            }
            if (same != null && same.pack == p) return "ALREADY EXIST";
            if (p.price > s.balance) return "INSUFFICIENT BALANCE";
            s.balance = cents(s.balance - p.price);
            owned.remove(same);
            OwnedPack o = new OwnedPack();
            o.pack = p;
            o.activation = System.currentTimeMillis();
            o.expiration = p.validity > 0 ? o.activation + p.validity * DAY : 0;
            o.talktimeLeft = p.talktime;
            owned.add(o);
            return "success";
        });

        // {tnumber} -> the subscriber's packages still running, as a JSON array
        backend.register("getSubOutPack", r -> {
            BackendState.Subscriber s = caller(state, r);
            JSONArray list = new JSONArray();
            long now = System.currentTimeMillis();
            for (OwnedPack o : ownedPacks(s)) {
                if (o.expiration != 0 && o.expiration < now) continue;
                JSONObject json = packJson(o.pack).put("activationDate", o.activation)
                        .put("availableTalktime", o.talktimeLeft).put("unlimited", o.pack.talktime == 0)
                        .put("displayAutorenewable", o.pack.validity > 0).put("autorenewal", o.autoRenewal);
                if (o.expiration != 0) json.put("expirationDate", o.expiration);
                if (o.pack.exceptionText != null) json.put("exceptionText", o.pack.exceptionText);
                list.put(json);
            }
            return list.toString();
        });

        // {tnumber, packId} -> success (the package's period starts again from its end, talk time refilled, price
        // debited) | INSUFFICIENT BALANCE | failure (not held)
        backend.register("renewOutPack", r -> {
            BackendState.Subscriber s = caller(state, r);
            OwnedPack o = owned(s, r.get("packId"));
            if (o == null) return "failure";
            if (o.pack.price > s.balance) return "INSUFFICIENT BALANCE";
            s.balance = cents(s.balance - o.pack.price);
            if (o.expiration != 0) o.expiration = Math.max(o.expiration, System.currentTimeMillis()) + o.pack.validity * DAY;
            o.talktimeLeft = o.pack.talktime;
            return "success";
        });

        // {tnumber, packId, autorenewal} -> success | failure (not held, or a package without an end date)
        backend.register("updateRenewStatus", r -> {
            BackendState.Subscriber s = caller(state, r);
            OwnedPack o = owned(s, r.get("packId"));
            if (o == null || o.pack.validity == 0) return "failure";
            o.autoRenewal = r.json.optBoolean("autorenewal");
            return "success";
        });
    }

    /** The subscriber that sent the request, by its auth token; a number sent with it (tnumber) must be its own. */
    static BackendState.Subscriber caller(BackendState state, Backend.Request r) {
        BackendState.Subscriber s = state.byToken(r.get("authKey"));
        String number = r.get("tnumber");
        if (s == null || !s.registered || (number != null && !digits(number).equals(s.number))) {
            throw new SecurityException("not authorised: " + number);
        }
        return s;
    }

    /**
     * The receiver of a transfer, read as the app reads a phone-book number: a full number stays as it is, a
     * national one is taken in the payer's country (its code from the country list, one trunk 0 dropped).
     */
    static BackendState.Subscriber receiver(BackendState state, BackendState.Subscriber payer, String text) {
        String number = digits(text);
        BackendState.Subscriber s = state.subscribers.get(number);
        if (s != null && s.registered) return s;
        for (JSONObject country : RatesEndpoints.tables(state).countries) {
            if (country.optString("countryISO").equals(payer.countryIso)) {
                return state.subscribers.get(country.optString("countryCode") + number.replaceFirst("^0", ""));
            }
        }
        return s;
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /** A number as dialled inside its country: digits only, without the trunk prefix 0. */
    static String nationalNumber(String text) {
        return digits(text).replaceFirst("^0+", "");
    }

    static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    static String format(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    @SuppressWarnings("unchecked")
    static List<Transfer> transfers(BackendState state) {
        return (List<Transfer>) state.data.computeIfAbsent("creditTransfers", k -> new ArrayList<Transfer>());
    }

    static JSONObject transferJson(Transfer t) throws Exception {
        return new JSONObject().put("transactionId", t.transactionId).put("amount", format(t.amount))
                .put("remarks", t.remarks).put("transactionDatetime", t.time).put("transactionStatus", t.status);
    }

    /** The top-up operators: the server's own list, which a test may change. */
    @SuppressWarnings("unchecked")
    static List<Operator> operators(BackendState state) {
        return (List<Operator>) state.data.computeIfAbsent("mtuOperators", k -> new ArrayList<>(Arrays.asList(
                new Operator("VF-GB", "Vodafone UK", "44", "GBP", "77,78", 5, 6.80, 10, 13.40, 20, 26.50),
                new Operator("EE-GB", "EE", "44", "GBP", "74,75", 10, 13.30, 20, 26.40),
                new Operator("AT-IN", "Airtel India", "91", "INR", "98,99", 100, 1.60, 500, 7.50),
                new Operator("TM-US", "T-Mobile US", "1", "USD", "212,646", 10, 10.90, 25, 26.80))));
    }

    static Operator operatorFor(BackendState state, String countryCode, String number) {
        for (Operator op : operators(state)) if (op.serves(countryCode, number)) return op;
        return null;
    }

    static Operator operatorById(BackendState state, String id) {
        for (Operator op : operators(state)) if (op.id.equals(id)) return op;
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, JSONObject> topups(BackendState.Subscriber s) {
        return (Map<String, JSONObject>) s.data.computeIfAbsent("topups", k -> new LinkedHashMap<String, JSONObject>());
    }

    static int successfulToday(Map<String, JSONObject> done) {
        int n = 0;
        long since = System.currentTimeMillis() - DAY;
        for (JSONObject t : done.values()) {
            if ("1".equals(t.optString("messageStatus")) && t.optLong("time") > since) n++;
        }
        return n;
    }

    /** The outcall packages on sale: the server's own list, which a test may change. */
    @SuppressWarnings("unchecked")
    static List<Pack> packs(BackendState state) {
        return (List<Pack>) state.data.computeIfAbsent("outcallPacks", k -> new ArrayList<>(Arrays.asList(
                new Pack(11, "India 30 days", "IND", 30, 4.99, 300, true, null),
                new Pack(12, "USA 30 days", "USA", 30, 3.99, 0, true, "Excludes Alaska and Hawaii"),
                new Pack(21, "India 100 minutes", "IND", 0, 2.50, 100, false, null),
                new Pack(22, "India 500 minutes", "IND", 0, 11.00, 500, false, null),
                new Pack(31, "Nigeria 60 minutes", "NGA", 0, 6.00, 60, false, null))));
    }

    static JSONObject packJson(Pack p) throws Exception {
        return new JSONObject().put("packId", p.id).put("packName", p.name).put("countryISO", p.countryIso)
                .put("validity", p.validity).put("buyingPrice", p.price);
    }

    static Pack packById(BackendState state, String id) {
        for (Pack p : packs(state)) if (String.valueOf(p.id).equals(id)) return p;
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<OwnedPack> ownedPacks(BackendState.Subscriber s) {
        return (List<OwnedPack>) s.data.computeIfAbsent("outcallPacks", k -> new ArrayList<OwnedPack>());
    }

    static OwnedPack owned(BackendState.Subscriber s, String packId) {
        for (OwnedPack o : ownedPacks(s)) if (String.valueOf(o.pack.id).equals(packId)) return o;
        return null;
    }
}
