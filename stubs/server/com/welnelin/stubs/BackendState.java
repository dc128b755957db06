// Part of the backend stand-in (see Backend): the server's own state, kept in memory for one run.
package com.welnelin.stubs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BackendState {

    /** A subscriber as the server knows it, keyed by the full number (country code and number, no '+'). */
    public static class Subscriber {
        public final String number;
        public String countryIso;
        public String otp;
        public int otpAttempts;
        public String token;
        public String password;
        public boolean registered;
        public double balance;
        public String name = "";
        public String email = "";
        public String birthdate = "";
        public String operatorId;
        public String regKey;
        public String callerId;
        public byte[] image;
        /** Whatever else an area keeps for this subscriber (roaming, numbers, packages, family...). */
        public final Map<String, Object> data = new HashMap<>();

        Subscriber(String number) {
            this.number = number;
        }
    }

    public final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
    /** Numbers refused an OTP (the "blocked" reply). */
    public final Set<String> blocked = new HashSet<>();
    /** Data the server holds for everyone (rates, service versions, packages...), by name. */
    public final Map<String, Object> data = new HashMap<>();
    /** Where the SIP switch is, as switchconfig tells it. */
    public String switchHost = "sip.example";
    public int switchPort = 5060;
    public String appVersion = "1.0";
    public int appVersionType = 0;

    public synchronized Subscriber subscriber(String number) {
        String key = number == null ? "" : number.replace("+", "");
        Subscriber s = subscribers.get(key);
        if (s == null) {
            s = new Subscriber(key);
            subscribers.put(key, s);
        }
        return s;
    }

    /** The subscriber holding this auth token, or null. */
    public synchronized Subscriber byToken(String token) {
        for (Subscriber s : subscribers.values()) if (token != null && token.equals(s.token)) return s;
        return null;
    }

    synchronized void clear() {
        subscribers.clear();
        blocked.clear();
        data.clear();
        switchHost = "sip.example";
        switchPort = 5060;
        appVersion = "1.0";
        appVersionType = 0;
    }
}
