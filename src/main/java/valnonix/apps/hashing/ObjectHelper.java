/*
 * Null-tolerant equality and hashing helpers: a null equals only null and hashes to 0.
 */
package valnonix.apps.hashing;

import java.util.Arrays;

public class ObjectHelper {

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int hashAll(Object... objects) {
        return Arrays.hashCode(objects);
    }

    public static int hashOf(Object object) {
        return object == null ? 0 : object.hashCode();
    }

}
