/*
 * Shows a goods-class tree for the classification standard picked in the standard combo, and
 * filters the mapping list by the focused class and all classes below it. afterCreateNewData
 * selects the default standard, fills the combo from enabled admit records and caches each
 * standard's platform in the page cache. Changing the combo rebuilds the tree root and refreshes
 * the list, and refreshNode loads children one level at a time by parent id. setFilter appends the
 * filter built by getRefreshFilter. beforeShowBill reads the cached platform and may block opening
 * a locked mapping, and the "new" operation is checked against the focused class.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.parent.TreeListBuildTreePlugin;

/**
 * 平台分类-商城商品分类对应关系列表
 */
public class PmmCategoryUnionListPlugin extends TreeListBuildTreePlugin {
	/**
	 * 分类标准
	 */
	private static final String CMBSTANDARDLST = "cmbstandardlst";

	/**
	 * 商品分类实体标识
	 */
	private static final String MDRGOODSCLASS = "mdr_goodsclass";

	/**
	 * 根节点Id
	 */
	private static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

	/**
	 * 商城分类对应关系实体标识
	 */
	private static final String PMM_CATEGORY_UNION = "pmm_categoryunion";

	/**
	 * Builds the "all" node from the default standard id and makes it the root only when the tree
	 * has no root or its root already has the localized "all" text.
	 */
	public void initializeTree(EventObject e) {
		TreeNode node = this.getCloudData("944841720602823680");
		node.setText(ResManager.loadKDString("全部", "PmmCategoryUnionListPlugin_0", "scm-pmm-formplugin", new Object[0]));
		// 树模型
		ITreeModel treeModel = this.getTreeModel();
		TreeView treeView = ((TreeView) this.getView().getControl("treeview"));
		// 设置第一个全部节点
		if (null == treeModel.getRoot() || treeModel.getRoot().getText()
				.equals(ResManager.loadKDString("全部", "PmmCategoryUnionListPlugin_0", "scm-pmm-formplugin", new Object[0]))) {
			treeModel.setRoot(node);
			treeView.addNode(node);
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		// The node id is used without a null check.
		String nodeId = e.getNodeId().toString();
		// Children are fetched on each expand rather than loaded up front.
		List<TreeNode> treeNodes = getTreeChildren(nodeId);
		e.setChildNodes(treeNodes);
	}

	private List<TreeNode> getTreeChildren(String nodeId) {
		List<TreeNode> treeNodes = new ArrayList<>();

		// The combo value must be a numeric id string, or Long.parseLong throws
		// NumberFormatException.
		Object standardId = this.getModel().getValue("cmbstandardlst");
		QFilter qFilter = new QFilter("standard", "=", Long.parseLong(String.valueOf(standardId)));

		// The synthetic root id has no goods-class row, so it is mapped to parent 0 to fetch the
		// top-level classes.
		if (ROOTNODEID.equals(nodeId)) {
			nodeId = "0";
		}
		QFilter qFilter2 = new QFilter("parent", "=", Long.parseLong(nodeId));

		// 获取treenode
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(MDRGOODSCLASS,
			"id,number,name,parent,level,longnumber,isleaf", new QFilter[] { qFilter, qFilter2 });
		for (DynamicObject row : dynamicObjects) {
			String parentid = row.getString("parent");
			int level = row.getInt("level");
			// Rows whose parent is 0 are kept only at level 1 and are re-parented under ROOTNODEID
			// so they hang off the "all" node; a row with parent "0" and level 2 is skipped.
			if ("0".equals(parentid)) {
				if (level != 1) {
					continue;
				}
				parentid = ROOTNODEID;
			}

			// The fourth argument is the negated leaf flag, so a class whose isleaf is false is
			// built as expandable.
			TreeNode node = new TreeNode(parentid, row.getString("id"), row.getString("name"),
					!row.getBoolean("isleaf"), row);
			treeNodes.add(node);
		}
		return treeNodes;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String property = e.getProperty().getName();
		// Only a change to the standard combo rebuilds the tree, because every class query is
		// scoped by that standard.
		if (StringUtils.equalsIgnoreCase(property, CMBSTANDARDLST)) {
			TreeView treeView = this.getTreeListView().getTreeView();
			TreeNode root = this.getTreeModel().createRootNode();
			// With no root node, the whole tree view is refreshed; otherwise old nodes are
			// cleared, the new root is added and a click on it expands its first level.
			if (root == null) {
				treeListView.refreshTreeView();
			} else {
				this.treeListView.getTreeView().deleteAllNodes();
				treeView.addNode(root);
				// 展开节点
				treeView.treeNodeClick("", root.getId());
			}
			// Refreshing the list re-runs setFilter, so the rows follow the new standard.
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
		// For any focused node other than "all", existing ecclass and selfclass filters are
		// dropped so that only the class filter from getRefreshFilter applies; at the root they
		// are kept.
		if (!ROOTNODEID.equals(nodeId)) {
			Iterator<QFilter> iterator = qFilters.iterator();
			while (iterator.hasNext()) {
				QFilter qFilter = iterator.next();
				String property = qFilter.getProperty();
				if ("ecclass".equals(property) || "selfclass".equals(property)) {
					iterator.remove();
				}
			}

		}
		QFilter filter = this.getRefreshFilter();
		qFilters.add(filter);
	}

	/**
	 * Matches mappings where either the self-built or the mall class belongs to the chosen
	 * standard, and, for a focused class, narrows them to that class plus its descendants. For
	 * example, a non-leaf with longnumber "01.02" pulls in "01.02.05" through the pattern
	 * "01.02.%", while a leaf matches only itself. If the class row is not found, the id list
	 * stays empty.
	 */
	private QFilter getRefreshFilter() {
		// 获取选中节点
		String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
		// 获取分类标准
		String classStandardId = (String) this.getModel().getValue(CMBSTANDARDLST);

		// 根据父子级关系,查询各分类Id并添加过滤条件
		QFilter qFilter = new QFilter("selfclass.standard.id", "=", Long.parseLong(classStandardId));
		qFilter.or(new QFilter("ecclass.standard.id", "=", Long.parseLong(classStandardId)));
		// 判断选中节点是否为全部
		if (!ROOTNODEID.equals(nodeId) && nodeId != null) {
			long itemClassId = Long.parseLong(nodeId);
			List<Long> childClassIds = new ArrayList<>();
			// 查询选中分类的长编码及是否叶子节点
			DynamicObject goodsClass = QueryServiceHelper.queryOne(MDRGOODSCLASS, "longnumber,isleaf",
					new QFilter[] { new QFilter("id", "=", itemClassId) });
			if (goodsClass != null) {
				if (!goodsClass.getBoolean("isleaf")) {
					String longnumber = goodsClass.getString("longnumber");
					// 根据长编码获取所有子级节点编码
					QFilter f1 = new QFilter("longnumber", "like", longnumber + ".%");
					QFilter f2 = new QFilter("standard.id", "=", Long.parseLong(classStandardId));
					QFilter[] qFilters = {f1, f2};
					// try-with-resources closes the DataSet once every row id has been copied.
					try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), MDRGOODSCLASS, "id",
							qFilters, "id")) {
						dataSet.forEach(row -> childClassIds.add(row.getLong("id")));
					}
				}
				childClassIds.add(itemClassId);
			}
			QFilter categoryQfilter = new QFilter("selfclass.id", "in", childClassIds);
			categoryQfilter.or(new QFilter("ecclass.id", "in", childClassIds));
			qFilter.and(categoryQfilter);
		}
		return qFilter;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// New pages start on the default standard before the combo options are built.
		this.getModel().setValue(CMBSTANDARDLST, "944841720602823680");
		this.setComboEdit();
	}

	/**
	 * 设置分类标准下拉选项
	 */
	private void setComboEdit() {
		// The first option is always the fixed default standard. Each admit row that has a
		// standard id adds one more option, labelled "name(number)", and a standard-to-platform
		// entry.
		ComboEdit combo = (ComboEdit) this.getView().getControl("cmbstandardlst");
		List<ComboItem> data = new ArrayList<ComboItem>(5);
		DynamicObjectCollection comboEdit = getStandardDyos();
		ComboItem comboItem = new ComboItem(
				new LocaleString(ResManager.loadKDString("商城商品分类标准(00000801)", "PmmCategoryUnionListPlugin_1", "scm-pmm-formplugin", new Object[0])),
				"944841720602823680");
		data.add(comboItem);
		Map<String, String> platformMap = new HashMap<String, String>(16);
		if (!CollectionUtils.isEmpty(comboEdit)) {
			for (DynamicObject dyo : comboEdit) {
				if (null != dyo.getString("standard.id")) {
					data.add(new ComboItem(getStandardName(dyo), dyo.getString("standard.id")));
					// Rows come sorted by platform descending, so if a standard id repeats, the
					// map keeps the platform of the last row read and the combo shows the option
					// twice.
					platformMap.put(dyo.getString("standard.id"), dyo.getString("platform"));
				}
			}
		}
		// 将分类对应的平台管理类型放入缓存
		getPageCache().put("platformcache", SerializationUtils.toJsonString(platformMap));
		combo.setComboItems(data);
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		Map<String, Object> paramMap = new HashMap<String, Object>(16);
		Object standardId = this.getModel().getValue(CMBSTANDARDLST);
		String platformcache = getPageCache().get("platformcache");
		Map<String, String> platformMap = (Map<String, String>) SerializationUtils.fromJsonString(platformcache, Map.class);
		TreeView treeView = ((TreeView) this.getView().getControl("treeview"));
		String nodeId = treeView.getTreeState().getFocusNodeId();
		// Platform falls back to "1" when the cached map has no entry for the selected standard.
		String platform = platformMap.get(String.valueOf(standardId));
		if(null==platformMap.get(String.valueOf(standardId))){
			platform="1";
		}
		paramMap.put("platform", platform);
		paramMap.put("standardid", standardId);
		paramMap.put("classid", nodeId);
		// 校验是否存在其他人正在编辑该记录相关的对应关系
		Object pkObj = e.getParameter().getPkId();
		// The lock check runs only when an existing record is opened; new bills have no primary
		// key.
		if (null != pkObj) {
			// 查询该对应关系的自建分类id
			QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(pkObj)));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(PMM_CATEGORY_UNION, "selfclass.id",
					qFilter.toArray());
			if (null != dynamicObject) {
				// Every mapping that shares the opened record's self-built class is collected,
				// because they are edited together.
				qFilter = new QFilter("selfclass.id", "=", dynamicObject.getLong("selfclass.id"));
				DynamicObjectCollection unionCols = QueryServiceHelper.query(PMM_CATEGORY_UNION, "id",
						qFilter.toArray());
				List<MutexBaseInfo> mutexBaseInfos = new ArrayList<MutexBaseInfo>(16);
				for (DynamicObject row : unionCols) {
					// Builds one "modify" lock request per related mapping, then asks DataMutex
					// which of them are held.
					MutexLockInfo requestInfo = new MutexLockInfo(row.getString("id"), null, "default_netctrl",
							PMM_CATEGORY_UNION, "modify", true, "default");
					mutexBaseInfos.add(requestInfo);
				}
				// 校验数据是否已被锁
				DataMutex dataMutex = DataMutex.create();
				List<MutexLockDataInfo> lockInfo = dataMutex.getLockInfo(mutexBaseInfos);
				// With more than one lock reported, the user holding a lock on a record other than
				// the opened one is looked up (the last such lock wins). The open is cancelled
				// with that user's name shown.
				if (lockInfo.size() > 1) {
					// 被其他人编辑中，阻止打开
					String uerId = "";
					for (MutexLockDataInfo lock : lockInfo) {
						if (!String.valueOf(pkObj).equals(lock.getDataObjId())) {
							uerId = lock.getUserId();
						}
					}
					if (!StringUtils.isEmpty(uerId)) {
						// 查询锁定数据的用户
						QFilter userQfilter = new QFilter("id", "=", Long.parseLong(uerId));
						DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", userQfilter.toArray());
						if (null != user) {
							String msg = ResManager.loadKDString("{0} 正在PC端编辑该记录相关的映射关系，请稍后再试。", "PmmCategoryUnionListPlugin_5",
									"scm-pmm-formplugin", new Object[] { user.getString("name") });
							this.getView().showMessage(msg);
							e.setCancel(true);
						}
					}
				}
			}
		}
		// The custom params are attached even when the open has been cancelled.
		e.getParameter().getShowParameter().setCustomParams(paramMap);
	}

	/**
	 * Only enabled admit records with openstatus "2" for the current tenant are returned, ordered
	 * by platform descending.
	 */
	private DynamicObjectCollection getStandardDyos() {
		QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
				.and(new QFilter("openstatus", "=", "2")
						.and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
		return QueryServiceHelper.query("pmm_ecadmit",
				"id,number,name,platform,standard.id,standard.number,standard.name", new QFilter[] { qFilter },
				"platform desc");
	}

	private LocaleString getStandardName(DynamicObject dyo) {
		return new LocaleString(dyo.getString("standard.name") + "(" + dyo.getString("standard.number") + ")");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		// Only the "new" operation is checked, and its key is matched case-insensitively.
		if (key.equalsIgnoreCase("new")) {
			this.newValid(args);
		}
	}

	/**
	 * A mapping can be added only under a focused class that is level 3, enabled (enable not "0"),
	 * and not yet used as the mall class of any mapping. Focusing the "all" node or no node is
	 * rejected with the level-3 tip.
	 */
	private void newValid(BeforeDoOperationEventArgs args) {
		TreeView treeView = ((TreeView) this.getView().getControl("treeview"));
		String nodeId = treeView.getTreeState().getFocusNodeId();
		if (null != nodeId && !nodeId.equals(ROOTNODEID)) {
			QFilter filters = new QFilter("id", "=", Long.parseLong(nodeId));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("mdr_goodsclass", "id,level,enable",
					filters.toArray());
			// The id comes from a loaded tree node, so the row is read without a null check.
			if (dynamicObject.getInt("level") != 3) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择3级商品分类后再新增。", "PmmCategoryUnionListPlugin_2",
						"scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}

			if ("0".equals(dynamicObject.getString("enable"))) {
				this.getView().showTipNotification(ResManager.loadKDString("商品分类已禁用，不能维护对应关系。",
						"PmmCategoryUnionListPlugin_3", "scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
			}

			// Checks whether this class is already the mall-class side of a mapping, so one class
			// never gets two mappings.
			filters = new QFilter("ecclass.id", "=", Long.parseLong(nodeId));
			boolean exists = QueryServiceHelper.exists(PMM_CATEGORY_UNION, filters.toArray());
			if (exists) {
				this.getView().showTipNotification(ResManager.loadKDString("电商分类已对应自建分类。",
						"PmmCategoryUnionListPlugin_4", "scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择3级商品分类后再新增。", "PmmCategoryUnionListPlugin_2",
					"scm-pmm-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}
}
