/*
 * Records, once per process, whether each of up to two SIM slots reports the ready state, together
 * with a device id for each slot. The first getInstance call queries TelephonyManager through
 * reflection. It tries the vendor dual-SIM methods with the Gemini suffix first, then the
 * slot-indexed standard methods. If both reflective routes fail, it keeps single-SIM values from
 * the plain API. Later calls return the same object without querying again, so SIM changes after
 * the first call are not seen.
 */
package com.welnelin.app.roaming;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class RoamingSimInfo {
    /**
     * Created on the first getInstance call and never reset, so the Context passed to later calls
     * is not used.
     */
    private static RoamingSimInfo instance;
    private String deviceId;
    private String deviceIdSlot2;
    private boolean sim1Ready;
    private boolean sim2Ready;

    private RoamingSimInfo() {
    }

    public static RoamingSimInfo getInstance(Context context) {
        if(instance == null) {
            instance = new RoamingSimInfo();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // try the vendor-specific dual-SIM method first, then the per-slot getDeviceId
            instance.deviceId = telephonyManager.getDeviceId();
            // Slot 2 starts as null and the SIM-2 flag as false, so a device with neither
            // reflective method keeps these single-SIM defaults.
            instance.deviceIdSlot2 = null;
            try {
                // A route counts only if both slots succeed: if slot 0 works but slot 1 throws,
                // the fallback route below runs and may overwrite the slot-0 value.
                instance.deviceId = callStringMethod(context, "getDeviceIdGemini", 0);
                instance.deviceIdSlot2 = callStringMethod(context, "getDeviceIdGemini", 1);
            } catch (ReflectionException e) {
                e.printStackTrace();
                try {
                    instance.deviceId = callStringMethod(context, "getDeviceId", 0);
                    instance.deviceIdSlot2 = callStringMethod(context, "getDeviceId", 1);
                } catch (ReflectionException e2) {
                    e2.printStackTrace();
                }
            }


            // 5 equals TelephonyManager.SIM_STATE_READY, so this sets the single-SIM default for
            // slot 1.
            instance.sim1Ready = (telephonyManager.getSimState() == 5);
            instance.sim2Ready = false;
            try {
                instance.sim1Ready = callSimStateMethod(context, "getSimStateGemini", 0);
                instance.sim2Ready = callSimStateMethod(context, "getSimStateGemini", 1);
            } catch (ReflectionException e) {
                e.printStackTrace();
                try {
                    instance.sim1Ready = callSimStateMethod(context, "getSimState", 0);
                    instance.sim2Ready = callSimStateMethod(context, "getSimState", 1);
                } catch (ReflectionException e2) {
                    e2.printStackTrace();
                }
            }
        }

        return instance;
    }

    private static class ReflectionException extends Exception {
        public ReflectionException(String message) {
            super(message);
        }
    }

    private static String callStringMethod(Context context, String methodName, int slotId) throws ReflectionException {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The method is looked up on the runtime class of the TelephonyManager instance, so a
            // vendor subclass that exposes extra int-argument methods is found.
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
            Method method = telephonyClass.getMethod(methodName, int.class);
            Object ob_phone = method.invoke(telephony, slotId);
            return (ob_phone == null ? null : ob_phone.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing method, access denial or an error inside the call,
            // becomes a ReflectionException carrying the method name; getInstance uses it to move
            // on to the next route.
            throw new ReflectionException(methodName);
        }
    }

    private static boolean callSimStateMethod(Context context, String methodName, int slotId) throws ReflectionException {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
            Method method = telephonyClass.getMethod(methodName, int.class);
            Object ob_phone = method.invoke(telephony, slotId);
            // The value is parsed from its string form: a null result counts as not ready, and a
            // non-numeric one throws and surfaces as a ReflectionException.
            return (ob_phone != null && Integer.parseInt(ob_phone.toString()) == TelephonyManager.SIM_STATE_READY);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ReflectionException(methodName);
        }
    }

    public boolean isSim1Ready() {
        return sim1Ready;
    }

    public boolean isSim2Ready() {
        return sim2Ready;
    }

}
