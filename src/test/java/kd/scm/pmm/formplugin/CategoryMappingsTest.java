/*
 * Drives the goods mapping, e-commerce category mapping, goods-class to material-group mapping,
 * class union and goods-to-material mapping forms through the inherited console. Fixtures are JSON
 * rows loaded with data, and commands go through run; the import command is handed a temporary
 * JSON sheet written by file. Assertions read the top form's model and controls, the printed
 * lines, and the stored rows through ref, records and Store. Locks shows whether a form released
 * the lock it worked under.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Locks;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

/**
 * Goods copied into the mapping class, JD category mapping, goods-class to
 * material-group mappings, class unions and goods-to-material mappings.
 */
class CategoryMappingsTest extends ConsoleTestBase {

    /**
     * Reads a reference field of a stored record as a long id; an unset reference reads as 0,
     * which the mappingid check on category 534 relies on.
     */
    private long ref(String entity, long id, String field) {
        return Store.get(entity, id).getLong(field);
    }

    // ---------------------------------------------------------------- mapping-class goods, JD categories

    @Test
    void goodsOfTheClickedClassAreCopiedIntoTheMappingClass() {
        // Goods 701 sits in class 522, a child of 521, and goods 702 sits in 523; the class
        // numbered MAP is the target that copies are moved into.
        data("""
                {"pbd_goodsclass":[{"id":461276638617868288,"number":"MAP","longnumber":"MAP","parent":0},
                   {"id":521,"number":"JD01","longnumber":"JD01","parent":0},{"id":522,"number":"JD01.01","longnumber":"JD01.01","parent":521},
                   {"id":523,"number":"JD02","longnumber":"JD02","parent":0}],
                 "pmm_prodmanage":[{"id":701,"number":"G1","name":"Pen","category":522,"price":10},{"id":702,"number":"G2","category":523}]}""");
        run("open pmm_goodsmapping");
        assertEquals(2, console.top().getModel().getEntryEntity("entryentity").size());
        // Clicking 521 keeps goods of its child class 522 and drops 702, whose class 523 lies
        // outside that subtree.
        run("node 521");
        assertEquals(1, console.top().getModel().getEntryEntity("entryentity").size());
        // Confirming the selected row adds a copy of G1 as a third goods record in the MAP class,
        // closes the form, and leaves the original 701 in class 522.
        run("rowclick entryentity#0\nop confirm");
        assertTrue(shown("[close] pmm_goodsmapping"));
        DynamicObject copy = records("pmm_prodmanage").get(2);
        assertEquals("G1", copy.getString("number"));
        assertEquals(461276638617868288L, host.Values.toLong(copy.values().get("category")));
        assertEquals(522L, host.Values.toLong(Store.get("pmm_prodmanage", 701).values().get("category")));
    }

    /**
     * Categories 531 to 534 form one three-level tree, 537 is a level-3 category with no parent,
     * and 538 has source "3".
     */
    private static final String JD = """
            {"mdr_goodsclass":[{"id":514,"number":"01.01.01","name":"Pens"}],
             "pbd_jdclass":[{"id":531,"number":"J1","level":1,"parent":0,"source":"2"},{"id":532,"number":"J1.1","level":2,"parent":531,"source":"2"},
               {"id":533,"number":"J1.1.1","level":3,"parent":532,"source":"2"},{"id":534,"number":"J1.1.2","level":3,"parent":532,"source":"2"},
               {"id":537,"number":"J2.1.1","level":3,"parent":0,"source":"2"},{"id":538,"number":"S1","level":3,"parent":0,"source":"3"}]}""";

    @Test
    void jdCategoriesOfTheClickedNodeMapToTheSelfClass() {
        data(JD);
        // The grid holds the level-3 categories of source "2" (533, 534 and 537), and 534, passed
        // in selectcate, is preselected as row 1.
        run("open pmm_categorymapping - {\"selectcate\":[\"534\"]}");
        assertEquals(3, console.top().getModel().getEntryEntity("entryentity").size());
        assertArrayEquals(new int[]{1}, ((EntryGrid) console.top().getControl("entryentity")).getSelectRows());
        // Clicking 532 narrows the grid to its children 533 and 534.
        run("node 532");
        assertEquals(2, console.top().getModel().getEntryEntity("entryentity").size());
        // Only the clicked row 533 is mapped to goods class 514; 534, which was selected before
        // the node click, keeps mappingid 0.
        run("set prodclass 514\nrowclick entryentity#0\nop confirm");
        assertTrue(shown("[tip] 分类对应成功"));
        assertEquals(514L, ref("pbd_jdclass", 533, "mappingid"));
        assertEquals(0L, ref("pbd_jdclass", 534, "mappingid"));
    }

    @Test
    void mappingNeedsASelfClassAndASelectedRow() {
        data(JD);
        // The first confirm is refused for the missing goods class and the second for having no
        // ticked row.
        run("open pmm_categorymapping\nop confirm\nset prodclass 514\nop confirm");
        assertTrue(shown("[message] 自建分类不能为空"));
        assertTrue(shown("[message] 至少勾选一个分类"));
    }

    // ---------------------------------------------------------------- class to material-group mappings

    @Test
    void materialGroupsOfTheMaterialStandardAndImportWithinTheRowsStandard() {
        // Goods classes 541 and 542 share the number 01.01.01 and differ only by standard, while
        // the material groups have standards 1 and 9.
        data("""
                {"bd_goodsclassstandard":[{"id":961,"number":"S1"},{"id":962,"number":"S2"}],
                 "mdr_goodsclass":[{"id":541,"number":"01.01.01","standard":961},{"id":542,"number":"01.01.01","standard":962}],
                 "bd_materialgroup":[{"id":551,"number":"MG1","standard":1},{"id":552,"number":"MG9","standard":9}]}""");
        // The material-group picker lists only groups of standard 1, so 551 shows and 552 does
        // not.
        run("open pmm_categorymatmapping\nf7 materialgroup");
        assertTrue(shown("[row] 551 | MG1"));
        assertFalse(shown("[row] 552 | MG9"));
        // The row names standard S2, so its goods class number resolves to 542, which has standard
        // 962, and not to 541.
        console.run("import pmm_categorymatmapping " + file("""
                [{"standard":{"number":"S2"},"goodscategory":{"number":"01.01.01"},"materialgroup":{"number":"MG1"}}]"""));
        assertEquals(542L, records("pmm_categorymatmapping").get(0).getLong("goodscategory"));
    }

    /**
     * Class 562 is the level-2 parent of the level-3 classes 563, 564 and 566; 565 and 566 are
     * disabled, and 563 is already mapped to material group 551.
     */
    private static final String CLASSES = """
            {"perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_categorymatmapping","permitem":"3E=1U09VENCW"}],
             "mdr_goodsclass":[{"id":561,"number":"A","longnumber":"A","level":1,"parent":0,"standard":944841720602823680,"enable":"1"},
               {"id":562,"number":"A.01","longnumber":"A.01","level":2,"parent":561,"standard":944841720602823680,"enable":"1"},
               {"id":563,"number":"A.01.01","longnumber":"A.01.01","level":3,"parent":562,"standard":944841720602823680,"enable":"1","isleaf":true},
               {"id":564,"number":"A.01.02","longnumber":"A.01.02","level":3,"parent":562,"standard":944841720602823680,"enable":"1","isleaf":true},
               {"id":565,"number":"B","longnumber":"B","level":1,"parent":0,"standard":944841720602823680,"enable":"0"},
               {"id":566,"number":"A.01.03","longnumber":"A.01.03","level":3,"parent":562,"standard":944841720602823680,"enable":"0"}],
             "bd_materialgroup":[{"id":551,"number":"MG1","standard":1}],
             "pmm_categorymatmapping":[{"id":1201,"number":"M1","goodscategory":563,"materialgroup":551}]}""";

    @Test
    void newIsRefusedForMappedClassesAndBatchOpensForALevelTwoClass() {
        data(CLASSES);
        run("list pmm_categorymatmapping");
        assertTrue(shown("[node] 561 |"));
        run("node 562");
        assertTrue(shown("[node] 563 |"));
        // A new mapping is refused for 563 because it already has one, and for 566 because it is
        // disabled.
        run("node 563\nop new");
        assertTrue(shown("[tip] 商品分类已关联物料分类，不可新增。"));
        run("node 566\nop new");
        assertTrue(shown("[tip] 商品分类已禁用，不能维护对应关系。"));
        // Batch maintenance on level-2 class 562 opens the batch form with 562 as its goods class.
        run("node 562\nop batchmaintain");
        assertEquals("pmm_batchcategorymapping", console.top().getFormId());
        assertEquals(562L, ((DynamicObject) value("goodscategory")).getPkValue());
        // Batch creation adds a mapping only for 564, since 563 is already mapped and 566 is
        // disabled, so two mappings exist afterwards and the new one comes second.
        run("set materialgroup 551\nop batchcreate");
        assertFalse(shown("[tip] 该商品分类下的三级分类均已维护对应关系"));
        List<DynamicObject> mappings = records("pmm_categorymatmapping");
        assertEquals(2, mappings.size());
        assertEquals(564L, mappings.get(1).getLong("goodscategory"));
        assertEquals(551L, mappings.get(1).getLong("materialgroup"));
    }

    @Test
    void batchCreateTellsTheListWhenEveryClassIsMapped() {
        data(CLASSES);
        // Once 564 is mapped as well, no level-3 class under 562 lacks a mapping, so batch
        // creation makes nothing, says so, and returns to the list showing the fixture row.
        data("""
                {"pmm_categorymatmapping":[{"id":1202,"number":"M2","goodscategory":564,"materialgroup":551}]}""");
        run("list pmm_categorymatmapping\nnode 562\nop batchmaintain\nop batchcreate");
        assertTrue(shown("[tip] 该商品分类下的三级分类均已维护对应关系，无新的对应关系生成。"));
        assertEquals("pmm_categorymatmapping", console.top().getFormId());
        assertTrue(shown("[row] 1202 | M2"));
    }

    @Test
    void batchMaintenanceNeedsAnEnabledUpperClassAndTheRight() {
        // Replacing the permission item removes the user's batch-generate right, while batch
        // maintenance can still open its form.
        data(CLASSES.replace("3E=1U09VENCW", "x"));
        // Having no node and having level-3 node 563 each produce the level tip, hence two lines;
        // disabled level-1 class 565 produces the disabled tip.
        run("list pmm_categorymatmapping\nop batchmaintain\nnode 563\nop batchmaintain\nnode 565\nop batchmaintain");
        assertEquals(2, host.Out.lines().stream().filter(l -> l.contains("[tip] 请选择一、二级商品分类后再批量维护。")).count());
        assertTrue(shown("[tip] 商品分类已禁用，请先启用后再批量维护。"));
        // The batch form opens for 562, but creation is refused for lack of the right.
        run("node 562\nop batchmaintain\nop batchcreate");
        assertTrue(shown("[error] 无“分类对应”的“批量生成”权限，请联系管理员。"));
    }

    // ---------------------------------------------------------------- class unions

    private static final String UNIONS = """
            {"bos_user":[{"id":1003,"number":"ua","name":"User A"}],
             "bd_goodsclassstandard":[{"id":944841720602823680,"number":"00000801"},{"id":963,"number":"JDS","name":"JD standard"}],
             "pmm_ecadmit":[{"id":1401,"name":"JD","platform":"2","standard":963,"enable":"1","openstatus":"2","tenantid":"tenant1"},
               {"id":1402,"name":"Suning","platform":"3","standard":964,"enable":"1","openstatus":"1","tenantid":"tenant1"}],
             "mdr_goodsclass":[{"id":570,"number":"S","longnumber":"S","level":1,"parent":0,"standard":944841720602823680,"enable":"1"},
               {"id":571,"number":"SC","longnumber":"S.01","level":2,"parent":570,"standard":944841720602823680,"enable":"1","isleaf":true},
               {"id":572,"number":"SD","longnumber":"SD","level":3,"parent":0,"standard":944841720602823680,"enable":"1","isleaf":true},
               {"id":581,"number":"E1","level":3,"parent":0,"standard":963,"enable":"1","isleaf":true},
               {"id":582,"number":"E2","level":3,"parent":0,"standard":963,"enable":"1","isleaf":true},
               {"id":583,"number":"E3","level":3,"parent":0,"standard":963,"enable":"1","isleaf":true}],
             "pmm_categoryunion":[{"id":1300,"number":"U0","selfclass":571,"ecclass":582,"platform":"2"},
               {"id":1301,"number":"U1","selfclass":571,"ecclass":581,"platform":"2"},{"id":1302,"selfclass":572,"ecclass":583}]}""";

    /**
     * Admit 1401 has platform "2" opened on standard 963, while admit 1402 has platform "3" not
     * opened; unions 1300 and 1301 map self class 571 to 582 and 581 on platform "2", and 1302
     * maps 572 to 583 with no platform.
     */
    @Test
    void unionOpenedFromTheSelfClassTakesItsEcClassesAndPlatform() {
        data(UNIONS);
        // Opened from class 571, the form collects the e-commerce classes of its unions (581 and
        // 582), takes 581 as ecclass and platform "2" from those unions rather than the "1" passed
        // in, disables selfclass and hides the single ecclass field.
        run("open pmm_categoryunion - {\"platform\":\"1\",\"classid\":\"571\"}");
        assertEquals(2, console.top().getModel().getDataEntity().getDynamicObjectCollection("mulecclass").size());
        assertEquals(581L, ((DynamicObject) value("ecclass")).getPkValue());
        assertEquals("2", value("platform"));
        assertFalse(console.top().isEnabled("selfclass"));
        assertFalse(console.top().isVisible("ecclass"));
        // Setting the multi-select to 582 makes 582 the ecclass, and the picker excludes 583
        // because union 1302 already maps it to another self class.
        run("set mulecclass 582\nf7 mulecclass");
        assertEquals(582L, ((DynamicObject) value("ecclass")).getPkValue());
        assertTrue(shown("[f7] mulecclass -> mdr_goodsclass [\"id not in [583]\"]"));
    }

    @Test
    void importRefusesARowOfAPlatformNotOpened() {
        data(UNIONS);
        // Platform "3" has an admit that is not opened, so the refusal names that admit; platform
        // "9" has no admit, so its code is shown instead; platform "2" is opened, and that row
        // imports, making four unions.
        console.run("import pmm_categoryunion " + file("""
                [{"platform":"3","selfclass":{"number":"SD"},"ecclass":{"number":"E2"}},
                 {"platform":"9","selfclass":{"number":"SD"},"ecclass":{"number":"E2"}},
                 {"platform":"2","selfclass":{"number":"SD"},"ecclass":{"number":"E2"}}]"""));
        assertTrue(shown("[import] row 1 refused: 引入失败，提示电商Suning未开通。"));
        assertTrue(shown("[import] row 2 refused: 引入失败，提示电商9未开通。"));
        assertTrue(shown("[import] row 3 imported"));
        assertEquals(4, records("pmm_categoryunion").size());
    }

    @Test
    void editingIsRefusedWhileAnotherUserEditsARelatedUnion() {
        data(UNIONS);
        // User 1003 holds the modify lock on union 1300, which shares self class 571 with 1301, so
        // modifying 1301 is refused with a message naming that user, the list stays on top, and no
        // lock is taken on 1301.
        run("list pmm_categoryunion\nlock pmm_categoryunion 1300 modify 1003\nselect 1301\nop modify");
        assertTrue(shown("[message] User A 正在PC端编辑该记录相关的映射关系，请稍后再试。"));
        assertEquals("pmm_categoryunion", console.top().getFormId());
        assertNull(Locks.holder("pmm_categoryunion", 1301, "modify"));
        // Union 1302 has no related lock, so it opens for editing, and platform "1" is passed to
        // its form.
        run("select 1302\nop modify");
        assertEquals(1302L, console.top().getModel().getDataEntity().getPkValue());
        assertEquals("1", console.top().getFormShowParameter().getCustomParam("platform"));
    }

    @Test
    void newNeedsAnEnabledUnmappedLevelThreeClass() {
        data(UNIONS);
        // New is refused both with no node and with level-2 class 571, hence two tips.
        run("list pmm_categoryunion\nop new\nnode 571\nop new");
        assertEquals(2, host.Out.lines().stream().filter(l -> l.contains("[tip] 请选择3级商品分类后再新增。")).count());
        // Under standard 963, class 581 is already the ecclass of union 1301, so new is refused
        // and the list stays on top.
        run("set cmbstandardlst 963\nnode 581\nop new");
        assertTrue(shown("[tip] 电商分类已对应自建分类。"));
        assertEquals("pmm_categoryunion", console.top().getFormId());
    }

    // ---------------------------------------------------------------- goods-to-material mappings

    private static final String MATERIALS = """
            {"mdr_goodsclass":[{"id":563,"number":"A.01.01","isleaf":true},{"id":564,"number":"A.01.02","isleaf":true}],
             "bd_material":[{"id":1501,"number":"M1"},{"id":1502,"number":"M2"},{"id":1503,"number":"M3"}],
             "bd_materialgroupdetail":[{"id":1,"group":551,"material":1501},{"id":2,"group":551,"material":1502}],
             "pmm_categorymatmapping":[{"id":1201,"goodscategory":563,"materialgroup":551}],
             "pmm_prodmanage":[{"id":701,"number":"G1","category":563},{"id":702,"number":"G2","category":563},{"id":703,"number":"G3","category":564}],
             "pmm_prodmatmapping":[{"id":1601,"goods":702,"material":1502},{"id":1602,"goods":703,"material":1503}]}""";

    @Test
    void goodsMapToAMaterialOfTheirClassAndTheGoodsLockIsReleased() {
        // Class 563 maps to group 551, whose materials are 1501 and 1502; goods 702 and 703
        // already have material mappings, while goods 701, held under user 1001's tblquickset
        // lock, has none.
        data(MATERIALS);
        run("lock pmm_prodmanage 701 tblquickset 1001");
        // Opened for one goods object, the form selects mode "1" and disables the goods field,
        // which is fixed to 701.
        run("open pmm_prodmatmapping - {\"openStyle\":\"setmaterialmapping\",\"selectType\":\"dynamicObject\",\"id\":\"701\"}");
        assertEquals("1", value("radiogroupfield"));
        assertFalse(console.top().isEnabled("goods"));
        // The material picker is limited to materials of the group mapped to the goods' class, and
        // the goods picker leaves out goods that already have a mapping.
        run("f7 material");
        assertTrue(shown("[f7] material -> bd_material [\"id in [1501, 1502]\"]"));
        run("f7 goods");
        assertTrue(shown("[f7] goods -> pmm_prodmanage [\"id not in [702, 703]\"]"));
        // Saving without a material is refused and stores nothing.
        run("click bar_save");
        assertTrue(shown("[tip] ERP物料是必录字段，不允许为空"));
        assertEquals(2, records("pmm_prodmatmapping").size());
        // A valid save adds the third mapping, closes the form, and releases the goods lock taken
        // before it opened.
        run("set material 1501\nclick bar_save");
        assertTrue(shown("[close] pmm_prodmatmapping"));
        assertEquals(1501L, records("pmm_prodmatmapping").get(2).getLong("material"));
        assertNull(Locks.holder("pmm_prodmanage", "701", "tblquickset"));
    }

    @Test
    void classMappingUpdatesTheMappingsOfItsGoodsOnYes() {
        data(MATERIALS);
        // Opened for class node 563, a save with material 1501 finds goods 702 of that class
        // already mapped and asks before overwriting.
        run("open pmm_prodmatmapping - {\"openStyle\":\"setmaterialmapping\",\"selectType\":\"treeNode\",\"id\":\"563\"}");
        run("set material 1501\nclick bar_save");
        assertTrue(shown("[confirm] 已有商品存在其物料对应关系，确认要更新吗？"));
        // Yes changes mapping 1601 of goods 702 to 1501, while 1602, for goods 703 in class 564,
        // keeps 1503.
        run("answer yes");
        assertEquals(1501L, ref("pmm_prodmatmapping", 1601, "material"));
        assertEquals(1503L, ref("pmm_prodmatmapping", 1602, "material"));
        assertTrue(shown("[close] pmm_prodmatmapping"));
    }

    /** A temporary file holding an import sheet. */
    private static String file(String json) {
        // The import command takes a path, so the JSON goes into a fresh temporary file that is
        // marked for deletion when the JVM exits; an IOException is rethrown unchecked so the test
        // methods need not declare it.
        try {
            java.nio.file.Path f = java.nio.file.Files.createTempFile("import", ".json");
            java.nio.file.Files.write(f, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            f.toFile().deleteOnExit();
            return f.toString();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
