// Stand-in for the host platform: builds the filter columns of an entity: one a declared field (fieldName, caption, type).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Metadata;
import kd.bos.entity.MainEntityType;

public class FormTreeBuilder {
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType type, FilterFieldBuildOption option) {
        List<Map<String, Object>> out = new ArrayList<>();
        Metadata m = Metadata.entity(type.getEntityName());
        for (String f : m.fieldsOf("")) {
            Map<String, Object> col = new HashMap<>();
            col.put("fieldName", f);
            col.put("caption", f);
            col.put("type", m.refOf(f) != null ? "basedata" : m.typeOf(f) == null ? "string" : m.typeOf(f));
            out.add(col);
        }
        return out;
    }
}
