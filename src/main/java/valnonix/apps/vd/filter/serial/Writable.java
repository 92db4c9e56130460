/*
 * Implemented by types that write their own binary form to a stream.
 */
package valnonix.apps.vd.filter.serial;

import java.io.DataOutputStream;
import java.io.IOException;

public interface Writable {
    public void write(DataOutputStream stream) throws IOException;
}
