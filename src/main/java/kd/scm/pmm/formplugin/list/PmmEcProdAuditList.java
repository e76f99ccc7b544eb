/*
 * Extends a mall list plugin so that records whose platform equals the self platform value are
 * hidden. Clicking the goods_number link opens the linked pmm_mallgoods record in a modal form in
 * place of the default link action.
 */
package kd.scm.pmm.formplugin.list;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.plugin.AbstractMalListPlugin;

public class PmmEcProdAuditList extends AbstractMalListPlugin implements ICardCustomFilter {
	@Override
	public void setFilter(SetFilterEvent e){
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();
		// It is added after the superclass filters, so it narrows the list and leaves those
		// filters in place.
		qFilterList.add(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
	}
	
	public void billListHyperLinkClick(HyperLinkClickArgs args) {

		if(StringUtils.equals("goods_number", args.getHyperLinkClickEvent().getFieldName())) {
			// Cancelling stops the default hyperlink handling, so only the goods form below opens.
			args.setCancel(true);
			BillList billList = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
			listSelectedRows.add(billList.getCurrentSelectedRowInfo());
			// The selected row is queried again to read its goods_id, the key of the goods record
			// to show; get(0) takes the one row added to the collection above.
			QueryResult queryResult = billList.queryDataBySelectedRows(listSelectedRows);
			Object goodsId = queryResult.getCollection().get(0).get("goods_id");
			// 弹出查看页面
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setFormId("pmm_mallgoods");
			bsp.setPkId(goodsId);
			bsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(bsp);
		}
	}
}
