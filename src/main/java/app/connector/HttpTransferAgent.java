/*
 * Sends one tagged HTTP request at a time to the host in a HostUrls2 config and lets a caller
 * thread wait for the result. sendRequest resets the shared state and submits a FutureTask to
 * TransferAgent.executor. The task builds an HttpRequest whose completion goes to
 * ResponseHandler2, which sets the volatile responded, fakeResponse and requestActive flags that
 * waitForResponse polls. A 301 or 302 reply re-points the config and re-sends the request from
 * inside the callback. When TransferAgent.useFakeResponse is set, no network call is made and
 * waitForResponse marks the response ready after a delay.
 */
package app.connector;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.logging.FileLogger;

final class HttpTransferAgent {
    private final TransferAgent manager;
    final HostUrls2 apiConfig;
    private String token;
    private String path;
    private String prePort = null;
    /**
     * Set by the callback to the response body, or, for a Probe command, to the redirect's scheme
     * and authority.
     */
    String redirectUrl = null;
    String method = null;
    /**
     * Used by waitForResponse when no positive overall timeout was given: 5000 ms, which is 100
     * polls of 50 ms.
     */
    static int defaultTimeoutMs = 5000;
    private int readTimeout = -1;
    private int connectTimeout = -1;
    private int timeout = -1;
    private String requestBody = null;
    private String requestTag = null;
    private final HttpCallback responseHandler;
    private FutureTask<String> task = null;
    private HttpRequest httpRequest = null;
    /**
     * True from sendRequest until the response is accepted or the request is cancelled or stopped;
     * performRequest refuses to run while it is false.
     */
    private volatile boolean requestActive = false;
    private boolean cancelling = false;
    private volatile boolean running = true;
    private boolean sslEnabled = false;
    /**
     * Set when the request failed or produced no body, so waiting ends without the response being
     * ready.
     */
    private volatile boolean responded = false;
    /**
     * Set for every accepted response, for a resolved Probe redirect and in fake mode;
     * isResponseReady returns it.
     */
    private volatile boolean fakeResponse = false;
    TransferAgent.ParseMethod postCallback = null;

    HttpTransferAgent(TransferAgent manager, HostUrls2 apiConfig) {
        this.requestTag = "";
        this.redirectUrl = "";
        this.postCallback = null;
        this.token = "";
        this.responseHandler = new ResponseHandler2();
        this.manager = manager;
        this.apiConfig = apiConfig;
    }

    private final String buildUrl(String host, String api) {
        String[] mNodes = host.split(":");
        String hostName = mNodes[mNodes.length - 1];
        this.prePort = hostName.endsWith("/") ? hostName.substring(0, hostName.length() - 1) : hostName;
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        if (api != null && !api.isEmpty() && !api.endsWith("/")) {
            api = api + "/";
        }
        if (this.path != null) {
            host = host + "/" + ((api == null) ? "" : api) + this.requestTag;
        }
        if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "Send mPrePort : " + this.prePort);
        if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "Send URL : " + host);
        return host;
    }

    /**
     * Runs synchronously on the calling thread and returns the body. It returns null if the agent
     * is shut down, no request is active, or execution threw. A non-empty token is sent as the
     * "Token" header. httpRequest is replaced on each call, so cancel always reaches the latest
     * one.
     */
    private final String performRequest(String method, String url, String requestBody) {
        if (!this.running || !this.requestActive) {
            return null;
        }
        HashMap<String, String> requestHeaders = null;
        if (!this.token.isEmpty()) {
            requestHeaders = new HashMap<>();
            requestHeaders.put("Token", this.token);
        }
        this.httpRequest = new HttpRequest(method, url, requestBody, requestHeaders);
        this.httpRequest.setListener(this.responseHandler);
        try {
            return this.httpRequest.execute(this.readTimeout, this.connectTimeout);
        } catch (Exception ex) {
            FileLogger.logException("HttpTransferAgent", ex);
            return null;
        }
    }

    /**
     * A null tag cancels whatever request is active. The cancelling flag blocks re-entry while a
     * cancel is in progress. Marking the HttpRequest first keeps its completion callback from
     * firing, and then the task thread is interrupted.
     */
    void cancel(String tag) {
        if (!this.requestActive) {
            return;
        }
        if (tag != null && !tag.equals(this.requestTag)) {
            FileLogger.debug("HttpTransferAgent", "HTTP cancel (" + tag + ") mismatched (" + this.requestTag + ").");
            return;
        }
        if (this.cancelling) {
            return;
        }
        this.cancelling = true;
        FileLogger.debug("HttpTransferAgent", "HTTP request (" + tag + ") cancels now.");
        if (this.httpRequest != null) this.httpRequest.cancel();
        if (this.task != null && !this.task.isCancelled() && !this.task.isDone()) {
            FileLogger.debug("HttpTransferAgent", "HTTP request cancels now.");
            this.task.cancel(true);
        }
        this.requestActive = false;
        this.cancelling = false;
    }

    String getRequestTag() {
        return this.requestTag;
    }

    final boolean isRequestActive() {
        return this.requestActive;
    }

    /**
     * Runs the stored post-processing callback with the current tag. Returns null when the agent
     * is shut down, no callback is set, or a non-null tag differs.
     */
    final Object invokePost(String tag) {
        if (!this.running) {
            return null;
        }
        if (this.postCallback == null || (tag != null && !tag.equals(this.requestTag))) {
            FileLogger.error("HttpTransferAgent", " null or illegal method (" + this.requestTag + ") for " + tag + "!");
            return null;
        }
        return this.postCallback.postMethod(this.requestTag, this.manager);
    }

    final Object invokePostWithArg(String tag, String resp) {
        if (!this.running) {
            return null;
        }
        if (this.postCallback == null || (tag != null && !tag.equals(this.requestTag))) {
            FileLogger.error("HttpTransferAgent", " null or illegal method (" + this.requestTag + ") for " + tag + "!");
            return null;
        }
        return this.postCallback.postMethod(this.requestTag, this.manager);
    }

    void setRequestTag(String tag) {
        this.requestTag = tag;
    }

    /**
     * A null token is stored as "", which performRequest treats as no token.
     */
    void setToken(String token) {
        this.token = (token == null) ? "" : token;
    }

    /**
     * running is cleared before cancelling, so later sendRequest and performRequest calls refuse
     * and the wait loop ends.
     */
    final void shutdown() {
        this.running = false;
        cancel((String)null);
    }

    /**
     * Unlike cancel, this refuses a null or different tag by returning false. With no active
     * request it returns true. requestActive is cleared whatever the outcome.
     */
    final boolean stop(String tag) {
        if (!this.requestActive) {
            return true;
        }
        if (tag == null || !tag.equals(this.requestTag)) {
            FileLogger.info("HttpTransferAgent", "HTTP stop (" + tag + ") mismatched (" + this.requestTag + ").");
            return false;
        }
        if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "HTTP request (" + tag + ") stops now.");
        if (TransferAgent.useFakeResponse) {
            this.requestActive = false;
            return true;
        }
        // Up to two attempts; only a throwing cancel counts as failure.
        int attempts = 0;
        boolean success;
        do {
            if (this.task != null && !this.task.isCancelled() && !this.task.isDone()) {
                success = false;
                try {
                    this.task.cancel(true);
                } catch (Exception exception) {
                    // continue jumps to the loop condition with success still false, so a throwing
                    // first cancel is tried once more; if both attempts throw, stop returns false.
                    // A task that is already done or cancelled counts as success at once.
                    continue;
                }
            }
            success = true;
        } while (++attempts < 2 && !success);
        this.requestActive = false;
        return success;
    }

    final boolean isResponded() {
        return this.responded;
    }

    /**
     * Ready means fakeResponse is set: a response was accepted, a Probe redirect was resolved, or
     * fake mode timed out. A mismatched non-null tag or a shutdown gives false.
     */
    final boolean isResponseReady(String tag) {
        if (tag != null && !tag.equals(this.requestTag)) {
            return false;
        }
        if (!this.running) {
            return false;
        }
        return this.fakeResponse;
    }

    /**
     * Blocks the caller in 50 ms sleeps. The wait ends when a response is accepted or marked
     * failed, the request stops being active, the agent shuts down, or the poll count runs out.
     * The count is timeout/50, or else 5000/50; a timeout of 2000 ms gives 40 polls, about 2 s.
     * The do-while always sleeps at least once, even when the count is 0.
     */
    final void waitForResponse(String tag) {
        if (tag != null && !tag.equals(this.requestTag)) {
            FileLogger.warn("HttpTransferAgent", "HTTP request wait (" + tag + ") mismatches target (" + this.requestTag + ").");
            return;
        }
        int timeout = 0;
        int timeoutCount = 0;
        int pollInterval = 50;
        timeoutCount = (this.timeout > 0) ? (this.timeout / pollInterval) : (defaultTimeoutMs / pollInterval);
        if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", tag + " wait for HTTP response timeout...(" + timeoutCount + ")");
        do {
            timeout++;
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                FileLogger.logException("HttpTransferAgent", e);
                break;
            }
            // In fake mode the response becomes ready once the elapsed poll time reaches
            // TransferAgent.pendingCount in ms; a value of 300 is reached on the sixth poll.
            if (TransferAgent.useFakeResponse &&
                timeout * pollInterval >= TransferAgent.pendingCount) {
                if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "notify HTTP fake response");
                this.fakeResponse = true;
                break;
            }
        } while (!this.responded && !this.fakeResponse && timeout < timeoutCount && this.requestActive && this.running);
    }

    /**
     * Returns true once the request is queued, not when it completes. It returns false only when
     * the agent is shut down or the config has no host. rdTimeout and conTimeout go to
     * HttpRequest, while timeout bounds waitForResponse.
     */
    final boolean sendRequest(String method, String tag, String resource, TransferAgent.ParseMethod pMethod, String payload, int rdTimeout, int conTimeout, int timeout) {
        if (!this.running) {
            FileLogger.warn("HttpTransferAgent", "cannot send request in exiting, op ignored.");
            return false;
        }
        // Fake mode records the same request state as a real send but never builds a URL or starts
        // a task.
        if (TransferAgent.useFakeResponse) {
            this.requestActive = true;
            this.readTimeout = rdTimeout;
            this.connectTimeout = conTimeout;
            this.timeout = timeout;
            this.sslEnabled = this.apiConfig.isSslApi();
            this.responded = false;
            this.fakeResponse = false;
            this.requestBody = payload;
            this.path = (resource == null) ? "" : resource;
            this.requestTag = tag;
            this.method = method;
            this.postCallback = pMethod;
            this.redirectUrl = "";
            this.manager.parsedResult = "";
            return true;
        }
        String host = this.apiConfig.getApiHost();
        int port = this.apiConfig.getApiPort(9090);
        if (host == null) {
            FileLogger.warn("HttpTransferAgent", "sendHttpRequest with null host!");
            return false;
        }
        // A running task is cancelled only while its HttpRequest has not finished, because
        // HttpRequest marks itself cancelled at the end of every run.
        if (this.task != null && !this.task.isCancelled() && !this.task.isDone()) {
            FileLogger.warn("HttpTransferAgent", "HTTP thread is busying for " + this.requestTag + ", request continues anyway.");
            if (this.httpRequest != null && !this.httpRequest.isCancelled()) this.task.cancel(true);
        }
        // State is reset before submitting, because the task and its callback read these fields on
        // the executor thread.
        this.fakeResponse = false;
        this.requestActive = true;
        this.readTimeout = rdTimeout;
        this.connectTimeout = conTimeout;
        this.timeout = timeout;
        this.sslEnabled = this.apiConfig.isSslApi();
        this.responded = false;
        this.requestBody = payload;
        this.path = (resource == null) ? "" : resource;
        this.requestTag = tag;
        this.method = method;
        this.postCallback = pMethod;
        this.redirectUrl = "";
        this.manager.parsedResult = "";
        String mAddr = host;
        if (!mAddr.contains("://")) mAddr = (this.sslEnabled ? "https://" : "http://") + mAddr;
        if (mAddr.endsWith("/")) mAddr = mAddr.substring(0, mAddr.length() - 1);
        if (!HostUrls2.hasPort(mAddr)) {
            if (port > 0) {
                mAddr = mAddr + ":" + port;
            } else {
                mAddr = mAddr + ":" + (this.sslEnabled ? 9091 : 9090);
            }
        }
        final String requestUrl = buildUrl(mAddr, this.path);
        // The body is captured now, but the method is read from the field when the task runs.
        final String capturedBody = this.requestBody;
        if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "sendHttpRequest host=" + mAddr + " >> " + requestUrl);
        this.task = new FutureTask<>(new Callable<String>() {
            public String call() {
                return performRequest(HttpTransferAgent.this.method, requestUrl, capturedBody);
            }
        });
        TransferAgent.executor.submit(this.task);
        return true;
    }

    /**
     * Runs on the executor thread at the end of each HttpRequest.execute, including redirected
     * requests sent from inside it.
     */
    final class ResponseHandler2 implements HttpCallback {
        public void onComplete(HttpRequest req) {
            try {
                // A non-200 reply leaves the body "", so it still counts as accepted below; a
                // failure before any reply leaves it null.
                HttpTransferAgent.this.redirectUrl = req.getResponseBody();
                String errMsg = req.getResponseMessage();
                if (errMsg != null && errMsg.length() != 0) {
                    int code = req.getResponseCode();
                    if (code == 301 || code == 302) {
                        String location = (String) ((List)req.getResponseHeaders().get("Location")).get(0);
                        if (HttpConnectorBase.DEBUG) FileLogger.info("HttpTransferAgent", "The redirect location is " + location);
                        String[] sub = location.split("/");
                        int port = Integer.valueOf(HttpTransferAgent.this.prePort).intValue();
                        int[] defaultPortList = HttpTransferAgent.this.apiConfig.getDefaultPortList();
                        boolean matched = false;
                        if (port > 0 && defaultPortList != null) {
                            for (int i = 0; i < defaultPortList.length; i++) {
                                if (defaultPortList[i] == port) {
                                    if (HttpTransferAgent.this.manager.getCurrentCommand().equals("Probe")) {
                                        String[] mStr = location.split("://");
                                        String[] mLoc = mStr[1].split("/");
                                        HttpTransferAgent.this.redirectUrl = mStr[0] + "://" + mLoc[0];
                                        matched = true;
                                        if (HttpConnectorBase.DEBUG) FileLogger.info("HttpTransferAgent", "get redirect URL to " + HttpTransferAgent.this.redirectUrl);
                                        HttpTransferAgent.this.manager.parsedResult = "OK";
                                        HttpTransferAgent.this.fakeResponse = true;
                                        HttpTransferAgent.this.requestActive = false;
                                        return;
                                    }
                                    matched = true;
                                    // Otherwise, the config entry for that port is re-pointed and
                                    // the request is sent again at once with the default method.
                                    // The new request reports through this same callback.
                                    HttpTransferAgent.this.apiConfig.setUrl(port, sub[2]);
                                    if (HttpConnectorBase.DEBUG) FileLogger.info("HttpTransferAgent", "Redirect to " + HttpTransferAgent.this.apiConfig.getUrl(port));
                                    HttpTransferAgent.this.fakeResponse = false;
                                    HttpTransferAgent.this.manager.parsedResult = "";
                                    HttpTransferAgent.this.performRequest(null, HttpTransferAgent.this.buildUrl(HttpTransferAgent.this.apiConfig.getUrl(port), HttpTransferAgent.this.path), HttpTransferAgent.this.requestBody);
                                    break;
                                }
                            }
                        }
                        // A port that is not in the default list moves the general API URL
                        // instead, and the request is sent again there.
                        if (!matched && port > 0) {
                            HttpTransferAgent.this.apiConfig.setApiUrl(sub[2]);
                            String mAddr = HttpTransferAgent.this.apiConfig.getApiUrl();
                            matched = true;
                            if (HttpConnectorBase.DEBUG) FileLogger.info("HttpTransferAgent", "Redirect API URL to " + mAddr);
                            HttpTransferAgent.this.fakeResponse = false;
                            HttpTransferAgent.this.manager.parsedResult = "";
                            HttpTransferAgent.this.performRequest(null, HttpTransferAgent.this.buildUrl(mAddr, HttpTransferAgent.this.path), HttpTransferAgent.this.requestBody);
                        }
                        if (!matched) FileLogger.error("HttpTransferAgent", "redirect for unrecognized host: " + sub[2]);
                        // The flags are left to the callback of the re-sent request.
                        return;
                    }
                }
                // A failed or body-less request only ends the wait; anything else is accepted as
                // ready, and the request becomes inactive.
                if (req.isFailed() || HttpTransferAgent.this.redirectUrl == null) {
                    HttpTransferAgent.this.responded = true;
                } else {
                    HttpTransferAgent.this.fakeResponse = true;
                    HttpTransferAgent.this.requestActive = false;
                }
            } catch (Exception ex) {
                // Errors such as a missing Location header or a non-numeric prePort are logged and
                // leave the flags unchanged, so the waiter runs until its timeout.
                FileLogger.logException("HttpTransferAgent", ex);
            }
        }
    }
}
