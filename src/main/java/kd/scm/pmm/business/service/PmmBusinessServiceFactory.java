/*
 * Maps each service interface to a constructor reference, filled once in a static block. serviceOf
 * looks up the requested interface and builds a fresh instance on every call, so callers never
 * share an instance.
 */
package kd.scm.pmm.business.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.exception.KDBizException;
import kd.scm.pmm.business.service.impl.GoodsInventoryServiceImpl;
import kd.scm.pmm.business.service.impl.PmmAuditCfmValidatorServiceImpl;
import kd.scm.pmm.business.service.impl.PmmProductObtainServiceImpl;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

/**
 * Service locator of the mall business services: gives the implementation of a service
 * interface.
 */
public final class PmmBusinessServiceFactory {

    /**
     * Written only during class initialization and only read afterwards; capacity 8 holds the five
     * entries without resizing.
     */
    private static final Map<Class<?>, Supplier<?>> SERVICES = new HashMap<>(8);

    static {
        SERVICES.put(GoodsInventoryService.class, GoodsInventoryServiceImpl::new);
        SERVICES.put(PmmProductObtainService.class, PmmProductObtainServiceImpl::new);
        SERVICES.put(ProdMatMappingService.class, ProdMatMappingServiceImpl::new);
        SERVICES.put(ProdPoolCommandService.class, ProdPoolCommandServiceImpl::new);
        SERVICES.put(PmmAuditCfmValidatorService.class, PmmAuditCfmValidatorServiceImpl::new);
    }

    private PmmBusinessServiceFactory() {
    }

    /** The implementation of the given service interface; an unknown interface is refused. */
    public static <T> T serviceOf(Class<T> serviceClass) {
        Supplier<?> supplier = SERVICES.get(serviceClass);
        if (supplier == null) {
            throw new KDBizException("No implementation of service " + serviceClass.getName());
        }
        // cast checks the built object against the requested interface, so a supplier registered
        // under the wrong key fails here with ClassCastException rather than later.
        return serviceClass.cast(supplier.get());
    }
}
