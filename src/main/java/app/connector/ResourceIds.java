/*
 * Exposes the primary and secondary layout resource identifiers as public constants.
 */
package app.connector;

public final class ResourceIds {
    public static final int layoutPrimary = R.layout.layout_primary;

    public static final int layoutSecondary = R.layout.layout_secondary;
}
