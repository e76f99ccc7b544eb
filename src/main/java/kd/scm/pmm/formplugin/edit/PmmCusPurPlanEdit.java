/*
 * Edits a purchase plan record (pmm_purchaseplan) from a form with a plan-name field and a
 * multi-select of purchasing organizations, steered by the caller's custom parameters: protocolId,
 * planid, operate and a JSON set of organization ids in "orgs". Unless operate is "new",
 * afterCreateNewData loads the plan's name and organizations into the form. Clicking the name
 * field's button opens a modal plan picker, and its close callback loads the chosen plan the same
 * way. The organization picker hides the ids passed in "orgs". The confirm operation runs its
 * checks, then confirm() loads or creates the plan, rebuilds its organization entries, saves it
 * and returns the new id to the parent view.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * @Description 客户采购方案
 **/
public class PmmCusPurPlanEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static Log log = LogFactory.getLog(PmmCusPurPlanEdit.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only the confirm operation is handled here. The checks run in order, and the first
        // failure cancels the operation, shows a message and returns, so confirm() runs only when
        // every check passes.
        if (operateKey.equals("confirm")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("orgs");
            if (orgs.size() == 0) {
                args.setCancel(true);
                String msg = ResManager.loadKDString("采购组织不能为空。","PmmCusPurPlanEdit_2", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                return;
            }
            // The trimmed name is used for the emptiness check and the duplicate lookup, but
            // confirm() stores the model value without trimming.
            if (StringUtils.isEmpty(dataEntity.getString("purplanname").trim())) {
                args.setCancel(true);
                String msg = ResManager.loadKDString("采购方案不能为空。","PmmCusPurPlanEdit_0", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                return;
            }
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            Object protocol = customParams.get("protocolId");
            Object operate = customParams.get("operate");
            //判断新建时存在具有相同名称的方案
            if ("new".equals(operate)) {
                QFilter qFilter = new QFilter("name", "=", dataEntity.getString("purplanname").trim());
                // protocolId is turned into a long through String.valueOf, so a missing parameter
                // becomes the text "null" and parseLong throws NumberFormatException.
                qFilter.and(new QFilter("protocol.id", "=", Long.parseLong(String.valueOf(protocol))));
                DynamicObjectCollection pmmPurchangePlans = QueryServiceHelper.query("pmm_purchaseplan", "id", qFilter.toArray());
                // Any existing plan with the same name under the same protocol blocks creation.
                // When editing, this check is skipped.
                if (pmmPurchangePlans.size() > 0) {
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("已存在相同名称的采购方案，请重新录入。","PmmCusPurPlanEdit_1", "scm-pmm-formplugin");
                    this.getView().showErrorNotification(msg);
                    return;
                }
            }
            // Maps each selected organization id to its name, so conflicts can be reported by
            // name.
            Map<Long, String> srcOrgMap = new HashMap<>(1024);
            for (DynamicObject row : orgs) {
                DynamicObject fbasedataid = row.getDynamicObject("fbasedataid");
                srcOrgMap.put(fbasedataid.getLong("id"), fbasedataid.getString("name"));
            }

            Object tarOrgs = customParams.get("orgs");
            if (null != tarOrgs) {
                // The JSON elements may come back as numbers or strings, so each one goes through
                // String.valueOf and parseLong before the lookup. For example, [101,"202"] becomes
                // {101L, 202L}.
                Set<Object> oldTarOrgIds = SerializationUtils.fromJsonString(String.valueOf(customParams.get("orgs")), Set.class);
                Set<Long> tarOrgIds = new HashSet<>(1024);
                for (Object id : oldTarOrgIds) {
                    tarOrgIds.add(Long.parseLong(String.valueOf(id)));
                }
                StringBuilder stringBuilder = new StringBuilder();
                String title = ResManager.loadKDString("组织名称:","PmmCusPurPlanEdit_3", "scm-pmm-formplugin");
                // Each selected organization that is also in the parameter set adds one line.
                // Selecting 101 and 303 against {101, 202} lists only organization 101.
                for (Map.Entry<Long, String> map : srcOrgMap.entrySet()) {
                    if (tarOrgIds.contains(map.getKey())) {
                        stringBuilder.append(title).append(map.getValue()).append('\n');
                    }
                }

                if (stringBuilder.length() > 0) {
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("所选组织与现有方案中的采购组织存在冲突","PmmCusPurPlanEdit_6", "scm-pmm-formplugin");
                    this.getView().showMessage(msg, stringBuilder.toString(), MessageTypes.Default);
                    return;
                }
            }
            this.confirm();
        }
    }

    /**
     * 保存
     */
    private void confirm() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object protocol = customParams.get("protocolId");
        Object planid = customParams.get("planid");
        // planid must parse as a long even for a new plan. When no record has that id, a fresh
        // pmm_purchaseplan object is created and saved instead.
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(planid)));
        String sectlors = "name,enable,protocol,entryentity.org";
        DynamicObject purPlan = null;
        DynamicObject[] pmm_purchaseplan = BusinessDataServiceHelper.load("pmm_purchaseplan", sectlors, qFilter.toArray());
        if (pmm_purchaseplan.length == 0) {
            purPlan = ORM.create().newDynamicObject("pmm_purchaseplan");
        } else {
            purPlan = pmm_purchaseplan[0];
        }
        DynamicObjectCollection purPlacEntrys = purPlan.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        // The entries are cleared before being refilled, so the saved plan holds exactly the
        // organizations now selected on the form.
        purPlacEntrys.clear();
        for (DynamicObject row : orgs) {
            DynamicObject entry = purPlacEntrys.addNew();
            DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
            Long basedataId = (Long) basedataObj.getPkValue();
            entry.set("org_id", basedataId);
        }
        purPlan.set("name", getModel().getValue("purplanname"));
        purPlan.set("enable", "1");
        purPlan.set("protocol_id", Long.parseLong(String.valueOf(protocol)));

        OperateOption saveOption = OperateOption.create();
        // These option variables are passed to the save operation together with the single plan
        // object.
        saveOption.setVariableValue("isStrict", "false");
        saveOption.setVariableValue("ishasright", "true");
        OperationResult saveResullt = OperationServiceHelper.executeOperate("save", "pmm_purchaseplan", new DynamicObject[] {purPlan},
            saveOption);
        Map<String, Object> returnData = new HashMap<>(8);
        if (saveResullt.isSuccess()) {
            List<Object> successPkIds = saveResullt.getSuccessPkIds();
            // The first successful primary key is returned to the parent under "purPlanId", and
            // then this view closes.
            returnData.put("purPlanId", successPkIds.get(0));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else {
            // On failure the validation details go to the log, and the thrown KDBizException
            // carries the save message, which stops the confirm operation with an error.
            log.error(ExceptionUtil.getErrorInfoDetails(saveResullt.getAllErrorOrValidateInfo()));
            String msg = ResManager.loadKDString("采购方案保存失败,原因：","PmmCusPurPlanEdit_5", "scm-pmm-formplugin");
            throw new KDBizException(msg + saveResullt.getMessage());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    private void initData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object operate = customParams.get("operate");
        // Any operate value other than "new", including a missing one, makes the form load the
        // plan named by planid.
        if (!"new".equals(operate)) {
            Object planid = customParams.get("planid");
            initOrgs(Long.parseLong(String.valueOf(planid)));
        }
    }

    private void initOrgs(long planid) {
        QFilter qFilter = new QFilter("id", "=", planid);
        String sectlors = "name,entryentity.org";
        // Selecting an entry field returns one row per organization entry, each row repeating the
        // header name. The name is therefore read from the first row and an organization id from
        // every row. If no plan matches, get(0) throws.
        DynamicObjectCollection pmm_purchaseplans = QueryServiceHelper.query("pmm_purchaseplan", sectlors, qFilter.toArray());
        List<Long> orgIds = new ArrayList<>(1024);
        String name = pmm_purchaseplans.get(0).getString("name");
        for (DynamicObject row : pmm_purchaseplans) {
            orgIds.add(row.getLong("entryentity.org"));
        }
        // Setting the multi-select with an array of ids replaces the whole current selection.
        getModel().setValue("orgs", orgIds.toArray());
        getModel().setValue("purplanname", name);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit orgsEdit = this.getView().getControl("orgs");
        orgsEdit.addBeforeF7SelectListener(this);
        TextEdit textEdit = (TextEdit) this.getControl("purplanname");
        // Registers this plugin for the name field's button, which click() handles.
        textEdit.addButtonClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("purplanname")) {
            ListShowParameter parameter = new ListShowParameter();
            // Single-select lookup over purchase plans. The filter below limits it to plans whose
            // protocol has differentarea set to true.
            parameter.setBillFormId("pmm_purchaseplan");
            parameter.setFormId("bos_listf7");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            parameter.getOpenStyle().setInlineStyleCss(css);
            parameter.setShowTitle(false);
            parameter.setF7Style(2);
            parameter.setMultiSelect(false);
            parameter.setLookUp(true);
            parameter.setShowApproved(true);
            // The action id "purplanname" is what closedCallBack checks to route the picker
            // result.
            parameter.setCloseCallBack(new CloseCallBack(this, "purplanname"));
            parameter.setCustomParam("source", "cuspurplan");
            if (null != parameter) {
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(new QFilter("protocol.differentarea", "=", Boolean.TRUE));
                parameter.setListFilterParameter(listFilterParameter);
            }
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("purplanname", actionId)) {
            // Null return data means the picker closed without a selection. Otherwise only the
            // first selected row is loaded.
            if (null != closedCallBackEvent.getReturnData()) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // Only the form's name and organizations change. The planid parameter stays as it
                // was, so confirm() still saves into the plan the form was opened for.
                initOrgs(Long.parseLong(String.valueOf(rows.get(0).getPrimaryKeyValue())));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("orgs".equals(key)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            Object orgs = customParams.get("orgs");
            if (null != orgs) {
                // Organizations passed in "orgs" are left out of the organization list. An empty
                // set leaves the list filter unchanged.
                Set<Long> orgIds = SerializationUtils.fromJsonString(String.valueOf(customParams.get("orgs")), Set.class);
                if (orgIds.size() > 0) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", orgIds));
                }
            }

        }
    }
}
