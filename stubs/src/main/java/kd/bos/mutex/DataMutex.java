// Stand-in for the host platform: data locks held in memory (host.Locks).
package kd.bos.mutex;

import java.util.ArrayList;
import java.util.List;

import host.Locks;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;

public class DataMutex implements AutoCloseable {
    public static DataMutex create() {
        return new DataMutex();
    }

    /** The locks held on the records asked about. */
    public List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> infos) {
        List<MutexLockDataInfo> out = new ArrayList<>();
        for (MutexBaseInfo i : infos) {
            MutexLockDataInfo held = Locks.holder(i.getEntityNumber(), i.getDataObjId(), i.getOperationKey());
            if (held != null) {
                out.add(held);
            }
        }
        return out;
    }

    public boolean require(MutexBaseInfo info) {
        return Locks.take(info.getEntityNumber(), info.getDataObjId(), info.getOperationKey(), null);
    }

    public boolean release(MutexBaseInfo info) {
        return Locks.release(info.getEntityNumber(), info.getDataObjId(), info.getOperationKey());
    }

    public void close() {
    }
}
