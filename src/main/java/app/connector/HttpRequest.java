/*
 * Performs one blocking HTTP request over HttpURLConnection and keeps its response code, message,
 * headers and body for later reading. A caller creates it, must set a listener with setListener,
 * and then calls execute on a worker thread. Before execute returns or rethrows, it notifies the
 * listener through onComplete, unless cancel was called first. Another thread may call cancel to
 * skip both the response read and the callback. The failed and cancelled flags are shared by
 * execute, cancel and the listener, which reads them back through isFailed and isCancelled.
 */
package app.connector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logging.FileLogger;

class HttpRequest {
    private String url = "";
    private String requestBody = null;
    private String responseBody = null;
    private int responseCode = -1;
    private String responseMessage = "";
    private HashMap<String, String> requestHeaders = null;
    private String method = null;
    private HttpCallback listener;
    private boolean failed;
    private boolean cancelled;
    private Map<String, List<String>> responseHeaders;
    /**
     * Debug tracing is on only when both the send and the receive debug switches of
     * HttpConnectorBase are on.
     */
    private static final boolean debugLogging = HttpConnectorBase.DEBUG_TX && HttpConnectorBase.DEBUG_RX;

    public HttpRequest(String method, String url, String body, HashMap<String, String> headers) {
        this.method = method;
        this.url = url;
        this.requestBody = body;
        this.requestHeaders = headers;
        this.failed = false;
        this.cancelled = false;
    }

    public void cancel() {
        cancelled = true;
    }

    public void setListener(HttpCallback list) {
        listener = list;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }
    
    public String getResponseBody() {
        return responseBody;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns the body of a 200 response, with its lines joined without separators. Any other
     * status gives an empty string, and a cancel seen after the request was sent gives null. A
     * timeout of zero or less falls back to 8000 ms for connecting and 12000 ms for reading.
     */
    public String execute(int readTimeout, int connTimeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection conn = null;
        failed = false;
        cancelled = false;
        System.setProperty("http.maxConnections", "30");
        String responseStr = "";
        if (debugLogging) FileLogger.debug("HttpHandler", "send request (" + method + "): " + url);
        BufferedReader in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (method != null) {
                conn.setRequestMethod(method);
            }
            conn.setConnectTimeout(connTimeout <= 0 ? 8 * 1000 : connTimeout);
            conn.setReadTimeout(readTimeout <= 0 ? 12 * 1000 : readTimeout);
            // Redirects are not followed, so a 301 or 302 reaches the listener with its Location
            // header still readable.
            conn.setInstanceFollowRedirects(false);
            OutputStream o;
            BufferedWriter wr;
            if (requestBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept", "text/xml");
                conn.setRequestProperty("Content-Type", "text/xml");
                if (TransferAgent.userAgent != null) {
                    conn.setRequestProperty("User-Agent", TransferAgent.userAgent);
                }
                // The fixed length counts UTF-8 bytes, not characters, so it matches what the
                // UTF-8 writer below sends; for example, "é" counts as 2.
                conn.setFixedLengthStreamingMode(requestBody.getBytes("UTF-8").length);

                // Headers must be set before the connection is opened by getOutputStream().
                if (requestHeaders != null) {
                    for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                o = conn.getOutputStream();
                wr = new BufferedWriter(new OutputStreamWriter(o, "UTF-8"));
                wr.write(requestBody);
                wr.flush();
                wr.close();
                o.close();

                // A cancel that arrives while the body is being written ends the call here.
                // Because cancelled is then already set, the finally block skips the listener.
                if (cancelled) {
                    return null;
                }
                if (debugLogging) FileLogger.debug("HttpHandler", "send request (" + method + "): " + url + " POST done.");

                responseMessage = conn.getResponseMessage();
                responseCode = conn.getResponseCode();
                responseHeaders = conn.getHeaderFields();
                // Only a 200 response has its body read; other codes leave responseStr empty, so
                // getResponseBody returns "".
                if (responseCode == 200) {
                    in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        responseStr += inputLine;
                    }
                }
                responseBody = responseStr;
                if (debugLogging) FileLogger.debug("HttpHandler", "(" + method + ") Post Response=====" + responseBody);
            } else {
                // Without a body, extra headers are applied only when a header map was given. The
                // output stream is then opened and closed with nothing written.
                if (requestHeaders != null) {
                    conn.setRequestProperty("Accept", "text/xml");
                    if (TransferAgent.userAgent != null) {
                        conn.setRequestProperty("User-Agent", TransferAgent.userAgent);
                    }
                    for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    conn.setDoOutput(true);
                    o = conn.getOutputStream();
                    wr = new BufferedWriter(new OutputStreamWriter(o, "UTF-8"));
                    wr.flush();
                    wr.close();
                    o.close();
                }
                if (cancelled) {
                    return null;
                }
                if (debugLogging) FileLogger.debug("HttpHandler", "send request (" + method + "): " + url + " GET done.");
                responseMessage = conn.getResponseMessage();
                responseCode = conn.getResponseCode();
                responseHeaders = conn.getHeaderFields();
                if (responseCode == 200) {
                    in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        responseStr += inputLine;
                    }
                }

                responseBody = responseStr;
                if (debugLogging) FileLogger.debug("HttpHandler", "HTTP " + conn.getRequestMethod() + " Response=====" + responseBody);
            }
            return responseBody;
        } catch (Exception ex) {
            // The failure is marked before rethrowing, so the listener, called from finally, sees
            // isFailed() as true.
            failed = true;
            throw ex;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The listener is called on success and on failure, but not after a cancel.
            // setListener must have been called, or this throws NullPointerException.
            if (!cancelled) {
                listener.onComplete(this);
            }
            if (conn != null) conn.disconnect();
            if (debugLogging) FileLogger.debug("HttpHandler", "HTTP stopped (" + url + ").");
            // This is left true after every run, so isCancelled() also reports a finished request;
            // the next execute call clears it again.
            cancelled = true;
        }
    }
}
