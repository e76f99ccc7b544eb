package kd.scm.common.fulltext.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.SearchIndex;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Keeps the mall's goods search index in step with the goods records.
 * <p>
 * The index of an entity is named by the entity number and holds one document a record, keyed by
 * the record id, with the fields in {@link #GOODS_FIELDS}. A record that exists and is not
 * disabled ({@code enable} "0") is written; a missing or disabled record is removed.
 */
public class PbdMalElasticSearchUtils {

    /** The goods fields a search document carries. */
    private static final String GOODS_FIELDS = "id,number,name,category,catlongnumber,supplier,source,unit,curr,"
            + "price,taxprice,shopprice,thumbnail,status,enable";

    /** Brings the document of one record up to date. */
    public static void MalGoodsIncrSyn(String entity, long id) {
        // The query returns null when no record has this id.
        DynamicObject goods = QueryServiceHelper.queryOne(entity, GOODS_FIELDS, new QFilter[]{new QFilter("id", "=", id)});
        // Only the text "0" disables. A null enable keeps the record in the index.
        if (goods == null || "0".equals(goods.getString("enable"))) {
            SearchIndex.delete(entity, String.valueOf(id));
            return;
        }
        // LinkedHashMap keeps the document's fields in GOODS_FIELDS order.
        Map<String, Object> doc = new LinkedHashMap<>();
        // The query and the document list the same fields, so a name added to GOODS_FIELDS is both
        // read and indexed.
        for (String field : GOODS_FIELDS.split(",")) {
            doc.put(field, goods.get(field));
        }
        SearchIndex.put(entity, String.valueOf(id), doc);
    }

    /** Brings the documents of several records up to date. */
    public static void MalGoodsBatchSync(String entity, List<Long> ids) {
        for (Object id : ids) { // ids that came through JSON may be Integers
            // One query and one index call per id. A null id throws NullPointerException.
            MalGoodsIncrSyn(entity, ((Number) id).longValue());
        }
    }
}
