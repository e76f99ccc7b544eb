package kd.scm.pmm.business.service;

import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;

/**
 * Runs goods-obtain schemes.
 */
public interface PmmProductObtainService {

    /** The goods the scheme yields now. */
    ProductObtainResult obtain(PmmProdObtain prodObtain);
}
