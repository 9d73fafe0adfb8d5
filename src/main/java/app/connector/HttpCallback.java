/*
 * Called by HttpRequest when a run finishes or fails, unless it was cancelled.
 */
package app.connector;

interface HttpCallback {
    public void onComplete(HttpRequest req);
}
