package kd.scm.pmm.business.model.mainpageconfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pmm.business.model.product.ProductObtainResult;

/**
 * Builds the data of mall home page components from obtained goods.
 */
public final class MainPageConfig {

    private MainPageConfig() {
    }

    /**
     * Groups the obtained goods by goods category, in the order the categories first appear.
     *
     * @param result the goods of an obtain scheme
     * @param skipUnclassified true leaves out goods that have no category
     */
    public static List<CategoryGoods> getCategoryGoods(ProductObtainResult result, boolean skipUnclassified) {
        Map<Long, CategoryGoods> byCategory = new LinkedHashMap<>();
        for (Map<String, Object> goods : result.getGoodsObjMap().values()) {
            Object classId = goods.get(ProductObtainResult.CLASS_ID);
            // A missing or non-numeric class id counts as 0, so all such goods share one group
            // under category 0 unless they are skipped.
            long categoryId = classId instanceof Number ? ((Number) classId).longValue() : 0L;
            if (categoryId == 0L && skipUnclassified) {
                continue;
            }
            // The group's name comes from its first goods; goods keep their obtain order inside a
            // group.
            byCategory.computeIfAbsent(categoryId,
                    id -> new CategoryGoods(id, (String) goods.get(ProductObtainResult.CLASS_NAME)))
                    .getGoodsList().add(goods);
        }
        return new ArrayList<>(byCategory.values());
    }
}
