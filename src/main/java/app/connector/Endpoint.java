/*
 * Abstract receiver of alive-status messages, with a settable label and detail.
 */
package app.connector;

public abstract class Endpoint {
    public abstract void dispatch(HttpConnectorBase.AliveStatus message);

    public String label;
    public String detail;
}
