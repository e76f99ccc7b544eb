package kd.scm.pmm.business.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.business.service.PmmAuditCfmValidatorService;

/**
 * Checks of price-adjustment audit bills ({@code pmm_priceaudit}: {@code billno}, rows
 * {@code entryentity.goods} and {@code entryentity.prodpool}) against the goods pool
 * ({@code pmm_prodpool.protocol}).
 */
public class PmmAuditCfmValidatorServiceImpl implements PmmAuditCfmValidatorService {

    /**
     * A price request adjusts the price of a goods-pool entry sold without a protocol. When that
     * entry has been tied to a protocol since, its price is the protocol's, so the row is
     * reported: one line per such row.
     */
    @Override
    public StringBuilder checkGoodsProtocol(DynamicObject[] priceAuditBills) {
        // The first pass gathers the pool ids of all bills, so one query serves every bill.
        Set<Long> poolIds = new HashSet<>();
        for (DynamicObject bill : priceAuditBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject pool = row.getDynamicObject("prodpool");
                if (pool != null) {
                    poolIds.add(pool.getLong("id"));
                }
            }
        }
        StringBuilder message = new StringBuilder();
        // With no pool rows there is nothing to check. An empty builder means nothing to report.
        if (poolIds.isEmpty()) {
            return message;
        }
        Map<Long, String> protocolNoByPool = new HashMap<>(poolIds.size());
        for (DynamicObject pool : QueryServiceHelper.query("pmm_prodpool", "id,protocol,protocol.billno billno",
                new QFilter[] {new QFilter("id", "in", poolIds)})) {
            // Protocol 0 means the entry is still sold without a protocol. Only tied entries go
            // into the map.
            if (pool.getLong("protocol") != 0L) {
                protocolNoByPool.put(pool.getLong("id"), pool.getString("billno"));
            }
        }
        for (DynamicObject bill : priceAuditBills) {
            int seq = 0;
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // Counted before any skip, so the number is the row's 1-based position on the
                // bill.
                seq++;
                DynamicObject pool = row.getDynamicObject("prodpool");
                if (pool == null || !protocolNoByPool.containsKey(pool.getLong("id"))) {
                    continue;
                }
                DynamicObject goods = row.getDynamicObject("goods");
                // Placeholders are the bill number, row number, goods number (empty when the row
                // has no goods) and protocol bill number. Each line ends with a newline.
                message.append(ResManager.loadKDString("单据{0}第{1}行商品{2}已关联协议{3}。",
                        "PmmAuditCfmValidatorServiceImpl_0", "scm-pmm-business", bill.getString("billno"), seq,
                        goods == null ? "" : goods.getString("number"), protocolNoByPool.get(pool.getLong("id"))))
                        .append('\n');
            }
        }
        return message;
    }
}
