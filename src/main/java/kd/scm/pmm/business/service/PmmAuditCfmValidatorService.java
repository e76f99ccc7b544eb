package kd.scm.pmm.business.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks run before the result of a price-adjustment audit is entered.
 */
public interface PmmAuditCfmValidatorService {

    /**
     * Describes the goods of the bills that have been tied to a protocol since the bills were
     * raised, one line each; empty when there is none.
     */
    StringBuilder checkGoodsProtocol(DynamicObject[] priceAuditBills);
}
