package kd.scm.pmm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Maintenance of the goods downloaded from an e-commerce platform: {@code pbd_mallgoods}
 * ({@code number}, {@code source} = the platform code) with their price records
 * {@code pbd_mallgoods_price} and mall status records {@code pbd_mallgoods_status}
 * ({@code mallgoods}, {@code mallstatus} "1" = on the mall). A platform's interfaces are the rows
 * of {@code pbd_extsys_apiset.entryentity} ({@code systype} = the platform, {@code apiname},
 * {@code valid}). A blank platform (no platform chosen) changes nothing.
 */
public final class PmmMallGoodsUtil {

    private static final String GOODS = "pbd_mallgoods";
    private static final String ON_MALL = "1";

    private PmmMallGoodsUtil() {
    }

    /**
     * Deletes the platform's goods that are no longer on the mall, with their price and status
     * records: the given goods, or all such goods of the platform when none is given.
     */
    public static void delDownloadGoods(List<Object> ids, String platform) {
        if (StringUtils.isBlank(platform)) {
            return;
        }
        QFilter filter = new QFilter("source", "=", platform);
        // An empty list means every goods of the platform, not none.
        if (!ids.isEmpty()) {
            filter.and(new QFilter("id", "in", ids));
        }
        Set<Long> goodsIds = new HashSet<>();
        for (DynamicObject goods : QueryServiceHelper.query(GOODS, "id", new QFilter[] {filter})) {
            goodsIds.add(goods.getLong("id"));
        }
        // Goods with an on-mall status record are taken out of the set, so only goods not on the
        // mall are deleted.
        for (DynamicObject status : QueryServiceHelper.query("pbd_mallgoods_status", "mallgoods",
                new QFilter[] {new QFilter("mallgoods", "in", goodsIds), new QFilter("mallstatus", "=", ON_MALL)})) {
            goodsIds.remove(status.getLong("mallgoods"));
        }
        deleteGoods(goodsIds);
    }

    /**
     * Upgrades the platform's integration schema: the integration service brings the platform's
     * interface rows up to the interfaces the platform offers now.
     */
    public static void updateEcIscSchema(String platform) {
        if (StringUtils.isBlank(platform)) {
            return;
        }
        // The platform code is the only argument passed to the isc IscSchemaService.
        DispatchServiceHelper.invokeBizService("isc", "iscb", "IscSchemaService", "upgradeSchema", platform);
    }

    /**
     * Removes repeated goods of the platform: of the goods sharing a number, the one on the mall
     * (else the oldest) is kept and the others are deleted with their records.
     */
    public static void cleanDuplicateItems(String platform) {
        if (StringUtils.isBlank(platform)) {
            return;
        }
        // Sorted by id, so within each number the ids come in ascending order and the first is the
        // lowest id.
        DynamicObjectCollection goodsRows = QueryServiceHelper.query(GOODS, "id,number",
                new QFilter[] {new QFilter("source", "=", platform)}, "id");
        Set<Long> onMall = new HashSet<>();
        for (DynamicObject status : QueryServiceHelper.query("pbd_mallgoods_status", "mallgoods",
                new QFilter[] {new QFilter("mallgoods.source", "=", platform), new QFilter("mallstatus", "=", ON_MALL)})) {
            onMall.add(status.getLong("mallgoods"));
        }
        Map<String, List<Long>> byNumber = new HashMap<>();
        for (DynamicObject goods : goodsRows) {
            byNumber.computeIfAbsent(goods.getString("number"), k -> new ArrayList<>()).add(goods.getLong("id"));
        }
        Set<Long> toDelete = new HashSet<>();
        for (List<Long> sameNumber : byNumber.values()) {
            // A number held by a single goods has nothing to remove.
            if (sameNumber.size() < 2) {
                continue;
            }
            // The first id on the mall is kept, else the lowest id. Example: ids 5, 9 and 12 share
            // a number and 9 is on the mall, so 5 and 12 are deleted.
            Long kept = sameNumber.stream().filter(onMall::contains).findFirst().orElse(sameNumber.get(0));
            for (Long goodsId : sameNumber) {
                if (!goodsId.equals(kept)) {
                    toDelete.add(goodsId);
                }
            }
        }
        deleteGoods(toDelete);
    }

    private static void deleteGoods(Set<Long> goodsIds) {
        // An empty set deletes nothing.
        if (goodsIds.isEmpty()) {
            return;
        }
        // Price and status records are deleted before the goods, so none is left referring to a
        // removed goods.
        DeleteServiceHelper.delete("pbd_mallgoods_price", new QFilter[] {new QFilter("mallgoods", "in", goodsIds)});
        DeleteServiceHelper.delete("pbd_mallgoods_status", new QFilter[] {new QFilter("mallgoods", "in", goodsIds)});
        DeleteServiceHelper.delete(GOODS, new QFilter[] {new QFilter("id", "in", goodsIds)});
    }
}
