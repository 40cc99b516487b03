/*
 * Holds one global, mutable flag that is true by default.
 */
package app.dlna.control;

public class PlaybackSettings {
    public static boolean enabled = true;
}
