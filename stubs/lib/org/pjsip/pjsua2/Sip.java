// Part of the stand-in for pjsua2 (PJSIP SIP stack, not served): the state of the in-process SIP
// stack and of the simulated SIP network behind it (accounts, calls, the registrar's and far ends'
// behaviour, sent MESSAGEs, the log). Callbacks into the app run synchronously on the thread that
// caused them (the app's call, or SimulatedPeer's caller), never while LOCK is held.
package org.pjsip.pjsua2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Sip {

    static final Object LOCK = new Object();

    private static final Map<Integer, CallSession> sessions = new LinkedHashMap<>();
    private static final List<Account> accounts = new ArrayList<>();
    private static final List<SimulatedPeer.SentMessage> sentMessages = new ArrayList<>();
    private static int nextCallId;
    private static int nextAccountId;
    private static int nextTransportId;
    private static LogWriter logWriter;
    private static long logLevel = 5;
    private static String callerId;
    // the far end's behaviour
    private static boolean autoRing = true;
    private static pjsip_status_code registrarAnswer;

    private Sip() {
    }

    // ---- log

    static void setLog(LogConfig config) {
        synchronized (LOCK) {
            logWriter = config.writer;
            logLevel = config.level;
        }
    }

    static void log(int level, String sender, String msg) {
        LogWriter writer;
        synchronized (LOCK) {
            writer = level <= logLevel ? logWriter : null;
        }
        if (writer != null) {
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(new LogEntry(level, time + " " + sender + "  " + msg, Thread.currentThread().getName()));
        }
    }

    // ---- endpoint

    static int addTransport(pjsip_transport_type_e type, long port) {
        int id;
        synchronized (LOCK) {
            // Transport ids only count up, even after destroy or reset, whereas pjsua numbers
            // transports by slot and reuses a closed transport's id.
            id = nextTransportId++;
        }
        log(4, "pjsua_core.c", "SIP " + type + " transport " + id + " created on port " + port);
        return id;
    }

    /** Endpoint.libDestroy: every call ends and every account goes, without callbacks. */
    static void destroy() {
        synchronized (LOCK) {
            for (CallSession s : sessions.values()) {
                if (!s.terminated) {
                    s.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
                    s.media = s.media == null ? null : pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
                    s.terminated = true;
                }
            }
            for (Account account : accounts) {
                account.forget();
            }
            accounts.clear();
            logWriter = null;
        }
    }

    /** SimulatedPeer.reset: as destroy, and the network forgets its calls, messages and settings. */
    static void reset() {
        destroy();
        synchronized (LOCK) {
            sessions.clear();
            sentMessages.clear();
            callerId = null;
            autoRing = true;
            registrarAnswer = null;
        }
    }

    // ---- accounts

    static int addAccount(Account account) {
        synchronized (LOCK) {
            accounts.add(account);
            // Account ids likewise only count up, so a removed account's id is never reused,
            // unlike pjsua's account slots.
            return nextAccountId++;
        }
    }

    static void removeAccount(Account account) {
        synchronized (LOCK) {
            accounts.remove(account);
        }
    }

    static Account newestAccount() {
        synchronized (LOCK) {
            if (accounts.isEmpty()) {
                throw new IllegalStateException("no account has been created");
            }
            return accounts.get(accounts.size() - 1);
        }
    }

    static List<Account> accounts() {
        synchronized (LOCK) {
            return new ArrayList<>(accounts);
        }
    }

    /** The registrar's answer to a REGISTER with these settings. */
    static pjsip_status_code registrarAnswer(AccountConfig config) {
        synchronized (LOCK) {
            if (registrarAnswer != null) {
                return registrarAnswer;
            }
        }
        // Any non-empty credential list gets 200 and an empty one gets 401. The username and
        // password themselves are never checked, as a real registrar would check them.
        return config.getSipConfig().getAuthCreds().isEmpty()
                ? pjsip_status_code.PJSIP_SC_UNAUTHORIZED : pjsip_status_code.PJSIP_SC_OK;
    }

    static void setRegistrarAnswer(pjsip_status_code code) {
        synchronized (LOCK) {
            registrarAnswer = code;
        }
    }

    // ---- calls

    static CallSession newSession(Account account, Call call, pjsip_role_e role, String remoteUri) {
        synchronized (LOCK) {
            // Call ids never restart, not even on reset, whereas pjsua reuses call slots below its
            // max_calls.
            CallSession s = new CallSession(nextCallId++, account, role, remoteUri,
                    UUID.randomUUID().toString());
            s.call = call;
            sessions.put(s.id, s);
            return s;
        }
    }

    static CallSession bind(int callId, Call call) {
        synchronized (LOCK) {
            CallSession s = sessions.get(callId);
            if (s == null || s.terminated) {
                return null;
            }
            s.call = call;
            return s;
        }
    }

    static void unbind(CallSession s, Call call) {
        synchronized (LOCK) {
            if (s != null && s.call == call) {
                s.call = null;
            }
        }
    }

    static CallSession session(int callId) {
        synchronized (LOCK) {
            CallSession s = sessions.get(callId);
            if (s == null) {
                throw new IllegalArgumentException("no call with id " + callId);
            }
            return s;
        }
    }

    static int newestSession(pjsip_role_e role) {
        synchronized (LOCK) {
            int newest = -1;
            for (CallSession s : sessions.values()) {
                if (s.role == role) {
                    newest = s.id;
                }
            }
            return newest;
        }
    }

    static void changeState(CallSession s, pjsip_inv_state state, int statusCode) {
        Call call;
        synchronized (LOCK) {
            if (s.terminated || s.state == state) {
                return;
            }
            s.state = state;
            s.lastStatusCode = statusCode;
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED && s.media != null) {
                s.media = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
            }
            call = s.call;
        }
        log(4, "pjsua_call.c", "Call " + s.id + " state changed to " + state + " (" + statusCode + ")");
        if (call != null) {
            call.onCallState(new OnCallStateParam());
        }
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            synchronized (LOCK) {
                s.terminated = true;
            }
        }
    }

    /** 2xx to the INVITE, then the ACK: CONNECTING, CONFIRMED, and the audio starts. */
    static void establish(CallSession s, int statusCode) {
        changeState(s, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, statusCode);
        if (s.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            changeState(s, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, statusCode);
        }
        if (s.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            setMedia(s, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
        }
    }

    static void setMedia(CallSession s, pjsua_call_media_status status) {
        Call call;
        synchronized (LOCK) {
            if (s.terminated) {
                return;
            }
            s.media = status;
            call = s.call;
        }
        log(4, "pjsua_media.c", "Call " + s.id + " audio " + status);
        if (call != null) {
            call.onCallMediaState(new OnCallMediaStateParam());
        }
    }

    static boolean farEndRinging() {
        synchronized (LOCK) {
            for (CallSession s : sessions.values()) {
                if (!s.terminated && s.role == pjsip_role_e.PJSIP_ROLE_UAC
                        && s.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY
                        && s.lastStatusCode == pjsip_status_code.PJSIP_SC_RINGING.swigValue()) {
                    return true;
                }
            }
            return false;
        }
    }

    static boolean autoRing() {
        synchronized (LOCK) {
            return autoRing;
        }
    }

    static void setAutoRing(boolean ring) {
        synchronized (LOCK) {
            autoRing = ring;
        }
    }

    // ---- caller id, messages

    static void setCallerId(String id) {
        synchronized (LOCK) {
            callerId = id;
        }
    }

    static String callerId() {
        synchronized (LOCK) {
            return callerId;
        }
    }

    static void messageSent(SimulatedPeer.SentMessage message) {
        synchronized (LOCK) {
            sentMessages.add(message);
        }
        log(4, "pjsua_im.c", "Sending MESSAGE to " + message.getTo());
    }

    static List<SimulatedPeer.SentMessage> sentMessages() {
        synchronized (LOCK) {
            return new ArrayList<>(sentMessages);
        }
    }
}
