/*
 * Abstract class with no members of its own.
 */
package lib.net.http.server;

public abstract class Authenticator {
}
