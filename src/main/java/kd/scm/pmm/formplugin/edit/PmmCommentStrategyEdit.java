/*
 * Sets a default create organization on the comment strategy page when a record is created or
 * copied, and reloads the page after a successful audit or unaudit. The default comes first from
 * the caller's createOrgFilterValueList custom parameter, taking the first listed id the user has
 * purchase view permission for. Failing that, it uses the login organization, but only when the
 * list is absent or starts blank and that organization is flagged as a purchase organization.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OrgUtil;

public class PmmCommentStrategyEdit extends PmmBaseDataTrimBlankEditPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        setCreateOrgValue();
    }
    public void afterCopyData(EventObject e) {
        setCreateOrgValue();
    }
    /**
     * Runs after both new data and copy, so a copied record's createorg is replaced only when a
     * permitted id is found in the parameter; otherwise the copied value stays and the fallback
     * below is skipped.
     */
    private void setCreateOrgValue() {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> purOrgIds = OrgUtil.getAllPurViewPermissionOrgs("pmm_commentstrategy");
        Object createOrgFilterValueListJson = customParams.get("createOrgFilterValueList");
        if(null != createOrgFilterValueListJson){
            // Assumes the parameter is a list of numeric strings. Blank entries are skipped and
            // the first permitted id wins: ["", "101", "205"] with permitted [205, 101] selects
            // 101.
            List<String> createOrgFilterValueList = (List<String>)createOrgFilterValueListJson;
            for(String orgId :  createOrgFilterValueList){
                if(StringUtils.isNotBlank(orgId) && purOrgIds.contains(Long.valueOf(orgId))){
                    this.getModel().setValue("createorg", Long.valueOf(orgId));
                    break;
                }
            }
        }
        // 判断当前登录组织是否是采购组织，且createOrgFilterValueList参数无值,则默认当前登录组织
        if(this.getModel().getValue("createorg") == null &&
                (null == createOrgFilterValueListJson || ((List<String>)createOrgFilterValueListJson).isEmpty()
                        || StringUtils.isBlank(((List<String>)createOrgFilterValueListJson).get(0)))
                && purOrgIds.contains(RequestContext.get().getOrgId())){
            // Reads the fispurchase flag of the login organization, because purchase view
            // permission alone is not enough to make it the default.
            DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[]{new QFilter("id", "=", RequestContext.get().getOrgId())});
            if (orgDyn.getBoolean("fispurchase")){
                this.getModel().setValue("createorg", RequestContext.get().getOrgId());
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Refreshes only after a successful audit or unaudit so the page shows the new status; a
        // failed operation leaves the view unchanged.
        if (("audit".equals(operateKey) || "unaudit".equals(operateKey))&&operationResult.isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }
}
