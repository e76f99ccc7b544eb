// Stand-in for the host platform: a data lock held: entity, record id, operation and the user holding it.
package kd.bos.mutex.impl;

public class MutexLockDataInfo extends MutexBaseInfo {
    private final String userId;

    public MutexLockDataInfo(String entityNumber, String dataObjId, String operationKey, String userId) {
        super(entityNumber, dataObjId, operationKey);
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
