/*
 * Fills a new e-commerce product audit bill from its custom parameters. It sets biztype, and when
 * goods ids are passed it syncs them through the mall goods service. It then queries those goods
 * and adds one entry row for each good whose source matches the first row's source, and sets
 * platform and supplier from that source. Finally it defaults org to the current org if that org
 * is among the user's purchase-view orgs.
 */
package kd.scm.pmm.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;

public class PmmEcProdAuditEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("biztype", customParams.get("biztype"));
        Object goodsIds = customParams.get("goodsids");

        if (!ObjectUtils.isEmpty(goodsIds)) {
            // goodsids is cast to a List, and wrapping it in a HashSet drops duplicate ids before
            // the sync call.
            DispatchServiceHelper.invokeBizService("scm", "mal", "MallGoodsService", "syncEcGoodsToGoodsManage", new Object[]{new HashSet<Long>((List) goodsIds)});
            String selectFields = "id,barcode,unitid.id,group.id,source,priceinfo.price,priceinfo.mallprice";
            DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pmm_mallgoods", selectFields, new QFilter[]{new QFilter("id", "in", goodsIds)}, null);
            Throwable primaryError = null;

            try {
                TableValueSetter vs = new TableValueSetter(new String[0]);
                int index = 0;
                String platform = "";
                Iterator rowIterator = dataSet.iterator();

                // 只取与第一行同一来源平台的商品
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    // The first row fixes the platform. Rows with another source are skipped, and
                    // index advances only for kept rows, so entry rows stay contiguous. Example:
                    // sources A, B, A fill rows 0 and 1 from the first and third goods, with
                    // platform A.
                    if (StringUtils.isEmpty(platform)) {
                        platform = row.getString("source");
                    }

                    if (platform.equals(row.getString("source"))) {
                        vs.set("goods", row.get("id"), index);
                        vs.set("barcode", row.get("barcode"), index);
                        vs.set("unit_id", row.get("unitid.id"), index);
                        vs.set("class_id", row.get("group.id"), index);
                        vs.set("taxprice", row.get("priceinfo.price"), index);
                        vs.set("shopprice", row.get("priceinfo.mallprice"), index);
                        index++;
                    }
                }

                // With no rows returned, platform stays empty and no entry rows are added.
                this.getModel().setValue("platform", platform);
                this.getModel().setValue("supplier", getEcSupplierDyn(platform));
                AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                model.batchCreateNewEntryRow("entryentity", vs);
            } catch (Throwable error) {
                // The error is rethrown; if closing the dataset also fails, that failure is
                // attached as suppressed so the first error is kept.
                primaryError = error;
                throw error;
            } finally {
                if (dataSet != null) {
                    if (primaryError != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }
        }

        // Runs whether or not goods ids were passed.
        List<Long> allPurViewPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(getView().getEntityId());
        if (allPurViewPermissionOrgs.contains(RequestContext.get().getOrgId())) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }

    }

    private static DynamicObject getEcSupplierDyn(String source) {
        // A supplier id of 0 means none, and null clears the supplier field; otherwise the
        // supplier is loaded through the cache.
        Long supplierId = MalOrderUtil.getEcSupplierId(source);
        return supplierId != 0L ? BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier") : null;
    }


}
