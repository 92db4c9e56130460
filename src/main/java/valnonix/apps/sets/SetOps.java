/*
 * Set algebra that returns a new set each time and leaves both inputs unchanged. Example:
 * symmetricDifference of {1,2,3} and {2,3,4} is {1,4}.
 */
package valnonix.apps.sets;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class SetOps {
    public static <Type> Set<Type> union(Set<Type> set1, Set<Type> set2) {
        Set<Type> resultSet = copySet(set1);
        resultSet.addAll(set2);
        return resultSet;
    }

    public static <Type> Set<Type> difference(Set<Type> set1, Set<Type> set2) {
        Set<Type> resultSet = copySet(set1);
        resultSet.removeAll(set2);
        return resultSet;
    }

    public static <Type> Set<Type> symmetricDifference(Set<Type> set1, Set<Type> set2) {
        return union(difference(set1, set2), difference(set2, set1));
    }

    private static <Type> Set<Type> copySet(Set<Type> set) {
        // A TreeSet input gives a TreeSet result and any other set a HashSet, so results follow
        // set1's kind and a LinkedHashSet's order is lost.
        if (set instanceof TreeSet) {
            return new TreeSet<Type>(set);
        } else {
            return new HashSet<Type>(set);
        }
    }

}
