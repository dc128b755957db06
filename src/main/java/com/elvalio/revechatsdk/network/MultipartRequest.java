/*
 * Builds a multipart/form-data POST over HTTPS by writing each part directly to the connection's
 * output stream. The constructor opens the connection. Callers then add fields and files in any
 * order, call finishBody once and call readResponse once; readResponse returns the whole reply as
 * one string and disconnects. Nothing is buffered, so parts go out in the order they are added.
 */
package com.elvalio.revechatsdk.network;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class MultipartRequest {

    private HttpsURLConnection connection;
    private OutputStream outputStream;
    private String boundaryPrefix = "--";
    /**
     * Built once per request from the current time; for example, millis 1234 gives SwA1234SwA.
     * Each part starts with "--" plus this value, and finishBody adds a trailing "--".
     */
    private String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
    private String url;
    Context context;


    public MultipartRequest(Context context, String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        this.url = url;
        this.context = context;

        URLConnection urlConnection = new URL(url).openConnection();
        connection = HttpUtils.configureHttps(context, urlConnection);
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(60000);

        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);

        // Connecting and opening the output stream here means network and TLS errors surface from
        // the constructor rather than from the later add calls.
        connection.connect();
        outputStream = connection.getOutputStream();
    }

    /**
     * Writes one text part: the delimiter line, a text/plain Content-Type, a Content-Disposition
     * with the field name, a blank line, then the value and CRLF.
     */
    private void writeFieldHeader(String name, String value) throws IOException {


        outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());
        outputStream.write("Content-Type: text/plain\r\n".getBytes());
        outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes());
        outputStream.write(("\r\n" + value + "\r\n").getBytes());
    }

    /**
     * Writes the closing delimiter; it must come after the last part and before readResponse.
     */
    public void finishBody() throws IOException {
        outputStream.write((boundaryPrefix + boundary + boundaryPrefix + "\r\n").getBytes());
    }

    public void addField(String name, String value) throws IOException {
        writeFieldHeader(name, value);
    }

    /**
     * Writes the delimiter and the part headers with the field name and filename, a blank line,
     * the raw bytes unchanged, then CRLF so the next delimiter starts on its own line.
     */
    public void addFile(String fieldName, String fileName, byte[] data) throws IOException {

        outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());
        outputStream.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n").getBytes());
        outputStream.write(("Content-Type: image/jpeg\r\n").getBytes());
        outputStream.write(("Content-Transfer-Encoding: binary\r\n").getBytes());
        outputStream.write("\r\n".getBytes());
        outputStream.write(data);
        outputStream.write("\r\n".getBytes());

    }

    /**
     * Fetching the input stream completes the request. Lines are concatenated without separators,
     * so a reply of {"a":1} split across two lines comes back as one line. The reader is closed
     * and then the connection is disconnected, and the disconnect runs even if the close throws.
     */
    public String readResponse() throws IOException {

        BufferedReader reader = null;
        try {
            InputStream in = connection.getInputStream();

            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder result = new StringBuilder();

            String res;

            while ((res = reader.readLine()) != null) {
                result = result.append(res);
            }

            return result.toString();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
