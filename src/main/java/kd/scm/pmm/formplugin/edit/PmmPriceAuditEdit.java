/*
 * Backs the price-adjustment approval bill form: it gates the confirm button and confirm operation
 * on the bill's status and on shop prices, and opens the approval-result page, the ladder-price
 * viewer and linked product or protocol pages. After a successful confirm, the bill must not
 * already be in a workflow and must pass the goods-protocol check before the result page opens.
 * When that page closes, the bill is reloaded from the database. Row clicks on the entry grid are
 * stored in the page cache under "row", and setLadderPrice later reads that value, so a clicked
 * row takes precedence over the grid's current selection.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.pmm.business.service.PmmAuditCfmValidatorService;
import kd.scm.pmm.business.service.impl.PmmAuditCfmValidatorServiceImpl;

/**
 * 调价单审核提交编辑页面
 */
public class PmmPriceAuditEdit extends AbstractBillPlugIn implements HyperLinkClickListener, RowClickEventListener {
	private static final String KEY_CONFIRM = "confirm";
	private static final String MODE = "mode";
	private static final String BILLIDLIST = "billidlist";
	private static final String ENTRYENTITY = "entryentity";
	private static final String GOODS = "goods";
	private static final String BIZSTATUS = "cfmstatus";
	private static final String BILLID = "billid";
	private static final String SUPPLIERNAME = "suppliername";
	private static final String SUPPLIERID = "supplierid";
	private static final String BIZTYPE = "biztype";
	private static final String SHOPPRICE = "shopprice";
	private static final String RESULTCALLBACKID = "confirmActionId";
	private static final String MALLMANAGEBIZAPPID = "/FQ504NB63AY";
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if (StringUtils.isEmpty(key)) {
			return;
		}
		// This status is read from the model for every item key. For the confirm key it is read
		// again from the data entity after a null check.
		String bizStatus = getModel().getValue(BIZSTATUS).toString(); 
		if(key.equals(KEY_CONFIRM)) {
			DynamicObject tempObj = this.getModel().getDataEntity();
			if(tempObj == null) {
				evt.setCancel(true);
				return;
			}
			bizStatus = tempObj.getString(BIZSTATUS);
		} 
		switch (key) {
			case KEY_CONFIRM:
				// Only status "A" lets the confirm go ahead. Any other status shows the tip and
				// cancels the click.
				if (!bizStatus.equals("A")) {
					this.getView().showTipNotification(ResManager.loadKDString("只有审批状态等于待审批的单据才能录入审批结果", "PmmPriceAuditEdit_0", "scm-pmm-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
				DynamicObject tempObj = this.getModel().getDataEntity();
				// The click is cancelled when checkShopPrice finds an entry with a zero shop
				// price.
				evt.setCancel(this.checkShopPrice(tempObj));
			break;
		default:
			break;
	    }
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		// Only the "setladderprice" operation is handled here. Other operation keys pass through
		// untouched.
		if(StringUtils.equals(operate.getOperateKey(), "setladderprice")){
			setLadderPrice(args);
		}
	}
	/**
	 * 查看阶梯价
	 */
	private void setLadderPrice(BeforeDoOperationEventArgs args){
		EntryGrid grid = this.getView().getControl("entryentity");
		int[] selectRows = grid.getSelectRows();		
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
		// Defaults to the first selected grid row, or to none if no row is selected.
		int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
		// A row stored by entryRowClick replaces the selected-row index, so the last clicked row
		// wins even if the selection has since changed.
		if(null != this.getPageCache().get("row")){
			rowIndex = Integer.parseInt(this.getPageCache().get("row"));
		}		
		if(rowIndex < 0){
			this.getView().showErrorNotification(ResManager.loadKDString("请选择要查看阶梯价的分录行", "PmmPriceAuditEdit_7", "scm-pmm-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		DynamicObject row = entryCol.get(rowIndex);	
		// Rows whose price type is "A" have no ladder to show, so the operation is cancelled
		// before any form opens.
		if("A".equals( row.getString("pricetype"))){
			String msg = ResManager.loadKDString("只有价格类型为阶梯价才能查看阶梯价", "PmmPriceAuditEdit_5", "scm-pmm-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
			args.setCancel(true);
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pbd_ladderprice");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);		
        Map<String, Object> detailParamMap = new HashMap<>();
        DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection("subentryentity");
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<LadderPriceInfo>(1024);
        for(DynamicObject subrow:subEntryRows){
        	// Only tiers with a price above zero are passed on. A tier priced 0 or less is left
        	// out of the list.
        	if(subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO)>0){
        		LadderPriceInfo info = new LadderPriceInfo(subrow.getBigDecimal("qtyfrom"),subrow.getBigDecimal("qtyto")
            			,subrow.getBigDecimal("ladprice"),dataEntity.getDynamicObject("curr").getLong("id"));
        		ladderPriceInfos.add(info);
        	}
        }
		//将阶梯价排序
        ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom))
		        .collect(Collectors.toList());
        // The sorted tiers reach the modal form as a JSON string in the custom parameter
        // "ladderPrices". For example, tiers with qtyfrom 10 and 1 are sent in the order 1, 10.
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(),"setladderprice"));
        // The ladder-price form is opened with status "1" together with the tier list.
        detailParamMap.put("status", "1");
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		// Nothing runs after a failed or result-less operation, so the result page opens only
		// after a confirm that succeeded.
		if (null == result || !result.isSuccess()) {
			return;
		}
		String itemKey = args.getOperateKey();
		switch (itemKey) {
			case KEY_CONFIRM:
				DynamicObject dataEntity = getModel().getDataEntity();
				// A bill that is already running in a workflow gets only a tip, and no result page
				// opens.
				boolean inProcess = WorkflowServiceHelper.inProcess(dataEntity.getString("id"));
				if (!inProcess) {
					PmmAuditCfmValidatorService pmmAuditCfmValidatorService = new PmmAuditCfmValidatorServiceImpl();
					StringBuilder sb = pmmAuditCfmValidatorService.checkGoodsProtocol(new DynamicObject[]{dataEntity});
					// A non-empty builder means some goods are already linked to a protocol. The
					// user is then asked to start a new adjustment instead of entering a result.
					if(sb.length() > 0){
						//部分商品已关联协议，提示重新发起调价申请
						this.getView().showConfirm(ResManager.loadKDString("部分商品已关联协议，数据已改变，请重新发起调价申请。", "PmmPriceAuditEdit_6", "scm-pmm-formplugin", new Object[0]), sb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(KEY_CONFIRM));
						// The view is refreshed after the prompt so the form shows the current
						// bill state.
						getView().updateView();
					}else{
						this.auditResult();
					}
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("单据已在流程中流转，不能审批。", "PmmPriceAuditEdit_3", "scm-pmm-formplugin", new Object[0]));
				}
			break;
		default:
			break;
	    }
	}

	/**
	 * 录入审批结果
	 */
	private void auditResult() {
		openDealPage("pmm_priceauditcfm", RESULTCALLBACKID, ShowType.Modal);
	}

	/**
	 * 打开处理页面
	 */
    private void openDealPage(String pageKey, String actionId, ShowType showType) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        for (DynamicObject entry : entries) {
            entry.getDynamicObject("goods");
        }
        Map<String, Object> paramMap = new HashMap<>();
        // Only the current bill's primary key is sent in "billidlist", even though the mode is
        // "batch".
        String billids = this.getModel().getDataEntity().getPkValue().toString();
        paramMap.put("billidlist", billids);
        paramMap.put("mode", "batch");
        // The close callback carries actionId, and closedCallBack uses it to recognise that the
        // result page has closed.
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), showType));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        BillModel model = (BillModel)this.getModel();
        switch (actionId){
            case RESULTCALLBACKID:
                // The result page may have changed the bill, so the model is reloaded by primary
                // key before the view is refreshed.
                model.load(model.getPKValue());
                view.updateView();
                // The reload leaves the model looking edited, so the changed flag is cleared to
                // avoid a save prompt.
                getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }
    
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);	
		// The confirm button's visibility is settled on every data bind, before the field
		// visibility rules below.
		resetStatus();
		if (!MalOrderUtil.getDefaultMalVersion()) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "protocolnumber" });
		}
		// The ladder columns are shown only when this parameter parses as "true" (ignoring case).
		// A null or any other value hides them.
		String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK","latestladderprice");
		if(Boolean.parseBoolean(param)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"pricetype", "ladderprice"});
        }else {
        	this.getView().setVisible(Boolean.FALSE, new String[]{"pricetype", "ladderprice"});
        }
	}
	
    /**
     * 依据确认状态控制确认按钮是否可见
     */
    public void resetStatus() {
        // Binding data can mark the model as changed, and clearing the flag here keeps the bill
        // from appearing modified.
        this.getModel().setDataChanged(false);
        DynamicObject bill = this.getModel().getDataEntity();
        String bizStatus = bill.getString(BIZSTATUS);
        if(bizStatus == null){
        	return;
        }
        // The confirm button is shown only while the status equals the UNCONFIRM value, and it is
        // hidden for every other status.
        if (bizStatus.equals(ConfirmStatusEnum.UNCONFIRM.getVal())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_CONFIRM});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_CONFIRM});
        }
    }
	
    @Override
    public void registerListener(EventObject e) {
        // Without these registrations, hyperLinkClick and entryRowClick would never be called for
        // the entry grid.
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);

    }
    
	@Override
	public void entryRowClick(RowClickEvent evt) {
		Control source = (Control)evt.getSource();
		if (StringUtils.equals(ENTRYENTITY, source.getKey())) {
			int row = evt.getRow();
			// The index is kept as a string in the page cache so setLadderPrice can read it in a
			// later request.
			this.getPageCache().put("row",String.valueOf(row));
		}
	}
	@Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if ("goodsname".equals(fieldName)) {
            DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
            // The row index from the event is used directly on the model's entry collection, so
            // grid row and entry row are assumed to line up.
            DynamicObject dynamicObject = rows.get(event.getRowIndex());
            DynamicObject prod = dynamicObject.getDynamicObject("goods");
            long prodId = prod.getLong("id");
            getView().showForm(
                    BillFormUtil.assembleShowBillFormParam("pmm_prodmanage", ShowType.MainNewTabPage, OperationStatus.VIEW,
                            prodId, null, null));

        } else if ("protocolnumber".equals(fieldName)) {
            DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
            DynamicObject dynamicObject = rows.get(event.getRowIndex());
            // The protocol is reached through the row's product pool, and its id opens the
            // protocol bill in view mode.
            DynamicObject prodPool = dynamicObject.getDynamicObject("prodpool");
            long protocolId = prodPool.getDynamicObject("protocol").getLong("id");
            getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_protocol", ShowType.MainNewTabPage, OperationStatus.VIEW, protocolId, null, null));
        }
    }
    /**
     * Returns true, meaning cancel, on the first entry whose shop price equals zero, and names
     * that entry's goods number in the message. For example, with prices 5 and 0 it stops at the
     * second row and returns true. With prices 5 and 3 it returns false.
     */
    public boolean checkShopPrice(DynamicObject tempObj) {
    	IDataModel model = this.getModel();
    	DynamicObjectCollection col = model.getEntryEntity(ENTRYENTITY);
    	// Entries are read from the model, not from the tempObj argument.
    	for(int i=0; i<col.size(); i++) {
    		DynamicObject entry = col.get(i);
    		DynamicObject prod = entry.getDynamicObject(GOODS);
    		if(entry.getBigDecimal(SHOPPRICE).compareTo(CalConstant.BIGDECIMAL_ZERO) == 0) {
    			String msg = ResManager.loadKDString("商品{0}的商城价不能为0", "PmmPriceAuditEdit_1", "scm-pmm-formplugin", new Object[]{prod.getString("number")});
        		this.getView().showMessage(msg);
        		return true;
    		}
    	}
    	return false;
    }
}
