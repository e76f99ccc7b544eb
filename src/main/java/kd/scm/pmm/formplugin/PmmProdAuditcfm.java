/*
 * Runs the batch approval dialog for product listing audit bills (pmm_prodaudit) and carries the
 * result through to the bills and the products they name. afterCreateNewData stores the selected
 * bill ids in the page cache under "select". beforeDoOperation re-reads those ids and checks that
 * every bill is still pending before confirm is allowed to run. batchUpdateBillAndProd writes the
 * opinion, approver, date and result onto each bill and entry. It stops without saving if no
 * product matches or if a product number is duplicated. Otherwise it saves the bills, pushes
 * category, material and barcode onto listed products when approved, and notifies the product pool
 * service.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

public class PmmProdAuditcfm extends AbstractFormPlugin {
	/**
	 * Used once per batch, to write the accumulated per-entry trace built in
	 * batchUpdateBillAndProd.
	 */
	private static Log log = LogFactory.getLog(PmmProdAuditcfm.class);
	
	/**
	 * Operation key that triggers the update; CONFIRMEND is the message box callback id that
	 * re-enters confirm.
	 */
	private static final String KEY_CONFIRM = "confirm";
	private static final String CONFIRMEND = "confirmend";
	private static final String ENTRYENTITY = "entryentity";// 分录
	private static final String GOOD_CLASS = "class";// 分类映射
	private static final String BILLIDLIST = "billidlist";// 批量审核单据id列表
	private static final String MODE = "mode";// 审核模式

	/**
	 * Records the current user as auditor. In batch mode it also keeps the id list and business
	 * type so later events can reach them after the show parameters are read once.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.getModel().setValue("auditor", RequestContext.get().getUserId());
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// 获取业务数据包
		String selectcol = (String) showParameter.getCustomParam(PmmProdAuditcfm.BILLIDLIST);
		String auditMode= (String)showParameter.getCustomParam(PmmProdAuditcfm.MODE);
		String biztype = (String)showParameter.getCustomParam("biztype");
		// Only the case-insensitive "batch" mode caches anything; in any other mode nothing is put
		// under "select".
		if ((null != auditMode) && (auditMode.equalsIgnoreCase("batch"))) {
			IPageCache cache = this.getPageCache();
			cache.put("select", selectcol);
			this.getModel().setValue("biztype", biztype);
		}		
	}
	
	/**
	 * Runs for every operation on this form, so the pending-status check happens before any key is
	 * tested.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

		ArrayList<String> allBillid = StringConversionUtil.conversion(this.getPageCache().get("select"));

		// Each cached id must parse as a long; a non-numeric element makes Long.parseLong throw
		// NumberFormatException.
		List<Long> idList = new ArrayList<>(allBillid.size());
		for (String billId : allBillid) {
			idList.add(Long.parseLong(billId));
		}
		QFilter filter = new QFilter("id", "in", idList) ;

		// Plain query rows are enough here because the bills are only read; the editable copies
		// are loaded again in batchUpdateBillAndProd.
		DynamicObjectCollection objs=QueryServiceHelper.query("pmm_prodaudit", "id,org,billno,cfmstatus", new QFilter[] { filter });
		for(DynamicObject obj:objs) {
			String cfmstatus = obj.getString("cfmstatus");//获取申请单的当前单据状态
			// "A" is the only status accepted; per the message it marks a bill pending approval.
			// The first bill in any other status shows the message and returns, so confirm is not
			// reached and no bill in the selection is changed.
			if(!"A".equals(cfmstatus)) {
				String msg = ResManager.loadKDString("申请单号等于{0}的上架申请单不是待审批的状态，不能审批。", "PmmProdAuditcfm_0", "scm-pmm-formplugin",
						new Object[]{obj.getString("billno")});
				getView().showMessage(msg);
				return;
			}
		}

		// Only the confirm key leads to an update; other operations just pass the status check.
		if (PmmProdAuditcfm.KEY_CONFIRM.equals(operateKey)) {
			this.confirm();
		}
	}
	
	/**
	 * Applies the batch update only in batch mode and closes the dialog in every mode, even when
	 * the update stopped early with a message.
	 */
	private void confirm() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// One timestamp taken up front, so every bill in the batch gets the same confirm date.
		Date currDate = TimeServiceHelper.now();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String mode= (String)showParameter.getCustomParam(PmmProdAuditcfm.MODE);

		if ((null != mode) && (mode.equalsIgnoreCase("batch"))) {
			batchUpdateBillAndProd(model, view, currDate);
		}
		view.close();
	}

	/**
	 * Loads the selected bills with their entries, which BusinessDataServiceHelper.load returns as
	 * saveable objects. It fills header and entry fields from the dialog model and collects
	 * product ids while walking the entries. Validation against pmm_prodmanage happens only after
	 * all bills are modified in memory, so a failed check leaves the database untouched.
	 */
	private void batchUpdateBillAndProd(IDataModel model, IFormView view, Date currDate) {
		List<Long> prodList = new ArrayList<Long>();
		// 取得分类映射
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> param = showParameter.getCustomParams();
		// Keyed by product id as a string; the value replaces the entry's class when present.
		Map<String, String> classMap = (Map<String, String>) param.get(PmmProdAuditcfm.GOOD_CLASS);
		@SuppressWarnings("unchecked")
		Map<String, String> entryNoteMap = (Map<String, String>) param.get("entryNote");

		// 批量循环
		List<String> allBillid = StringConversionUtil.conversion(this.getPageCache().get("select"));

		List<Long> idList = new ArrayList<>(allBillid.size());
		for (String billId : allBillid) {
			idList.add(Long.parseLong(billId));
		}
		QFilter billidFilter = new QFilter("id", "in", idList);
		DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_prodaudit","id,billno,billstatus,cfmstatus,cfm,biztype,cfmdate,suggestion,entryentity.goods,entryentity.barcode,entryentity.material,entryentity.class,entryentity.shopprice,entryentity.taxprice,entryentity.price,entryentity.entryresult,entryentity.note", new QFilter[] { billidFilter });
		// Filled only from entries of listing bills (biztype "1"), so updateProdInfo touches only
		// those products, while prodList covers every bill.
		List<Long> uploadProdList = new ArrayList<>();
		List<DynamicObject> uploadBills = new ArrayList<>(bills.length);
		StringBuilder logString = new StringBuilder();
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(PmmProdAuditcfm.ENTRYENTITY);
			bill.set("suggestion", model.getValue("opinion"));
			bill.set("cfm", RequestContext.get().getUserId());
			bill.set("cfmdate", currDate);
			// The dialog's result field is copied unchanged into cfmstatus; later steps compare it
			// with "B" (approve) and "D".
			bill.set("cfmstatus", this.getModel().getValue("result"));
			String biztype = bill.getString("biztype");
			if ("1".equals(biztype)) {
				uploadBills.add(bill);
			}
			for (DynamicObject entry : entries) {
				logString.append("entryId:").append(entry.getPkValue()).append("\n");
				// An entry without goods contributes no product id; when the result is "D" it
				// still gets entryresult "0" so the rejection is recorded.
				if (entry.getDynamicObject("goods") == null) {
					logString.append("goods:").append("null").append("\n");
					if ("D".equals(this.getModel().getValue("result"))) {
						entry.set("entryresult", "0");
					}
					continue;
				}
				String goodid = entry.getDynamicObject("goods").getPkValue().toString();
				logString.append("goodid:").append(goodid).append("\n");
				prodList.add(Long.parseLong(goodid));
				if("1".equals(biztype)){
				    uploadProdList.add(Long.parseLong(goodid));//上架的商品
                }
				logString.append("goods.number:").append(entry.getDynamicObject("goods").getString("number")).append("\n");
				// Class override is optional: a missing map or a product id absent from it keeps
				// the loaded class.
				if ((classMap != null) && (classMap.get(goodid) != null)) {
					entry.set(PmmProdAuditcfm.GOOD_CLASS, classMap.get(goodid));
					logString.append("class:").append(classMap.get(goodid)).append("\n");
				}

				// Only "D" and "B" set entryresult ("0" and "1"). For example, a result of "C"
				// would leave entryresult as loaded.
				if ("D".equals(this.getModel().getValue("result"))) {
					entry.set("entryresult", "0");
					logString.append("entryresult:").append("0").append("\n");
				}
				if ("B".equals(this.getModel().getValue("result"))) {
					entry.set("entryresult", "1");
					logString.append("entryresult:").append("1").append("\n");
				}
				// 分录备注
				if (null != entryNoteMap)
				{
					// Notes are looked up by the entry's key value as a string.
					entry.set("note", entryNoteMap.get(String.valueOf(entry.getPkValue())));
					// When the note map exists, every entry's note is overwritten, and an entry
					// whose key is absent gets null.
					logString.append("note:").append(entryNoteMap.get(String.valueOf(entry.getPkValue()))).append("\n");
				}
			}
		}
		log.info(logString.toString());
		// 审核的同时，更新对应的商品大类
		QFilter fileter = new QFilter("id", "in", prodList);

		QFilter[] filters = new QFilter[] { fileter };
		DynamicObjectCollection goodObjs=QueryServiceHelper.query("pmm_prodmanage", "id,number", filters);
		// Also triggered when every entry lacks goods, since prodList is then empty. It returns
		// before SaveServiceHelper.save, so the in-memory changes to the bills are dropped.
		if (goodObjs.size()<1){
			view.showMessage(ResManager.loadKDString("没有符合条件的商品", "PmmProdAuditcfm_2", "scm-pmm-formplugin", new Object[0]));
			return;
		}
		// A duplicate product number aborts the whole batch before any save; checkHasSameNumber
		// shows its own message.
		if (checkHasSameNumber(goodObjs)){
			return;
		}
		SaveServiceHelper.save(bills);
		// Product fields are updated only on approval and only when at least one listing bill was
		// in the batch.
		if("B".equals(this.getModel().getValue("result")) && !uploadBills.isEmpty()){
		    updateProdInfo(uploadBills.toArray(new DynamicObject[0]),uploadProdList);
        }
		ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
		// Called with every selected bill id, whatever the result, after the bills are saved.
		prodPoolCommandService.prodAuditCfm(idList);
		if ("B".equals(this.getModel().getValue("result"))){
			view.showMessage(ResManager.loadKDString("审批成功", "PmmProdAuditcfm_7", "scm-pmm-formplugin", new Object[0]));
		}
	}

    /**
     * Re-queries pmm_prodmanage by number rather than by id, so a product outside the batch that
     * shares a number also counts. Each row after the first for a number adds one message. For
     * example, three rows numbered "P1" give two messages. It returns true after showing the
     * failure dialog, and the caller then aborts.
     */
    private boolean checkHasSameNumber(DynamicObjectCollection goodObjs) {
		Set<String> numbers = goodObjs.stream().map(goodObj -> goodObj.getString("number")).collect(Collectors.toSet());
		QFilter qFilter = new QFilter("number", "in",numbers);
		DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,number", qFilter.toArray());
		Set<String> numberAccount = new HashSet<>(prods.size());
		StringBuilder sb = new StringBuilder();
		for (DynamicObject prod : prods) {
			if (numberAccount.contains(prod.getString("number"))){
				String message = ResManager.loadKDString("商品编码“%s”在商品管理存在重复，请联系管理员处理。", "PmmProdAuditcfm_3", "scm-pmm-formplugin", new Object[0]);
				// The wording switches between the two product-store names depending on
				// MalOrderUtil.getDefaultMalVersion; the duplicate test itself is the same.
				if (MalOrderUtil.getDefaultMalVersion()){
					message = ResManager.loadKDString("商品编码“%s”在商品池存在重复，请联系管理员处理。", "PmmProdAuditcfm_9", "scm-pmm-formplugin", new Object[0]);
				}
				sb.append(String.format(message, prod.getString("number")));
			}else {
				numberAccount.add(prod.getString("number"));
			}
		}
		if (sb.length()>0){
			getView().showMessage(ResManager.loadKDString("审批失败", "PmmProdAuditcfm_5", "scm-pmm-formplugin", new Object[0]),
					sb.toString(), MessageTypes.Default);
			return true;
		}
		return false;
	}

	/**
	 * Re-runs confirm only when the box with id CONFIRMEND closes with Yes; the status check in
	 * beforeDoOperation is not repeated on this path.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (PmmProdAuditcfm.CONFIRMEND.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			this.confirm();
		}
	}

    /**
     * Builds three maps keyed by product id from the approved listing bills. When two entries name
     * the same product, the later entry's class, material or barcode wins. The product-to-material
     * pairs are saved as new mappings before the products themselves are updated.
     */
    private void updateProdInfo(DynamicObject[] bills, List<Long> prodList){
	    Map<Long,Long> prodIdAndCategoryIdMap=new HashMap<>();//商品与分类的关系
        Map<Long, Long> prodIdAndMaterialIdMap =new HashMap<>();//商品与物料的关系
        Set<ProdMatMapping> newProdMatMappingSet = new HashSet<>();//新增的物料和商品的映射
		Map<Long, String> goodsId_BarcodeMap = new HashMap<>(1024); // 物料、条码新增
        for(DynamicObject bill:bills){
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry:entryEntity){
                DynamicObject goods = entry.getDynamicObject("goods");
				if(goods == null) {
					continue;
				}
				//条码
				String barcode = entry.getString("barcode");
				// Empty barcodes are skipped, so an existing product barcode is kept unless the
				// entry carries one.
				if(!StringUtils.isEmpty(barcode)) {
					goodsId_BarcodeMap.put(goods.getLong("id"), barcode);
				}

                // An entry with a null class adds no category mapping.
                if(entry.getDynamicObject("class")!=null){
                    prodIdAndCategoryIdMap.put(goods.getLong("id"),entry.getDynamicObject("class").getLong("id"));
                }
                if(entry.getDynamicObject("material")!=null){
                    prodIdAndMaterialIdMap.put(goods.getLong("id"),entry.getDynamicObject("material").getLong("id"));
                    newProdMatMappingSet.add(new ProdMatMapping(goods.getLong("id"), entry.getDynamicObject("material").getLong("id")));
                }
            }
        }
        // 通过商品id获取数据库的物料id，如果不同，则更新这个映射
        ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
        // Stored mappings are fetched for the product ids that received a category. removeAll then
        // drops every collected pair equal to one of them, leaving only pairs not found to be
        // saved.
        Set<ProdMatMapping> prodMatMappings = prodMatMappingService.queryProdsByMatId(prodIdAndCategoryIdMap.keySet());
        newProdMatMappingSet.removeAll(prodMatMappings);
        prodMatMappingService.saveProdMatMapping(newProdMatMappingSet);

        updateProdCategory(prodIdAndCategoryIdMap,prodList,prodIdAndMaterialIdMap,goodsId_BarcodeMap);
    }

    /**
     * Loads every field of each product so the full object goes through the platform save
     * operation. prodList holds only the listing products from updateProdInfo's caller.
     */
    private void updateProdCategory(Map<Long, Long> prodIdAndCategoryIdMap, List<Long> prodList, Map<Long, Long> prodIdAndMaterialIdMap, Map<Long, String> goodsId_BarcodeMap) {
        //获取商品实体的所有字段
        String selectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);

        // 审核的同时，更新对应的商品大类
        QFilter fileter = new QFilter("id", "in", prodList);

        QFilter[] filters = new QFilter[] { fileter };
        DynamicObject[] goodObjs=BusinessDataServiceHelper.load("pmm_prodmanage", selectFields, filters);
        for(DynamicObject prod:goodObjs){
            Long id = prod.getLong("id");
            // Category is set from the map even when absent: a product with no class on its entry
            // gets null. For example, product 7 listed without a class ends with category null.
            prod.set("category",prodIdAndCategoryIdMap.get(id));
            // Material and barcode, unlike category, change only when the entry supplied a value.
            if(prodIdAndMaterialIdMap.get(id)!=null){
                prod.set("materiel", prodIdAndMaterialIdMap.get(id));
            }
			//条码
			if(goodsId_BarcodeMap.get(id)!=null){
				prod.set("barcode",goodsId_BarcodeMap.get(id));
			}
        }
        OperateOption option = OperateOption.create();
        // Both variables are passed to the save operation as the string "true" through
        // OperateOption.
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage",goodObjs, option);
        // A failed save throws KDBizException with the collected error details. The audit bills
        // were already saved by batchUpdateBillAndProd at this point.
        if(!operationResult.isSuccess()){
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
            throw new KDBizException(errorInfoDetails);
        }
    }
}
