/*
 * Declares what a device connection offers: its host URL settings, liveness and login checks, tag
 * and id strings, and an HTTP request cycle of sending a request, waiting for and reading its
 * result, and stopping or cancelling it by tag.
 */
package app.connector;

public interface DeviceApi {
    HostUrls2 getHostUrls();
    boolean verifyApiHost(HttpConnectorBase.ApiRequest script, boolean force, boolean reg);
    boolean isDeviceAlive();
    boolean isDeviceLoggedIn(boolean onDemand);
    String getDeviceTag();
    String getDeviceId();

    boolean sendHttpRequest(final String tag, final String url, final String requestType, final String postData,
                            final int responseCode, final int responseMessage,
                            int timeout);
    String getHttpResponseData();
    boolean stopHttpRequest(final String requestTag);
    void cancelHttpRequest(final String requestTag);
    void waitForHttpResponse(final String requestType);
    String getHttpResult(final String requestType);
    Object getHttpResultObject();
}
