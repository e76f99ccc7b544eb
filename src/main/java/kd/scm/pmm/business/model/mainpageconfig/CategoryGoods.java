package kd.scm.pmm.business.model.mainpageconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The goods of one goods category, as a mall page groups them.
 */
public class CategoryGoods {

    private final Long categoryId;
    private final String categoryName;
    /**
     * The list is created once and returned as it is, so callers add goods through getGoodsList().
     * The id and name are fixed at construction.
     */
    private final List<Map<String, Object>> goodsList = new ArrayList<>();

    public CategoryGoods(Long categoryId, String categoryName) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /** The goods of the category, each as the obtain result describes it. */
    public List<Map<String, Object>> getGoodsList() {
        return goodsList;
    }
}
