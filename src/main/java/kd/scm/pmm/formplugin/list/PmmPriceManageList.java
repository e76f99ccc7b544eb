/*
 * Builds the price-information maintenance tree list. The tree is rooted at one fixed standard id,
 * and both the tree nodes and the list rows are filtered to that same standard. The list also
 * shows only audited rows, narrowed to the suppliers and product categories bound to the current
 * user, using the same "0" means unset convention. The tree button panel is hidden at tree
 * initialisation and at toolbar initialisation.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.PurBizPersonUtil;

// 价格信息维护列表
public class PmmPriceManageList extends TreeListBuildTreePlugin {
	


	// 树
	private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";

	/** 协同和推广来源 */
	private static final String ORIGIN = "origin";
	/** 协同来源 */
	private static final String ORIGIN_SUP = "1";
	/** 推广来源 */
	private static final String ORIGIN_PUR = "2";
	
	/** 单据状态 */
	private static final String BILLSTATUS = "status";

	@Override
	public void initializeTree(EventObject e) {
		TreeNode Node = getCloudData("944841720602823680");
		ITreeModel treeModel = this.getTreeModel();
		TreeView treeView = getView().getControl("treeview");
		// The root is replaced only when there is none or when it still carries the localized
		// default root text, so a root already built is kept.
		if (null == treeModel.getRoot() || treeModel.getRoot().getText().equals(ResManager.loadKDString("全部", "PmmPriceManageList_0", "scm-pmm-formplugin"))) {
			treeModel.setRoot(Node);
			treeView.addNodes(getAllNodes("944841720602823680"));
		}
		getView().setVisible(false, KEY_TREEBUTTONPANEL);
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		List<QFilter> filter = this.getTreeModel().getTreeFilter();
		// Clearing first drops any tree filter added by the base class, leaving only the standard
		// condition.
		filter.clear();

		QFilter qfilter = new QFilter("standard", "=", Long.valueOf("944841720602823680"));
		filter.add(qfilter);
	}

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		getView().setVisible(false, KEY_TREEBUTTONPANEL);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();

		QFilter qfilter = new QFilter("standard", "=", Long.valueOf("944841720602823680"));
		qFilters.add(qfilter);

		List<String> billStatusList = new ArrayList<>();
		billStatusList.add(BillStatusEnum.AUDIT.getVal());
		// Each condition is added as its own list entry, so all of them must hold.
		qFilters.add(new QFilter(BILLSTATUS, "in", billStatusList));

		// 查询频道绑定
		DynamicObjectCollection bizpersons = PurBizPersonUtil.getBizPartners(new String[] { "prodclass",
				"supscope", "supclass" });
		Set<Long> prodclasses = new HashSet<>();
		Set<Long> supscopes = new HashSet<>();
		Set<Long> supclasses = new HashSet<>();
		for (DynamicObject bizperson : bizpersons) {
			String prodclass = bizperson.getString("prodclass");
			if (!"0".equals(prodclass)) {
				prodclasses.add(Long.valueOf(prodclass));
			}
			String supscope = bizperson.getString("supscope");
			if (!"0".equals(supscope)) {
				supscopes.add(Long.valueOf(supscope));
			}
			String supclass = bizperson.getString("supclass");
			if (!"0".equals(supclass)) {
				supclasses.add(Long.valueOf(supclass));
			}
		}
	
		// 供应商的分组关联
		DynamicObjectCollection objects = QueryServiceHelper.query("bd_supplier", "id",
				new QFilter[] { new QFilter("group", "in", supclasses) });
		for (DynamicObject dynamicObject : objects) {
			String id = dynamicObject.getString("id");
			if (!"0".equals(id)) {
				supscopes.add(Long.valueOf(id));
			}
		}

		// The supplier and category filters are skipped when the user has no such bindings;
		// category here matches the header field "category".
		if (supscopes.size() > 0)
		{
			qFilters.add(new QFilter("supplier", "in", supscopes));
		}
		if (prodclasses.size() > 0)
		{
			qFilters.add(new QFilter("category", "in", prodclasses));
		}
	}

}
