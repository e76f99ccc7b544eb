/*
 * Approves or rejects the pending SKU mapping entries of SPU bills (pmm_spu) named in the show
 * parameters. It does this after checking that the user holds the audit permission on pmm_spu.
 * Approved entries get their goods linked back to the SPU by writing the SPU number onto each
 * goods record in ent_prodmanage, and the dialog then closes.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.StringConversionUtil;

public class PmmProdSpuCfmPlugin extends AbstractFormPlugin {
	private static Log log = LogFactory.getLog(PmmProdSpuCfmPlugin.class);
	
	private static final String KEY_CONFIRM = "confirm";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Pre-fills the auditor field with the current user; the permission check in confirm uses
		// UserServiceHelper instead.
		this.getModel().setValue("auditor", RequestContext.get().getCurrUserId());
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

		if (PmmProdSpuCfmPlugin.KEY_CONFIRM.equals(operateKey)) {
			this.confirm();
		}
	}
	
	/**
	 * Without the permission it shows an error notification and returns, leaving the dialog open.
	 * Otherwise it saves the entry results first and then the SPU numbers on the goods.
	 */
	private void confirm() {
		Long userId = UserServiceHelper.getCurrentUserId();
		boolean hasPermResult = PermissionServiceHelper.checkPermission(userId ,
				AppMetadataCache.getAppInfo("pmm").getId(), "pmm_spu",
				"47162f66000000ac");
		if(!hasPermResult) {
			getView().showErrorNotification(ResManager.loadKDString("无“商品SPU”的“审核”权限，请联系管理员。",
					"PmmProdSpuCfmPlugin_1", "scm-pmm-formplugin", new Object[0]));
			return;
		}
		IFormView view = this.getView();
		Object result = this.getModel().getValue("result");
		Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
		String idStr=(String)param.get("ids");
		String entryIdStr=(String)param.get("entryIds");

		// "ids" lists SPU bill ids and each must parse as a long; "entryIds" is optional.
		List<String> ids = StringConversionUtil.conversion(idStr);
		Set<Long> idList = new HashSet<>(ids.size());
		for (String idText : ids) {
			idList.add(Long.parseLong(idText));
		}
		
		// An empty set means no entry filter: every pending entry of the loaded bills is
		// processed.
		Set<Long> entryIdList = new HashSet<>(1024);
		if(null!=entryIdStr) {
			List<String> entryIds = StringConversionUtil.conversion(entryIdStr);
			for (String entryIdText : entryIds) {
				entryIdList.add(Long.parseLong(entryIdText));
			}
		}
		QFilter billidFilter = new QFilter("id", "in", idList);
		DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_spu", "id,number,status,spuskumapentry,spuskumapentry.confirmstatus,spuskumapentry.goods,spuskumapentry.entryresult", new QFilter[] { billidFilter });
		
		Map<String, List<Object>> paramMap = new HashMap<>(bills.length);
		List<Object> allSkuList = new ArrayList<>(1024);
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("spuskumapentry");
			List<Object> skuList = new ArrayList<>(entries.size());
			
			for (DynamicObject entry : entries) {
				Long id = (Long) entry.getPkValue();
				// 已提交状态、以及（未传参数/或者entryids传递的参数在原有列表内）
				if ("A".equals(entry.getString("confirmstatus")) 
						&& (
								(entryIdList.isEmpty()) || (entryIdList.contains(id))
							)
					) {
					
					// Result "A" approves: the entry becomes "B" with entryresult "1" and its
					// goods id is collected. Any other result rejects with "D"/"0" and collects
					// nothing.
					if("A".equals(result)) {// 通过
						entry.set("confirmstatus","B");
						entry.set("entryresult","1");
						skuList.add(entry.getDynamicObject("goods").getPkValue());

					}else {// 拒绝
						entry.set("confirmstatus","D");
						entry.set("entryresult","0");
					}// end-if "A".equals(result)
				}// end-if in param
			}// end-for entries
			allSkuList.addAll(skuList);
			// Keyed by SPU number, so two bills sharing a number would overwrite each other's
			// list. For example, bill "SPU01" approving goods 5 and 6 gives {"SPU01": [5, 6]}.
			paramMap.put(bill.getString("number"), skuList);
		}
		SaveServiceHelper.save(bills);

		// 关联SKU
		QFilter idFilter = new QFilter("id", "in", allSkuList);
		DynamicObject[] skus = BusinessDataServiceHelper.load("ent_prodmanage","id,spunumber", new QFilter[] { idFilter });
		for(DynamicObject sku:skus) {
			for(Map.Entry<String, List<Object>> entry : paramMap.entrySet()) {
				String spuNo = entry.getKey();
				List<Object> skuList = entry.getValue();
				// Takes the first SPU whose approved list contains this goods id and stops there.
				if(skuList.contains(sku.getPkValue())) {
					sku.set("spunumber",spuNo);// 赋值
					break;
				}// end-if sku list
			}// end-of for
		}// end-for skus
		SaveServiceHelper.save(skus);
		view.close();
	}

}
