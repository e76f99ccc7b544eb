// Stand-in for the host platform: a data lock to take: entity, record id, operation and who asks.
package kd.bos.mutex.impl;

public class MutexLockInfo extends MutexBaseInfo {
    public MutexLockInfo() {
    }

    public MutexLockInfo(String entityNumber, String dataObjId, String operationKey) {
        super(entityNumber, dataObjId, operationKey);
    }

    /** A lock on a record (id) for an operation of an entity, in a group of a network-control rule. */
    public MutexLockInfo(String dataObjId, String groupId, String netCtrlId, String entityNumber, String operationKey,
                         boolean strict, String lockType) {
        super(entityNumber, dataObjId, operationKey);
        // netCtrlId, strict and lockType are dropped in this stub; the platform's MutexLockInfo
        // keeps them with the lock.
        setGroupId(groupId);
    }
}
