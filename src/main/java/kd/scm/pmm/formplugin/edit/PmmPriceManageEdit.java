/*
 * Fills a product's price-history grid each time its data is bound. It loads the price-audit bills
 * in status "B" that have an entry for this product, newest confirmation date first. It then
 * writes one grid row per matching entry, with the old and new tax and shop prices, the date, the
 * note and the organisation.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商品调价记录加载插件
 */
public class PmmPriceManageEdit extends AbstractBasePlugIn{
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);	
        BaseModel model = (BaseModel) getModel();
        String prodid = model.getDataEntity().getPkValue().toString();
        String selectFields = "id,org,cfmdate,entryentity,entryentity.goods,entryentity.taxprice_old,entryentity.shopprice_old,entryentity.taxprice,entryentity.shopprice,entryentity.note";
        // The query filters on entry goods but returns whole bills, so entries for other goods
        // still come back.
        QFilter idfilter = new QFilter("entryentity.goods", QCP.equals, Long.valueOf(prodid));
        QFilter statusfilter = new QFilter("cfmstatus", QCP.equals, "B");
        QFilter[] filters = {idfilter,statusfilter};
        // Bills are ordered by cfmdate descending, so the grid lists the newest adjustment first.
        String orderBys = "cfmdate desc";
        DynamicObject[] adjustPriceCol = BusinessDataServiceHelper.load("pmm_priceaudit", selectFields, filters, orderBys);
        TableValueSetter  vs = new TableValueSetter();
        int row = 0;
        for(DynamicObject adjustPrice : adjustPriceCol){
            DynamicObjectCollection entries = adjustPrice.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entries){
                DynamicObject prod = entry.getDynamicObject("goods");
                // Only entries for this product are copied. For example, a bill with entries for
                // products 7 and 9 gives one grid row when the product is 7.
                if(prodid.equals(prod.getPkValue().toString())){
                    BigDecimal taxprice = entry.getBigDecimal("taxprice");
                    BigDecimal oldtaxprice = entry.getBigDecimal("taxprice_old");
                    BigDecimal shopprice = entry.getBigDecimal("shopprice");
                    BigDecimal oldshopprice = entry.getBigDecimal("shopprice_old");
                    String note = entry.getString("note");
                    DynamicObject org = adjustPrice.getDynamicObject("org");
                    Date adjustdate = adjustPrice.getDate("cfmdate");
                    vs.set("taxprice_old", oldtaxprice, row);
                    vs.set("shopprice_old", oldshopprice, row);
                    vs.set("taxprice_new", taxprice, row);
                    vs.set("shopprice_new", shopprice, row);
                    vs.set("adjustdate", adjustdate, row);
                    vs.set("note", note, row);
                    vs.set("auditorg", org.getPkValue(), row);
                    // The row counter advances only on a match, so the grid rows stay contiguous
                    // across bills.
                    row = row + 1;
                }
            }
        }
        // All rows are created in one batch call after the loop. With no matching entries, the
        // setter is empty.
        model.batchCreateNewEntryRow("entryentity", vs);
	}
}
