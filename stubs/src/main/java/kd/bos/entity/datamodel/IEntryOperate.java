// Stand-in for the host platform: the entry operations of a data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {
    DynamicObject getEntryRowEntity(String key, int row);

    void setEntryCurrentRowIndex(String key, int row);

    void deleteEntryData(String key);

    int createNewEntryRow(String key);
}
