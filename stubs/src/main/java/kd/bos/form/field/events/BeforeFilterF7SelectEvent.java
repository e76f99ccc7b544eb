// Stand-in for the host platform: a list filter's F7 picker is about to open.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
