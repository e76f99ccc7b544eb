/*
 * Lets the user browse goods classes in a tree and list the goods of the chosen class in an entry
 * grid, then on confirm saves copies of the selected goods under one fixed goods class. When new
 * data is created, initTree fills the tree from pbd_goodsclass and refreshEntry loads the grid.
 * Each tree click stores the clicked node id in the page cache under FOCUS_NODE_ID and reloads the
 * grid, so refreshEntry reads its filter only from that cache. Grid rows carry the good's id in
 * goodid, which beforeDoOperation reads back for the selected rows when confirm runs.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;

/**
 * 商品映射单
 */
public class GoodsMappingPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Control key of the class tree, used both to register the click listener and to rebuild the
     * nodes in initTree.
     */
    private static final String KEY_TREEVIEW = "treeviewap";

    /**
     * Key of the entry grid; refreshEntry and allDynamicData fill it, and the confirm step reads
     * its selected rows.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Page-cache key holding the id of the last clicked tree node as a string; it is absent until
     * the first click and is "0" for the root "All" node.
     */
    public static final String FOCUS_NODE_ID = "FOCUS_NODE_ID";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView treeView = this.getControl(KEY_TREEVIEW);
        // An anonymous listener handles the clicks even though the class itself implements
        // TreeNodeClickListener; the node id goes into the page cache first because refreshEntry
        // takes its filter only from there.
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                refreshEntry();
            }
        });
    }

    /**
     * Rebuilds the grid in three queries: the focused class's longnumber, then the ids of every
     * class whose longnumber starts with it, then the goods whose category is one of those ids.
     * For example, a focused class with longnumber A.B gives the pattern A.B%, which matches A.B
     * itself and A.B.C.
     */
    public void refreshEntry() {

        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);

        Map<String, Map<String, Object>> nodesFilterMap = new HashMap<>();
        Map<String, Object> nodesnumberMap = new HashMap<>(1);
        // With no click yet, or with the root node selected, it falls back to classes whose
        // longnumber starts with JD.
        if (null != nodeId && !nodeId.equals("0")) {
            Map<String, Map<String, Object>> nodeFilterMap = new HashMap<>();
            Map<String, Object> nodeidMap = new HashMap<>(1);
            nodeidMap.put("=", Long.valueOf(nodeId));
            nodeFilterMap.put("id", nodeidMap);
            // Looks up the clicked class by id; get(0) expects that class to still exist, so an
            // empty result would throw.
            DynamicObjectCollection nodeObj = ORMUtil.queryDynamicObjectCollection("pbd_goodsclass", "longnumber", nodeFilterMap);
            nodesnumberMap.put("like", nodeObj.get(0).getString("longnumber") + "%");
        } else {
            nodesnumberMap.put("like", "JD%");
        }
        nodesFilterMap.put("longnumber", nodesnumberMap);
        DynamicObjectCollection dynamicObjectcol = ORMUtil.queryDynamicObjectCollection("pbd_goodsclass", "id", nodesFilterMap);
        List<Long> nodes = new ArrayList<Long>(dynamicObjectcol.size());
        for (int i = 0; i < dynamicObjectcol.size(); i++) {
            nodes.add(dynamicObjectcol.get(i).getLong("id"));
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String entityKey = "pmm_prodmanage";
        // The field list is empty because each set call names its own column, and the third
        // argument is the row index, so grid row i mirrors query row i.
        TableValueSetter vs = new TableValueSetter(new String[]{});

        String selectFields = "id,number,name,model,category,supplier,mallstatus";
        Map<String, Map<String, Object>> queryFilterMap = new HashMap<>();
        Map<String, Object> category = new HashMap<>(1);
        category.put("in", nodes);
        queryFilterMap.put("category", category);
        DynamicObjectCollection dynamicObjects = ORMUtil.queryDynamicObjectCollection(
                entityKey,
                selectFields,
                queryFilterMap);

        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dyo = dynamicObjects.get(i);
            vs.set("number", dyo.get("number"), i);
            vs.set("name", dyo.get("name"), i);
            vs.set("model", dyo.get("model"), i);
            vs.set("category", dyo.get("category"), i);
            // Every row gets the same localized on-shelf label; the queried mallstatus value is
            // not copied.
            vs.set("mallstatus", ResManager.loadKDString("已上架", "GoodsMappingPlugin_0", "scm-pmm-formplugin", new Object[0]), i);
            // goodid keeps the good's primary key so the confirm step can load the full record
            // later.
            vs.set("goodid", dyo.get("id"), i);
        }
        // Existing rows are cleared before the batch insert, so repeated clicks replace the grid
        // rather than stacking results.
        model.deleteEntryData(ENTRY_ENTITY);
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
    }

    /**
     * Builds the tree from an artificial root with id "0" plus one node per goods class whose
     * number isn't sharing, ordered by longnumber. A class whose parent value reads "0" hangs
     * under the root. A class whose parent id matches no loaded node stays out of the displayed
     * tree, since only the root is added to the control.
     */
    private void initTree() {
        ORM orm = ORM.create();
        String fields = "id, number, name, longnumber, parent";
        String orderby = "longnumber asc";
        QFilter[] filter = {new QFilter("number", "!=", "sharing")};
        List<TreeNode> allNodes = new ArrayList<>();
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "GoodsMappingPlugin_1", "scm-pmm-formplugin", new Object[0]));
        allNodes.add(rootNode);

        // try-with-resources closes the DataSet even if building a node fails.
        try (DataSet ds = orm.queryDataSet("pbd_goodsclass", "pbd_goodsclass", fields, filter, orderby)) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                TreeNode node = new TreeNode();

                String nodeId = row.getString("id");
                String parentId = row.getString("parent");

                node.setId(nodeId);
                node.setParentid(parentId);
                node.setText(row.getString("name"));
                allNodes.add(node);
            }
        }

        // Linking happens on the node objects themselves, so adding the root afterwards carries
        // the whole linked subtree.
        buildTree(allNodes);
        TreeView tree = this.getControl(KEY_TREEVIEW);
        // Clearing first keeps repeated calls from duplicating nodes.
        tree.deleteAllNodes();
        tree.addNode(rootNode);
        tree.setRootVisible(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //加载树
        this.initTree();
        // Runs after initTree; on a fresh page no node id is cached yet, so the grid starts with
        // the JD-prefixed classes.
        this.refreshEntry();
    }

    /**
     * Fills the grid with every pmm_prodmanage record, unfiltered, using the same column mapping
     * as refreshEntry. Unlike refreshEntry, it doesn't delete existing rows, so the new rows are
     * appended.
     */
    public void allDynamicData() {

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        String entityKey = "pmm_prodmanage";

        TableValueSetter vs = new TableValueSetter(new String[]{});

        String selectFields = "id,number,name,model,category,supplier,mallstatus";

        DynamicObjectCollection dynamicObjects = ORMUtil.queryDynamicObjectCollection(
                entityKey,
                selectFields,
                null);

        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dyo = dynamicObjects.get(i);
            vs.set("number", dyo.get("number"), i);
            vs.set("name", dyo.get("name"), i);
            vs.set("model", dyo.get("model"), i);
            vs.set("category", dyo.get("category"), i);
            vs.set("mallstatus", ResManager.loadKDString("已上架", "GoodsMappingPlugin_0", "scm-pmm-formplugin", new Object[0]), i);
            vs.set("goodid", dyo.get("id"), i);
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
    }

    /**
     * Indexes the nodes by id, then attaches each one to the node whose id equals its parent id. A
     * capacity of size/0.75 keeps the map under its default load factor, so 100 nodes give a
     * capacity of 133 and no resize. With duplicate ids only the last node is kept, and child
     * order follows HashMap iteration rather than list order.
     */
    private Map<String, TreeNode> buildTree(List<TreeNode> nodes) {
        Map<String, TreeNode> allNodes = new HashMap<>((int) (nodes.size() / 0.75));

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

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the confirm operation is handled; any other key falls through with no effect.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (key.isEmpty()) {
            return;
        }
        switch (key) {
            case "confirm":
                IFormView view = getView();
                IDataModel model = this.getModel();
                Map<String, Map<String, Object>> queryFilterMap = new HashMap<>();
                Map<String, Map<String, Object>> FilterClassMap = new HashMap<>();
                EntryGrid grid = view.getControl(ENTRY_ENTITY);
                int[] selectRows = grid.getSelectRows();
                List<Long> ids = new ArrayList<>(selectRows.length);

                // Maps each selected grid row back to the good's id, which refreshEntry stored in
                // goodid.
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject obj = model.getEntryRowEntity(ENTRY_ENTITY, selectRows[i]);
                    ids.add(obj.getLong("goodid"));
                }

                Map<String, Object> goodidMap = new HashMap<>(1);
                goodidMap.put("in", ids);
                queryFilterMap.put("id", goodidMap);
                // Loads the full goods records with the field list from assembleSelectFilds, so
                // the copies carry those fields.
                DynamicObject[] goods = ORMUtil.load("pmm_prodmanage", assembleSelectFilds(), queryFilterMap);

                Map<String, Object> goodclassMap = new HashMap<>(1);
                goodclassMap.put("=", 461276638617868288L);
                FilterClassMap.put("id", goodclassMap);
                String selectFields = "masterid,name,number";
                // Loads one fixed goods class by id; goodsclass[0] below expects it to exist.
                DynamicObject[] goodsclass = ORMUtil.load("pbd_goodsclass", selectFields, FilterClassMap);
                DynamicObject[] newgoods = new DynamicObject[goods.length];
                DynamicObject newgood = new DynamicObject();

                // Each selected good is cloned and its category replaced by that class; newgood is
                // reassigned on every pass, so its initial empty object is never stored.
                for (int i = 0; i < newgoods.length; i++) {
                    newgood = (DynamicObject) OrmUtils.clone(goods[i], true, true);
                    newgood.set("category", goodsclass[0]);
                    newgoods[i] = newgood;
                }
                // The save uses the type of the first copy for the whole array and is skipped when
                // nothing was loaded; the view closes either way.
                if (newgoods.length > 0) {
                    SaveServiceHelper.save((newgoods[0]).getDynamicObjectType(), newgoods);
                }
                getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * Returns the comma-joined field list for the confirm load, covering basic, tax, price,
     * packaging and picture fields; the string ends with a trailing comma.
     */
    private String assembleSelectFilds() {
        String selectFields = "";
        //基础信息
        selectFields = "id," + "number," + "name," + "unit," + "model," + "description," + "remark," + "status," + "enable," +
                "mallstatus," + "source," + "supplier," + "org," + "class," + "category," + "materielasstunit," + "bizflow," + "taxcode," + "combofield," + "taxprefpolicy," +
                "taxrate," + "curr," + "price," + "taxprice," + "minpackqty," + "minorderqty," +
                "thumbnailpicture1," + "picture2," + "picture3," + "picture4," + "picture5,";

        return selectFields;
    }

}
