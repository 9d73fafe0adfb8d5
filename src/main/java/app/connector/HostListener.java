/*
 * Callback contract for endpoint-to-connection maps, resets and single connection updates.
 */
package app.connector;

import java.util.HashMap;

public interface HostListener {
    void onEntries(HashMap<Endpoint, HttpConnectorBase> entries);
    void onReset();
    void onUpdate(HttpConnectorBase conn);
}
