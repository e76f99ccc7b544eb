// Stand-in for the host platform: what a data lock is asked for: entity, record id and operation.
package kd.bos.mutex.impl;

public class MutexBaseInfo {
    private String entityNumber;
    private String dataObjId;
    private String operationKey;
    private String groupId;

    public MutexBaseInfo() {
    }

    public MutexBaseInfo(String entityNumber, String dataObjId, String operationKey) {
        this.entityNumber = entityNumber;
        this.dataObjId = dataObjId;
        this.operationKey = operationKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
