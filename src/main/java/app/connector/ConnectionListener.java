/*
 * Receives login and keep-alive check results from an HTTP connector.
 */
package app.connector;

public interface ConnectionListener {
    public boolean onLoginResult(TransferAgent manager, HttpConnectorBase connector);

    public void onCheckAliveResult(HttpConnectorBase connector);
}
