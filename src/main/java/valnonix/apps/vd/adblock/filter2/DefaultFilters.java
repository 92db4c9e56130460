/*
 * Holds one shared, mutable, empty DomainPattern list that NetworkRule uses as its default domain
 * lists.
 */
package valnonix.apps.vd.adblock.filter2;

import java.util.ArrayList;
import java.util.List;

public class DefaultFilters {

    public static final List<DomainPattern> emptyList;
    static {
        emptyList = new ArrayList<DomainPattern>();
    }

}
