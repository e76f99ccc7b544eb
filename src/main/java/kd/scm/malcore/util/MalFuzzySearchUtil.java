package kd.scm.malcore.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers for the fuzzy search of base-data fields.
 */
public final class MalFuzzySearchUtil {

    private static final String NUMBER = "number";

    private MalFuzzySearchUtil() {
    }

    /**
     * Removes, in place, every fuzzy-search row whose number already appeared in an earlier row.
     * A row is a map or a record carrying a "number"; rows without a number are kept.
     */
    public static void queryDataDuplicatesRemoveByNumber(List<Object> queryData) {
        if (queryData == null) {
            return;
        }
        // The first row of each number stays and later rows go. Numbers compare by equals, so
        // values of different types never match.
        Set<Object> numbers = new HashSet<>(queryData.size());
        // Removing through the iterator avoids ConcurrentModificationException. The list must
        // support remove, or UnsupportedOperationException is thrown.
        for (Iterator<Object> iterator = queryData.iterator(); iterator.hasNext(); ) {
            Object number = numberOf(iterator.next());
            if (number != null && !numbers.add(number)) {
                iterator.remove();
            }
        }
    }

    private static Object numberOf(Object row) {
        if (row instanceof Map) {
            return ((Map<?, ?>) row).get(NUMBER);
        }
        if (row instanceof DynamicObject) {
            return ((DynamicObject) row).get(NUMBER);
        }
        // Rows of other types have no number and are never removed.
        return null;
    }
}
