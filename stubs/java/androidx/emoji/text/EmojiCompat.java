/*
 * Stand-in for androidx.emoji's EmojiCompat (the bundled-font artifact is not served): init keeps
 * the configuration; no emoji font is processed, text shows with the system font.
 */
package androidx.emoji.text;

public class EmojiCompat {
    private static volatile EmojiCompat instance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        instance = new EmojiCompat(config);
        return instance;
    }

    public abstract static class Config {
    }
}
