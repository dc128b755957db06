// Stand-in for the VoIP provisioning client's ProvisioningUtils (com.provision, proprietary, not
// served): asks the backend for the address of the SIP switch (the "BSS endpoint") and reports to the
// Handler given to init(), by Message.what (ProvisioningConstants):
//   12 START_APPLICATION  the address arrived; getBssEndpoint() returns {host, port}
//   14 RESEND_REQUEST     the backend was busy (HTTP 503; at most 3 times per startProvisioning,
//                         then 22); the app calls provisionTask.sendRequest again
//   15 COMMUNICATION_ERROR the backend could not be reached (connection, TLS, bad certificate)
//   22 PROVISIONING_FAILED the backend answered another HTTP status
//   24 PROVISIONING_INCORRECT the answer had no usable switchIP / switchPort
// The request runs on its own thread; the message reaches the Handler's thread.
//
// Request (to the backend stand-in): HTTPS POST to ApiEndpoints.switchConfigUrl
// (https://sip.example:8443/WelneLin/rest/switchconfig), TLS trusted through the app's own
// SslUtils (the CA in the asset Welnelin.crt), Content-Type: application/json, body
//   {"originator":"ANDROID", "appId":"<init's appId>", "versionId":"<app version code>",
//    "packageName":"com.welnelin.app", "attempt":<request number, 0 first>}
// Answer: HTTP 200 with {"switchIP":"<host>", "switchPort":"<port>"} (the port as a string or a
// number) - the same object the app's GET switchconfig reads; 503 asks for a resend.
package com.provision;

import android.content.Context;
import android.os.Handler;

import com.provision.client.ProvisioningConstants;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.SslUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public final class ProvisioningUtils {

    /** Sends the switch-configuration request. */
    public static final class ProvisionTask {

        ProvisionTask() {
        }

        /**
         * Starts request number {@code attempt} on its own thread; the outcome goes to the Handler.
         * Returns 0 when the request was started, -1 when it could not be (init not called, or the
         * context has been cleared).
         */
        public int sendRequest(int attempt) {
            final Context requestContext = context;
            final Handler target = handler;
            if (requestContext == null || target == null) {
                return -1;
            }
            final JSONObject body = new JSONObject();
            try {
                body.put("originator", "ANDROID");
                body.put("appId", appId);
                body.put("versionId", versionCode);
                body.put("packageName", packageName);
                body.put("attempt", attempt);
            } catch (JSONException e) {
                return -1;
            }
            ProvisioningConstants.bssCount = attempt + 1;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int what = exchange(requestContext, body);
                    target.sendMessage(target.obtainMessage(what));
                }
            }, "provisioning").start();
            return 0;
        }
    }

    private static final int MAX_RESENDS = 3;
    private static final int TIMEOUT_MS = 30000;

    public static Context context;
    public static boolean requested;
    public static boolean succeeded;
    public static ProvisionTask provisionTask;

    private static volatile Handler handler;
    private static volatile String appId;
    private static volatile String versionCode;
    private static volatile String packageName;
    private static volatile String[] bssEndpoint;
    private static int resends;

    private ProvisioningUtils() {
    }

    public static void init(Context ctx, Handler resultHandler, String applicationId, Object listener) {
        context = ctx;
        handler = resultHandler;
        appId = applicationId;
        provisionTask = new ProvisionTask();
    }

    public static void startProvisioning(Context ctx, String appVersionCode, String appPackageName) {
        context = ctx;
        versionCode = appVersionCode;
        packageName = appPackageName;
        succeeded = false;
        synchronized (ProvisioningUtils.class) {
            resends = 0;
        }
        if (provisionTask == null) {
            provisionTask = new ProvisionTask();
        }
        requested = provisionTask.sendRequest(ProvisioningConstants.bssCount) != -1;
    }

    /** {host, port} from the last successful answer, null before one. */
    public static String[] getBssEndpoint() {
        String[] endpoint = bssEndpoint;
        return endpoint == null ? null : endpoint.clone();
    }

    private static int exchange(Context ctx, JSONObject body) {
        int what;
        try {
            HttpsURLConnection connection = SslUtils.configureTrustedConnection(ctx,
                    new URL(ApiEndpoints.switchConfigUrl).openConnection());
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            int status = connection.getResponseCode();
            if (status == HttpsURLConnection.HTTP_OK) {
                what = readEndpoint(read(connection.getInputStream()));
            } else if (status == HttpsURLConnection.HTTP_UNAVAILABLE && resendAllowed()) {
                what = ProvisioningConstants.RESEND_REQUEST;
            } else {
                what = ProvisioningConstants.PROVISIONING_FAILED;
            }
            connection.disconnect();
        } catch (Exception e) {
            what = ProvisioningConstants.COMMUNICATION_ERROR;
        }
        succeeded = what == ProvisioningConstants.START_APPLICATION;
        return what;
    }

    private static int readEndpoint(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            String host = json.getString("switchIP");
            String port = json.getString("switchPort");
            Integer.parseInt(port);
            if (host.isEmpty()) {
                return ProvisioningConstants.PROVISIONING_INCORRECT;
            }
            bssEndpoint = new String[]{host, port};
            return ProvisioningConstants.START_APPLICATION;
        } catch (JSONException | NumberFormatException e) {
            return ProvisioningConstants.PROVISIONING_INCORRECT;
        }
    }

    private static synchronized boolean resendAllowed() {
        return resends++ < MAX_RESENDS;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
