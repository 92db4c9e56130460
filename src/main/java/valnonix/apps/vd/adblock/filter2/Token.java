/*
 * Holds one literal fragment of a URL pattern and whether it contains the separator placeholder,
 * as judged by PatternUtils.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.filter.serial.Writable;

public class Token implements Writable {
    private String data;
    private boolean hasSeparatorPlaceholder;

    /**
     * The placeholder flag is derived from data here, so it never needs storing.
     */
    public Token(String data) {
        this.data = data;
        this.hasSeparatorPlaceholder = PatternUtils.hasSeparatorChar(data);
    }

    public boolean hasSeparatorPlaceholder() {
        return hasSeparatorPlaceholder;
    }

    public String getText() {
        return data;
    }

    public int getLength() {
        return data.length();
    }

    @Override
    public String toString() {
        return "data: " + data + ", hasSeparatorPlaceHolder: " + hasSeparatorPlaceholder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Token token = (Token) o;

        return !(!ObjectHelper.equal(hasSeparatorPlaceholder, token.hasSeparatorPlaceholder) || !ObjectHelper.equal(data, token.data));
    }

    @Override
    public int hashCode() {
        // Hashing data alone is enough: the flag is a function of data, so equal tokens always
        // hash alike.
        return ObjectHelper.hashAll(data);
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        // Only the text is written; read goes through the constructor, which recomputes the flag.
        output.writeUTF(data);
    }

    public static Token read(DataInputStream input) throws IOException {
        return new Token(input.readUTF());
    }
}
