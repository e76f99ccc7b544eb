package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pmm.business.model.prodpool.ProdPool;

/**
 * Changes to the goods pool ({@code pmm_prodpool}).
 */
public interface ProdPoolCommandService {

    /** Creates and stores one pool entry per item; gives the stored entries. */
    List<DynamicObject> addNewProdPoolByProtocol(Set<ProdPool> prodPools);

    /** Audits the pool entries. */
    void auditProdPool(List<DynamicObject> prodPools);

    /** Applies confirmed listing and delisting requests (pmm_prodaudit) to the goods pool. */
    void prodAuditCfm(List<Long> prodAuditIds);
}
