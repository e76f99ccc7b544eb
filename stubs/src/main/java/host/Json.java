// Stand-in engine for the host platform: prints records and show parameters as compact JSON.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class Json {
    private Json() {
    }

    /** A record's values: base data as ids, entries as lists of rows. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> out = new LinkedHashMap<>();
            DynamicObject o = (DynamicObject) v;
            Metadata meta = Metadata.entity(o.getDataEntityType().getEntityName());
            for (Map.Entry<String, Object> e : o.values().entrySet()) {
                Object x = e.getValue();
                boolean ref = meta.refOf(o.getDataEntityType().fieldPath(e.getKey())) != null;
                out.put(e.getKey(), ref && x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : plain(x));
            }
            return out;
        }
        if (v instanceof java.util.Collection) {
            List<Object> out = new ArrayList<>();
            for (Object x : (java.util.Collection<?>) v) {
                out.add(plain(x));
            }
            return out;
        }
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return out;
        }
        if (v instanceof Object[]) {
            return plain(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof QFilter) {
            return v.toString();
        }
        return v;
    }

    public static String describe(Object v) {
        if (v instanceof FormShowParameter) {
            FormShowParameter p = (FormShowParameter) v;
            Map<String, Object> out = new LinkedHashMap<>();
            if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
                out.put("pkId", ((BillShowParameter) p).getPkId());
            }
            if (p instanceof ListShowParameter) {
                ListShowParameter l = (ListShowParameter) p;
                out.put("billFormId", l.getBillFormId());
                out.put("filters", plain(new ArrayList<Object>(l.getListFilterParameter().getQFilters())));
            }
            out.put("params", plain(p.getCustomParams()));
            return JSON.toJSONString(out, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
        }
        return JSON.toJSONString(plain(v), SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
    }
}
