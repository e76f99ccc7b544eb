package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.pmm.business.model.prodpool.ProdPool;
import kd.scm.pmm.business.service.ProdPoolCommandService;

/**
 * Writes the goods pool {@code pmm_prodpool}: one entry per goods and protocol row that the mall
 * sells. Fields written: {@code goods}, {@code name}, {@code unit}, {@code price},
 * {@code taxprice}, {@code shopprice}, {@code taxrateid}, {@code taxrate}, {@code createorg},
 * {@code auditorg}, {@code platform}, {@code protocol}, {@code protocolentry}, {@code purplan},
 * {@code protocolstatus}, {@code centralpurtype}, {@code isgoodvisible},
 * {@code priceeffectdate}, {@code priceinvaliddate}, {@code minorderqty}, {@code leadtime},
 * {@code pricetype}, {@code mallstatus}, {@code salestatus}, {@code status}, the scope rows
 * {@code entryentity.orgname} and the ladder rows {@code priceentry.qtyfrom/qtyto/ladprice}.
 * Each new entry is also linked to its goods through a row of
 * {@code pmm_prodmanage.protocolentry} ({@code protocol}, {@code prodpool}).
 * <p>
 * Confirmed requests are read from {@code pmm_prodaudit}: {@code biztype} ("1" listing, "2"
 * delisting), {@code cfmstatus} ("B" approved, "C" partly approved, "D" rejected), {@code org},
 * {@code protocolid} and the rows {@code entryentity} ({@code goods}, {@code protocolentry},
 * {@code entryresult} "0" = row rejected, prices, dates, {@code subentryentity} ladder).
 */
public class ProdPoolCommandServiceImpl implements ProdPoolCommandService {

    private static final String POOL = "pmm_prodpool";
    private static final String BIZTYPE_UPLOAD = "1";
    private static final String BIZTYPE_DOWNLOAD = "2";
    private static final String LADDER_PRICE = "B";

    private static final String AUDIT_SELECT = "id,biztype,cfmstatus,org,protocolid,"
            + "entryentity.goods,entryentity.protocolentry,entryentity.entryresult,entryentity.unit,"
            + "entryentity.price,entryentity.taxprice,entryentity.shopprice,entryentity.taxrate,"
            + "entryentity.priceeffectdate,entryentity.priceinvaliddate,entryentity.minorderqty,"
            + "entryentity.leadtime,entryentity.pricetype,entryentity.subentryentity.qtyfrom,"
            + "entryentity.subentryentity.qtyto,entryentity.subentryentity.ladprice";

    /**
     * Builds one entry per ProdPool with status "A", saves them all, and only then links them to
     * their goods.
     */
    @Override
    public List<DynamicObject> addNewProdPoolByProtocol(Set<ProdPool> prodPools) {
        List<DynamicObject> pools = new ArrayList<>(prodPools.size());
        for (ProdPool prodPool : prodPools) {
            DynamicObject pool = BusinessDataServiceHelper.newDynamicObject(POOL);
            pool.set("goods", prodPool.getProductId());
            pool.set("name", prodPool.getName());
            pool.set("unit", prodPool.getUnit());
            pool.set("price", prodPool.getPrice());
            pool.set("taxprice", prodPool.getTaxPrice());
            // The shop price starts equal to the tax price.
            pool.set("shopprice", prodPool.getTaxPrice());
            pool.set("taxrateid", prodPool.getTaxRateID());
            pool.set("taxrate", prodPool.getTaxRate());
            pool.set("createorg", prodPool.getCreateOrgID());
            pool.set("auditorg", prodPool.getAuditOrgID());
            pool.set("platform", prodPool.getPlatform());
            pool.set("protocol", prodPool.getProtocolId());
            pool.set("protocolstatus", prodPool.getProtocolStatus());
            pool.set("centralpurtype", prodPool.getCentralPurType());
            pool.set("isgoodvisible", prodPool.isGoodVisible());
            pool.set("priceeffectdate", prodPool.getEffectDate());
            pool.set("priceinvaliddate", prodPool.getInvalidDate());
            pool.set("mallstatus", shelfStatus(prodPool.getEffectDate()));
            pool.set("salestatus", SaleStatusEnum.SALE.getVal());
            pool.set("status", "A");
            setScope(pool, new HashSet<>(prodPool.getOrgIdList()));
            pools.add(pool);
        }
        // The save must come before linkGoods, because the link rows store each entry's primary
        // key.
        SaveServiceHelper.save(pools.toArray(new DynamicObject[0]));
        linkGoods(pools);
        return pools;
    }

    @Override
    public void auditProdPool(List<DynamicObject> prodPools) {
        if (prodPools.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        // Both option values are passed as strings.
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        CommonUtil.check(OperationServiceHelper.executeOperate("audit", POOL,
                prodPools.toArray(new DynamicObject[0]), option));
    }

    /**
     * For each confirmed request: approved listing rows put their goods on the shelf (or on the
     * waiting shelf when the price takes effect later), creating the pool entry when the goods has
     * none for that protocol row; rejected listing rows send a waiting entry back for changes;
     * approved delisting rows take the entry off the shelf. Pending requests are skipped.
     */
    @Override
    public void prodAuditCfm(List<Long> prodAuditIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_prodaudit", AUDIT_SELECT,
                new QFilter[] {new QFilter("id", "in", prodAuditIds)});
        // A set, so an entry changed by several rows goes to the save once, in the order it was
        // first touched.
        Set<DynamicObject> toSave = new LinkedHashSet<>();
        // Entries created in this call are not stored yet, so findPool cannot see them. Keying
        // them by goods_protocol_protocolrow lets a later row with the same key reuse the same
        // entry instead of creating a second one. Goods 100 with protocol 20 and no protocol row
        // gives "100_20_0".
        Map<String, DynamicObject> newPools = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            String cfmStatus = bill.getString("cfmstatus");
            // "C" (partly approved) counts as approved. Single rows are then rejected through
            // entryresult "0".
            boolean approved = "B".equals(cfmStatus) || "C".equals(cfmStatus);
            // Pending requests ("B", "C" and "D" aside) are skipped without changes.
            if (!approved && !"D".equals(cfmStatus)) {
                continue;
            }
            String bizType = bill.getString("biztype");
            DynamicObject protocol = bill.getDynamicObject("protocolid");
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject goods = row.getDynamicObject("goods");
                if (goods == null) {
                    continue;
                }
                // In a rejected "D" bill, every row counts as rejected.
                boolean rowApproved = approved && !"0".equals(row.getString("entryresult"));
                DynamicObject protocolEntry = row.getDynamicObject("protocolentry");
                String poolKey = goods.getLong("id") + "_" + id(protocol) + "_" + id(protocolEntry);
                DynamicObject pool = newPools.get(poolKey);
                if (pool == null) {
                    pool = findPool(goods.getLong("id"), id(protocol), id(protocolEntry));
                }
                if (BIZTYPE_UPLOAD.equals(bizType)) {
                    if (rowApproved) {
                        if (pool == null) {
                            pool = newPool(bill, goods, protocol, protocolEntry);
                            newPools.put(poolKey, pool);
                        }
                        fillFromRow(pool, row);
                        toSave.add(pool);
                    } else if (pool != null && !isOnShelf(pool)) {
                        pool.set("mallstatus", MallStatusEnum.BACKMODIFY.getVal());
                        toSave.add(pool);
                    }
                } else if (BIZTYPE_DOWNLOAD.equals(bizType) && rowApproved && pool != null) {
                    pool.set("mallstatus", MallStatusEnum.SOLDOUT.getVal());
                    toSave.add(pool);
                }
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            // Only entries created in this call are linked. Entries found through findPool are
            // left unlinked here.
            linkGoods(newPools.values());
        }
    }

    /**
     * A zero id matches entries stored with 0, which is how newPool records a missing protocol or
     * protocol row.
     */
    private DynamicObject findPool(long goodsId, long protocolId, long protocolEntryId) {
        QFilter filter = new QFilter("goods", "=", goodsId);
        filter.and(new QFilter("protocol", "=", protocolId));
        filter.and(new QFilter("protocolentry", "=", protocolEntryId));
        DynamicObject[] pools = BusinessDataServiceHelper.load(POOL,
                "id,goods,mallstatus,salestatus,status,price,taxprice,shopprice,taxrate,unit,priceeffectdate,"
                        + "priceinvaliddate,minorderqty,leadtime,pricetype,priceentry.qtyfrom,priceentry.qtyto,"
                        + "priceentry.ladprice",
                new QFilter[] {filter});
        // When several entries match, the first one loaded is used, and the query sets no order.
        return pools.length == 0 ? null : pools[0];
    }

    /** A new pool entry for a listed goods, scoped by the protocol or, without one, visible to all. */
    private DynamicObject newPool(DynamicObject bill, DynamicObject goods, DynamicObject protocol,
            DynamicObject protocolEntry) {
        DynamicObject pool = BusinessDataServiceHelper.newDynamicObject(POOL);
        pool.set("goods", goods.getLong("id"));
        pool.set("name", goods.getString("name"));
        pool.set("createorg", id(bill.getDynamicObject("org")));
        pool.set("auditorg", id(bill.getDynamicObject("org")));
        pool.set("platform", EcPlatformEnum.ECPLATFORM_SELF.getVal());
        pool.set("protocol", id(protocol));
        pool.set("protocolentry", id(protocolEntry));
        pool.set("salestatus", SaleStatusEnum.SALE.getVal());
        // Without a protocol, the entry is visible to all, with no scope rows, protocol status or
        // purchase plan.
        if (protocol == null) {
            pool.set("isgoodvisible", true);
            return pool;
        }
        DynamicObject protocolData = QueryServiceHelper.queryOne("pmm_protocol",
                "protocolstatus,purmode,isgoodvisible,differentarea", new QFilter[] {new QFilter("id", "=", id(protocol))});
        pool.set("protocolstatus", protocolData.getString("protocolstatus"));
        pool.set("centralpurtype", protocolData.getString("purmode"));
        pool.set("isgoodvisible", protocolData.getBoolean("isgoodvisible"));
        long purPlanId = 0L;
        if (protocolEntry != null) {
            DynamicObject entryData = QueryServiceHelper.queryOne("pmm_protocolentry_bd", "purplanid",
                    new QFilter[] {new QFilter("id", "=", id(protocolEntry))});
            // A protocol row with no pmm_protocolentry_bd record leaves the purchase plan at 0.
            purPlanId = entryData == null ? 0L : entryData.getLong("purplanid");
        }
        pool.set("purplan", purPlanId);
        Set<Long> orgIds = new HashSet<>();
        // Area-priced protocols with a purchase plan are scoped to the plan's orgs. All others are
        // scoped to the protocol's org rows.
        if (protocolData.getBoolean("differentarea") && purPlanId != 0L) {
            for (DynamicObject row : QueryServiceHelper.query("pmm_purchaseplan", "entryentity.org org",
                    new QFilter[] {new QFilter("id", "=", purPlanId)})) {
                orgIds.add(row.getLong("org"));
            }
        } else {
            for (DynamicObject row : QueryServiceHelper.query("pmm_protocol", "entryentity.orgname org",
                    new QFilter[] {new QFilter("id", "=", id(protocol))})) {
                orgIds.add(row.getLong("org"));
            }
        }
        setScope(pool, orgIds);
        return pool;
    }

    /** Copies the approved row's prices and dates and puts the entry on the (waiting) shelf. */
    private void fillFromRow(DynamicObject pool, DynamicObject row) {
        pool.set("unit", id(row.getDynamicObject("unit")));
        pool.set("price", row.getBigDecimal("price"));
        pool.set("taxprice", row.getBigDecimal("taxprice"));
        pool.set("shopprice", row.getBigDecimal("shopprice"));
        pool.set("taxrate", row.getBigDecimal("taxrate"));
        pool.set("priceeffectdate", row.getDate("priceeffectdate"));
        pool.set("priceinvaliddate", row.getDate("priceinvaliddate"));
        pool.set("minorderqty", row.getBigDecimal("minorderqty"));
        pool.set("leadtime", row.get("leadtime"));
        pool.set("pricetype", row.getString("pricetype"));
        // The ladder is cleared on every fill, so a repeated listing replaces the tiers instead of
        // appending to them. Only price type "B" copies tiers, and other types leave the ladder
        // empty.
        DynamicObjectCollection ladder = pool.getDynamicObjectCollection("priceentry");
        ladder.clear();
        if (LADDER_PRICE.equals(row.getString("pricetype"))) {
            for (DynamicObject tier : row.getDynamicObjectCollection("subentryentity")) {
                DynamicObject poolTier = ladder.addNew();
                poolTier.set("qtyfrom", tier.getBigDecimal("qtyfrom"));
                poolTier.set("qtyto", tier.getBigDecimal("qtyto"));
                poolTier.set("ladprice", tier.getBigDecimal("ladprice"));
            }
        }
        pool.set("mallstatus", shelfStatus(row.getDate("priceeffectdate")));
        pool.set("status", "C");
    }

    /** On the shelf when the price is already effective, else waiting for its effect date. */
    private static String shelfStatus(Date effectDate) {
        // The comparison includes the time of day. A null date, or one at or before now, gives
        // SOLD. A date even a minute later gives UNSOLD.
        return effectDate == null || !effectDate.after(TimeServiceHelper.now()) ? MallStatusEnum.SOLD.getVal()
                : MallStatusEnum.UNSOLD.getVal();
    }

    private static boolean isOnShelf(DynamicObject pool) {
        // Both the live and the waiting shelf status count as on the shelf.
        return Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())
                .contains(pool.getString("mallstatus"));
    }

    /**
     * This only appends rows and never clears existing scope rows.
     */
    private static void setScope(DynamicObject pool, Set<Long> orgIds) {
        DynamicObjectCollection scope = pool.getDynamicObjectCollection("entryentity");
        for (Long orgId : orgIds) {
            // Null and 0 org ids are dropped, so missing org references add no scope row.
            if (orgId != null && orgId != 0L) {
                scope.addNew().set("orgname", orgId);
            }
        }
    }

    /** Adds a protocolentry row (protocol, prodpool) to the goods of each new pool entry. */
    private void linkGoods(Collection<DynamicObject> pools) {
        if (pools.isEmpty()) {
            return;
        }
        Map<Long, List<DynamicObject>> poolsByGoods = new HashMap<>(pools.size());
        for (DynamicObject pool : pools) {
            // On a new entry, goods may still hold the raw id, so idOf handles both forms.
            poolsByGoods.computeIfAbsent(idOf(pool.get("goods")), k -> new ArrayList<>()).add(pool);
        }
        // Goods ids without a pmm_prodmanage record are not loaded, and their entries get no link
        // row.
        DynamicObject[] goodsArray = BusinessDataServiceHelper.load("pmm_prodmanage",
                "id,protocolentry.protocol,protocolentry.prodpool",
                new QFilter[] {new QFilter("id", "in", poolsByGoods.keySet())});
        for (DynamicObject goods : goodsArray) {
            DynamicObjectCollection rows = goods.getDynamicObjectCollection("protocolentry");
            // Never null, because every loaded id came from the map's keys.
            for (DynamicObject pool : poolsByGoods.get(goods.getLong("id"))) {
                DynamicObject row = rows.addNew();
                row.set("protocol", idOf(pool.get("protocol")));
                row.set("prodpool", pool.getPkValue());
            }
        }
        SaveServiceHelper.save(goodsArray);
    }

    private static long id(DynamicObject record) {
        return record == null ? 0L : record.getLong("id");
    }

    /** Id of a reference value that may still be the id itself (a field set on a new record). */
    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Text that is not a number makes parseLong throw NumberFormatException.
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
