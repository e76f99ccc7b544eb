package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Keeps the mall's cached fee data (freight by supplier, surcharges, fees by goods) in step with
 * the records it comes from. The cache is the application cache of "scm"; the keys are
 * {@code mal_fee_sup_<supplier id>}, {@code mal_fee_ext_<surcharge id>} and
 * {@code mal_fee_goods_<goods id>}. A surcharge's entry is JSON of its {@code pmm_surcharge} record:
 * {@code id}, {@code supplier}, {@code project} (name) and {@code cost}.
 */
public class MalFeeHandleHelper {

    private static final String SUPPLIER_KEY = "mal_fee_sup_";
    private static final String EXT_FEE_KEY = "mal_fee_ext_";
    private static final String GOODS_KEY = "mal_fee_goods_";

    /** Drops the cached freight of a supplier. */
    public static void clearRedisCacheBySupKey(String supplierId) {
        // This only removes the key. Nothing is cached again here.
        cache().remove(SUPPLIER_KEY + supplierId);
    }

    /** Drops the cached entry of a surcharge. */
    public static void clearRedisCacheByExtFeeKey(String surchargeId) {
        cache().remove(EXT_FEE_KEY + surchargeId);
    }

    /** Drops the cached fees of a goods item. */
    public static void clearRedisCacheByGoodsKey(String goodsId) {
        cache().remove(GOODS_KEY + goodsId);
    }

    /** Caches the surcharges again from their records; a surcharge that no longer exists is dropped. */
    public static void updateCacheExtFee(Set<String> surchargeIds) {
        IAppCache cache = cache();
        for (String id : surchargeIds) {
            DynamicObject surcharge = QueryServiceHelper.queryOne("pmm_surcharge", "id,supplier,project.name,cost",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            // A surcharge whose record is gone is removed, so the cache does not keep it.
            if (surcharge == null) {
                cache.remove(EXT_FEE_KEY + id);
                continue;
            }
            // Insertion order fixes the JSON key order: id, supplier, project, cost.
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", surcharge.get("id"));
            entry.put("supplier", surcharge.get("supplier"));
            // Only the project's name is cached, under the key "project".
            entry.put("project", surcharge.get("project.name"));
            entry.put("cost", surcharge.get("cost"));
            cache.put(EXT_FEE_KEY + id, JSON.toJSONString(entry));
        }
    }

    private static IAppCache cache() {
        // Looked up on each call, so every method works on the same "scm" cache.
        return AppCache.get("scm");
    }
}
