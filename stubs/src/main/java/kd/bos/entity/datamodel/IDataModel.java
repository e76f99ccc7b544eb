// Stand-in for the host platform: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {
    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String key);

    DynamicObject getEntryRowEntity(String key, int row);

    DynamicObject getEntryRowEntity(String key, int row, int parentRow);

    int getEntryRowCount(String key);

    int createNewEntryRow(String key);

    int createNewEntryRow(String key, DynamicObject rowData);

    int insertEntryRow(String key, int row);

    int[] batchCreateNewEntryRow(String key, int count);

    void deleteEntryData(String key);

    void deleteEntryRow(String key, int row);

    void deleteEntryRows(String key, int[] rows);

    int getEntryCurrentRowIndex(String key);

    void setEntryCurrentRowIndex(String key, int row);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void updateCache();

    void createNewData();

    Object getPKValue();

    void load(Object pk);
}
