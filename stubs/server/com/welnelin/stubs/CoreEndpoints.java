// Part of the backend stand-in (see Backend): registration, profile, versions and the other start-up endpoints.
package com.welnelin.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CoreEndpoints {

    private static final SecureRandom random = new SecureRandom();

    static void register(Backend backend) {
        final BackendState state = backend.state;

        // {tnumber, countryISO, imei, originator, version, operatorId, osVersion} -> success | blocked
        backend.register("reqotp", r -> {
            String number = r.get("tnumber");
            if (number == null || state.blocked.contains(number)) return "blocked";
            BackendState.Subscriber s = state.subscriber(number);
            s.countryIso = r.get("countryISO");
            s.otp = String.format("%04d", random.nextInt(10000));
            s.otpAttempts = 0;
            return "success";
        });
        // {tnumber} -> success | blocked | failure: a new code
        backend.register("resendotp", r -> {
            String number = r.get("tnumber");
            if (state.blocked.contains(number)) return "blocked";
            BackendState.Subscriber s = state.subscribers.get(number);
            if (s == null) return "failure";
            s.otp = String.format("%04d", random.nextInt(10000));
            return "success";
        });
        // {tnumber} -> true | blocked | false: the code is read out in a call
        backend.register("reqotpcall", r -> {
            String number = r.get("tnumber");
            if (state.blocked.contains(number)) return "blocked";
            return state.subscribers.containsKey(number) ? "true" : "false";
        });
        // provisioning {originator, appId, versionId, packageName, attempt} (or a plain GET) -> where the SIP switch is
        backend.register("switchconfig", r -> new org.json.JSONObject()
                .put("switchIP", state.switchHost).put("switchPort", String.valueOf(state.switchPort)).toString());
        // {tnumber, otp} -> the auth token | mismatch | invalidNumber | MAX ATTEMPT REACHED
        backend.register("verifyOtp", r -> {
            BackendState.Subscriber s = state.subscribers.get(r.get("tnumber"));
            if (s == null || s.otp == null) return "invalidNumber";
            if (!s.otp.equals(r.get("otp"))) {
                return ++s.otpAttempts >= 5 ? "MAX ATTEMPT REACHED" : "mismatch";
            }
            s.otp = null;
            s.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            if (s.password == null) s.password = Long.toHexString(random.nextLong());
            s.registered = true;
            return s.token;
        });

        // {tnumber} -> the subscription: switch, balance, SIP password, profile, operators, caller id, and what the
        // other areas keep in the subscriber's data (numbers, roaming, call-through numbers, schedules, ...)
        backend.register("register", r -> {
            BackendState.Subscriber s = caller(state, r);
            if (s == null) return "failure";
            JSONObject reply = new JSONObject()
                    .put("switchconfig", new JSONObject().put("switchIP", state.switchHost)
                            .put("switchPort", String.valueOf(state.switchPort)))
                    .put("status", true).put("countryStatus", 1).put("balance", s.balance)
                    .put("userPassword", s.password).put("name", orNull(s.name)).put("email", orNull(s.email))
                    .put("birthdate", orNull(s.birthdate)).put("isDefaultImage", s.image == null ? 1 : 0);
            List<String> operators = operators(state).get(s.countryIso);
            reply.put("showOperator", operators == null ? 0 : 1);
            if (operators != null) reply.put("operatorList", new JSONArray(operators)).put("userOperator", orNull(s.operatorId));
            int callerIdStatus = s.callerId == null ? 0 : (Integer) s.data.getOrDefault(CALLER_ID_STATUS, 2);
            reply.put("callerIdStatus", callerIdStatus).put("callerId", orNull(s.callerId));
            Object numbers = s.data.get("azuranumbers");
            if (numbers instanceof Map) reply.put("azuranumberbo", new JSONArray(((Map<?, ?>) numbers).values()));
            for (String key : SUBSCRIPTION_DATA) {
                if (s.data.containsKey(key)) reply.put(key, JSONObject.wrap(s.data.get(key)));
            }
            return reply.toString();
        });
        // {tnumber, name, email, birthdate?, subChosenOpId?} -> success | failure
        backend.register("updateProfile", r -> {
            BackendState.Subscriber s = caller(state, r);
            String name = r.get("name"), email = r.get("email");
            if (s == null || name == null || name.trim().isEmpty() || email == null || !email.contains("@")) return "failure";
            s.name = name.trim();
            s.email = email.trim();
            if (r.get("birthdate") != null) s.birthdate = r.get("birthdate");
            String operator = r.get("subChosenOpId");
            if (operator != null) {
                List<String> operators = operators(state).get(s.countryIso);
                if (operators == null || !operators.contains(operator)) return "failure";
                s.operatorId = operator;
            }
            return "success";
        });
        // multipart {tnumber, authKey, file} -> success | fail: the subscriber's picture
        backend.register("uploadImage", r -> {
            BackendState.Subscriber s = caller(state, r);
            byte[] image = r.files.get("file");
            if (s == null || image == null || image.length == 0) return "fail";
            s.image = image;
            return "success";
        });
        // {tnumber, authKey} -> the picture's bytes (no picture: an error status)
        backend.register("fetchImage", r -> {
            BackendState.Subscriber s = caller(state, r);
            if (s == null || s.image == null) throw new IllegalStateException("no picture");
            return s.image.clone();
        });
        // {tnumber} -> success | fail
        backend.register("deleteImage", r -> {
            BackendState.Subscriber s = caller(state, r);
            if (s == null || s.image == null) return "fail";
            s.image = null;
            return "success";
        });
        // {originator, versionId} -> {version, versioningType}: the latest version and the kind of its update
        // (2 optional, 3 forced); an app already on it is told 1 (nothing to do)
        backend.register("checkVersion", r -> new JSONObject().put("version", state.appVersion)
                .put("versioningType", compareVersions(r.get("versionId"), state.appVersion) < 0 ? state.appVersionType : 1)
                .toString());
        // {tnumber, version, operatorId, osVersion} -> success: what the subscriber's phone runs
        backend.register("updateSubscriberDetails", r -> {
            BackendState.Subscriber s = caller(state, r);
            if (s == null) return "failure";
            s.data.put("appVersion", r.get("version"));
            s.data.put("osVersion", r.get("osVersion"));
            s.data.put("simOperator", r.get("operatorId"));
            return "success";
        });
        // {originator, tnumber, notificationid} -> SUCCESS | FAILURE: where pushes reach the subscriber
        backend.register("saveregkey", r -> {
            BackendState.Subscriber s = caller(state, r);
            String key = r.get("notificationid");
            if (s == null || key == null || key.isEmpty()) return "FAILURE";
            s.regKey = key;
            return "SUCCESS";
        });
        // {tnumber, callerId, isGlobalNumber} -> success | failure: "0" back to the own number, "1" one of the
        // subscriber's virtual numbers
        backend.register("setCallerId", r -> {
            BackendState.Subscriber s = caller(state, r);
            String callerId = r.get("callerId");
            if (s == null || callerId == null) return "failure";
            callerId = callerId.replace("+", "");
            if ("0".equals(r.get("isGlobalNumber")) && callerId.equals(s.number)) {
                s.callerId = null;
                s.data.remove(CALLER_ID_STATUS);
                return "success";
            }
            Object numbers = s.data.get("azuranumbers");
            if (!"1".equals(r.get("isGlobalNumber")) || !(numbers instanceof Map) || !((Map<?, ?>) numbers).containsKey(callerId)) {
                return "failure";
            }
            s.callerId = callerId;
            s.data.put(CALLER_ID_STATUS, 2);
            return "success";
        });
    }

    /** Subscriber data keys that the registration reply carries as they are (put there by other areas). */
    static final String[] SUBSCRIPTION_DATA = {"status", "countryStatus", "userType", "uniqueImei", "roamingbo",
            "deviceroamingbo", "ussd", "isForwardSuccess", "isDeviceForwardSuccess", "callType", "subsRoamingPack",
            "roamingSchedules"};
    static final String CALLER_ID_STATUS = "callerIdStatus";
    /** state.data key: country ISO -> the mobile operators a subscriber there picks from. */
    public static final String OPERATORS = "operators";

    /** The registered subscriber that sent the request with its own auth key, or null. */
    static BackendState.Subscriber caller(BackendState state, Backend.Request r) {
        String number = r.get("tnumber");
        BackendState.Subscriber s = number == null ? null : state.subscribers.get(number.replace("+", ""));
        return s != null && s.registered && s.token != null && s.token.equals(r.get("authKey")) ? s : null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> operators(BackendState state) {
        return (Map<String, List<String>>) state.data.computeIfAbsent(OPERATORS, k -> {
            Map<String, List<String>> operators = new LinkedHashMap<>();
            operators.put("GBR", new ArrayList<>(Arrays.asList("EE", "O2", "Vodafone", "Three", "others")));
            operators.put("IND", new ArrayList<>(Arrays.asList("Airtel", "Jio", "Vi", "others")));
            return operators;
        });
    }

    private static Object orNull(String value) {
        return value == null || value.isEmpty() ? JSONObject.NULL : value;
    }

    /** Compares dotted versions part by part ("1.0" < "1.2" < "2.0"); a missing version counts as oldest. */
    static int compareVersions(String a, String b) {
        if (a == null) return -1;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
