/*
 * Wraps one domain string, tests a queried domain against it through DomainUtils.isSubdomainOf,
 * and serializes it as a single UTF string.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.browser.util.DomainUtils;
import valnonix.apps.vd.filter.serial.Writable;

public class DomainPattern implements Writable {

    private String pattern;


    public DomainPattern(String pattern) {
        this.pattern = pattern;
    }


    public boolean matches(String domain) {
        // Argument order matters here: the queried domain goes first and the stored pattern
        // second.
        return DomainUtils.isSubdomainOf(domain, pattern);
    }


    // Object


    @Override
    public String toString() {
        return pattern;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DomainPattern that = (DomainPattern) o;
        return ObjectHelper.equal(pattern, that.pattern);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal patterns always hash alike.
        return pattern.hashCode();
    }


    // Writable


    @Override
    public void write(DataOutputStream outStream) throws IOException {
        outStream.writeUTF(pattern);
    }


    /**
     * Mirrors write(): one readUTF call restores the whole object.
     */
    public static DomainPattern read(DataInputStream inStream) throws IOException {
        return new DomainPattern(inStream.readUTF());
    }
}
