// Stand-in for the host platform: hears changes of a data model.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }
}
