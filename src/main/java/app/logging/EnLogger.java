package app.logging;

/**
 * The app's screens log under this name; it is the same logger as FileLogger.
 */
public class EnLogger extends FileLogger {
}
