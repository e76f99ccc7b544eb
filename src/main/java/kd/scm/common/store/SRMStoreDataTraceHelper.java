package kd.scm.common.store;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves records straight to the store (no operation, no validation) and leaves a trace of the
 * change in the log: the entity, the saved ids and the user who saved them.
 */
public class SRMStoreDataTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);

    /** Saves the records and returns what the save returns (the saved records). */
    public static Object[] saveStoreData(DynamicObject[] objs) {
        // The save comes first, so only a save that returned is logged. A save that throws leaves
        // no trace.
        Object[] saved = SaveServiceHelper.save(objs);
        List<Object> ids = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            // The ids are read after the save.
            ids.add(obj.getPkValue());
        }
        // The entity is taken from the first record only. An empty array logs an empty entity.
        String entity = objs.length == 0 ? "" : objs[0].getDataEntityType().getName();
        log.info("store data saved: entity " + entity + ", ids " + ids + ", user " + RequestContext.get().getCurrUserId());
        return saved;
    }
}
