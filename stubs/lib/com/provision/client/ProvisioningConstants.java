// Stand-in for the VoIP provisioning client's ProvisioningConstants (com.provision, proprietary, not
// served). bssCount counts the switch-configuration requests sent so far (the next request's
// number). The codes are the Message.what values ProvisioningUtils reports to the app's Handler.
package com.provision.client;

public final class ProvisioningConstants {

    public static int bssCount;

    public static final int DISPLAY_STATUS = 11;
    /** The switch (BSS) address has arrived: ProvisioningUtils.getBssEndpoint(). */
    public static final int START_APPLICATION = 12;
    public static final int LOAD_SCREEN = 13;
    /** The server was busy: send the request again (ProvisioningUtils.provisionTask.sendRequest). */
    public static final int RESEND_REQUEST = 14;
    /** The server could not be reached (connection, TLS). */
    public static final int COMMUNICATION_ERROR = 15;
    public static final int INVALID_OPCODE = 21;
    /** The server refused the request. */
    public static final int PROVISIONING_FAILED = 22;
    public static final int BALANCE_ERROR = 23;
    /** The server's answer had no usable switch address. */
    public static final int PROVISIONING_INCORRECT = 24;
    public static final int PROVISIONING_RTP_INCORRECT = 25;
    public static final int OPCODE_NOT_SUPPORTED = 30;

    private ProvisioningConstants() {
    }
}
