package com.welnelin.app.buycredits;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the data posted to the web shop pages (buy credits, order a GSM device).
 */
public class PayloadEncoder {

    /**
     * Returns the UTF-8 bytes of data, Base64-encoded (no line breaks) when encoding is "BASE64";
     * any other encoding name gives the plain UTF-8 bytes.
     */
    public static byte[] encode(String data, String encoding) {
        byte[] bytes = data.getBytes(Charset.forName("UTF-8"));
        if ("BASE64".equalsIgnoreCase(encoding)) {
            return Base64.encode(bytes, Base64.NO_WRAP);
        }
        return bytes;
    }
}
