package app.util;

public class Helpers {
    /**
     * Linear step from start by fraction of the distance next - current (LookupInterpolator
     * passes the next and the current table value, the fraction between them, and the current
     * value again).
     */
    public static float lerp(float next, float current, float fraction, float start) {
        return start + fraction * (next - current);
    }
}
