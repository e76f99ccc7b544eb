// Stand-in for the host platform: id generation.
package kd.bos.servicehelper;

import host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
