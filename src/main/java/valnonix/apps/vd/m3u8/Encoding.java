package valnonix.apps.vd.m3u8;

/**
 * Character set a playlist is read with.
 */
public enum Encoding {
    UTF_8("UTF-8");

    private final String charsetName;

    Encoding(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getCharsetName() {
        return charsetName;
    }
}
