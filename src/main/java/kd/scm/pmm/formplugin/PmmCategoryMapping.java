/*
 * Maps level-3 records of pbd_jdclass with source "2" to the product class held in field
 * prodclass. On new data, prodclass is taken from the selectclass parameter, a tree of the
 * non-level-3 records is built, and the entry grid is filled with level-3 records, pre-selecting
 * those named in selectcate. A tree click stores the node id in the page cache under focusNodeId,
 * and refreshEntry then reloads the grid with the leaves under that node. The confirm operation
 * checks that a class is chosen and rows are ticked, then writes the class into mappingid of each
 * ticked record and saves them.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.GetCategorysUtil;

//京东分类映射
public class PmmCategoryMapping extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String KEY_CONFIRM = "confirm";
    private static final String PRODCLASS = "prodclass";
    private static final String MAPPINGCLASS = "mappingid";
    /**
     * Source value used both for the tree query and for the level-3 records listed in the grid.
     */
    protected static final String SOURCE_JD = "2";
    /**
     * Page cache key shared by the tree click listener, which writes it, and refreshEntry, which
     * reads it; the listener uses the same literal text.
     */
    public static final String FOCUS_NODE_ID = "focusNodeId";
    private static final String SELECTCLASS = "selectclass";
    /**
     * Custom parameter holding category id strings whose grid rows start out selected.
     */
    private static final String SELECTCATE = "selectcate";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This runs before initTree and refreshEntry, so prodclass is already set when the grid is
        // first shown; when the parameter is absent, the field keeps its default.
        String selectdClass = (String) this.getView().getFormShowParameter().getCustomParam(SELECTCLASS);
        if (null !=selectdClass){
            IDataModel model = this.getModel();
            model.setValue(PRODCLASS, selectdClass);
        }
        initTree();
        refreshEntry();
    }

    private void initTree() {
        TreeNode treenode = getCloudData(SOURCE_JD);

        TreeView tree = this.getControl(KEY_TREEVIEW);
        tree.deleteAllNodes();
        tree.addNode(treenode);
        tree.setRootVisible(true);
        // 默认展开树第一层
        tree.expand(treenode.getId());
    }

    //获取京东分类树
    public TreeNode getCloudData(String source) {

        List<TreeNode> cloudNode = new ArrayList<>();

        // The root id "0" equals the parent.id of top-level records, so they attach to this node
        // in buildTree.
        TreeNode RootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "PmmCategoryMapping_0", "scm-pmm-formplugin", new Object[0]));

        String rootid = RootNode.getId();

        QFilter sourceF = new QFilter("source","=",null);
        if (source!=null){
            sourceF = new QFilter("source", "=", source);
        }
        // Level-3 records are left out of the tree; they are the rows listed in the entry grid
        // instead.
        sourceF.and("level","!=",3);
        final QFilter[] filters = { sourceF };
        final ORM orm = ORM.create();
        final String orderby = "number";
        cloudNode.add(RootNode);
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = orm.queryDataSet("pbd_jdclass", "pbd_jdclass", assembleSelectFilds(), filters, orderby)) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row r = rows.next();

                TreeNode node = new TreeNode();
                String nodeID = r.getString("id");
                String parentid = r.getString("parent.id");
                node.setText(r.getString("name"));
                // The first test always holds, because rootid was read from RootNode just above.
                // In effect, rows whose parent is "0" are hung under the root.
                if (RootNode.getId().equals(rootid) && parentid.equals("0")){
                    node.setParentid(rootid);
                } else {
                    node.setParentid(parentid);
                }
                node.setId(nodeID);
                cloudNode.add(node);
            }
        }

        // The root was added to the list first, so its id is a key in the map unless a record also
        // has id "0", in which case the later record replaces it.
        Map<String, TreeNode> nodes = buildTree(cloudNode);

        if (null != nodes.get(RootNode.getId())) {
            RootNode = nodes.get(RootNode.getId());
            RootNode.setParentid("");
        }

        // Only nodes reachable from the root through parent links appear in the returned tree.
        return nodes.get(RootNode.getId());
    }

    private Map<String, TreeNode> buildTree(List<TreeNode> nodes) {
        // 将nodes列表转换为map，以提高查找速度
        Map<String, TreeNode> allNodes = new HashMap<>((int) (nodes.size() / 0.75));
        for (TreeNode node : nodes) {
            allNodes.put(node.getId(), node);
        }

        // 构建树形结构
        for (TreeNode node : allNodes.values()) {
            // A node whose parent id is not a key stays unattached and is dropped from the tree. A
            // record with a duplicate id keeps only the last one in the map.
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return allNodes;
    }


    //京东分类 --刷新分录
    public void refreshEntry(){

        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        QFilter filter = null;
        // With no tree click yet, the grid shows every level-3 record of the source.
        if (null != this.getPageCache().get(FOCUS_NODE_ID)) {
            ArrayList<String> nodeid = new ArrayList<>();
            nodeid.add(this.getPageCache().get(FOCUS_NODE_ID));
            // Collects the level-3 ids under the clicked node through GetCategorysUtil; they are
            // converted to Long so the in filter compares them with the numeric id.
            final ArrayList<String> nodelist = GetCategorysUtil.getAllLeafNodeByLevel(nodeid, SOURCE_JD, 3);
            final List<Long> nodeLongList = new ArrayList<>(nodelist.size());
            nodelist.forEach(id -> nodeLongList.add(Long.valueOf(id)));
            filter = new QFilter("id","in",nodeLongList);
        } else {
            filter = new QFilter("source","=",SOURCE_JD);
            filter.and("level","=",3);
        }

        final DynamicObject[] categories = BusinessDataServiceHelper.load("pbd_jdclass", assembleSelectFilds(),new QFilter[] { filter });
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        final ArrayList<Integer> selectrows = new ArrayList<>();
        // Row index i of the setter becomes entry row i, so the indexes gathered in selectrows
        // match the rows created below.
        final TableValueSetter vs = new TableValueSetter(new String[0]);
        ArrayList<String> selectCates = (ArrayList<String>) this.getView().getFormShowParameter().getCustomParam(SELECTCATE);
        for (int i = 0; i < categories.length; ++i) {
            final DynamicObject category = categories[i];
            // The record's primary key goes into the entry field number, which confirm later reads
            // back as an object with a primary key.
            vs.set("number", category.getPkValue().toString(), i);
            // Example: loaded keys 101, 150, 205 and selectCates ["101","205"] give selectrows [0,
            // 2].
            if (null != selectCates && selectCates.contains(category.getPkValue().toString())){
                selectrows.add(i);
            }
        }

        final int[] selects = new int[selectrows.size()];
        for (int i = 0;i < selectrows.size();i++){
            selects[i] = selectrows.get(i);
        }

        // With an empty selectCates list, or none, the array is empty and no row is selected.
        grid.selectRows(selects,0);

        // Existing rows are cleared first, so repeated node clicks replace the grid contents
        // instead of appending to them.
        model.deleteEntryData(ENTRY_ENTITY);
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(final TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Node ids are stored as strings, because the page cache holds text.
                PmmCategoryMapping.this.getPageCache().put("focusNodeId", evt.getNodeId().toString());
                PmmCategoryMapping.this.refreshEntry();
            }
        });
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the confirm key triggers work here. The operation is not cancelled, so it goes on
        // after confirm returns.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        switch (operateKey) {
            case KEY_CONFIRM:
                confirm();
                break;
            default:
                break;
        }
    }

    //分类对应
    private void confirm(){
        // The check runs first, so the code below can rely on a non-null prodclass and at least
        // one selected row.
        if (!confirmcheck()){
            return;
        }

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject prodclass = (DynamicObject) model.getValue(PRODCLASS);
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        // The selected indexes refer to the current entry rows, which refreshEntry rebuilds on
        // each tree click.
        int[] selectrows = grid.getEntryState().getSelectedRows();
        List<Long> classId = new ArrayList<>(selectrows.length);
        for (int i = 0; i < selectrows.length; i++) {
            final DynamicObject cate = model.getEntryRowEntity(ENTRY_ENTITY, selectrows[i]);
            // The cast assumes the referenced record's primary key is a Long.
            classId.add((Long)cate.getDynamicObject("number").getPkValue());
        }

        Map<String,Object> idmap = new HashMap<>();
        idmap.put("in",classId);
        Map<String,Map<String,Object>> params = new HashMap<>();
        params.put("id",idmap);
        // The nested map expresses the condition id in classId. Records are reloaded with the
        // shared field list so that mappingid is present to set.
        DynamicObject[] entries = ORMUtil.load("pbd_jdclass", assembleSelectFilds(),params);

        for (int i = 0; i < entries.length; ++i) {
            final DynamicObject category = entries[i];
            category.set(MAPPINGCLASS,prodclass);
        }
        // The entity type is taken from the first loaded record, and all records are saved in one
        // call.
        SaveServiceHelper.save(entries[0].getDataEntityType(), entries);
        view.updateView();
        this.getView().showTipNotification(ResManager.loadKDString("分类对应成功", "PmmCategoryMapping_1", "scm-pmm-formplugin", new Object[0]));
    }

    /**
     * Shows a message and returns false if prodclass is empty or no grid row is ticked; otherwise
     * returns true.
     */
    private boolean confirmcheck(){
        IDataModel model = this.getModel();
        DynamicObject prodclass = (DynamicObject) model.getValue(PRODCLASS);
        if (null == prodclass){
            this.getView().showMessage(ResManager.loadKDString("自建分类不能为空", "PmmCategoryMapping_2", "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectrows = grid.getEntryState().getSelectedRows();
        if (selectrows.length == 0){
            this.getView().showMessage(ResManager.loadKDString("至少勾选一个分类", "PmmCategoryMapping_3", "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private String assembleSelectFilds() {
        // The same field list feeds the tree query, the grid load and the reload in confirm;
        // confirm writes mappingid, so it must stay in this list.
        String selectFields = "id,number,name,parent.id,parent.number,parent.name,level,source,enable,mappingid";
        return selectFields;
    }
}
