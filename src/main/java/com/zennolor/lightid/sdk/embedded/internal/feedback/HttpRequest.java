/*
 * Wraps one HttpURLConnection for a single GET or POST. The request can be bound to a given
 * Network, takes timeouts in seconds, and gets the caller's headers in the constructor.
 * fetchString and fetchToFile go through openStream, which follows up to five redirects by
 * reopening the connection at the new location. postJson writes the body directly and does not
 * take that path. Each public call disconnects the shared connection field in its finally block,
 * so an instance is built for one request, and every failure reaches callers as HttpException.
 */
package com.zennolor.lightid.sdk.embedded.internal.feedback;

import android.net.Network;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class HttpRequest {
    private final static String logTag = "c";
    /**
     * url and connection are replaced together when openStream follows a redirect.
     */
    private URL url;
    private HttpURLConnection connection;
    /** The network the request is bound to; null takes the default route. */
    private Network network;
    /**
     * 307 and 308 are written as numbers because HttpURLConnection defines no constants for them.
     */
    private final int[] redirectCodes = new int[] {
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308
    };

    /**
     * statusCode stays 0 when the exception wraps a cause. getMessage prefixes the code, so a 404
     * reads "[HTTP Error! StatusCode=404]null" because that constructor sets no message.
     */
    public static class HttpException extends Exception {
        private int statusCode = 0;
        public HttpException(int statusCode) {
            this.statusCode = statusCode;
        }

        public HttpException(Exception e) {
            super(e);
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        @Override
        public String getMessage() {
            return String.format("[HTTP Error! StatusCode=%s]%s", statusCode, super.getMessage());
        }
    }

    /**
     * Uses 30-second connect and read timeouts and the default network.
     */
    public HttpRequest(String address, Map<String, String> headers) throws HttpException {
        this(address, headers, 30, 30, null);
    }

    /**
     * Timeouts are in seconds. Any failure, including a malformed address, is logged and rethrown
     * as HttpException with the cause attached.
     */
    public HttpRequest(String address,
                       Map<String, String> headers,
                       int connectTimeout,
                       int readTimeout,
                       Network network) throws HttpException {
        try {
            this.url = new URL(address);
            this.network = network;
            this.connection = openConnection(connectTimeout, readTimeout);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            Logger.logException(logTag, e);
            throw new HttpException(e);
        }
    }

    /**
     * setFollowRedirects is a static switch that affects every connection in the process. Below
     * SDK level 21, HTTPS connections get Tls12SocketFactory so that TLSv1.1 and TLSv1.2 are
     * enabled.
     */
    private HttpURLConnection openConnection(int connectTimeout, int readTimeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection con = (HttpURLConnection) (network != null
                ? network.openConnection(this.url) : this.url.openConnection());
        con.setConnectTimeout(connectTimeout * 1000);
        con.setReadTimeout(readTimeout * 1000);
        if (Build.VERSION.SDK_INT < 21 && con instanceof HttpsURLConnection) {
            ((HttpsURLConnection) con).setSSLSocketFactory(new Tls12SocketFactory());
        }
        return con;
    }

    /**
     * Errors while disconnecting are swallowed, so cleanup in finally blocks cannot replace the
     * original outcome.
     */
    private void disconnect(HttpURLConnection con) {
        try {
            con.disconnect();
        } catch (Exception ignored) {}
    }

    /**
     * Each pass sends a GET. On a redirect code with a Location header, it disconnects, switches
     * url and opens a new connection with the same timeouts. A missing Location stops the loop
     * with the redirect code still set. If all five passes redirect, code holds the last 3xx and
     * the check below throws, so a chain of five or more 302 responses ends in HttpException(302).
     */
    private InputStream openStream() throws HttpException, IOException, KeyManagementException, NoSuchAlgorithmException {
        final int maxRedirect = 5;
        int i = 0;
        int code = 0;

        for (i = 0; i < maxRedirect; i++) {
            connection.setRequestMethod("GET");
            connection.connect();

            code = connection.getResponseCode();

            boolean isRedirect = false;
            for (int redirectCode : redirectCodes) {
                if (redirectCode == code) {
                    isRedirect = true;
                    break;
                }
            }

            if (isRedirect) {
                String location = connection.getHeaderField("Location");
                if (StringUtils.isEmpty(location)) {
                    Logger.log(Logger.LogLevel.ERROR, logTag, "No redirect location");
                    break;
                }

                Logger.log(Logger.LogLevel.DEBUG, logTag, "Redirect [src=%s, dest=%s]", this.url.toString(), location);
                disconnect(connection);

                this.url = new URL(location);
                // the connection reports milliseconds, openConnection expects seconds
                int connectTimeout = connection.getConnectTimeout() / 1000;
                int readTimeout = connection.getReadTimeout() / 1000;
                connection = openConnection(connectTimeout, readTimeout);
            } else break;
        }
        // Any status of 300 or above, including an unfollowed redirect, is raised as HttpException
        // carrying that status.
        if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
            throw new HttpException(code);
        }

        return connection.getInputStream();
    }

    /**
     * Reads the whole body as UTF-8. HttpException passes through unchanged so its status code
     * survives; other errors are logged and wrapped.
     */
    public String fetchString() throws HttpException {
        String returnData = null;

        Logger.log(Logger.LogLevel.DEBUG, logTag, "[getStringData]Connection start");
        try {
            try {
                InputStream in = openStream();
                returnData = IOUtils.toString(in, Charset.forName("UTF-8"));
            } catch (HttpException httpEx) {
                throw httpEx;
            } catch (Exception e) {
                Logger.logException(logTag, e);
                throw new HttpException(e);
            }
        } finally {
            disconnect(connection);
        }
        return returnData;
    }

    /**
     * Sends the JSON object as the body of a POST request.
     * @return the response body.
     */
    public String postJson(JSONObject json) throws HttpException {
        OutputStream os = null;

        try {
            // The method, output flag and content type are set before connect because they cannot
            // be changed once the connection is open.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.connect();

            os = connection.getOutputStream();
            IOUtils.write(json.toString(), os, "UTF-8");

            // A status of 300 or above throws HttpException with that code; unlike the GET path,
            // there is no redirect loop here.
            final int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new HttpException(code);
            }
            return IOUtils.toString(connection.getInputStream(), Charset.forName("UTF-8"));
        } catch (HttpException httpEx) {
            throw httpEx;
        } catch (Exception e) {
            Logger.logException(logTag, e);
            throw new HttpException(e);
        } finally {
            // The output stream is closed quietly after disconnecting, so neither step can mask an
            // earlier exception.
            disconnect(connection);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Downloads the response of a GET request into the given file.
     */
    public void fetchToFile(String toFilePath) throws HttpException {

        Logger.log(Logger.LogLevel.DEBUG, logTag, "[getBinaryData]Connection start");
        OutputStream fileOutputStream = null;

        try {
            try {
                // The file is opened before the request (commons-io creates missing parent
                // directories and truncates it), so an HTTP failure leaves the file present but
                // empty.
                fileOutputStream = FileUtils.openOutputStream(new File(toFilePath));
                InputStream inputStream = openStream();
                IOUtils.copy(inputStream, fileOutputStream);
            } catch (HttpException httpEx) {
                throw httpEx;
            } catch (Exception e) {
                Logger.logException(logTag, e);
                throw new HttpException(e);
            }
        } finally {
            // A failure while closing the file is logged but not thrown, so it does not hide the
            // request's result.
            if (null != fileOutputStream) try {
                fileOutputStream.close();
            } catch (IOException e) {
                Logger.logException(logTag, e);
            }

            disconnect(connection);
        }
    }
}
