package common.util.text.builder;

/**
 * Starts a StringBuilder with the given text.
 */
public class TextBuilder {

    public static StringBuilder of(String text) {
        return new StringBuilder(text);
    }
}
