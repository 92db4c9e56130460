/*
 * Summarizes text as a 64-bit set with one bit for each letter, digit, underscore or hyphen
 * present, so a rule's tokens can be cheaply tested against a URL before exact matching. contains
 * is a subset test: a URL fingerprint contains a rule fingerprint when it has every bit the rule
 * has.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import valnonix.apps.vd.filter.serial.Writable;

public class FingerPrint implements Writable {
    private long bits;

    private FingerPrint(long bits) {
        this.bits = bits;
    }

    public FingerPrint(String text) {
        bits = 0;
        addText(text);
    }

    public FingerPrint(List<Token> tokens) {
        bits = 0;
        addTokens(tokens);
    }

    public boolean contains(FingerPrint other) {
        return ((this.bits & other.bits) == other.bits);
    }

    private void addTokens(List<Token> tokens) {
        for (Token token : tokens) {
            addText(token.getText());
        }
    }

    /**
     * Characters outside the mapped set, such as '/', '.' or '?', are skipped; repeated characters
     * set the same bit.
     */
    private void addText(String text) {
        for (int i = 0; i < text.length(); i++) {
            int idx = toBitIndex(text.charAt(i));
            if (idx != -1)
                bits |= 1L << idx;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        // ORing in 1 caps the count at 63 when bits is zero, so the output is always 64 digits;
        // e.g. bits 5 gives 61 zeros then 101.
        int leadingZeros = Long.numberOfLeadingZeros(bits | 1);
        for (int i = 0; i < leadingZeros; i++) {
            sb.append('0');
        }
        return "fingerPrint: " + sb.append(Long.toBinaryString(bits));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FingerPrint that = (FingerPrint) o;

        return bits == that.bits;
    }

    @Override
    public int hashCode() {
        return (int) bits;
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        output.writeLong(bits);
    }

    public static FingerPrint read(DataInputStream input) throws IOException {
        return new FingerPrint(input.readLong());
    }

    /**
     * Maps a-z to 0-25, A-Z to 26-51, 0-9 to 52-61, '_' to 62 and '-' to 63, filling all 64 bits;
     * e.g. 'c' is bit 2.
     */
    private int toBitIndex(char c) {
        if (c >= 'a' && c <= 'z')
            return 0 + c - 'a';
        if (c >= 'A' && c <= 'Z')
            return 26 + c - 'A';
        if (c >= '0' && c <= '9')
            return 52 + c - '0';
        if (c == '_' || c == '-')
            return 62 + ((c == '_') ? 0 : 1);
        return -1;
    }
}
