/*
 * Builds a multipart/form-data POST over HTTPS, writing each part straight into the connection's
 * output stream as it is added. The constructor opens and connects the connection and takes its
 * output stream. Callers then add fields and files in order, call finish to write the closing
 * boundary, and call readResponse, which sends the body, reads the reply as UTF-8 and disconnects.
 * Every part in one instance shares the boundary generated when the object is created.
 */
package com.welnelin.app.myprofile;

import android.content.Context;

import com.welnelin.app.net.SslUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

public class MultipartUploader {

    Context context;
    private String boundaryPrefix = "--";
    /**
     * Built from the current time in milliseconds between "SwA" markers, for example
     * "SwA12345SwA". The same value appears in the Content-Type header and in every part
     * delimiter.
     */
    private String boundary = "SwA"
            + Long.toString(System.currentTimeMillis()) + "SwA";
    private OutputStream output;
    private String url;
    private HttpsURLConnection connection;

    /**
     * A failure in opening the URL, setting up SSL or connecting propagates as one of the declared
     * exceptions, and no uploader is created.
     */
    public MultipartUploader(Context context, String url) throws IOException,
            KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {


        this.url = url;
        this.context = context;


        URL url1 = new URL(url);

        URLConnection urlConnection = url1.openConnection();

        urlConnection = SslUtils.configureTrustedConnection(context,
                urlConnection);

        // configure connection
        connection = (HttpsURLConnection) urlConnection;
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);

        // Request properties must all be set before this line, because HttpURLConnection rejects
        // setRequestProperty once it is connected.
        connection.connect(); // throws IOException
        // setup OutputStream for sending data
        output = connection.getOutputStream();

    }

    /**
     * write the given field data to the stream
     *
     * @throws IOException
     */
    private void writeField(String key, String value) throws IOException {
        // Each text part is "--" plus the boundary and CRLF, then two header lines, a blank line,
        // and the value followed by CRLF. String.getBytes() with no argument encodes with the
        // platform default charset.
        output.write((boundaryPrefix + boundary + "\r\n").getBytes());
        output.write("Content-Type: text/plain\r\n".getBytes());
        output.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n")
                .getBytes());
        output.write(("\r\n" + value + "\r\n").getBytes());
    }

    /**
     * write the final boundary
     *
     * @throws IOException
     */
    public void finish() throws IOException {
        // end of multipart/form-data
        output.write((boundaryPrefix + boundary + boundaryPrefix + "\r\n")
                .getBytes());
    }

    /**
     * adds a single field to the endpoint
     *
     * @throws IOException
     */
    public void addField(String key, String value) throws IOException {
        // Thin wrapper, so text fields and file parts can be mixed in any order before finish.
        writeField(key, value);
    }

    /**
     * adds a file to the endpoint
     *
     * @throws IOException
     */
    public void addFile(String key, String fileName, byte[] data)
            throws IOException {
        // Every file part is labelled image/jpeg whatever fileName says. The raw bytes are
        // followed by CRLF so the next delimiter starts on its own line.
        output.write((boundaryPrefix + boundary + "\r\n").getBytes());
        output.write(("Content-Disposition: form-data; name=\"" + key
                + "\"; filename=\"" + fileName + "\"\r\n").getBytes());
        output.write("Content-Type: image/jpeg\r\n".getBytes());
        output.write("Content-Transfer-Encoding: binary\r\n".getBytes());
        // blankline
        output.write("\r\n".getBytes());

        output.write(data);
        output.write("\r\n".getBytes());
    }

    /**
     * read the input stream from the server
     *
     * @throws IOException
     */
    public String readResponse() throws IOException {
        // getInputStream sends what has been written and waits for the reply. finish has to come
        // before this call, or the body has no closing boundary.
        InputStream responseStream = connection.getInputStream();
        // read response
        BufferedReader responseStreamReader = new BufferedReader(
                new InputStreamReader(responseStream, "UTF-8"));
        String line = "";
        StringBuilder stringBuilder = new StringBuilder();
        // readLine strips line terminators, so a reply of "a\nb" is returned as "ab".
        while ((line = responseStreamReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        // end response
        connection.disconnect();
        return stringBuilder.toString();
    }
}
