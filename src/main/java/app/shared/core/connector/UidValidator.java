package app.shared.core.connector;

import app.connector.HttpConnectorBase;

/**
 * UID check for the app's screens: the same rule the connectors and the tunnel apply.
 */
public final class UidValidator {
    public static boolean isValidUid(String uid) {
        return HttpConnectorBase.isValidUid(uid);
    }
}
