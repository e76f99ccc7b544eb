/*
 * Runs after a product-audit bill operation commits. It gathers entry lines whose linked product
 * is in status "A", marks each bill's ent_prodrequest record with confirm status "A", and copies
 * the entries' three prices onto those products. Bills are processed in one batch: collect ids and
 * entries first, then update the products, then save the requests. A product listed on several
 * entries takes the prices of the last entry read.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 商品审核单审核生效时修改商品
 *
 */
public class PmmProdAuditSubmitPlugin extends AbstractOperationServicePlugIn {
	private static Log log=LogFactory.getLog(PmmProdAuditSubmitPlugin.class);

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Each bill contributes its id to ids and its qualifying entries to goodsMap, keyed by
		// product id.
		DynamicObject[] objs = e.getDataEntities();
		List<Long> ids = new ArrayList((int)(objs.length/0.75));
		HashMap<Long,DynamicObject> goodsMap = new HashMap();
		for (DynamicObject obj : objs) {
			long id = obj.getLong("id");
			DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entries) {
				DynamicObject goods = entry.getDynamicObject("goods");
				if(goods == null ){
					continue;
				}//单据分录未指定商品时商品为null
				//记录待更新价格的商品分录
				if("A".equals(goods.getString("status"))){
					goodsMap.put(goods.getLong("id"),entry);
				}
			}
			if(id == 0L) {
				objs[0].set("cfmstatus", "A");
				return;
			}
			ids.add(id);
		}
		
		setCfmstatus(ids, goodsMap);
	}

	public void setCfmstatus(List<Long> ids,HashMap<Long,DynamicObject> goodsMap){
		// The requests are loaded fresh by bill id with only cfmstatus and the entry goods, so the
		// save writes just those loaded fields.
		QFilter filter = new QFilter("id", QCP.in, ids);
		QFilter[] filters = new QFilter[]{filter};
		//求得单据源信息
		DynamicObject[] requests = BusinessDataServiceHelper.load("ent_prodrequest",
				"cfmstatus,entryentity.goods", filters);
		
		for (DynamicObject request : requests) {
			request.set("cfmstatus", "A");
		}
		//设置商品明细的含税单价、不含税单价、日常价
		setProductTaxprice(goodsMap);
        //保存
        SaveServiceHelper.save(requests);
	}
	
	public void setProductTaxprice(HashMap<Long,DynamicObject> goodsMap){
		// Products are reloaded and filtered again on status "A", so a product whose status
		// changed since the bill was read is left untouched.
		QFilter goodsfilter1 = new QFilter("id", QCP.in, goodsMap.keySet());
        QFilter goodsfilter2 = new QFilter("status", QCP.equals, "A");
        QFilter[] goodsfilters = new QFilter[] {goodsfilter1.and(goodsfilter2)};
        // All header fields plus the protocolentry fields are selected so that the save works on
        // complete product objects and not on partial ones.
        String sectlors = DynamicObjectUtil.getSelectfields("pmm_prodmanage",false);
        sectlors = DynamicObjectUtil.getEntrySelectfields(sectlors, "pmm_prodmanage", "protocolentry", false);
        //商品
        DynamicObject[] goodses = BusinessDataServiceHelper.load("pmm_prodmanage",
        	sectlors, goodsfilters);
        for (DynamicObject goods :goodses) {
        	DynamicObject billGoods = goodsMap.get(goods.getLong("id"));
        	if(billGoods != null){
        		goods.set("taxprice", billGoods.get("taxprice"));
        		goods.set("price", billGoods.get("price"));
        		
        		goods.set("shopprice", billGoods.get("shopprice"));
        	}
        }
        // When no product qualifies, the save is skipped entirely.
        if(goodses.length > 0) {
        	OperateOption option = OperateOption.create();
			//ishasright属性标识是否需要进行权限校验
			option.setVariableValue("ishasright", String.valueOf(true));
			//isStrict属性标识是否开启严格校验
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult saveOpRes = OperationServiceHelper.executeOperate("save", "ent_prodmanage", goodses,option);
			if(!saveOpRes.isSuccess()){
				log.info(ExceptionUtil.getErrorInfoDetails(saveOpRes.getAllErrorOrValidateInfo()));
			}
        }
	}
	@Deprecated
	public void setProductStatus(DynamicObject[] sups, List<Long> ids, HashMap<String, DynamicObject> goodsMap){
		
	}

	/**
	 * These keys must be declared for the operation to load them; otherwise the entry goods, their
	 * status and the three prices read above would be absent from the data entities.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("goods");
		e.getFieldKeys().add("cfmstatus");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("entryentity.goods.status");
		e.getFieldKeys().add("entryentity.class");
		e.getFieldKeys().add("entryentity.taxprice");
		e.getFieldKeys().add("entryentity.price");
		e.getFieldKeys().add("entryentity.shopprice");
	}
}
