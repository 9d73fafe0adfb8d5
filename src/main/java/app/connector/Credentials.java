/*
 * Holds a username and password pair; a profile is valid only when it is non-null, both fields are
 * non-null and the username is non-empty.
 */
package app.connector;

public class Credentials {
    public final String username;

    public final String password;

    protected Credentials(String user, String pass) {
        this.username = user;
        this.password = pass;
    }

    protected static boolean isValidProfile(Credentials profile) {
        return (profile != null && profile.isValid());
    }

    protected boolean isValid() {
        return (this.username != null && this.password != null && !this.username.isEmpty());
    }
}
