package kd.scm.pmm.business.model.product;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The goods an obtain scheme yields, keyed by goods id in obtain order. Each goods is a map with
 * the keys below.
 */
public class ProductObtainResult {

    /** Platform code of the goods (the self-built mall or an e-commerce platform). */
    public static final String SOURCE = "source";
    public static final String GOODS_ID = "goodsid";
    /** Supplier name of self-built mall goods. */
    public static final String SUPPLIER_NAME = "suppliername";
    /** Mall name of e-commerce goods. */
    public static final String SOURCE_NAME = "source_name";
    public static final String UNIT_NAME = "unitname";
    public static final String THUMBNAIL = "thumbnail";
    public static final String PRICE = "price";
    /**
     * The obtain service stores a long here, 0 when the goods has no category.
     */
    public static final String CLASS_ID = "classid";
    public static final String CLASS_NAME = "classname";

    /**
     * Keeps obtain order for grouping and display. Putting an id that is already present keeps its
     * first position.
     */
    private final Map<Long, Map<String, Object>> goodsObjMap = new LinkedHashMap<>();

    public Map<Long, Map<String, Object>> getGoodsObjMap() {
        return goodsObjMap;
    }

    /** Number of goods obtained. */
    public int getSize() {
        return goodsObjMap.size();
    }
}
