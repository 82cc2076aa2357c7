/*
 * Holds a process-wide token that starts as the empty string and is exposed only through a getter.
 */
package app.analytics.api;

public final class AuthTokenHolder {
    public static final AuthTokenHolder instance = new AuthTokenHolder();

    private static String token = "";

    private AuthTokenHolder() {
    }

    public final String getToken() {
        return token;
    }
}
