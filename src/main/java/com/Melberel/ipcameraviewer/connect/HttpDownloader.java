/*
 * Runs one HTTP request per instance on a static cached thread pool and hands the decoded reply
 * body back to a Handler. Building an object starts the download, because the constructor calls
 * init() and submits itself. run() then opens the connection, adds the auth header and the form,
 * reads the reply and posts the result. All instances share the pool: deinit() tries to interrupt
 * running tasks and drops it, and the next constructor creates a new one. The worker reads the
 * cancelled flag inside the read loop and again before posting.
 */
package com.Melberel.ipcameraviewer.connect;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.connector.HttpConnectorBase;
import app.logging.FileLogger;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches one URL off the main thread: GET, or POST of the form params when there are any, with
 * basic authentication when a user is given. The handler gets message what with
 * Pair(url, body text), the body null on failure; nothing once cancelled.
 */
public class HttpDownloader implements Runnable {
    private static final String TAG = "HttpDownloader";
    /**
     * Null until init() runs and again after deinit(); both methods synchronize on the class.
     */
    private static ExecutorService executor = null;

    private final String url;
    private final List<NameValuePair> params;
    private final String user;
    private final String password;
    private final Handler handler;
    private final int what;
    private final Future<?> task;
    /**
     * Volatile so the worker thread sees a cancel() made from another thread, such as the UI
     * thread.
     */
    private volatile boolean cancelled = false;

    public static synchronized void init() {
        if (executor == null) executor = Executors.newCachedThreadPool();
    }

    /** stops all downloads in progress */
    public static synchronized void deinit() {
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    public HttpDownloader(String url, List<NameValuePair> params, String user, String password,
                          Handler handler, int what) {
        this.url = url;
        this.params = params;
        this.user = user;
        this.password = password;
        this.handler = handler;
        this.what = what;
        init();
        // run() never reads task, so it does not matter that the worker may start before this
        // assignment completes.
        task = executor.submit(this);
    }

    public void cancel() {
        cancelled = true;
        // The flag lets run() stop reading and skip the message, even if blocking I/O does not
        // react to the interrupt from cancel(true).
        task.cancel(true);
    }

    @Override
    public void run() {
        String body = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            if (user != null) {
                // A null password is sent as empty: user admin with no password encodes "admin:".
                String auth = user + ":" + (password == null ? "" : password);
                // NO_WRAP keeps the Base64 text on one line, because a header value must not
                // contain a line break.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            // A non-empty list turns the request into a POST through setDoOutput(true); a null or
            // empty list leaves it a GET.
            if (params != null && !params.isEmpty()) {
                byte[] form = URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form);
                }
            }
            // Only status 200 counts. Any other status, including other 2xx codes, leaves body
            // null, so the handler sees a failure.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[8192];
                    // The loop stops at end of stream, when read returns -1, or once cancelled,
                    // keeping whatever was already read.
                    for (int n; (n = in.read(buf)) > 0 && !cancelled; ) data.write(buf, 0, n);
                }
                // Decodes the whole reply as UTF-8, whatever charset the server declares.
                body = data.toString("UTF-8");
            } else {
                FileLogger.error(TAG, "download " + url + " failed: HTTP " + conn.getResponseCode());
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL, a timeout or an I/O error, is logged and
            // leaves body null.
            FileLogger.logException(TAG, e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Checked after disconnect so that a cancelled download posts nothing, even if it finished
        // reading.
        if (cancelled) return;
        // The Pair carries the url so that one handler can tell several downloads apart.
        Message msg = Message.obtain(handler, what, new HttpConnectorBase.Pair(url, body));
        handler.sendMessage(msg);
    }
}
