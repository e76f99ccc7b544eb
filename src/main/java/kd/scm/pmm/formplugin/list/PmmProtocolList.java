/*
 * Drives the protocol list's toolbar actions. It guards the renewal, terminate and link-goods
 * operations before they run, and acts after they succeed. Clicking renewal or copy leaves flags
 * in a cache scoped to this page, and any cancelled operation wipes that cache. Terminating takes
 * two steps: the proend operation only raises a confirm box after it succeeds, and a Yes answer
 * then checks permission and runs protocolend on the selected protocol. A successful protocolgood
 * opens a new shelf-audit form seeded with the protocol's materials, its supplier and an
 * entry-to-material map.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BillFormUtil;

public class PmmProtocolList extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList list = (BillList)this.getView().getControl("billlistap");
        // Renewal flags are written only when exactly one row is selected and a protocol record is
        // resolved from the view; protocolnum holds that protocol's id as a string.
        if(StringUtils.equals("protocolcontinue", evt.getItemKey())){
            Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
            if (objects.length == 0 || objects.length > 1) {
                return;
            }
            DynamicObject pmm_priceprotocol = BillFormUtil.getSelectData(this.getView(), "pmm_protocol");
            if (null == pmm_priceprotocol) {
                return;
            }
            AppCache.get(getView().getPageId()).put("continue", "true");
            AppCache.get(this.getView().getPageId()).put("protocolnum", pmm_priceprotocol.getString("id"));
        }
		// Copy is flagged on its own, apart from the renewal branch and with no selection check.
		if (StringUtils.equals("tblcopy", evt.getItemKey())) {
			AppCache.get(this.getView().getPageId()).put("option", "copy");
		}
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        final FormOperate formOperate = ((FormOperate) args.getSource());
        String key = formOperate.getOperateKey();
        BillList list = (BillList)this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // These three operations act on a single protocol, so more than one selected row cancels
        // with a tip before any check runs. Otherwise the matching check reads the first selected
        // key and may cancel by itself.
        if("proend".equals(key) || "protocolgood".equals(key)
            || "protocolcontinue".equals(key)){
            if(objects.length > 1){
                this.getView().showTipNotification(ResManager.loadKDString("有且只能选择一张单据操作。","PmmProtocolList_6", "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
            }else{
                if("protocolgood".equals(key)){
                    checkProtocolgoood(args, objects);
                }
                if("proend".equals(key)){
                    checkProEnd(args, objects);
                }
                if("protocolcontinue".equals(key)){
                    checkProtocolContinue(args, objects);
                }
            }
        }
        // A refused operation leaves no renewal or copy flag for the next protocol opened.
        if (args.isCancel()) {
            AppCache.get(this.getView().getPageId()).clear();
        }
    }

    /**
     * Cancels renewal unless the protocol is audited (billstatus C) and has no renewal protocol
     * yet, meaning continueprobillno is 0. Both checks run, so a protocol failing both shows two
     * errors. If no protocol row matches the key, nothing is cancelled.
     */
    private void checkProtocolContinue(BeforeDoOperationEventArgs args, Object[] objects){
        QFilter qFilter = new QFilter("id", "=",Long.parseLong(String.valueOf(objects[0])));
        DynamicObjectCollection protocols = QueryServiceHelper.query("pmm_protocol", "billstatus,continueprobillno", qFilter.toArray());
        if(protocols.size() > 0){
            DynamicObject protocol = protocols.get(0);
            String billstatus = protocol.getString("billstatus");
            Long continueprobillno = protocol.getLong("continueprobillno");
            if(!"C".equals(billstatus)){
                String msg = ResManager.loadKDString("仅支持对已审核的协议进行续签操作。", "PmmProtocolList_3", "scm-pmm-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
            if(0L != continueprobillno){
                String msg = ResManager.loadKDString("仅支持对无续签协议的协议进行续签操作。", "PmmProtocolList_4", "scm-pmm-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
        }
    }

    /**
     * Blocks termination while any shelf audit bill tied to this protocol has cfmstatus E or A,
     * which the message treats as not yet approved. The E-or-A pair is built as its own filter and
     * then and-ed onto the protocol match, so it acts as one grouped condition.
     */
    private void checkProEnd(BeforeDoOperationEventArgs args, Object[] objects){
        QFilter qFilter = new QFilter("protocolid", "in",Long.parseLong(String.valueOf(objects[0])));
        QFilter statusQfilter = new QFilter("cfmstatus", "=","E");
        statusQfilter.or(new QFilter("cfmstatus", "=","A"));
        qFilter.and(statusQfilter);
        DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodaudit", "id", qFilter.toArray());
        if(query.size() > 0){
            String msg = ResManager.loadKDString("该协议关联未审批通过的上架申请单，请先撤销上架申请，再终止协议。", "PmmProtocolList_2", "scm-pmm-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
        }
    }

    /**
     * Uses the same status pair as checkProEnd, but on product requests of biztype 1. A single
     * match means goods of this protocol are already in a shelf request, so relinking is
     * cancelled.
     */
    private void checkProtocolgoood(BeforeDoOperationEventArgs args, Object[] objects){
        QFilter qFilter = new QFilter("protocolid", "=",Long.parseLong(String.valueOf(objects[0])));
        QFilter statusQfilter = new QFilter("cfmstatus", "=","E");
        statusQfilter.or(new QFilter("cfmstatus", "=","A"));
        qFilter.and(statusQfilter);
        qFilter.and("biztype","=","1");
        DynamicObject pendingRequest = QueryServiceHelper.queryOne("ent_prodrequest", "id", qFilter.toArray());
        if(null != pendingRequest){
            String msg = ResManager.loadKDString("该协议关联的商品正在上架申请中，不支持重复关联商品","PmmProtocolList_1", "scm-pmm-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Runs only when the user answers Yes to the confirm box that afterDoOperation raises for
        // proend.
        if (StringUtils.equals("proend", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            final long currUserId = RequestContext.get().getCurrUserId();
            DynamicObject pmm_priceprotocol = BillFormUtil.getSelectData(this.getView(), "pmm_protocol");
            long orgId = pmm_priceprotocol.getDynamicObject("org").getLong("id");
            // A result of 0 means the user lacks the terminate permission for the protocol's org,
            // so nothing is executed.
            final int permission = PermissionServiceHelper.checkPermission(currUserId, orgId, "/FQ504NB63AY", "pmm_protocol", "2UY083WKU5W2");
            if (permission == 0) {
                String msg = ResManager.loadKDString("无“协议签订”的“协议终止”权限，请联系管理员。","PmmProtocolList_5", "scm-pmm-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            // These option variables are passed to the protocolend operation, which runs on the
            // selected protocol's id alone.
            final OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", "true");
            final List<Long> pks = new ArrayList<Long>(1024);
            pks.add(pmm_priceprotocol.getLong("id"));
            OperationResult result = OperationServiceHelper.executeOperate("protocolend", "pmm_protocol", pks.toArray(), option);
            // A null result is handled like success and falls through to the refresh.
            if (result != null && !result.isSuccess()) {
                this.getView().showOperationResult(result);
                return;
            }
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        final String operate = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        // A null operation result is handled as success, so the follow-up still runs.
        if (afterDoOperationEventArgs.getOperationResult() == null || afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operate) {
				case "protocolgood": {
					protocolGoodShowForm();
					break;
				}
                case "proend":{
                    String confirmTip = ResManager.loadKDString("协议终止后，协议上架的商品将自动下架，是否继续", "PmmProtocolList_0", "scm-pmm-formplugin", new Object[0]);
                    // The callback id proend routes the user's answer to confirmCallBack.
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("proend", this));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The query returns one row per entry of entryentity1, and each row also carries the header's
     * partyb. Whether the first row has a purchase plan id decides if entries are deduplicated.
     */
    private void protocolGoodShowForm(){
        Map<String, Object> paramMap = new HashMap<String, Object>();
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        paramMap.put("protocolId", objects[0]);
        QFilter qFilter = new QFilter("id", "=",Long.parseLong(String.valueOf(objects[0])));
        String selector = "entryentity1.material,partyb,entryentity1.id,entryentity1.materialname,entryentity1.purplanid";
        DynamicObjectCollection ent_protocolCol = QueryServiceHelper.query("pmm_protocol", selector, qFilter.toArray());
        List<String> selectCol = new ArrayList<>();
        Map<String,String> entryID_materialMap = new HashMap<>();
        if(ent_protocolCol.size() > 0){
            if(0L != ent_protocolCol.get(0).getLong("entryentity1.purplanid")){
                // keep only the first entry per material, material name and purchase plan
                Set<String> materialIdSet = new HashSet<>(1024);
                // The set is seeded with every key, and the second pass removes each key the first
                // time it is seen. For example, entries e1 (M1, Bolt, plan 7), e2 (M1, Bolt, plan
                // 7) and e3 (M2, Nut, plan 7) give allProd "M1,M2" and entrymapping {e1: M1, e3:
                // M2}.
                for (DynamicObject protocol:ent_protocolCol){
                    materialIdSet.add(protocol.getString("entryentity1.material")+protocol.getString("entryentity1.materialname")
                            +protocol.getLong("entryentity1.purplanid"));
                }

                for (DynamicObject protocol:ent_protocolCol){
                    String materialId = protocol.getString("entryentity1.material");
                    String materialName = protocol.getString("entryentity1.materialname");
                    String key = materialId + materialName + protocol.getLong("entryentity1.purplanid");
                    if(materialIdSet.remove(key)){
                        selectCol.add(protocol.getString("entryentity1.material"));
                        entryID_materialMap.put(protocol.getString("entryentity1.id"),materialId);
                    }
                }
            } else {
                // Without a plan id every entry is passed, so a material that sits on several
                // entries appears more than once in allProd.
                for (DynamicObject protocol:ent_protocolCol){
                    selectCol.add(protocol.getString("entryentity1.material"));
                    entryID_materialMap.put(protocol.getString("entryentity1.id"),protocol.getString("entryentity1.material"));
                }
            }
        }

        // partyb becomes the supplier parameter, and entrymapping is the entry-id-to-material map
        // serialised as JSON.
        Long supplier = ent_protocolCol.get(0).getLong("partyb");
        String selectcols = String.join(",", selectCol);
        paramMap.put("allProd", selectcols);
        paramMap.put("supplier", supplier);
        paramMap.put("entrymapping",SerializationUtils.toJsonString(entryID_materialMap));
        // The audit bill opens as a new, unsaved bill (ADDNEW, pk 0) in a main new tab, with these
        // values as its parameters.
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_prodaudit", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, paramMap ,null));
    }
}
