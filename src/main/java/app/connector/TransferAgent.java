/*
 * Keeps at most one agent per HttpConnectorBase in a static map, and every agent shares one cached
 * thread pool that the first constructor creates and cleanup shuts down. A request looks up its
 * ParseMethod by command in the static parsers table, is encrypted if an Encryptor is set, and
 * goes to HttpTransferAgent. handleResponse then pulls the reply (canned, decrypted or raw) into
 * responseData and runs the post callback. ParseMethod turns responseData into responseJson and
 * extracts its result string, which the typed getters read afterwards. setParsers must come before
 * sendRequest or setResponseData, or both fail with an error log.
 */
package app.connector;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.logging.FileLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface to manage APP's http transaction
 */
public final class TransferAgent {
    /**
     * Guarded by its own monitor, which also serves as the lock for creating and shutting down
     * executor. Entries leave through release, or all at once through cleanup, which logs them as
     * leftovers.
     */
    private static HashMap <HttpConnectorBase, TransferAgent> agents = new HashMap<HttpConnectorBase, TransferAgent>();
    /**
     * Keyed by command name; null before setParsers and after cleanup, and then every lookup finds
     * no method. Not accessed under any lock.
     */
    private static HashMap<String, ParseMethod> parsers = null;

    /**
     * Shared by all agents: created once under the agents lock, then shut down and set to null by
     * cleanup so that the next constructor builds a fresh pool.
     */
    static ExecutorService executor = null;

    /**
     * Transport state, built with a back reference to this agent.
     */
    private final HttpTransferAgent state;

    /**
     * While null, request data is sent as given and replies are read as received.
     */
    private Encryptor encryptor = null;

    /**
     * Filled by ParseMethod or by setResult; getResult reports it only for the current request
     * tag.
     */
    public String parsedResult = null;

    /**
     * loginData is kept apart from parsedResult so that getResult("Login") still answers after
     * another command has replaced the request tag.
     */
    private String  loginData = null,
                    responseData = null;

    public Object   postResult; // result of the post method
    /**
     * Set by ParseMethod.parseResponseResult. While it is null, the getJson* readers take their
     * null/empty fallback path.
     */
    private JSONObject responseJson = null;

    private final HttpConnectorBase service;

    private TransferAgent(HttpConnectorBase service, HostUrls2 hostUrls2) {
        state = new HttpTransferAgent(this, hostUrls2);
        this.service = service;
        synchronized (agents) {
            if (executor == null)
                executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        }
    }
    /**
     * Registering a second agent for the same service replaces the earlier entry without releasing
     * it.
     */
    public static TransferAgent create(HttpConnectorBase service, HostUrls2 hostUrls) {
        TransferAgent record = new TransferAgent(service, hostUrls);
        synchronized (agents) {
            agents.put(service, record);
            return record;
        }
    }
    /**
     * True once the service's agent has been released or cleanup has cleared the map.
     */
    public static boolean isUnused(HttpConnectorBase service) {
        synchronized (agents) {
            return (agents.get(service) == null);
        }
    }
    /**
     * Agents are expected to be released first, and any entries still left are logged with their
     * count and dropped. parsers is cleared outside the lock.
     */
    public static void cleanup() {
        synchronized (agents) {
            if (!agents.isEmpty()) {
                FileLogger.error("TransferAgent", "dirty records found in Tx Agent (" + agents.size() + ")");
                agents.clear();
            }
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
        parsers = null;
    }
    /**
     * Replaces the whole table and always returns true.
     */
    public static boolean setParsers(HashMap<String, ParseMethod> prs) {
        parsers = prs;
        return true;
    }

    /**
     * Injects a reply without a network round trip, and only when no request is in flight, a
     * ParseMethod exists for command, and its result tag equals expectResult. For example, a
     * method registered as ("Login", "LoginResult") is accepted only with expectResult
     * "LoginResult". Any failed check logs and returns false, leaving state untouched.
     */
    public boolean setResponseData(String command, String expectResult, String responseData) {
        if (state != null && command != null && expectResult  != null) {
            if (isRequesting()) {
                FileLogger.info("TransferAgent", "set " +command+ " response data but is requesting!");
                return false;
            }
            ParseMethod m = parsers == null ? null : parsers.get(command);
            if (m == null) {
                FileLogger.error("TransferAgent", "cannot find out parsing method for " + command + "!");
                return false;
            }
            else if (!m.mResultTag.equals(expectResult)) {
                FileLogger.error("TransferAgent", "mismatched result tag of parsing method " +command+ " (" + expectResult + ")!");
                return false;
            }
            else {
                if (HttpConnectorBase.DEBUG)
                    FileLogger.debug("TransferAgent", "set response data (" +command+ "): " + responseData);

                state.setRequestTag(command);
                state.postCallback = m;
                this.responseData = responseData;
                // redirectUrl is where handleResponse reads the raw reply body from, so the
                // injected data must be stored there as well as in responseData.
                state.redirectUrl = responseData;
                state.invokePost(command);
                return true;
            }

        } else
            return false;
    }
    /**
     * Stores a result that is already known, without parsing. A null result is ignored entirely,
     * so the request tag stays unchanged.
     */
    public void setResult(String tag, String result) {
        // when knows the parsedResult already
        if (result == null)
            return;
        if (state == null)
            return;

        state.setRequestTag(tag);
        parsedResult = result;
        if (tag != null && tag.equals("Login"))
            loginData = result;
    }
    public void reset(String tag) {
        if (state != null)
            state.setToken(tag);
    }
    /**
     * Stops the request for tag and returns what stop reported. If a reply is ready, fake mode
     * with a matching callback parses the canned text and returns early. A reply already marked as
     * responded blanks the data; otherwise the raw text is decrypted if needed and the post
     * callback runs. If no reply is ready, the callback runs first and responseData is blanked
     * afterwards.
     */
    public boolean handleResponse(String tag) {
        if (state == null)
            return false;

        final boolean hasResponse = state.stop(tag);
        if (state.isResponseReady(tag)) {
            if (useFakeResponse) {
                responseData = fakeResponses.get(tag);
                ParseMethod method = state.postCallback;
                // If the pending callback belongs to another command, control falls through to the
                // normal network path.
                if (tag.equals(method.mCommand)) {
                    parsedResult = method.parseResponseResult(this, responseData);
                    postResult = state.invokePostWithArg(tag, responseData);
                    if (HttpConnectorBase.DEBUG) {
                        String s = state.apiConfig.getApiUrl() + " get fake response " + tag;
                        s += (parsedResult==null || parsedResult.isEmpty()) ? ": (null)" : ":\n" + parsedResult;
                        FileLogger.debug("TransferAgent", s);
                    }
                    return hasResponse;
                }
            }
            if (state.isResponded()) {
                // When the state reports a response, the data is cleared and no callback runs.
                responseData = "";
                postResult = null;
                return hasResponse;
            }

            if (encryptor != null) {
                if (HttpConnectorBase.DEBUG) {
                    String s = state.apiConfig.getApiUrl() + " get response of " + tag + " raw data: ";
                    s += (state.redirectUrl == null) ? " (null)" : "\n" + state.redirectUrl;
                    FileLogger.debug("TransferAgent", s);
                }
                // Decryption must come before invokePost, because the callbacks parse
                // responseData.
                responseData = encryptor.decrypt(state.redirectUrl);
            } else
                responseData = state.redirectUrl;

            if (HttpConnectorBase.DEBUG) {
                String s = state.apiConfig.getApiUrl() + " get response :" + tag;
                s += (responseData==null || responseData.isEmpty()) ? " (null)" : "\n" + responseData;
                FileLogger.debug("TransferAgent", s);
            }

            postResult = state.invokePost(tag);
        } else { // no responses to handle in invoking thread
            // Runs while responseData still holds its previous value; it is blanked only
            // afterwards.
            postResult = state.invokePost(tag);
            responseData = "";
        }
        return hasResponse;
    }
    public void cancel(String tag) {
        if (state != null)
            state.waitForResponse(tag);
    }
    public void removeRequest(String tag) {
        if (state == null)
            return;

        state.cancel(tag);
    }

    /**
     * Reads from the last parsed reply. A missing key or a null responseJson is logged and yields
     * null.
     */
    public JSONArray getJsonArray(String tag) {
        try {
            return responseJson.getJSONArray(tag);
        } catch (JSONException e) {
            FileLogger.logException("TransferAgent", e);
            return null;
        } catch (Exception ex) {
            FileLogger.logException("TransferAgent", ex);
            return null;
        }
    }
    public JSONObject getJsonObject(String tag) {
        try {
            return responseJson.getJSONObject(tag);
        } catch (JSONException e) {
            FileLogger.logException("TransferAgent", e);
            return null;
        } catch (Exception ex) {
            FileLogger.logException("TransferAgent", ex);
            return null;
        }
    }
    public HttpConnectorBase getService() {
        return service;
    }
    public String getCurrentCommand() {
        if (state == null)
            return null;
        else
            return state.getRequestTag();
    }
    /**
     * Gives data only to the command that currently owns the request tag; a null tag gets null.
     */
    public String getResponseData(String tag) {
        if (state == null || tag == null || !tag.equals(state.getRequestTag()))
            return null;
        else
            return responseData;
    }
    /**
     * "Login" is answered from loginData whatever the current tag is. A null tag returns
     * parsedResult for whichever command is current, provided one is set.
     */
    public String getResult(String tag) {
        if (state == null)
            return null;
        else if (tag != null && tag.equals("Login"))
            return loginData;
        else if (state.getRequestTag() == null)
            return null;
        else if (tag == null || tag.equals(state.getRequestTag()))
            return parsedResult;
        else
            return null;
    }
    public boolean isRequesting() {
        if (state == null)
            return false;
        else
            return state.isRequestActive();
    }
    public JSONArray getArray(JSONObject json, String tag) {
        try {
            return json.getJSONArray(tag);
        } catch (JSONException e) {
            FileLogger.logException("TransferAgent", e);
            return null;
        } catch (Exception ex) {
            FileLogger.logException("TransferAgent", ex);
            return null;
        }
    }
    /**
     * A missing or non-boolean key throws JSONException and yields false, while a null json fails
     * otherwise and yields null.
     */
    public Boolean getBoolean(JSONObject json, String tag) {
        try {
            return json.getBoolean(tag);
        } catch (JSONException jsonEx) {
            return false;
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Any failure, including a missing key or a null json, yields null.
     */
    public Integer getInt(JSONObject json, String tag) {
        try {
            int i = json.getInt(tag);
            return i;
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Any failure yields "", so callers cannot tell a missing key from an empty value.
     */
    public String getString(JSONObject json, String tag) {
        String result="";
        try {
            result = json.getString(tag);
        } catch (Exception ex) {

        }
        return result;
    }
    public Boolean getJsonBoolean (String tag) {

        if (responseJson == null || tag == null) {
            FileLogger.error("TransferAgent", "myJson is null (" + tag + ")!");
            return null;
        } else {
            try {
                return responseJson.getBoolean(tag) ? true : false;
            } catch (JSONException jsonEx) {
                return false;
            } catch (Exception ex) {
                return null;
            }
        }
    }
    public final Integer getJsonInt(String tag) {

        if (responseJson == null || tag == null) {
            FileLogger.error("TransferAgent", "myJson is null (" + tag + ")!");
            return null;
        } else {
            try {
                int i = responseJson.getInt(tag);
                return i;
            } catch (Exception ex) {
                return null;
            }
        }
    }
    /**
     * Reading "LoginResult" also caches it in loginData. A null responseJson or a missing key
     * yields "" without touching loginData.
     */
    public String getJsonString(String tag) {
        String result="";
        try {
            result = responseJson.getString(tag);
            if (tag.equals("LoginResult")) {
                loginData = result;
                if (HttpConnectorBase.DEBUG)
                    FileLogger.debug("TransferAgent", "login result: " + result);
            }
        } catch (Exception ex) {

        }
        return result;
    }

    public interface Encryptor {
        String encrypt(String s);
        String decrypt(String s);
    }
    /**
     * Binds a command name to the JSON key that holds its result. The default postMethod parses
     * into parsedResult only for its own command and always returns null.
     */
    public static class ParseMethod {
        protected final String  mCommand;
        protected final String  mResultTag;

        public ParseMethod(String tag, String expectResult) {
            mCommand = tag;
            mResultTag = expectResult;
        }
        public Object postMethod(String tag, TransferAgent b) {
            if (tag.equals(mCommand))
                b.parsedResult = parseResponseResult(b);
            else
                FileLogger.error("TransferAgent", "POST: request type (" + tag + ") mismatches command (" + mCommand + ")!");
            return null;
        }

        /**
         * Null or empty responseData parses as an empty object, so the result is "". Malformed
         * JSON also leaves an empty object and returns "" directly.
         */
        public final String parseResponseResult(TransferAgent responses) {
            try {
                if (responses.responseData != null && !responses.responseData.isEmpty()) {
                    if (HttpConnectorBase.DEBUG_RX)
                        FileLogger.debug("TransferAgent", "get response result " + mResultTag + ":\n" + responses.responseData);
                    responses.responseJson = new JSONObject(responses.responseData);
                } else
                    responses.responseJson = new JSONObject();
            } catch (Exception ex) {
                FileLogger.logException("TransferAgent", ex);
                responses.responseJson = new JSONObject();
                return "";
            }
            return responses.getJsonString(mResultTag);
        }
        /**
         * Stores the canned text as responseData before parsing, so later getResponseData calls
         * see it. Any parse failure leaves an empty object and returns "".
         */
        public final String parseResponseResult(TransferAgent responses, String fakeResponse) {
            try {
                if (HttpConnectorBase.DEBUG_RX)
                    FileLogger.debug("TransferAgent", "get fake response result " + mResultTag + ":\n" + fakeResponse);

                responses.responseData = fakeResponse;
                responses.responseJson = new JSONObject(responses.responseData);
            } catch (Exception ex) {
                FileLogger.logException("TransferAgent", ex);
                responses.responseJson = new JSONObject();
                return "";
            }
            return responses.getJsonString(mResultTag);
        }
    }

    /**
     * Shuts the transport down, then unregisters. values().remove drops a single entry that maps
     * to this agent.
     */
    public void release() {
        if (state != null)
            state.shutdown();

        synchronized (agents) {
            agents.values().remove(this);
        }
        responseData = null;
    }
    /**
     * Acts only when command is the current request tag. It clears parsedResult, and also
     * loginData for "Login". With resetResponse it additionally drops postResult and blanks any
     * non-empty responseData.
     */
    public void resetCommand(String command, boolean resetResponse) {
        if (command == null || state == null || !command.equals(state.getRequestTag()))
            return;

        if (command.equals("Login"))
            loginData = "";
        parsedResult = "";

        if (resetResponse) {
            postResult = null;
            if (responseData != null && !responseData.isEmpty())
                responseData = "";
        }
    }
    /**
     * Returns false without sending when no ParseMethod is registered for command. In fake mode
     * the data goes out unencrypted and unlogged; otherwise it is encrypted when an Encryptor is
     * set. postResult is cleared before handing off, and the return value is whatever
     * state.sendRequest reports.
     */
    public boolean sendRequest(String logContext, String command, String extendLink, String data, int maxRetryCount, int timeoutIdle, int totalTimeout) {
        if (state == null)
            return false;
        ParseMethod m = parsers == null ? null : parsers.get(command);
        if (m == null) {
            FileLogger.error("TransferAgent", "fail to get parsing method of " + command + "!");
            return false;
        }

        boolean bNotIdle;

        //for test
        if(useFakeResponse) {
            postResult = null;
            bNotIdle = state.sendRequest(logContext, command, extendLink, m, data, maxRetryCount, timeoutIdle, totalTimeout);
        } else {
            if (HttpConnectorBase.DEBUG_TX)
                FileLogger.debug("TransferAgent", "send request " + command + (data == null ? " (null)" : ":\n" + data));
            String content = (encryptor == null) ? data : encryptor.encrypt(data);
            if (HttpConnectorBase.DEBUG_TX && data != null && encryptor != null)
                FileLogger.debug("TransferAgent", "send request (enc) " + command + (content != null ? ":\n" + content : " (null)"));

            postResult = null;
            bNotIdle = state.sendRequest(logContext, command, extendLink, m, content, maxRetryCount, timeoutIdle, totalTimeout);
        }
        return bNotIdle;
    }
    public void setEncryptor(Encryptor e) {
        encryptor = e;
    }

    static String testCommand;
    // sent as the User-Agent header when set (HttpConnectorBase.setUserAgent)
    static String userAgent = null;
    /**
     * When true, sendRequest skips encryption and handleResponse reads replies from fakeResponses,
     * keyed by tag.
     */
    static boolean useFakeResponse = false;
    static int pendingCount = 0;

    static HashMap<String,String> fakeResponses;
}
