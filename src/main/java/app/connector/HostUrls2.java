/*
 * Keeps the API host and port of a connection and splits URL strings into protocol, host and port.
 * The static parse helpers first try java.net.URL. If that fails, they parse the text after any
 * scheme again with an http prefix, so a bare "host:port" still gives a host and a port. Each
 * instance keeps apiHost, apiPort and isSslApi. initApiUrl, setApiUrl, setUrl and updateApiPort
 * write these fields, and getApiUrl, getUrl and getApiPort read them with defaults. Any port other
 * than the two API ports and the stored apiPort goes to the subclass hooks getOtherUrl,
 * setOtherUrl and getOtherProtocol.
 */
package app.connector;

import app.logging.FileLogger;

import java.net.URL;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public abstract class HostUrls2 {
    public static final String TAG = "HostUrlsBase";
    static boolean DEBUG = false;
    /**
     * Compiled on first use by hasProtocol and hasPort, then reused.
     */
    private static Pattern protoPattern = null;
    private static Pattern portPattern = null;
    public static final int API_OPEN_PORT = 9090;
    public static final int API_SSL_PORT = 9091;
    static public final int DEFAULT_API_PORT = API_OPEN_PORT;

    /**
     * Maps 9090 to http and 9091 to https; any other port gives null, so getProtocol can ask the
     * subclass.
     */
    protected static String getApiProtocol(int port) {
        String Proto;
        switch (port) {
            case API_OPEN_PORT:
                Proto = "http";
                break;
            case API_SSL_PORT:
                Proto = "https";
                break;
            default:
                Proto = null;
        }
        return Proto;
    }

    /**
     * Returns "" for null or empty input. Example: "example.com:8080/path" has no "://", so the
     * protocol stays empty, and the http-prefixed reparse gives host example.com and port 8080, so
     * the result is "example.com:8080/".
     */
    protected static String parseDdnsUrl(String url) {
        ParsedUrl parsedUrl = parseUrl(url, null, -1);
        if(parsedUrl == null) {
            return "";
        }
        String proto = parsedUrl.protocol.isEmpty() ? "" : parsedUrl.protocol + "://";
        return proto + parsedUrl.host + (parsedUrl.port > 0 ? ":" + parsedUrl.port : "")  + "/";
    }

    protected static boolean isSslPort(int port) {
        return port == API_SSL_PORT;
    }

    public static boolean hasProtocol(String url) {
        if(protoPattern == null) {
            protoPattern = Pattern.compile("^[a-zA-Z]+\\:\\/\\/");
        }
        return protoPattern.matcher(url).find();
    }

    /**
     * True only when a colon and digits end the text, optionally followed by slashes: "h:9090/"
     * matches but "h:9090/api" does not.
     */
    public static boolean hasPort(String url) {
        if(portPattern == null) {
            portPattern = Pattern.compile("\\:[0-9]+\\/*$");
        }
        return portPattern.matcher(url).find();
    }

    public static ParsedUrl parseUrl(String url, String defaultProtocol, int defaultPort) {
        String protocol, host;

        if(url == null) {
            return null;
        }
        if(url.isEmpty()) {
            return null;
        }
        protocol = parseUrlProtocol(url);
        if(protocol == null) {
            protocol = defaultProtocol;
        }
        host = parseUrlHost(url);
        if(host == null || host.isEmpty()) {
            // Returns an empty result rather than null, so callers that only check for null go on
            // with an empty host and port -1.
            return new ParsedUrl();
        }
        int port = parseUrlPort(url);
        if(port <= 0) {
            port = defaultPort;
        }
        return new ParsedUrl(protocol, host, port, null);
    }

    /**
     * URL accepts only schemes that have a registered handler. For any other scheme, the text
     * before "://" is used, and it must hold at least one character.
     */
    private static String parseUrlProtocol(final String url) {
        if(url == null) {
            return null;
        }
        String parser = null;
        try {
            URL uri = new URL(url);
            parser = uri.getProtocol();
        }
        catch(Exception ex) {
        }
        if(parser == null) {
            try {
                int n = url.indexOf("://");
                if(n > 0) {
                    return url.substring(0, n);
                }
            }
            catch(Exception ex) {
            }
        }
        return parser;
    }

    /**
     * URL.getPort gives -1 when no port is written. The second pass drops any scheme and parses
     * again as http, so an unknown scheme or a bare "host:port" still gives its port. The result
     * is -1 when no port is found.
     */
    private static int parseUrlPort(final String url) {
        if(url == null) {
            return -1;
        }
        int portVal = -1;
        try {
            URL uri = new URL(url);
            portVal = uri.getPort();
        }
        catch(Exception ex) {
        }
        if(portVal <= 0) {
            try {
                String testUrl = url;
                int i = url.indexOf("://");
                if(i >= 0) {
                    testUrl = url.substring(i + 3);
                }
                URL uri = new URL("http://" + testUrl);
                portVal =  uri.getPort();
            }
            catch(Exception ex) {
            }
        }

        return portVal;
    }

    protected static int parseUrlPort(final String url, int defVal) {
        int p = parseUrlPort(url);
        return p > 0 ? p : defVal;
    }

    /**
     * getHost returns an empty string rather than null after a successful parse, and in that case
     * the fallback is skipped. The raw input is returned only when the second parse throws.
     */
    protected static String parseUrlHost(final String url) {
        if(url == null) {
            return null;
        }
        String hostVal = null;
        try {
            URL uri = new URL(url);
            hostVal = uri.getHost();
        }
        catch(Exception ex) {
        }
        if(hostVal == null) {
            try {
                String testUrl = url;
                int i = testUrl.indexOf("://");
                if(i >= 0) {
                    testUrl = url.substring(i + 3);
                }
                URL uri = new URL("http://" + testUrl);
                hostVal = uri.getHost();
            }
            catch(Exception ex) {
                // unparsable: keep the given string as host
                hostVal = url;
            }
        }
        return hostVal;
    }

    public abstract static class PortList {
    }

    /**
     * Turns a null protocol or host into "" and any port that is not positive into -1, so readers
     * can test with isEmpty and port > 0.
     */
    public static class ParsedUrl {
        public final String protocol;
        public final String host;
        public final int port;
        ParsedUrl() {
            protocol = "";
            host = "";
            port = -1;
        }
        ParsedUrl(String newProtocol, String newHost, int newPort, String newPath) {
            protocol = newProtocol == null ? "" : newProtocol;
            host = newHost == null ? "" : newHost;
            port = newPort > 0 ? newPort : -1;
        }
    }

    public abstract PortList getAllPorts();
    protected abstract String getOtherUrl(int type);
    protected abstract boolean setOtherUrl(int type, String url, int port);
    protected abstract String getOtherProtocol(int type);
    public abstract int[] getDefaultPortList();

    /**
     * Linear scan of the subclass's default port list.
     */
    public boolean isPortListed(int port) {
        int[] portList = getDefaultPortList();
        for(int p: portList) {
            if(port == p) {
                return true;
            }
        }
        return false;
    }

    public final String getApiHost() {
        return apiHost;
    }

    /**
     * Unlike setApiUrl, this overwrites apiPort even with -1 when the text has no port, and null
     * or empty input clears both fields. It returns true in every case.
     */
    public final boolean initApiUrl(String newApiHost) {
        ParsedUrl parsedUrl = parseUrl(newApiHost, null, -1);
        if(parsedUrl == null) {
            apiHost = null;
            apiPort = -1;
        }
        else {
            apiPort = parsedUrl.port;
            apiHost = (parsedUrl.protocol.isEmpty() ? parsedUrl.host : parsedUrl.protocol + "://" + parsedUrl.host);
        }
        return true;
    }

    /**
     * An unset port (-1) falls back to defPort if that is positive, then to 9091 when isSslApi is
     * set, and otherwise to 9090.
     */
    public final int getApiPort(int defPort) {
        if(DEBUG) {
            FileLogger.debug(TAG, "get API port: " + apiPort + " (default: " + defPort + ")");
        }
        if(apiPort == -1) {
            if(defPort > 0) {
                return defPort;
            }
            return isSslApi ? API_SSL_PORT : DEFAULT_API_PORT;
        }
        return apiPort;
    }

    /**
     * Keeps the stored apiPort when the new text has no port. If no port is stored yet, it fills
     * in 9091 or 9090 from isSslApi. Returns false only for null or empty input.
     */
    public final boolean setApiUrl(String newValue) {
        ParsedUrl parsedUrl = parseUrl(newValue, null, -1);
        if(parsedUrl == null) {
            return false;
        }
        if(parsedUrl.port > 0) {
            apiPort = parsedUrl.port;
            apiHost = (parsedUrl.protocol.isEmpty() ? parsedUrl.host: parsedUrl.protocol + "://" + parsedUrl.host);
        }
        else {
            if(apiPort <= 0) {
                apiPort = isSslApi ? API_SSL_PORT : API_OPEN_PORT;
            }
            apiHost = (parsedUrl.protocol.isEmpty() ? parsedUrl.host: parsedUrl.protocol + "://" + parsedUrl.host);
        }
        return true;
    }

    /**
     * Checks the API ports first, then the subclass, and finally defaults to "http".
     */
    public String getProtocol(int port) {
        String proto = getApiProtocol(port);
        if (proto != null) {
            return proto;
        }
        proto = getOtherProtocol(port);
        if (proto != null) {
            return proto;
        }
        return "http";
    }
    public final String getApiUrl() { // returns full url
        String url = apiHost;
        if (url != null && !url.isEmpty() && !hasPort(url)) {
            url += ":" + (apiPort > 0 ? apiPort : DEFAULT_API_PORT) + "/";
        }
        return url;
    }
    public final String getUrl(int port) { // may return NULL
        String url;
        if(port == API_OPEN_PORT || port == API_SSL_PORT) {
            url = apiHost == null ? null : apiHost + ":" + (apiPort > 0 ? apiPort : API_OPEN_PORT);
            if(DEBUG) {
                FileLogger.debug(TAG, "get URL for API: " + url);
            }
        }
        else if(apiPort > 0 && port == apiPort) {
            // Covers a custom API port equal to the stored apiPort.
            url = apiHost == null ? null : apiHost +  ":" + apiPort + "/";
        }
        else {
            url = getOtherUrl(port); // will return derived class knowed port type
        }
        if(url == null) {
            if(DEBUG) {
                FileLogger.info(TAG, "get null URL for " + port + " while setUrl: " + url);
            }
            return null;
        }
        // remove terminal slash for test it and complete without port if unknown
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() -1);
        }
        // Adds the requested port when the URL, such as one from getOtherUrl, has none, provided
        // that port is positive.
        if(!hasPort(url) && !url.isEmpty() && port > 0) {
            url += ":" + port;
        }
        return url;
    }

    public final boolean setUrl(int type, String newUrl) { // will check derived classes for new url
        if (newUrl != null && newUrl.endsWith("/")) {
            newUrl = newUrl.substring(0, newUrl.length() -1);
        }
        ParsedUrl parsedUrl;
        switch(type) {
            case API_OPEN_PORT:
                if (apiPort <= 0 || apiPort == type) {
                    parsedUrl = parseUrl(newUrl, "http", type);
                    if(parsedUrl != null) {
                        apiPort = parsedUrl.port;
                        apiHost = parsedUrl.protocol + "://" + parsedUrl.host;
                        if (DEBUG) {
                            FileLogger.debug(TAG, "set API open host " + apiHost + ":" + apiPort);
                        }
                        return true;
                    }
                }
                // Reached when a different port is already stored or newUrl is null or empty.
                return false;

            case API_SSL_PORT:
                if (apiPort <= 0 || apiPort == type) {
                    parsedUrl = parseUrl(newUrl, "https", type);
                    if(parsedUrl != null) {
                        apiPort = parsedUrl.port;
                        apiHost = parsedUrl.protocol + "://" + parsedUrl.host;
                        if (DEBUG) {
                            FileLogger.debug(TAG, "set API SSL host " + apiHost + ":" + apiPort);
                        }
                        return true;
                    }
                }
                return false;

            default:
                // setOtherUrl is tried only when the type is not the stored apiPort. A failed
                // parse for a matching apiPort falls through to the warning and returns false.
                if (apiPort > 0 && type == apiPort) {
                    parsedUrl = parseUrl(newUrl, "http", type);
                    if(parsedUrl != null) {
                        apiPort = parsedUrl.port;
                        apiHost = parsedUrl.protocol +"://" + parsedUrl.host;
                        if (DEBUG) {
                            FileLogger.debug(TAG, "set API open host " + apiHost + " (port=" + apiPort + ")");
                        }
                        return true;
                    }
                }
                else if(setOtherUrl(type, newUrl, -1)) {
                    return true;
                }
        }
        if(DEBUG) {
            FileLogger.warn(TAG, "unknown type " + type + " while setUrl: " + newUrl);
        }
        return false;
    }

    /**
     * The only place isSslApi changes; it is true only for 9091.
     */
    protected void updateApiPort(int port) {
        apiPort = port;
        isSslApi = port == API_SSL_PORT;
    }

    public final boolean isSslApi() {
        return(isSslApi);
    }

    protected String apiHost = null;     // API protocol and host, e.g. http://192.168.1.5
    protected int apiPort = -1;          // API port, -1 if unset
    protected boolean isSslApi = false;  // determines that API protocol is https not http
}
