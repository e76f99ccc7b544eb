package kd.scm.pmm.business.model.product;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A goods-obtain scheme: from which platform, in which way and how many goods a mall component
 * shows. It is read from the scheme record (the obtain scheme entity, {@code pmm_prodobtain}):
 * {@code platform}, {@code acquisition_mode}, {@code filtercondition} (the custom filter as JSON),
 * {@code categorys} (goods categories, multi-value), {@code limit} (at most this many goods, 0 =
 * no limit) and the goods rows {@code entryentity.source} (the goods entity) and
 * {@code entryentity.goods}.
 */
public class PmmProdObtain {

    private final long id;
    private final String platform;
    private final String acquisitionMode;
    private final String filterCondition;
    private final int limit;
    private final List<Long> categoryIds = new ArrayList<>();
    private final List<Long> goodsIds = new ArrayList<>();

    /**
     * Reads the scheme. The record is reloaded whole, because a referenced record in a form model
     * may carry only some of its fields.
     */
    public PmmProdObtain(DynamicObject productObtainScheme) {
        // Each new instance costs one load, by the passed record's primary key and entity name.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(productObtainScheme.getPkValue(),
                productObtainScheme.getDataEntityType().getName());
        this.id = scheme.getLong("id");
        this.platform = scheme.getString("platform");
        this.acquisitionMode = scheme.getString("acquisition_mode");
        this.filterCondition = scheme.getString("filtercondition");
        // 0 means no limit; the obtain service also treats a negative value as no limit.
        this.limit = scheme.getInt("limit");
        for (DynamicObject row : scheme.getDynamicObjectCollection("categorys")) {
            DynamicObject category = row.getDynamicObject("fbasedataid");
            // Category rows with an empty base-data value are skipped.
            if (category != null) {
                categoryIds.add(category.getLong("id"));
            }
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            // The goods field takes its entity from the row's source, so it may hold the record
            // or only its id.
            Object goods = row.get("goods");
            long goodsId = goods instanceof DynamicObject ? ((DynamicObject) goods).getLong("id") : row.getLong("goods");
            // Rows without goods are skipped. A goods on several rows stays in the list more than
            // once; the obtain service shows it once.
            if (goodsId != 0L) {
                goodsIds.add(goodsId);
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAcquisitionMode() {
        return acquisitionMode;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Returns the internal list itself, so a change through it changes this scheme.
     */
    public List<Long> getCategoryIds() {
        return categoryIds;
    }

    /** Goods chosen one by one on the scheme rows, in row order. */
    public List<Long> getGoodsIds() {
        return goodsIds;
    }
}
