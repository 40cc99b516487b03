package app.tags;

/**
 * Has no members; implementing it only tags a type.
 */
public interface Marker {
    //Tag interface
}
