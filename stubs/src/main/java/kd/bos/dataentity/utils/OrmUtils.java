// Stand-in for the host platform: record helpers.
package kd.bos.dataentity.utils;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    /** A deep copy of a record; with clearPk its ids (and its rows' ids) are cleared, so it saves as new. */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = Store.copy(obj, null);
        if (clearPk) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.values().remove("id");
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
