package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.SearchIndex;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmProductObtainService;

/**
 * Runs a goods-obtain scheme.
 * <p>
 * Self-built mall goods are searched in the goods search index {@code pmm_prodmanage} (documents
 * with {@code id}, {@code category}, {@code shopprice}, {@code thumbnail}) and must be on sale in
 * the goods pool ({@code pmm_prodpool}: {@code goods}, {@code mallstatus} on the shelf,
 * {@code salestatus} saleable or partly saleable); their unit, supplier and category names come
 * from {@code pmm_prodmanage}. E-commerce goods come from {@code pbd_mallgoods} ({@code source},
 * {@code enable}, {@code mainpic}, {@code unitid}, {@code group}), must be on the mall
 * ({@code pbd_mallgoods_status}: {@code mallgoods}, {@code mallstatus} "1") and take their price
 * from {@code pbd_mallgoods_price} ({@code mallgoods}, {@code price}).
 * <p>
 * A custom filter is the scheme's filter-grid condition: rows of {@code fieldName},
 * {@code compareType} (a filter operator such as "=", "like" or "in") and {@code value}, all of
 * which must hold, over the pool entries (self-built mall) or the mall goods status records.
 */
public class PmmProductObtainServiceImpl implements PmmProductObtainService {

    private static final String GOODS_INDEX = "pmm_prodmanage";

    @Override
    public ProductObtainResult obtain(PmmProdObtain prodObtain) {
        ProductObtainResult result = new ProductObtainResult();
        // Any platform other than the self-built mall, including null, takes the e-commerce path.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(prodObtain.getPlatform())) {
            obtainSelfGoods(prodObtain, result);
        } else {
            obtainEcGoods(prodObtain, result);
        }
        return result;
    }

    private void obtainSelfGoods(PmmProdObtain prodObtain, ProductObtainResult result) {
        // Custom filter fields here are paths on pmm_prodpool. On the e-commerce path they are
        // paths on pbd_mallgoods_status.
        List<QFilter> filters = customFilters(prodObtain);
        filters.add(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()));
        filters.add(new QFilter("salestatus", "in",
                Arrays.asList(SaleStatusEnum.SALE.getVal(), SaleStatusEnum.PARTSALE.getVal())));
        // A goods in several pool entries counts once.
        Set<Long> onSale = new LinkedHashSet<>();
        for (DynamicObject pool : QueryServiceHelper.query("pmm_prodpool", "goods", filters.toArray(new QFilter[0]))) {
            onSale.add(pool.getLong("goods"));
        }
        Map<Long, Map<String, Object>> documents = new HashMap<>();
        // The whole index is read. A document is kept only if its goods is on sale and fits the
        // scheme's mode.
        for (Map<String, Object> doc : SearchIndex.documents(GOODS_INDEX)) {
            long goodsId = toLong(doc.get("id"));
            if (onSale.contains(goodsId) && inScheme(prodObtain, goodsId, toLong(doc.get("category")))) {
                documents.put(goodsId, doc);
            }
        }
        // Ordering comes before the cut, so in specified-goods mode the first rows of the scheme
        // win.
        List<Long> goodsIds = limit(order(prodObtain, documents.keySet()), prodObtain.getLimit());
        Map<Long, DynamicObject> names = new HashMap<>(goodsIds.size());
        for (DynamicObject row : QueryServiceHelper.query("pmm_prodmanage",
                "id,unit.name unitname,supplier.name suppliername,category.name classname",
                new QFilter[] {new QFilter("id", "in", goodsIds)})) {
            names.put(row.getLong("id"), row);
        }
        for (Long goodsId : goodsIds) {
            Map<String, Object> doc = documents.get(goodsId);
            // Goods with no pmm_prodmanage row get null supplier, unit and category names.
            DynamicObject goodsNames = names.get(goodsId);
            Map<String, Object> goods = new HashMap<>(12);
            goods.put(ProductObtainResult.SOURCE, EcPlatformEnum.ECPLATFORM_SELF.getVal());
            goods.put(ProductObtainResult.GOODS_ID, goodsId);
            goods.put(ProductObtainResult.SUPPLIER_NAME, goodsNames == null ? null : goodsNames.getString("suppliername"));
            goods.put(ProductObtainResult.UNIT_NAME, goodsNames == null ? null : goodsNames.getString("unitname"));
            goods.put(ProductObtainResult.THUMBNAIL, doc.get("thumbnail"));
            goods.put(ProductObtainResult.PRICE, doc.get("shopprice"));
            goods.put(ProductObtainResult.CLASS_ID, toLong(doc.get("category")));
            goods.put(ProductObtainResult.CLASS_NAME, goodsNames == null ? null : goodsNames.getString("classname"));
            result.getGoodsObjMap().put(goodsId, goods);
        }
    }

    private void obtainEcGoods(PmmProdObtain prodObtain, ProductObtainResult result) {
        String platform = prodObtain.getPlatform();
        List<QFilter> filters = customFilters(prodObtain);
        // Only goods whose status is "1" (on the mall) pass.
        filters.add(new QFilter("mallstatus", "=", "1"));
        filters.add(new QFilter("mallgoods.source", "=", platform));
        Set<Long> onMall = new LinkedHashSet<>();
        for (DynamicObject status : QueryServiceHelper.query("pbd_mallgoods_status", "mallgoods",
                filters.toArray(new QFilter[0]))) {
            onMall.add(status.getLong("mallgoods"));
        }
        Map<Long, DynamicObject> goodsRows = new HashMap<>();
        QFilter goodsFilter = new QFilter("id", "in", onMall).and(new QFilter("enable", "=", Boolean.TRUE));
        for (DynamicObject row : QueryServiceHelper.query("pbd_mallgoods",
                "id,mainpic,unitid.name unitname,group group,group.name classname",
                new QFilter[] {goodsFilter})) {
            // The goods group stands in for the category, for both the category mode and CLASS_ID.
            if (inScheme(prodObtain, row.getLong("id"), row.getLong("group"))) {
                goodsRows.put(row.getLong("id"), row);
            }
        }
        Map<Long, Object> prices = new HashMap<>(goodsRows.size());
        for (DynamicObject price : QueryServiceHelper.query("pbd_mallgoods_price", "mallgoods,price",
                new QFilter[] {new QFilter("mallgoods", "in", goodsRows.keySet())})) {
            // With several price rows for one goods, the last row read wins.
            prices.put(price.getLong("mallgoods"), price.get("price"));
        }
        String mallName = EcApiUtil.getMalName(platform);
        for (Long goodsId : limit(order(prodObtain, goodsRows.keySet()), prodObtain.getLimit())) {
            DynamicObject row = goodsRows.get(goodsId);
            Map<String, Object> goods = new HashMap<>(12);
            goods.put(ProductObtainResult.SOURCE, platform);
            goods.put(ProductObtainResult.GOODS_ID, goodsId);
            goods.put(ProductObtainResult.SOURCE_NAME, mallName);
            goods.put(ProductObtainResult.UNIT_NAME, row.getString("unitname"));
            goods.put(ProductObtainResult.THUMBNAIL, row.getString("mainpic"));
            // Goods without a price row get a null price.
            goods.put(ProductObtainResult.PRICE, prices.get(goodsId));
            goods.put(ProductObtainResult.CLASS_ID, row.getLong("group"));
            goods.put(ProductObtainResult.CLASS_NAME, row.getString("classname"));
            result.getGoodsObjMap().put(goodsId, goods);
        }
    }

    /** Whether a candidate goods belongs to the scheme by its mode. */
    private static boolean inScheme(PmmProdObtain prodObtain, long goodsId, long categoryId) {
        String mode = prodObtain.getAcquisitionMode();
        if (AcquisitionModeEnum.SPECIFIED_GOODS.getVal().equals(mode)) {
            return prodObtain.getGoodsIds().contains(goodsId);
        }
        if (AcquisitionModeEnum.CATEGORY.getVal().equals(mode)) {
            return prodObtain.getCategoryIds().contains(categoryId);
        }
        // Custom filter and unknown modes admit every candidate; any filtering already happened in
        // the queries.
        return true;
    }

    /** Specified goods keep the order of the scheme's rows; other goods keep the candidate order. */
    private static List<Long> order(PmmProdObtain prodObtain, Collection<Long> found) {
        // The candidate maps are hash maps, so ids are sorted ascending for a stable order, e.g.
        // {30, 7, 12} gives 7, 12, 30.
        if (!AcquisitionModeEnum.SPECIFIED_GOODS.getVal().equals(prodObtain.getAcquisitionMode())) {
            List<Long> sorted = new ArrayList<>(found);
            sorted.sort(null);
            return sorted;
        }
        List<Long> ordered = new ArrayList<>(found.size());
        for (Long goodsId : prodObtain.getGoodsIds()) {
            // A goods on several scheme rows appears once. Ids not found (off sale, disabled, off
            // the mall) are dropped.
            if (found.contains(goodsId) && !ordered.contains(goodsId)) {
                ordered.add(goodsId);
            }
        }
        return ordered;
    }

    private static List<Long> limit(List<Long> goodsIds, int limit) {
        // A limit of 0 or less means all goods. Example: 12 goods with limit 10 keep the first 10,
        // copied off the longer list.
        return limit > 0 && goodsIds.size() > limit ? new ArrayList<>(goodsIds.subList(0, limit)) : goodsIds;
    }

    /** The scheme's custom filter as filters; none unless the scheme is in custom-filter mode. */
    private static List<QFilter> customFilters(PmmProdObtain prodObtain) {
        List<QFilter> filters = new ArrayList<>();
        // Outside custom-filter mode, or with a blank condition, no filter applies and every
        // candidate passes.
        if (!AcquisitionModeEnum.CUSTOM_FILTER.getVal().equals(prodObtain.getAcquisitionMode())
                || StringUtils.isBlank(prodObtain.getFilterCondition())) {
            return filters;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(prodObtain.getFilterCondition(),
                FilterCondition.class);
        for (Map<String, Object> row : condition.getFilterRow()) {
            String field = (String) row.get("fieldName");
            // Rows without a field name are ignored, not rejected.
            if (StringUtils.isBlank(field)) {
                continue;
            }
            // A missing operator means equality.
            String compareType = row.get("compareType") == null ? "=" : row.get("compareType").toString();
            filters.add(new QFilter(field, compareType, filterValue(row.get("value"), compareType)));
        }
        return filters;
    }

    /** A row value: a list of values (or of {"value": x} items) stays a list only for "in" filters. */
    private static Object filterValue(Object value, String compareType) {
        if (!(value instanceof List)) {
            return value;
        }
        List<Object> values = new ArrayList<>();
        for (Object item : (List<?>) value) {
            values.add(item instanceof Map ? ((Map<?, ?>) item).get("value") : item);
        }
        // Any operator containing "in" (such as "in" or "not in") gets the whole list.
        if (compareType.toLowerCase().contains("in")) {
            return values;
        }
        // Other operators use the first value only; an empty list gives null.
        return values.isEmpty() ? null : values.get(0);
    }

    private static long toLong(Object value) {
        // A referenced record yields its id.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Null or blank gives 0. Non-numeric text throws NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
