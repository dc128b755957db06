// Part of the backend stand-in (see Backend): registration, profile, versions and the other start-up endpoints.
package com.welnelin.stubs;

import java.security.SecureRandom;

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
    }
}
