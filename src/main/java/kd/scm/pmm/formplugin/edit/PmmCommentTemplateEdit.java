/*
 * Drives the comment template edit page. It defaults the create organization the same way as the
 * comment strategy page and narrows the module and class F7 pickers. When the template is switched
 * to all-use, it clears every class row. Module choices exclude modules already on the info entry.
 * Class choices exclude classes already on the class entry and classes held by other enabled
 * templates that are not all-use, and only level 3 classes are offered. After a successful audit
 * or unaudit the page is refreshed.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OrgUtil;

public class PmmCommentTemplateEdit extends PmmBaseDataTrimBlankEditPlugIn implements RowClickEventListener, BeforeF7SelectListener  {
    private static final String NEWINFOENTRY = "newinfoentry";
    private static final String DELETEINFOENTRY = "deleteinfoentry";
    private static final String NEWCLASSENTRY = "newclassentry";
    private static final String DELETECLASSENTRY = "deleteclassentry";
    /**
     * Entry keys: the info entry holds module rows and the class entry holds business chain class
     * rows, and the F7 filters read both.
     */
    private static final String COMMTPLINFOENTRY = "commtplinfoentry";
    private static final String COMMTPLCLASSENTRY = "commtplclassentry";

    @Override
    public void afterCreateNewData(EventObject e) {
        setCreateOrgValue();
    }

    public void afterCopyData(EventObject e) {
        setCreateOrgValue();
    }

    /**
     * Permitted organizations come from the pmm_commentstrategy permission list, not from the
     * template entity. A non-numeric entry in the parameter makes Long.valueOf throw.
     */
    private void setCreateOrgValue() {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> purOrgIds = OrgUtil.getAllPurViewPermissionOrgs("pmm_commentstrategy");
        Object createOrgFilterValueListJson = customParams.get("createOrgFilterValueList");
        if(null != createOrgFilterValueListJson){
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
            DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[]{new QFilter("id", "=", RequestContext.get().getOrgId())});
            if (orgDyn.getBoolean("fispurchase")){
                this.getModel().setValue("createorg", RequestContext.get().getOrgId());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item clicks for two toolbar panels. The createorg picker also gets the F7
        // listener, but beforeF7Select adds no filter for it.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
        BasedataEdit module = this.getView().getControl("module");
        module.addBeforeF7SelectListener(this);
        BasedataEdit classEdit = this.getView().getControl("class");
        classEdit.addBeforeF7SelectListener(this);
        BasedataEdit createorg = this.getView().getControl("createorg");
        createorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("module".equals(name)){
            moduleF7BeforeSelect(beforeF7SelectEvent);
        }
        if ("class".equals(name)){
            classF7BeforeSelect(beforeF7SelectEvent);
        }
    }

    /**
     * Adds a not-in filter built from the module ids of rows that already hold a module, so a
     * module can be picked for at most one row. Rows with no module are left out of the list.
     */
    private void moduleF7BeforeSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        //排除已经存在的行上的模块
        List<Long> hasSelectIds = this.getModel().getEntryEntity(COMMTPLINFOENTRY).stream().filter(entry -> {
            return entry.getDynamicObject("module") != null;
        }).map(entry -> {
            return entry.getLong("module_id");
        }).collect(Collectors.toList());
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", hasSelectIds));
    }

    private void classF7BeforeSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        //业务链分类:只需要三级分类
        //0.排除已经存在的行上的分类
        List<Long> hasSelectIds = this.getModel().getEntryEntity(COMMTPLCLASSENTRY).stream().filter(entry -> {
            return entry.getDynamicObject("class") != null;
        }).map(entry -> {
            return entry.getLong("class_id");
        }).collect(Collectors.toList());
        //1.排除其他已启用且未勾选全部使用的模板上的分类
        QFilter qFilter = new QFilter("alluse", "=", "0");
        qFilter.and("id", "!=",(Long)this.getModel().getValue("id"));
        qFilter.and("enable", "=",("1"));
        // Returns one row per class entry row of the matching templates, and those ids are
        // appended to the local list. Try-with-resources closes the DataSet even if reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_commenttemplate", "commtplclassentry.class class", qFilter.toArray(), "id")) {
            dataSet.forEach(row -> {
                hasSelectIds.add(row.getLong("class"));
            });
        }
        //2.分类等级为3
        QFilter queryFilter = new QFilter("id", "not in", hasSelectIds);
        queryFilter.and("level", "=", 3);
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(queryFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Refreshes the view only when the audit or unaudit succeeded.
        if (("audit".equals(operateKey) || "unaudit".equals(operateKey))&&operationResult.isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("alluse".equals(name)){
            // Reads only the first change. When alluse turns true, all class rows are deleted and
            // the grid is redrawn, so an all-use template keeps no class rows. Turning alluse off
            // leaves the entry as it is.
            ChangeData changeData = e.getChangeSet()[0];
            if ((Boolean) changeData.getNewValue()){
                this.getModel().deleteEntryData(COMMTPLCLASSENTRY);
                this.getView().updateView(COMMTPLCLASSENTRY);
            }
        }
    }
}
