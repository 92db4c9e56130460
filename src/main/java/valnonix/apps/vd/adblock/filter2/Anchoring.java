/*
 * Names the six ways a token rule may be tied to a URL's start, end or host; the predicates group
 * them, so DomainRightAnchored counts as both domain and right anchored, and LeftRightAnchored as
 * both left and right.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import valnonix.apps.vd.filter.serial.Writable;

public enum Anchoring implements Writable {
    NoAnchoring,
    LeftAnchored,
    RightAnchored,
    LeftRightAnchored,
    DomainAnchored,
    DomainRightAnchored;

    public boolean isLeftAnchored() {
        return this.ordinal() == LeftAnchored.ordinal() || this.ordinal() == LeftRightAnchored.ordinal();
    }

    public boolean isRightAnchored() {
        return this.ordinal() == RightAnchored.ordinal() || this.ordinal() == LeftRightAnchored.ordinal() || this.ordinal() == DomainRightAnchored.ordinal();
    }

    public boolean isDomainAnchored() {
        return this.ordinal() == DomainAnchored.ordinal() || this.ordinal() == DomainRightAnchored.ordinal();
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        // Stored by constant name, so renaming a constant makes older data fail in valueOf, while
        // reordering does not.
        output.writeUTF(this.name());
    }

    public static Anchoring read(DataInputStream input) throws IOException {
        return Anchoring.valueOf(input.readUTF());
    }
}
