/*
 * String concatenation helpers for log messages.
 */
package app.text;

public final class TextJoin {
    public static String concatPair(String first, String second) {
        return first + second;
    }

    public static String concatTriple(String first, String second, String third) {
        return first + second + third;
    }

    /** A StringBuilder that already holds the parts, so callers can append more. */
    public static StringBuilder builderOf(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder;
    }
}
