package kd.scm.pmm.business.service;

import java.util.List;

import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

/**
 * Stock of mall goods.
 */
public interface GoodsInventoryService {

    /** The current stock of each distinct goods of the request. */
    List<GoodsInventory> queryGoodsInventory(List<GoodsInventoryHandleSku> skus);
}
