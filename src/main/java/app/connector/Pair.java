/*
 * Holds two untyped values in public fields that callers set and read directly.
 */
package app.connector;

public class Pair {
    public Object first;
    public Object second;
}
