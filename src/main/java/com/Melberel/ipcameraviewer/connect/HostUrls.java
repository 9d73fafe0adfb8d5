package com.Melberel.ipcameraviewer.connect;

import app.logging.FileLogger;
import app.connector.HostUrls2;

/**
 * class for host urls
 */
public class HostUrls extends HostUrls2 {
    /** true for debugging this class, and false for release */
    public static final boolean           DEBUG = true;
    /** tag name for logging */
    public static final String            TAG   = "HostUrls";
    /** default API port of http */
    public static final int       DEFAULT_API_PORT = 9090;
    /** default open API port of http */
    public static final int    API_OPEN_PORT = 0x2382;
    /** default SSL API port of https */
    public static final int     API_SSL_PORT = 0x2383;
    /** default RTSP port of rtsp */
    public static final int          RTSP_PORT = 0x022a;
    /** new RTSP port */
    public static final int      RTSP_NEW_PORT = 0x15a4;
    /** default snapshot port of http */
    public static final int       SNAPSHOT_PORT = 0x1f90;
    /** default download port of http */
    public static final int       DOWNLOAD_PORT = 0x2328;
    /** default upload port of http */
    public static final int       UPLOAD_PORT = 0x07d0;
    /** upload host (with protocol) */
    public String uploadHost = null;
    /** download host (with protocol) */
    public String downloadHost = null;
    /** RTSP host (with protocol) */
    public String rtspHost = null;
    /** snapshot host (with protocol) */
    public String snapshotHost = null;
    /** restored RTSP URL */
    public String restoredRtspUrl = null;
    /** restored download URL */
    public String restoredDownloadUrl = null;
    /** RTSP URL of static host */
    public String     staticRtspUrl = null;
    /** download URL of static host */
    public String staticDownloadUrl = null;
    /** upload URL of static host */
    public String   staticUploadUrl = null;
    /** application URL of static host */
    public String           staticAppUrl = null;
    /** port of upload URL */
    public int  uploadPort = -1;
    /** port of download URL */
    public int downloadPort = -1;
    /** port of snapshot URL */
    public int snapshotPort = -1;
    /** port of RTSP stream */
    public int     rtspPort = -1;
    /** local port of RTSP stream */
    public int     rtspLocalPort = -1;
    /** true if host is static */
    protected boolean withStaticHosts = false;
    /** true if host is redirected */
    protected boolean withRedirect = false;

    /**
     * Hands the port straight to HostUrls2, so the scheme chosen for any port is decided there,
     * not by getOtherProtocol below.
     */
    public static String getApiProtocol(int port) {
        return HostUrls2.getApiProtocol(port);
    }

    /** get port type */
    public static PortType getPortType(int port) {
        // Matches only the constants of this class, so a port set by the user to another number
        // maps to PORT_UNKNOWN even when it is in use as an upload or RTSP port.
        switch (port) {
            case API_OPEN_PORT: // 9090
            case API_SSL_PORT: // 9091
                return PortType.PORT_API;
            case DOWNLOAD_PORT:
                return PortType.PORT_DOWNLOAD;
            case UPLOAD_PORT:
                return PortType.PORT_UPLOAD;
            case RTSP_NEW_PORT: // 5540
            case RTSP_PORT: // 554
                return PortType.PORT_RTSP;
            case SNAPSHOT_PORT:
                return PortType.PORT_SNAPSHOT;
            default:
                return PortType.PORT_UNKNOWN;
        }
    }

    /** {@link #getPortType(int)} to string */
    public static String getPortTypeString(int port) {
        // Only the unknown case includes the number, so callers logging a known port still need to
        // print the value themselves.
        switch (getPortType(port)) {
            case PORT_RTSP:
                return "RTSP port";
            case PORT_API:
                return "API port";
            case PORT_DOWNLOAD:
                return "download port";
            case PORT_UPLOAD:
                return "upload port";
            case PORT_SNAPSHOT:
                return "snapshot port";
            default:
                return "unknown port (" + port + ")!";
        }
    }

    /** is SSL port */
    public static boolean isSslPort(String port) {
        // Integer.valueOf throws NumberFormatException for null or non-numeric text such as "abc";
        // the catch turns that, and any exception from HostUrls2.isSslPort, into false.
        try {
            return HostUrls2.isSslPort(Integer.valueOf(port));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only delegates: the rtsp scheme is not checked, so any URL's host is returned.
     */
    public static String parseRtspHost(String rtspUrl1) {
        return HostUrls2.parseUrlHost(rtspUrl1);
    }

    /**
     * RTSP_PORT is passed as the default, the same way getAllPorts does it for a stored RTSP host.
     */
    public static int parseRtspPort(String rtspUrl) {
        return HostUrls2.parseUrlPort(rtspUrl, RTSP_PORT);
    }

    /** get all ports parsed from the host URLs */
    @Override
    public PortList getAllPorts() {
        HostPorts hostPorts = new HostPorts();
        hostPorts.apiPort = apiPort;
        hostPorts.snapshotPort = snapshotPort > 0 ? snapshotPort
                : HostUrls2.parseUrlPort(snapshotHost, SNAPSHOT_PORT);
        hostPorts.downloadPort = downloadPort > 0 ? downloadPort
                : HostUrls2.parseUrlPort(downloadHost, DOWNLOAD_PORT);
        hostPorts.uploadPort = uploadPort > 0 ? uploadPort
                : HostUrls2.parseUrlPort(uploadHost, UPLOAD_PORT);
        hostPorts.rtspPort = rtspPort > 0 ? rtspPort
                : HostUrls2.parseUrlPort(rtspHost, RTSP_PORT);
        return hostPorts;
    }

    /** get default port list: API, snapshot, download, upload and RTSP */
    @Override
    public int[] getDefaultPortList() {
        // The array length is chosen so that the index i ends exactly at its end. Static hosts
        // give 5 slots: API, snapshot, download, upload and RTSP. Otherwise there are 6 with a
        // local RTSP port (the two API ports replace the one) or 7 without it (RTSP_PORT plus
        // RTSP_NEW_PORT).
        if (withStaticHosts) {
            FileLogger.info(TAG, "get default port list from static hosts of "
                    + getApiUrl() + "...");
        }
        // static hosts have a single API port and a single RTSP port
        int[] ports = new int[withStaticHosts ? 5 : rtspLocalPort > 0 ? 6 : 7];
        int i = 0;
        // With static hosts the stored fields are copied as they are, so a port still at -1 ends
        // up in the list as -1.
        ports[i++] = withStaticHosts ? apiPort : API_SSL_PORT;
        if (!withStaticHosts) {
            ports[i++] = API_OPEN_PORT;
        }
        ports[i++] = withStaticHosts ? snapshotPort : SNAPSHOT_PORT;
        ports[i++] = withStaticHosts ? downloadPort : DOWNLOAD_PORT;
        ports[i++] = withStaticHosts ? uploadPort : UPLOAD_PORT;
        // With static hosts both branches write rtspPort, so rtspLocalPort only matters in the
        // non-static case.
        if (rtspLocalPort > 0) {
            // use local port of RTSP unless from static host
            ports[i++] = withStaticHosts ? rtspPort : rtspLocalPort;
        } else {
            // use RTSP port of static host or the default one
            ports[i++] = withStaticHosts ? rtspPort : RTSP_PORT;
            if (!withStaticHosts) {
                // new RTSP port
                ports[i++] = RTSP_NEW_PORT;
            }
        }
        return ports;
    }

    /**
     * Gives the scheme for a service key: both RTSP constants give "rtsp", the SSL API port
     * "https" and the other known constants "http". Any other value gives null.
     */
    @Override
    protected String getOtherProtocol(int type) {
        switch (type) {
            case RTSP_PORT:
            case RTSP_NEW_PORT:
                return "rtsp";
            case UPLOAD_PORT:
            case SNAPSHOT_PORT:
            case DOWNLOAD_PORT:
                return "http";
            case API_OPEN_PORT: // 9090
                return "http";
            case API_SSL_PORT: // 9091
                return "https";
        }
        return null;
    }

    /**
     * get other URL by type
     *
     * @param type default port of RTSP, upload, snapshot or download host, or a port set before
     * @return URL ending with "/", or null if the type is unknown
     */
    @Override
    protected String getOtherUrl(int type) {
        String ret = null;
        switch (type) {
            case UPLOAD_PORT:
                if (uploadHost != null) {
                    ret = uploadHost.isEmpty() ? "" : uploadHost + ":" + uploadPort + "/";
                } else if (apiHost != null && !apiHost.isEmpty()) {
                    // split("://")[1] keeps everything after the first scheme separator, so any
                    // path or port already in apiHost is carried into the built URL.
                    ret = apiHost.contains("://") ? "http://" + apiHost.split("://")[1] + ":"
                            + (uploadPort > 0 ? uploadPort : UPLOAD_PORT) + "/"
                            : "http://" + apiHost + ":" + (uploadPort > 0 ? uploadPort : UPLOAD_PORT)
                            + "/";
                }
                FileLogger.debug(TAG, "get upload URL " + ret);
                break;
            // RTSP_NEW_PORT shares the RTSP host and port fields; the URL uses rtspPort, not the
            // constant passed in.
            case RTSP_PORT:
            case RTSP_NEW_PORT:
                if (rtspHost != null) {
                    ret = rtspHost.isEmpty() ? "" : rtspHost + ":" + rtspPort + "/";
                } else if (apiHost != null && !apiHost.isEmpty()) {
                    ret = apiHost.contains("://") ? "rtsp://" + apiHost.split("://")[1] + ":"
                            + (rtspPort > 0 ? rtspPort : RTSP_PORT) + "/"
                            : "rtsp://" + apiHost + ":" + (rtspPort > 0 ? rtspPort : RTSP_PORT)
                            + "/";
                }
                FileLogger.debug(TAG, "get RTSP URL " + ret);
                break;
            case DOWNLOAD_PORT:
                if (downloadHost != null) {
                    ret = downloadHost.isEmpty() ? "" : downloadHost + ":" + downloadPort + "/";
                } else if (apiHost != null && !apiHost.isEmpty()) {
                    ret = apiHost.contains("://") ? "http://" + apiHost.split("://")[1] + ":"
                            + (downloadPort > 0 ? downloadPort : DOWNLOAD_PORT) + "/"
                            : "http://" + apiHost + ":"
                            + (downloadPort > 0 ? downloadPort : DOWNLOAD_PORT) + "/";
                }
                FileLogger.debug(TAG, "get download URL " + ret);
                break;
            case SNAPSHOT_PORT:
                if (snapshotHost != null) {
                    ret = snapshotHost.isEmpty() ? "" : snapshotHost + ":" + snapshotPort + "/";
                } else if (apiHost != null && !apiHost.isEmpty()) {
                    ret = apiHost.contains("://") ? "http://" + apiHost.split("://")[1] + ":"
                            + (snapshotPort > 0 ? snapshotPort : SNAPSHOT_PORT) + "/"
                            : "http://" + apiHost + ":"
                            + (snapshotPort > 0 ? snapshotPort : SNAPSHOT_PORT) + "/";
                }
                FileLogger.debug(TAG, "get snapshot URL " + ret);
                break;
        }
        // fall back to the host whose set port equals the type
        if (ret == null && type > 0) {
            if (type == rtspPort) {
                ret = rtspHost == null || rtspHost.isEmpty() ? ""
                        : rtspHost + ":" + rtspPort + "/";
            } else if (type == uploadPort) {
                ret = uploadHost == null || uploadHost.isEmpty() ? ""
                        : uploadHost + ":" + uploadPort + "/";
            } else if (type == downloadPort) {
                ret = downloadHost == null || downloadHost.isEmpty() ? ""
                        : downloadHost + ":" + downloadPort + "/";
            } else if (type == snapshotPort) {
                ret = snapshotHost == null || snapshotHost.isEmpty() ? ""
                        : snapshotHost + ":" + snapshotPort + "/";
            }
        }
        return ret;
    }

    /**
     * The four URL getters only pick the constant key. The port in the result comes from the
     * stored field, or from the constant when the URL is derived from apiHost.
     */
    public final String getUploadUrl() {
        return getOtherUrl(UPLOAD_PORT);
    }

    public final String getRtspUrl() {
        return getOtherUrl(RTSP_PORT);
    }

    public final String getSnapshotUrl() {
        return getOtherUrl(SNAPSHOT_PORT);
    }

    public final String getDownloadUrl() {
        return getOtherUrl(DOWNLOAD_PORT);
    }

    /**
     * Unlike the URL getters, a null host gives "" here, and one trailing slash is removed, so the
     * caller cannot tell "not set" from "disabled".
     */
    public final String getUploadHost() {
        return uploadHost == null ? "" : uploadHost.endsWith("/")
                ? uploadHost.substring(0, uploadHost.length() - 1) : uploadHost;
    }

    public final int getUploadPort() {
        return uploadPort;
    }

    public final String getRtspHost() {
        return rtspHost == null ? "" : rtspHost.endsWith("/")
                ? rtspHost.substring(0, rtspHost.length() - 1) : rtspHost;
    }

    public final int getRtspPort() {
        return rtspPort;
    }

    public final String getSnapshotHost() {
        return snapshotHost == null ? "" : snapshotHost.endsWith("/")
                ? snapshotHost.substring(0, snapshotHost.length() - 1) : snapshotHost;
    }

    public final int getSnapshotPort() {
        return snapshotPort;
    }

    public final String getDownloadHost() {
        return downloadHost == null ? "" : downloadHost.endsWith("/")
                ? downloadHost.substring(0, downloadHost.length() - 1) : downloadHost;
    }

    public final int getDownloadPort() {
        return downloadPort;
    }

    /** set download URL */
    public final boolean setDownloadUrl(String url) {
        // A null or empty URL skips parsing and is stored as is; null later lets getOtherUrl
        // derive from apiHost, while "" keeps the download URL empty. This branch always returns
        // true.
        if (url != null && !url.isEmpty()) {
            return setOtherUrl(DOWNLOAD_PORT, url, -1);
        } else {
            // The port is reset to -1 so getAllPorts parses or uses the default rather than
            // keeping an old port.
            downloadHost = url;
            downloadPort = -1;
            return true;
        }
    }

    @Override
    protected boolean setOtherUrl(int type, String url, int port) {
        // The port argument is passed to HostUrls2.parseUrl along with the default scheme; callers
        // in this class pass -1.
        FileLogger.debug(TAG, "set other url: " + type + " => " + url + (port > 0 ? ":" + port : ""));
        ParsedUrl parsed;
        switch (type) {
            case UPLOAD_PORT:
                parsed = HostUrls2.parseUrl(url, "http", port);
                // A failed parse clears the host to null rather than "", so getOtherUrl falls back
                // to apiHost. The method still returns true.
                if (parsed == null) {
                    uploadHost = null;
                    uploadPort = -1;
                    FileLogger.debug(TAG, "reset upload URL ");
                } else {
                    uploadHost = parsed.protocol + "://" + parsed.host;
                    // When no port is parsed, the type key itself becomes the port, so an upload
                    // URL without a port is stored with UPLOAD_PORT.
                    uploadPort = parsed.port > 0 ? parsed.port : type;
                    FileLogger.debug(TAG, "set upload URL " + uploadHost + ":" + uploadPort);
                }
                break;
            case SNAPSHOT_PORT:
                parsed = HostUrls2.parseUrl(url, "http", port);
                if (parsed == null) {
                    snapshotHost = null;
                    snapshotPort = -1;
                    FileLogger.debug(TAG, "reset snapshot URL");
                } else {
                    snapshotHost = parsed.protocol + "://" + parsed.host;
                    snapshotPort = parsed.port > 0 ? parsed.port : type;
                    FileLogger.debug(TAG, "set snapshot URL " + snapshotHost + ":" + snapshotPort);
                }
                break;
            case DOWNLOAD_PORT:
                parsed = HostUrls2.parseUrl(url, "http", port);
                if (parsed == null) {
                    downloadHost = null;
                    downloadPort = -1;
                    FileLogger.debug(TAG, "reset download URL");
                } else {
                    downloadHost = parsed.protocol + "://" + parsed.host;
                    downloadPort = parsed.port > 0 ? parsed.port : type;
                    FileLogger.debug(TAG, "set download URL " + downloadHost + ":" + downloadPort);
                }
                break;
            case RTSP_PORT:
            case RTSP_NEW_PORT:
                // An RTSP_NEW_PORT key without a parsed port stores RTSP_NEW_PORT, and an
                // RTSP_PORT key stores RTSP_PORT, through the same line below.
                parsed = HostUrls2.parseUrl(url, "rtsp", port);
                if (parsed == null) {
                    rtspHost = null;
                    rtspPort = -1;
                    FileLogger.debug(TAG, "reset RTSP URL ");
                } else {
                    rtspHost = parsed.protocol + "://" + parsed.host;
                    rtspPort = parsed.port > 0 ? parsed.port : type;
                    FileLogger.debug(TAG, "set RTSP URL " + rtspHost + ":" + rtspPort);
                }
                break;
            // An unknown key changes no field and is the only case that returns false.
            default:
                FileLogger.warn(TAG, "unknown type " + type + " with URL " + url
                        + (port > 0 ? " : " + port : ""));
                return false;
        }
        return true;
    }

    /**
     * set upload URL
     *
     * @param url upload URL
     * @return result of setting the URL
     */
    public final boolean setUploadUrl(String url) {
        // The null-or-empty branch behaves as in setDownloadUrl: the value is stored unparsed with
        // port -1 and true is returned.
        if (url != null && !url.isEmpty()) {
            return setOtherUrl(UPLOAD_PORT, url, -1);
        } else {
            uploadHost = url;
            uploadPort = -1;
            return true;
        }
    }

    /**
     * set RTSP URL
     *
     * @param url RTSP URL
     * @return result of setting the URL
     */
    public final boolean setRtspUrl(String url) {
        // A non-empty URL is parsed with the RTSP_PORT key, so a URL without a port gets
        // RTSP_PORT, never RTSP_NEW_PORT.
        if (url != null && !url.isEmpty()) {
            return setOtherUrl(RTSP_PORT, url, -1);
        } else {
            rtspHost = url;
            rtspPort = -1;
            return true;
        }
    }

    /**
     * set snapshot URL
     *
     * @param url snapshot URL
     * @return result of setting the URL
     */
    public final boolean setSnapshotUrl(String url) {
        if (url != null && !url.isEmpty()) {
            return setOtherUrl(SNAPSHOT_PORT, url, -1);
        } else {
            snapshotHost = url;
            snapshotPort = -1;
            return true;
        }
    }

    /**
     * getAllPorts fills this holder with one resolved port per service; the fields default to 0
     * until set there.
     */
    public static class HostPorts extends PortList {
        public int apiPort;
        public int rtspPort;
        public int downloadPort;
        public int uploadPort;
        public int snapshotPort;
    }

    /**
     * Returned by getPortType; PORT_UNKNOWN covers every port outside the class constants.
     */
    public enum PortType { PORT_UNKNOWN, PORT_API, PORT_DOWNLOAD, PORT_UPLOAD, PORT_RTSP,
        PORT_SNAPSHOT }
}
