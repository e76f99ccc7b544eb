// Stand-in for the mall application's goods service (another application of the host platform, reached through
// DispatchServiceHelper): syncEcGoodsToGoodsManage copies downloaded e-commerce goods (pmm_mallgoods: number, name,
// barcode, unitid, group, source, priceinfo -> pbd_mallgoods_price price/mallprice) into goods management
// (pmm_prodmanage, same id), with the supplier that stands for the platform (pmm_ecadmit.malsupplier).
package host;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class MallGoodsService {
    private MallGoodsService() {
    }

    public static void register() {
        Services.register("mal.MallGoodsService.syncEcGoodsToGoodsManage", args -> {
            sync((Collection<?>) args[0]);
            return null;
        });
    }

    private static void sync(Collection<?> mallGoodsIds) {
        for (Object id : mallGoodsIds) {
            DynamicObject mall = Store.get("pmm_mallgoods", id);
            if (mall == null) {
                continue;
            }
            DynamicObject goods = Store.get("pmm_prodmanage", id);
            if (goods == null) {
                goods = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
                goods.setPkValue(mall.getPkValue());
            }
            for (String[] f : new String[][]{{"number", "number"}, {"name", "name"}, {"barcode", "barcode"}, {"unit", "unitid"},
                    {"category", "group"}, {"source", "source"}}) {
                goods.set(f[0], mall.values().get(f[1]));
            }
            DynamicObject price = mall.getDynamicObject("priceinfo");
            if (price != null) {
                goods.set("taxprice", price.get("price"));
                goods.set("shopprice", price.get("mallprice"));
            }
            for (DynamicObject admit : Store.live("pmm_ecadmit")) {
                if (Values.eq(admit.values().get("platform"), mall.values().get("source"))) {
                    goods.set("supplier", Values.idOf(admit.values().get("malsupplier")));
                }
            }
            Store.save(goods);
        }
        Out.print("service", "mal.MallGoodsService.syncEcGoodsToGoodsManage " + mallGoodsIds);
    }
}
