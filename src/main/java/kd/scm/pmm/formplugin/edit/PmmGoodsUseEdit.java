/*
 * Locks the save button and the number and name fields of a pmm_goods_use record once it is
 * enabled or referenced. A record counts as referenced when a pmm_goods_expense record uses it as
 * gooduse, or a mal_order entry uses it as goodsuse.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * pmm_goods_use单据插件
 */
public class PmmGoodsUseEdit extends PmmBaseDataTrimBlankEditPlugIn {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //已启用或已被其他单据引用的，不能编辑
        if("1".equals(this.getModel().getValue("enable")) || checkUsedByOtherBill()){
            this.getView().setEnable(false,new String[] {"btn_save","number", "name"});
        }else {
            this.getView().setEnable(true,new String[] {"btn_save","number", "name"});
        }
    }

    //校验是否被其他单据引用
    private boolean checkUsedByOtherBill() {
        Long id = (Long) this.getModel().getValue("id");
        // An unsaved record has no id yet and cannot be referenced, so no query is run for it.
        if (id == null || id == 0) {
            return false;
        }
        // 校验是否被订单或者费用项目模型引用
        QFilter malOrderQFilter = new QFilter("entryentity.goodsuse", "=", id);
        QFilter expenseQFilter = new QFilter("gooduse", "=", id);
        // The expense record check runs first, and the order query runs only if that check finds
        // no match.
        return QueryServiceHelper.exists("pmm_goods_expense", expenseQFilter.toArray())
                || QueryServiceHelper.exists("mal_order", malOrderQFilter.toArray());
    }
}
