/*
 * Reads and writes goods-to-material mappings and resolves a goods category to the materials of
 * its mapped material groups. Queries run read-only. Saving loads the stored rows for the incoming
 * goods and updates their material and modify time. It then creates rows for goods that have none
 * and saves both kinds in one call. Category resolution first collects the mapped group ids, then
 * the distinct materials in those groups.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;

/**
 * Goods-to-material mappings stored in {@code pmm_prodmatmapping} ({@code goods},
 * {@code material}, {@code modifytime}). Category mappings come from
 * {@code pmm_categorymatmapping} ({@code goodscategory} to {@code materialgroup}) and the
 * material groups from {@code bd_materialgroupdetail} ({@code group}, {@code material}).
 */
public class ProdMatMappingServiceImpl implements ProdMatMappingService {

    private static final String ENTITY = "pmm_prodmatmapping";

    @Override
    public Set<ProdMatMapping> queryProdsByMatId(Set<Long> goodsIds) {
        Set<ProdMatMapping> mappings = new HashSet<>();
        // Rows are matched on their goods field against the given ids, and each row becomes one
        // goods/material pair.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "goods,material",
                new QFilter[] {new QFilter("goods", "in", goodsIds)})) {
            mappings.add(new ProdMatMapping(row.getLong("goods"), row.getLong("material")));
        }
        return mappings;
    }

    @Override
    public void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings) {
        if (prodMatMappings.isEmpty()) {
            return;
        }
        // When two incoming mappings share a goods id, the one iterated later overwrites the
        // earlier, so each goods ends up with a single material.
        Map<Long, Long> materialByGoods = new HashMap<>(prodMatMappings.size());
        for (ProdMatMapping mapping : prodMatMappings) {
            materialByGoods.put(mapping.getGoodsId(), mapping.getMaterialId());
        }
        List<DynamicObject> toSave = new ArrayList<>(materialByGoods.size());
        for (DynamicObject existing : BusinessDataServiceHelper.load(ENTITY, "id,goods,material,modifytime",
                new QFilter[] {new QFilter("goods", "in", materialByGoods.keySet())})) {
            // Removing the entry both fetches the new material and marks the goods as handled, so
            // the next loop creates rows only for goods that have no stored row. If several stored
            // rows share one goods, only the first is updated, because later removes return null.
            Long materialId = materialByGoods.remove(existing.getDynamicObject("goods").getLong("id"));
            if (materialId != null) {
                existing.set("material", materialId);
                existing.set("modifytime", TimeServiceHelper.now());
                toSave.add(existing);
            }
        }
        for (Map.Entry<Long, Long> entry : materialByGoods.entrySet()) {
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            mapping.set("goods", entry.getKey());
            mapping.set("material", entry.getValue());
            mapping.set("modifytime", TimeServiceHelper.now());
            toSave.add(mapping);
        }
        // Updates and inserts go to the store together in one save.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    @Override
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(long goodsCategoryId) {
        Map<Long, List<Long>> result = new HashMap<>(1);
        Set<Long> groupIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pmm_categorymatmapping", "materialgroup",
                new QFilter[] {new QFilter("goodscategory", "=", goodsCategoryId)})) {
            groupIds.add(row.getLong("materialgroup"));
        }
        // With no mapped group the result is an empty map, not a key with an empty list.
        if (groupIds.isEmpty()) {
            return result;
        }
        List<Long> materialIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material",
                new QFilter[] {new QFilter("group", "in", groupIds)})) {
            // The contains check keeps materials distinct in first-seen order; rows giving
            // materials 7, 9, 7 yield [7, 9].
            if (!materialIds.contains(row.getLong("material"))) {
                materialIds.add(row.getLong("material"));
            }
        }
        // The map holds at most one key, the requested category.
        result.put(goodsCategoryId, materialIds);
        return result;
    }
}
