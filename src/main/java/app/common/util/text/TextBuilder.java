package app.common.util.text;

/**
 * Starts a StringBuilder with the given text.
 */
public class TextBuilder {

    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }
}
