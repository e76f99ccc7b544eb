// Stand-in engine for the host platform: how a data model hands its events to the view's plug-ins.
package host;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface ModelListener {
    void propertyChanged(PropertyChangedArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);

    void afterDeleteEntry(AfterDeleteEntryEventArgs e);
}
