package valnonix.apps.vd.m3u8;

/**
 * Options for M3uParser; only the default set exists.
 */
public class ParserOptions {

    public static final ParserOptions DEFAULT = new ParserOptions();

    private ParserOptions() {
    }
}
