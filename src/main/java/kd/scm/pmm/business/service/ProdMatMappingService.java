package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.pmm.business.model.product.ProdMatMapping;

/**
 * Goods-to-material mappings.
 */
public interface ProdMatMappingService {

    /** The stored goods-material pairs of the given goods. */
    Set<ProdMatMapping> queryProdsByMatId(Set<Long> goodsIds);

    /** Stores the pairs: a goods already mapped gets the pair's material, another gets a new mapping. */
    void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings);

    /**
     * The materials a goods category maps to, keyed by the category id. The map has no entry when
     * the category maps to no material group.
     */
    Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(long goodsCategoryId);
}
