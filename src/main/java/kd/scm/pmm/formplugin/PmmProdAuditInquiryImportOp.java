/*
 * Checks and fills each row of a product-audit import before the row is stored. Returning false
 * drops the row and adds one message to the import log. A new import first rejects product numbers
 * already present in pmm_prodmanage. Every row must then name a supplier that exists with mall
 * status "B", a tax-included price, a tax rate map and a category map. Along the way it fills
 * shopprice, price, taxrate, catlongnumber and a default origin.
 */
package kd.scm.pmm.formplugin;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * 商品导入 审核单 校验类
 */
public class PmmProdAuditInquiryImportOp implements IImportPlugin {


    /**
     * 导入前校验并补充行数据。
     *
     * @param data     行级数据，key值为单据导入项
     * @param option   导入参数
     * @param importlogs 日志信息
     * @return 返回值是false，则该条数据会被忽略
     */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
		//新增导入时校验商品编码是否重复
		StringBuilder strbuilder = new StringBuilder();
		// The duplicate-number check runs only when the import type is "new"; other import types
		// skip straight to the supplier check.
		Object importtype = option.get("importtype");
		if("new".equals(importtype)){
	        Object goodsNumber = data.get("number");
		    DynamicObject goods = QueryServiceHelper.queryOne("pmm_prodmanage", "id,number",
                    new QFilter[]{new QFilter("number", "=", goodsNumber)});
			if (null != goods) {
				strbuilder.append(ResManager.loadKDString("商品编码重复", "PmmProdAuditInquiryImportOp_0", "scm-pmm-formplugin", new Object[0]));
				importlogs.add(new ImportLog(String.valueOf(strbuilder)));
				return false;
       		}
		}
		
		//校验商户是否存在且商户状态是已入驻
		Map<String, Object> supplierMap = (Map<String, Object>) data.get("supplier");
		if (supplierMap == null) {
			strbuilder.append(ResManager.loadKDString("商家不存在", "PmmProdAuditInquiryImportOp_2", "scm-pmm-formplugin", new Object[0]));
			importlogs.add(new ImportLog(String.valueOf(strbuilder)));
			return false;
		}
		Object number = supplierMap.get("number"); 
        QFilter qfilter = new QFilter("number","=",number);
        DynamicObject queryOne = QueryServiceHelper.queryOne("bd_supplier",
                "id,number,mallstatus", new QFilter[] {qfilter});
        if(null != queryOne){
           	Object mallstatus = queryOne.get("mallstatus");
           	// Any mall status other than "B" is rejected, including a null status.
           	if(!"B".equals(mallstatus)){
           		strbuilder.append(ResManager.loadKDString("请填写已入驻商家", "PmmProdAuditInquiryImportOp_1", "scm-pmm-formplugin", new Object[0]));
           		importlogs.add(new ImportLog(String.valueOf(strbuilder)));
              return false;
           	}
           	//根据含税单价和税率计算不含税单价
           	Object taxprice = data.get("taxprice");
        	// taxprice must be numeric. A missing or blank value rejects the row with a log
        	// message.
        	if (StringUtils.isBlank(taxprice)) {
        		strbuilder.append(ResManager.loadKDString("含税单价不能为空。", "PmmProdAuditInquiryImportOp_4", "scm-pmm-formplugin", new Object[0]));
        		importlogs.add(new ImportLog(String.valueOf(strbuilder)));
        		return false;
        	}
        	// The value is parsed through its string form, so a non-numeric text makes the
        	// BigDecimal constructor throw NumberFormatException rather than reject the row.
        	BigDecimal bigtaxprice = new BigDecimal(String.valueOf(taxprice));
           	// shopprice always receives the tax-included price as entered.
           	data.put("shopprice", bigtaxprice);
           	
            Map<String, String> taxrateNumber = (Map<String, String>) data.get("taxrateid");
            // Only a missing map rejects the row. A map whose number is null, or a number with no
            // bd_supplier-style match in bd_taxrate, falls through to the else branch.
            if (taxrateNumber == null) {
                strbuilder.append(ResManager.loadKDString("税率编码不能为空。", "PmmProdAuditInquiryImportOp_3", "scm-pmm-formplugin", new Object[0]));
                importlogs.add(new ImportLog(String.valueOf(strbuilder)));
                return false;
            }
            //根据税率编码获取税率
            String taxrateid = taxrateNumber.get("number");
            DynamicObject taxrateDyo = null;
			if(null != taxrateid){
				taxrateDyo	= QueryServiceHelper.queryOne("bd_taxrate",
	        		"taxrate", new QFilter[]{new QFilter("number","=",taxrateid)});
            }
            if(null != taxrateDyo){
				BigDecimal bigtaxrate = taxrateDyo.getBigDecimal("taxrate"); 
	            // With a rate found, price is derived by CalculateUtils.calPrice at scale 2 and
	            // taxrate is stored as well. Without one, price simply equals the tax-included
	            // price and taxrate is left as imported.
	            BigDecimal calPrice = CalculateUtils.calPrice(bigtaxprice, bigtaxrate, 2);
	            data.put("taxrate", bigtaxrate);
	            data.put("price", calPrice);
            }else{
            	data.put("price", bigtaxprice);
            }
            
           	Object source = data.get("source");
           	Map<String, Object> categoryMap = (Map<String, Object>) data.get("category");
           	if (categoryMap == null) {
           		strbuilder.append(ResManager.loadKDString("商品分类不能为空。", "PmmProdAuditInquiryImportOp_5", "scm-pmm-formplugin", new Object[0]));
           		importlogs.add(new ImportLog(String.valueOf(strbuilder)));
           		return false;
           	}
			Object categoryNumber = categoryMap.get("number"); 
		    DynamicObject category = QueryServiceHelper.queryOne("mdr_goodsclass", "id,longnumber",
                    new QFilter[]{new QFilter("number", "=", categoryNumber).and("standard", "=", Long.parseLong(EcApiUtil.getStandard(String.valueOf(source))))});
            // An unmatched category does not reject the row; catlongnumber is then just left
            // unset.
            if(null != category){
           		data.put("catlongnumber", category.get("longnumber"));
            }
			
			//商品来源未选择，默认为其他
			Object origin = data.get("origin");
           	// Blank covers both a missing key and an empty value, and both default origin to "2".
           	if(StringUtils.isBlank(origin)){
           		data.put("origin", "2");
           	}
           	
           	return true;
        }else{
      		strbuilder.append(ResManager.loadKDString("商家不存在", "PmmProdAuditInquiryImportOp_2", "scm-pmm-formplugin", new Object[0]));
      		importlogs.add(new ImportLog(String.valueOf(strbuilder)));
         	return false;
        }
    }
}
