/*
 * Handles login errors for an API request, chosen by the isMain flag.
 */
package app.connector;

public interface LoginErrorListener {
    public boolean onLoginError(HttpConnectorBase.ApiRequest apiRequest, boolean isMain);

    public boolean isLoginError(boolean isMain);
}
