package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;
import kd.scm.pmm.business.service.GoodsInventoryService;

/**
 * Stock of mall goods from the inventory records {@code pmm_inventory} ({@code goods},
 * {@code qty}, {@code lockedqty}, {@code availableqty}). A goods item with no inventory record
 * has no stock control and is reported as unlimited; the quantities of several records of one
 * goods (one a supplier) are added up.
 */
public class GoodsInventoryServiceImpl implements GoodsInventoryService {

    @Override
    public List<GoodsInventory> queryGoodsInventory(List<GoodsInventoryHandleSku> skus) {
        // Duplicates collapse here, so the result holds one entry per distinct goods, in
        // first-request order.
        Set<Long> goodsIds = new LinkedHashSet<>(skus.size());
        for (GoodsInventoryHandleSku sku : skus) {
            goodsIds.add(sku.getGoodsId());
        }
        Map<Long, GoodsInventory> inventories = new HashMap<>(goodsIds.size());
        for (DynamicObject row : QueryServiceHelper.query("pmm_inventory", "goods,qty,lockedqty,availableqty",
                new QFilter[] {new QFilter("goods", "in", goodsIds)})) {
            // Records of one goods add up, e.g. qty 5 and 3 on two supplier records give 8. The
            // sums start from whatever a new GoodsInventory holds.
            GoodsInventory inventory = inventories.computeIfAbsent(row.getLong("goods"), this::newInventory);
            inventory.setCurrentQty(inventory.getCurrentQty().add(decimal(row, "qty")));
            inventory.setLockedQty(inventory.getLockedQty().add(decimal(row, "lockedqty")));
            inventory.setAvailableQty(inventory.getAvailableQty().add(decimal(row, "availableqty")));
        }
        List<GoodsInventory> result = new ArrayList<>(goodsIds.size());
        for (Long goodsId : goodsIds) {
            GoodsInventory inventory = inventories.get(goodsId);
            // Only goods with no record at all are unlimited. Records that sum to zero still mean
            // zero stock.
            if (inventory == null) {
                inventory = newInventory(goodsId);
                inventory.setUnlimited(true);
            }
            result.add(inventory);
        }
        return result;
    }

    private GoodsInventory newInventory(Long goodsId) {
        GoodsInventory inventory = new GoodsInventory();
        inventory.setGoodsId(goodsId);
        return inventory;
    }

    private static BigDecimal decimal(DynamicObject row, String key) {
        BigDecimal value = row.getBigDecimal(key);
        // An empty quantity counts as zero, so the sum can go on.
        return value == null ? BigDecimal.ZERO : value;
    }
}
