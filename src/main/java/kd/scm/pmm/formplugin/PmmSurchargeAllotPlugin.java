/*
 * Lets a user allot one surcharge to chosen products, or take it off them again, from a product
 * grid beside a goods-category tree. When data is created, the tree is built from goods classes of
 * one fixed standard, and the grid is filled with products of the suppliers passed in the form
 * parameters. Clicking a tree node stores its id in the page cache, and the grid is then narrowed
 * to that node's leaf categories. The search box narrows the grid by text instead. A successful
 * "confirm" operation goes to allot or unallot, as the "operate" parameter says. Both load the
 * surcharge and the selected products through operateCheck, edit three comma-separated product
 * fields side by side, save, hand a success flag to the parent and close.
 */
package kd.scm.pmm.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.GetCategorysUtil;
import kd.scm.common.util.MalFeeHandleHelper;

/**
 * Tree clicks go to an anonymous listener added in registerListener; the search box's enter event
 * goes to this class.
 */
public class PmmSurchargeAllotPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {

	private static final String KEY_TREEVIEW = "treeviewap";//树控件
	/**
	 * Page-cache key, written on each tree click and read by refreshEntry; until the first click
	 * it is absent, so no category filter is applied.
	 */
	private static final String FOCUS_NODE_ID="focusNodeId";//记录选中的当前节点
	private static final String ALLOT = "allot";
	private static final String UNALLOT = "unallot";
	/**
	 * Custom-parameter key for the surcharge entry id; operateCheck parses it as a long.
	 */
	private static final String SURID = "surid";
	/**
	 * Custom-parameter key whose value is compared with ALLOT and UNALLOT.
	 */
	private static final String OPERATE="operate";
	
	
	/**
	 * Existing nodes are deleted before the new root is added, so building again does not leave a
	 * second tree.
	 */
	public void afterCreateNewData(EventObject e) {
	    TreeNode treenode= getCloudData();
	    TreeView treeView=(TreeView)getControl(KEY_TREEVIEW);
		treeView.deleteAllNodes();
	    treeView.addNode(treenode);
	    treeView.setRootVisible(true);
	    treeView.expand(treenode.getId());
	    refreshEntry();
	}
	    
	/**
	 * Builds a flat list with a virtual root plus one node per goods class, links it with
	 * buildTree, and returns the root with its children attached.
	 */
	public TreeNode getCloudData(){
        List<TreeNode> cloudNode = new ArrayList<TreeNode>();
	    // 根节点
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "PmmSurchargeAllotPlugin_0", "scm-ent-formplugin", new Object[0]));
        rootNode.setText(ResManager.loadKDString("商品分类", "PmmSurchargeAllotPlugin_1", "scm-ent-formplugin", new Object[0]));
        cloudNode.add(rootNode);
        String rootid = rootNode.getId();
        // Only goods classes of this one fixed standard id appear in the tree.
        QFilter filter = new QFilter("standard","=",Long.parseLong("944841720602823680"));
        DynamicObjectCollection loads = QueryServiceHelper.query("mdr_goodsclass", "id,number,name,parent.id", new QFilter[]{filter});
        for (DynamicObject group : loads) {
            TreeNode node = new TreeNode();
            String nodeID = group.getString("id");
            String parentid = group.getString("parent.id");
            node.setText(group.getString("name"));
            // rootid was read from rootNode, so the first test always holds; only classes whose
            // parent.id is "0" hang directly under the virtual root.
            if (rootNode.getId().equals(rootid) && parentid.equals("0")) {
                // 第一级group设定父节点为虚拟节点
                node.setParentid(rootid);
            } else {
                // 第二级以下的group
                node.setParentid(parentid);
            }
            node.setId(nodeID);
            cloudNode.add(node);
        }
        Map<String, TreeNode> nodes = buildTree(cloudNode);
        // The root fetched from the map is the same node, now with its children; its parent id is
        // cleared so it shows as the top.
        if(null != nodes.get(rootNode.getId())) {
            rootNode = nodes.get(rootNode.getId());
            rootNode.setParentid("");
        }
        return nodes.get(rootid);
    }
	
	
	/**
	 * Indexes nodes by id, then attaches each node to the node named by its parent id; a node
	 * whose parent is not in the list stays unattached and cannot be reached from the root, and a
	 * duplicate id keeps only the last node. Example: class A with parent "0" is set under the
	 * root, and class B with parent A's id goes under A.
	 */
	private Map<String, TreeNode> buildTree(List<TreeNode> nodes) {
        Map<String, TreeNode> allNodes = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            allNodes.put(node.getId(), node);
        }

        for (TreeNode node : allNodes.values()) {
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return allNodes;
    }
	
	/**
	 * Filter order: suppliers, then the focused node's leaf categories if a node was clicked,
	 * then, when un-allotting, only products whose surcharge ids match the chosen surcharge.
	 */
	public void refreshEntry() {
		FormShowParameter param = getView().getFormShowParameter();
		QFilter filters = new QFilter("supplier","in",param.getCustomParam("supplier"));
		if(null != getPageCache().get(FOCUS_NODE_ID)) { //选中树的某个节点
			
			ArrayList<String> nodeid = new ArrayList<>(1);
			nodeid.add(getPageCache().get(FOCUS_NODE_ID));
			// Expands the focused node to its leaf category ids for the self platform, using level
			// argument 3.
			ArrayList<String> nodelist = GetCategorysUtil.getAllLeafNodeByLevel(nodeid, EcPlatformEnum.ECPLATFORM_SELF.getVal(), 3);
			List<Long> categoryList = new ArrayList<>(nodelist.size());
			for(String node : nodelist) {
				// Each leaf id must be numeric, or parsing throws.
				categoryList.add(Long.valueOf(Long.parseLong(node)));
			}
			filters.and(new QFilter("category","in",categoryList));
		}
		String operate = (String) param.getCustomParam(OPERATE);
		String surid = (String) param.getCustomParam(SURID);
		// 操作为“取消分配”时，进行模糊查询
    	if(UNALLOT.equals(operate)) {
    		filters.and(new QFilter("surchargeid","match",surid));
    	}
    	setProd(filters);
    }
	
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		String searchText = searchEnterEvent.getText();
		List<String> searchField = searchEnterEvent.getFieldNames();
		Search search = (Search)getControl("searchap");
		if("searchap".equals(search.getKey())) {//回车搜索
			FormShowParameter param = getView().getFormShowParameter();
			QFilter filters = new QFilter("supplier","in",param.getCustomParam("supplier")); 
			String operate = (String) param.getCustomParam(OPERATE);
			String surid = (String) param.getCustomParam(SURID);
			// 操作为“取消分配”时，进行模糊查询
        	if(UNALLOT.equals(operate)) {
        		filters.and(new QFilter("surchargeid","match",surid));
        	}
        	//多个字段的模糊查询
			QFilter searchFieldFilter = null;
			// ORs a case-insensitive contains test over every searched field; for text "ab" on
			// number and name it gives upper(number) like '%AB%' or upper(name) like '%AB%'.
			for(String field : searchField) {
				if(searchFieldFilter == null) {
					searchFieldFilter = new QFilter("upper("+field+")", "like", "%"+searchText.toUpperCase()+"%");
				}else {
					searchFieldFilter.or(new QFilter("upper("+field+")", "like", "%"+searchText.toUpperCase()+"%"));
				}
			}
			filters.and(searchFieldFilter);
			setProd(filters);
		}
	}
	
	/**
	 * Clears the entry grid first, then adds one row per product found, so the grid is replaced
	 * rather than appended.
	 */
	private void setProd(QFilter filters) {
		DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodmanage", "id,number,thumbnail", new QFilter[]{filters});
	    TableValueSetter vs = new TableValueSetter();
	    for (int i = 0; i < query.size(); i++) {
	        // The product id goes into the "number" field, which operateCheck later reads back as
	        // a reference whose primary key is the product id.
	        vs.set("number", query.get(i).get("id"), i);
	        vs.set("thumbnail", query.get(i).get("thumbnail"), i);
	    }
	    AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
	    model.deleteEntryData("entryentity");
	    model.batchCreateNewEntryRow("entryentity", vs);
	}
	
	@Override
	public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView)this.getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The node id is cached before refreshEntry runs, because refreshEntry reads it
                // from the cache.
                getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                refreshEntry();
            }
        });
        Search search=(Search)this.getControl("searchap");
        search.addEnterListener(this);
    }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Does nothing when the operation failed or gave no result.
        if(null==args.getOperationResult()||!args.getOperationResult().isSuccess()) {
           return;
        }
        if (args.getOperateKey().equals("confirm")) {
        	FormShowParameter param = getView().getFormShowParameter();
        	// Any operate value other than ALLOT, null included, leads to unallot.
        	if(ALLOT.equals(param.getCustomParam(OPERATE))) {
        		allot(param);
        	} else {
        		unallot(param);
        	}
        }
    }
    
    /**
     * Appends the surcharge to each selected product's id, name and amount lists. Example: a
     * product holding "11", "X", "￥5.00", given surcharge "22" named "Y" costing 3.456, becomes
     * "11,22", "X,Y", "￥5.00,￥3.46"; a product with no surcharge simply gets "22", "Y", "￥3.46".
     */
    private void allot(FormShowParameter param) {
    	String id = (String) param.getCustomParam(SURID);//附加费条目id
    	Map<String,String> surMap = new HashMap();//(附加费条目id,附加费名称)
    	Map<String,BigDecimal> surAmountMap = new HashMap();//(附加费条目id,附加费金额)
    	List<DynamicObject> prodList = new ArrayList<>();
    	if(!operateCheck(surMap,surAmountMap,prodList,param)) {
    		return;
    	}
    	DynamicObject[] prods = prodList.toArray(new DynamicObject[prodList.size()]);
    	for(DynamicObject prod : prods) {
    		String surchargeid = prod.getString("surchargeid");
    		//分配附加费时，多次分配几对多的处理
    		if(StringUtils.isEmpty(surchargeid)) {
    			prod.set("surchargeid", id);
    			prod.set("surchargename", surMap.get(id));
    			// The cost is rounded half-up to two places, so 3.456 becomes 3.46. The maps are
    			// keyed by the id string from the query, which must equal the parameter string.
    			String amo = String.valueOf(surAmountMap.get(id).setScale(2,BigDecimal.ROUND_HALF_UP));
    			prod.set("surchargeamount", "￥" + amo);
    		} else {
    			// On a duplicate this returns before saveProd, so no product is saved and the form
    			// stays open.
    			if(!checkSameSurcharge(prod,id)) {
    				return;
    			}
    			StringBuilder idsb = new StringBuilder();//附加费id
        		StringBuilder namesb = new StringBuilder();//附加费名称
        		StringBuilder amountsb = new StringBuilder();//附加费金额
        		idsb.append(prod.getString("surchargeid")).append(',').append(id);
        		namesb.append(prod.getString("surchargename")).append(',').append(surMap.get(id));
        		String amo = String.valueOf(surAmountMap.get(id).setScale(2,BigDecimal.ROUND_HALF_UP));
        		amountsb.append(prod.getString("surchargeamount")).append(',').append('￥').append(amo);
        		prod.set("surchargeid", idsb.toString());
    			prod.set("surchargename", namesb.toString());
    			prod.set("surchargeamount", amountsb.toString());
    		}
    	}
    	
    	saveProd(prods);
    }
    
    /**
     * Removes the surcharge from the same position in all three lists, keeping them aligned; with
     * ids "11,22,33" and "22", index 1 is dropped from ids, names and amounts alike.
     */
    public void unallot(FormShowParameter param) {
    	String id = (String) param.getCustomParam(SURID);//附加费条目的id
    	Map<String,String> surMap = new HashMap();//(附加费条目id,附加费总表名称)
    	Map<String,BigDecimal> surAmountMap = new HashMap();//(附加费条目id,附加费金额)
    	List<DynamicObject> prodList = new ArrayList<>();
    	if(!operateCheck(surMap,surAmountMap,prodList,param)) { //校验
    		return;
    	}
    	DynamicObject[] prods = prodList.toArray(new DynamicObject[prodList.size()]);
    	for(DynamicObject prod : prods) {
    		String surchargeid = prod.getString("surchargeid");
    		String surchargename = prod.getString("surchargename");
    		String surchargeamount = prod.getString("surchargeamount");
    		String[] surchargeids = surchargeid.split(",");
    		int index = getSurchargeIndex(surchargeids,id);
    		//商品不存在选中的附加费
    		if(index == surchargeids.length + 1) {
    			getView().showTipNotification(ResManager.loadKDString("商品不存在选中的附加费", "PmmSurchargeAllotPlugin_2", "scm-ent-formplugin", new Object[0]));
    			return;
    		}
    		surchargeid = removeIndex(index,surchargeids);
			surchargename = removeIndex(index,surchargename.split(","));
			surchargeamount = removeIndex(index,surchargeamount.split(","));
			prod.set("surchargeid", surchargeid);
			prod.set("surchargename", surchargename);
			prod.set("surchargeamount", surchargeamount);
    	}
    	saveProd(prods);
    }
    
    /**
     * Saves every product as the entity type of the first one; operateCheck has already ensured
     * there is at least one. After the save, the map success=true is sent to the parent and the
     * form closes.
     */
    private void saveProd(DynamicObject[] prods) {
    	SaveServiceHelper.save(prods[0].getDataEntityType(), prods);
		//把成功标识传回父界面，然后关闭界面
		Map<String,String> isSuccess = new HashMap<>();
		isSuccess.put("success", "true");
		getView().returnDataToParent(isSuccess);
		getView().close();
    }
    
    /**
     * Returns false, after a tip naming the product, when the product already holds the surcharge
     * id.
     */
    private boolean checkSameSurcharge(DynamicObject prod,String id) {
    	// The id must equal one entry of the stored comma-separated id list.
    	if(Arrays.asList(prod.getString("surchargeid").split(",")).contains(id)) {
    		getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("商品{0}已分配该附加费不能重复分配", "PmmSurchargeAllotPlugin_3", "scm-ent-formplugin", new Object[0]), prod.getString("name")));
    		return false;
    	}
    	return true;
    }
    
    /**
     * Joins all elements except the one at index, then drops the trailing comma. Example: index 1
     * of ["A","B","C"] gives "A,C"; removing the only element gives ""; an index out of range
     * keeps every element.
     */
    private String removeIndex(int index,String[] surchargeids) {
    	StringBuilder strBuffer = new StringBuilder();
    	for(int i = 0; i < surchargeids.length; i++) {
    		if(i != index) {
    			strBuffer.append(surchargeids[i]).append(',');
    		}
    	}
    	if(strBuffer.length() > 0) {
    		return strBuffer.toString().substring(0, strBuffer.toString().length() - 1);
    	} else {
    		return strBuffer.toString();
    	}
    }
    
    
    /**
     * 从后往前查询附加费，找不到时返回数组长度加一
     */
    public  int getSurchargeIndex(String[] surchargeids,String id) {
    	int index = surchargeids.length + 1;
    	for(int i=surchargeids.length - 1; i >= 0; i--) {
    		// Exact string match with no trimming, and the last matching position wins.
    		if(surchargeids[i].equals(id)) {
    			return i;
    		}
    	}
    	return index;
    }
    
    /**
     * 校验：读取附加费信息并加载选中的商品
     */
    public boolean operateCheck(Map<String,String> surMap,Map<String,BigDecimal> surAmountMap,List<DynamicObject> prods,FormShowParameter param) {
    	String id =  (String) param.getCustomParam(SURID);//附加费条目的id
    	QFilter idfilter = new QFilter("id","in",Long.parseLong(id));
        DynamicObject surcharge = QueryServiceHelper.queryOne("pmm_surcharge", "id,name,number,project.name,cost", new QFilter[]{idfilter});
        // Both maps are keyed by the surcharge id; the name stored is the project name and the
        // amount is the cost.
        surMap.put(surcharge.getString("id"), surcharge.getString("project.name"));
        surAmountMap.put(surcharge.getString("id"), surcharge.getBigDecimal("cost"));
        
    	EntryGrid grid = ((EntryGrid)this.getView().getControl("entryentity"));  
        int[] selectrows = grid.getEntryState().getSelectedRows();
        if(selectrows.length==0) {
        	getView().showTipNotification(ResManager.loadKDString("至少选择一个商品", "PmmSurchargeAllotPlugin_4", "scm-ent-formplugin", new Object[0]));
        	return false;
        }

        List<Long> prodidList=new ArrayList(selectrows.length);
        for(int i=0;i<selectrows.length;i++)  {
            DynamicObject prod = this.getModel().getEntryRowEntity("entryentity", selectrows[i]);
            String prodId = prod.getDynamicObject("number").getPkValue().toString();
            // The cache for each product is cleared before the products are loaded and changed.
            MalFeeHandleHelper.clearRedisCacheByGoodsKey(prodId);
            prodidList.add(Long.valueOf(Long.parseLong(prodId)));
        }
        QFilter prodfilter = new QFilter("id","in",prodidList);
        DynamicObject[] prodArray = BusinessDataServiceHelper.load("pmm_prodmanage",
            "id,number,name,surchargename,surchargeid,surchargeamount", new QFilter[]{prodfilter});
        // Returns false, with a tip, when none of the selected ids matches a stored product.
        if(prodArray.length==0) {
        	getView().showTipNotification(ResManager.loadKDString("没有找到商品，请联系管理员", "PmmSurchargeAllotPlugin_5", "scm-ent-formplugin", new Object[0]));
        	return false;
        }
        prods.addAll(Arrays.asList(prodArray));
       
        return true;
    }
    

}
