package app.util;

public class Helpers {
    /**
     * Linear step from c by t of the distance a - b (LookupInterpolator passes the next and the
     * current table value, the fraction between them, and the current value again).
     */
    public static float lerp(float a, float b, float t, float c) {
        return c + t * (a - b);
    }
}
