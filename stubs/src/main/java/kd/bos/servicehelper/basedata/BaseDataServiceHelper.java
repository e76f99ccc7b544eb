// Stand-in for the host platform: base-data control: records created by the org, or by no org, may be used by it; accounting info from
// bd_accountinginfo records (org, basecurrency, exratetable).
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, long orgId) {
        return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
    }

    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        for (DynamicObject r : Store.live("bd_accountinginfo")) {
            if (Values.eq(r.values().get("org"), orgId)) {
                Map<String, Long> out = new HashMap<>();
                out.put("baseCurrencyID", Values.toLong(r.values().get("basecurrency")));
                out.put("exchangeRateTableID", Values.toLong(r.values().get("exratetable")));
                return out;
            }
        }
        return new HashMap<>();
    }
}
