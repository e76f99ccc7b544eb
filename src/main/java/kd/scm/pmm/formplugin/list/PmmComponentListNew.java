/*
 * Runs a tree list of components: the toolbar "new" and "modify" items and the number hyperlink
 * are handled here, the component's group is found from the left tree or from the stored record,
 * and then the form named by that group is opened. That form is the group's compobject, or
 * pmm_component when the group has none, and it receives the group id as a parameter. A close
 * callback tagged "callbackid" refreshes the list once the opened form closes. Both the list rows
 * and the tree nodes are limited to isnew records, and tree nodes also to enabled ones.
 */
package kd.scm.pmm.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

public class PmmComponentListNew extends StandardTreeListPlugin {
	private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";

	private String getInfo() {
		return ResManager.loadKDString("请在左树选择合适的组件类型(叶节点)，再 新增 或 修改 组件", "PmmComponentListNew_0", "scm-srm-formplugin");
	}

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String opKey = evt.getOperationKey();
		// Both cases cancel the event so the standard operation does not run, because the plugin
		// opens the form itself.
		switch(opKey) {
		case "new":
			newComponent();
			evt.setCancel(true);
			break;
		case "modify":
			long billId = SrmCommonUtil.getBillSelectedId(this.getView(),(BillList)this.getView().getControl("billlistap"));
			// A zero id means no selected row id was obtained, so nothing opens, but the standard
			// modify is still cancelled.
			if(billId != 0) {
				editComponent(billId);
			}
			evt.setCancel(true);
			break;
		}
	}
	
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if(StringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			BillList list = (BillList)this.getView().getControl("billlistap");
			// The id comes from the row under focus, which is the row whose number link was
			// clicked.
			long  billId=(long)list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			editComponent(billId);
		}
	}

	/*
	 * 新增组件
	 */
	private void newComponent() {
		IListView listView = (IListView) this.getView();
		ITreeListView treeListView = listView.getTreeListView();
		Object parentId = treeListView.getTreeModel().getRoot().getId();
		Object groupId = treeListView.getTreeModel().getCurrentNodeId();
		// Only a missing node or the root shows the hint here; a non-leaf group passes this check
		// and is rejected later by the isleaf lookup in openComponentPage.
		if (groupId == null || groupId.equals(parentId)) {
			this.getView().showTipNotification(getInfo());
		} else {
			//弹出对应组件单据类型
			openComponentPage(Long.parseLong(groupId.toString()),null, BillOperationStatus.ADDNEW);
		}
	}

	/*
	 * 编辑组件
	 */
	 private void editComponent( Object billId) {
		// Loads one pmm_component record by id, fetching only its group field.
		DynamicObject obj = QueryRecordUtil.queryRecordSet("pmm_component", "group", "id", billId, null, null, null, null, null, null, null, "loadOne", null);
		if (obj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("没有符合条件的记录，不能处理", "PmmComponentListNew_1", "scm-srm-formplugin"));
			return;
		}
		
		DynamicObject group = obj.getDynamicObject("group");
		// When the record has no group, groupId stays 0, and 0 is passed on to the leaf-group
		// lookup.
		long groupId = 0;
		if(group != null) {
			groupId = (long) obj.getDynamicObject("group").getPkValue();
		}
		openComponentPage(groupId,billId, BillOperationStatus.EDIT);
	}

	/*
	 * 打开组件页面
	 */
	private void openComponentPage(long groupId,Object billId, BillOperationStatus openStatus) {
		
		// The group must exist and have isleaf equal to "1"; for example, a parent group's id
		// returns null here, and the same hint as for a missing tree selection is shown.
		DynamicObject obj = QueryRecordUtil.queryRecordSet("pmm_compgroup", "compobject", "id",
				groupId, "isleaf", "1", null, null, null, null, null, "loadOne", null);
		if (obj == null) {
			this.getView().showTipNotification(getInfo());
			return;
		}
		String entityName = null;
		DynamicObject object = obj.getDynamicObject("compobject");
		// The number of the group's compobject is used as the entity form to open; without one,
		// the generic pmm_component form is used.
		if(object == null) {
			entityName = "pmm_component";
		}else {
			entityName = object.getString("number");
		}
		
		Map<String,Object> paramMap = new HashMap<>();
		paramMap.put("group_id", groupId);
		ShowType showType = ShowType.Modal;
		//楼层和轮播图采用新开页面编辑
		if("pmm_floor".equals(entityName)||"pmm_carousel".equals(entityName)) {
			showType = ShowType.MainNewTabPage;
		}
		// The "callbackid" action id links this call to closedCallBack, which refreshes the list
		// when the form closes.
		OpenFormUtil.openBasePage(this.getView(), entityName, billId, openStatus, showType,paramMap, new CloseCallBack(this, "callbackid"));
		
	}
	
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		
		// Other action ids get only the superclass handling, with no refresh.
		if (closedCallBackEvent.getActionId().equals("callbackid")) {
			// 关闭弹窗后，刷新界面
			this.getView().invokeOperation("refresh");
		}
	}
	
	//列表只显示 isnew 为真的组件
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		// It is appended to the filters already set by the superclass, so it narrows the result
		// and does not replace them.
		QFilter qfilter = new QFilter("isnew","=",Boolean.TRUE);
		qFilters.add(qfilter);
		
	}
	
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e); 
		List<QFilter> filter = getTreeModel().getTreeFilter();
		// Clearing drops every tree filter set earlier, including any from super.refreshNode, so
		// only the isnew and enable conditions below apply to tree nodes.
		filter.clear();
		QFilter  enableFilter  =  new  QFilter("isnew", "=", Boolean.TRUE).and("enable", "=", Boolean.valueOf(true));

		filter.add(enableFilter);
	}

}
