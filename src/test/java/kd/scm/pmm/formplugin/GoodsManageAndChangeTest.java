/*
 * Exercises the goods-management screens through a scripted console: each test seeds entity
 * records as JSON through data, drives forms and lists with run command scripts, and then checks
 * the console transcript with shown, persisted rows with records or stored, and in places the
 * search index and record locks. Fixtures are shared constants that tests combine, and data is
 * called before the run that needs those rows. Some tests load a permission row partway through,
 * to show the same operation refused and then allowed. List operations on goods go through
 * goodsList, because the plain list command is refused for that form.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.Forms;
import host.Locks;
import host.SearchIndex;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.list.ListShowParameter;

/**
 * The goods form, the goods list (behind its licence check), the batch adjust tool,
 * the goods info change and the change bills.
 */
class GoodsManageAndChangeTest extends ConsoleTestBase {

    /**
     * Tree node id that the goods list test selects before switching the tree to the supplier
     * view; supplier nodes are then reported under this id.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Three-level class tree: 11 at level 1, 12 at level 2, and leaves 13 and 14 at level 3 with
     * long numbers 01.01.01 and 01.01.02. Tests use 13 and 14 as targets and 12 to provoke the
     * non-leaf refusals; every class carries the same standard value, which the new-goods test
     * expects on the form.
     */
    private static final String CLASSES = """
            {"mdr_goodsclass":[
             {"id":11,"number":"01","name":"Office","level":1,"parent":0,"isleaf":false,"standard":944841720602823680,"enable":"1","longnumber":"01"},
             {"id":12,"number":"01.01","name":"Paper","level":2,"parent":11,"isleaf":false,"standard":944841720602823680,"enable":"1","longnumber":"01.01"},
             {"id":13,"number":"01.01.01","name":"A4","level":3,"parent":12,"isleaf":true,"standard":944841720602823680,"enable":"1","longnumber":"01.01.01"},
             {"id":14,"number":"01.01.02","name":"A3","level":3,"parent":12,"isleaf":true,"standard":944841720602823680,"enable":"1","longnumber":"01.01.02"}]}""";

    /** Goods G1 (supplier 51, pool 71 with three ladder tiers) and G2 (supplier 52). */
    private static final String GOODS = """
            {"bd_supplier":[{"id":51,"name":"Supplier one","mallstatus":"B"},{"id":52,"name":"Supplier two","mallstatus":"B"}],
             "pmm_prodpool":[{"id":71,"goods":61,"pricetype":"B","taxprice":113,"price":113,"priceentry":[
               {"id":711,"qtyfrom":10,"qtyto":50,"ladprice":9},{"id":712,"qtyfrom":1,"qtyto":10,"ladprice":10},{"id":713,"qtyfrom":50,"qtyto":0,"ladprice":8}]}],
             "pmm_prodmanage":[
              {"id":61,"number":"G1","name":"Pen","status":"C","standard":944841720602823680,"category":13,"supplier":51,"curr":1,
               "centralpurtype":"1","taxprice":113,"taxtype":"1","price":113,"protocolentry":[{"id":601,"prodpool":71}]},
              {"id":62,"number":"G2","name":"Pencil","status":"C","standard":944841720602823680,"category":13,"supplier":52,
               "centralpurtype":"","taxprice":50,"taxtype":"1"}]}""";

    /**
     * Grants user 1001 in org 100 a permission item on the change-bill entity; without it the info
     * change stops with a missing-right error, as infoChangeNeedsTheRightAndAuditedGoods shows
     * before and after loading it.
     */
    private static final String CHANGE_RIGHT = """
            {"perm_userperm":[{"id":5,"user":1001,"org":100,"entity":"pmm_prodchange_manage","permitem":"47156aff000000ac"}]}""";

    /** Goods 63 of SPU1 whose attribute row 631 (attribute 21) is a sale attribute of the SPU. */
    private static final String SPU = """
            {"pmm_prodattribute":[{"id":21,"name":"Colour"}],"pmm_prodattributevalue":[{"id":41,"name":"White"},{"id":42,"name":"Red"}],
             "pmm_spu":[{"id":95,"number":"SPU1","saleattributeentry":[{"id":951,"saleprodattribute":21}]}],
             "pmm_prodmanage":[{"id":63,"number":"G3","name":"Ink","status":"C","spunumber":"SPU1",
               "prodattributeentry":[{"id":631,"prodattribute":21,"prodattributevalue":41}]}]}""";

    /** The goods list, begun behind its licence check. */
    private void goodsList() {
        // Builds the list parameters by hand and starts the form, because the list command is
        // refused for the goods list; form id and bill form id both name the goods entity.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("pmm_prodmanage");
        p.setBillFormId("pmm_prodmanage");
        Forms.start(Forms.create(p, null));
    }

    /**
     * Reads a persisted row by entity and id, so assertions see what an operation saved rather
     * than the open form's model.
     */
    private DynamicObject stored(String entity, long id) {
        return Store.get(entity, id);
    }

    // ------------------------------------------------------------------ goods form

    @Test
    void newGoodsTakesItsClassAndDefaultsCalculatesPricesAndSaves() {
        data(CLASSES);
        // A default-currency parameter of 1 and a right for user 1001 in org 100 on the goods
        // form; the new goods is then expected to have currency 1 and creating org 100.
        data("""
                {"scm_sysparam":[{"id":1,"appid":"UUPIH+47DAK","paramkey":"defaultcurrency","paramvalue":"1"}],
                 "perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_prodmanage","permitem":"47150e89000000ac"}]}""");
        // Opening with node 13 as parameter gives the form that class as its category.
        run("open pmm_prodmanage - {\"node\":\"13\"}");
        assertEquals(13L, ((DynamicObject) value("category")).getPkValue());
        assertEquals(944841720602823680L, console.top().getModel().getDataEntity().values().get("standard"));
        assertEquals("0", value("prodmatmappingstatus"));
        assertEquals(1L, ((DynamicObject) value("curr")).getPkValue());
        assertEquals(100L, ((DynamicObject) value("createorg")).getPkValue());
        // Price to tax price: 100 × (1 + 13/100) = 113.00, at two decimals.
        run("set taxrate 13\nset price 100");
        assertEquals(new BigDecimal("113.00"), value("taxprice"));
        // With tax type 1 the calculation runs the other way: tax price 226 ÷ 1.13 = 200.00 for
        // the price.
        run("set taxtype 1\nset taxprice 226");
        assertEquals(new BigDecimal("200.00"), value("price"));
        ((RichTextEditor) console.top().getControl("richtexteditorap")).setText("<p>detail</p>");
        // Saving persists the rich-text content and the class long number; preview then opens the
        // mall detail form with the saved id and origin pur.
        run("set number G9\nop save\nclick bar_preview");
        DynamicObject saved = records("pmm_prodmanage").get(0);
        assertEquals("01.01.01", saved.getString("catlongnumber"));
        assertEquals("<p>detail</p>", saved.getString("content_tag"));
        // The shop price follows the tax price 226, compared by value so the scale does not
        // matter.
        assertEquals(0, new BigDecimal("226").compareTo(saved.getBigDecimal("shopprice")));
        assertTrue(shown("[open] mal_newproductdetail {\"params\":{\"productSelfId\":\"" + saved.getPkValue() + "\",\"origin\":\"pur\"}}"));
    }

    @Test
    void attributeRowsRefuseADuplicateAndValuesNeedAnAttribute() {
        data(CLASSES);
        data("""
                {"pmm_prodattribute":[{"id":21,"number":"A1","name":"Colour","group":13,"enable":"1"},
                                      {"id":22,"number":"A2","name":"Size","group":14,"enable":"1"}]}""");
        // The first row picks attribute 21 with no error; a second row with the same attribute is
        // refused, and the attribute on row 1 is left empty.
        run("open pmm_prodmanage - {\"node\":\"13\"}\naddrow prodattributeentry\nset prodattributeentry.prodattribute#0 21");
        assertFalse(shown("存在重复的属性"));
        run("addrow prodattributeentry\nset prodattributeentry.prodattribute#1 21");
        assertTrue(shown("[error] 存在重复的属性，请重新选择"));
        assertNull(console.top().getModel().getValue("prodattribute", 1));
        // The attribute lookup on row 0 offers only id 21; the value lookup on row 1, whose
        // attribute was cleared, is cancelled with a prompt to enter the attribute first.
        run("f7 prodattribute 0\nf7 prodattributevalue 1");
        assertTrue(shown("[f7] prodattribute -> pmm_prodattribute [\"id in [21]\"]"));
        assertTrue(shown("[message] 请先录入“属性名称”，再录入属性内容"));
        assertTrue(shown("[f7] prodattributevalue cancelled"));
    }

    @Test
    void protocolQueryNeedsTheRightAndShowsTheGoodsProtocolsInPermittedOrgs() {
        // Goods 61 has one protocol row pointing at protocol 301.
        data("""
                {"pmm_protocol":[{"id":301,"billno":"PR1"}],
                 "pmm_prodmanage":[{"id":61,"number":"G1","name":"Pen","status":"C","protocolentry":[{"id":601,"protocol":301}]}]}""");
        // Without a right on the protocol entity the query stops with an error and opens no list.
        run("open pmm_prodmanage 61\nop queryprotocol");
        assertTrue(shown("[error] 无“协议签订”的“查询”权限，请联系管理员。"));
        assertFalse(shown("[open] pmm_protocol_bd"));
        data("""
                {"perm_userperm":[{"id":2,"user":1001,"org":100,"entity":"pmm_protocol","permitem":"47150e89000000ac"}]}""");
        // Once the right for org 100 is loaded, the same operation opens the protocol list
        // filtered to the goods' protocol ids and the permitted orgs: id 301 and org 100.
        run("op queryprotocol");
        assertEquals("pmm_protocol_bd", console.top().getFormId());
        assertEquals("[(id in [301] and org in [100])]",
                ((kd.bos.list.ListShowParameter) console.top().getFormShowParameter()).getListFilterParameter().getQFilters().toString());
    }

    @Test
    void importedRowGetsItsPriceFromTheTaxPriceAndItsOwnRate(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Path file = dir.resolve("goods.json");
        data("""
                {"bd_supplier":[{"id":201,"number":"S1","mallstatus":"B"}],"bd_taxrate":[{"id":91,"number":"V13","taxrate":13}]}""");
        // Shared JSON fragment that ends just before the tax-rate number, so each record appends
        // its own number and closing braces; the replace calls drop the supplier, empty the tax
        // price or drop the category.
        String row = "\"supplier\":{\"number\":\"S1\"},\"category\":{\"number\":\"C1\"},\"taxprice\":\"113\",\"taxrateid\":{\"number\":";
        // Rows: I1 valid with rate V13, I2 with rate number V0 that matches no tax-rate record in
        // the fixture, I3 without a supplier, I4 with an empty tax price, I5 without a category.
        Files.writeString(file, "[{\"number\":\"I1\"," + row + "\"V13\"}},{\"number\":\"I2\"," + row + "\"V0\"}},"
                + "{\"number\":\"I3\"," + row.replace("\"supplier\":{\"number\":\"S1\"},", "") + "\"V13\"}},"
                + "{\"number\":\"I4\"," + row.replace("\"113\"", "\"\"") + "\"V13\"}},"
                + "{\"number\":\"I5\"," + row.replace("\"category\":{\"number\":\"C1\"},", "") + "\"V13\"}}]");
        // Each invalid row is skipped with its own message, so only I1 and I2 are saved.
        run("import pmm_prodmanage " + file);
        assertTrue(shown("row 3 skipped: [商家不存在]"));
        assertTrue(shown("row 4 skipped: [含税单价不能为空。]"));
        assertTrue(shown("row 5 skipped: [商品分类不能为空。]"));
        assertEquals(2, records("pmm_prodmanage").size());
        // For I1, 113 ÷ 1.13 = 100.00; for I2, whose rate number matches nothing, the price comes
        // out equal to the tax price 113.
        assertEquals(new BigDecimal("100.00"), records("pmm_prodmanage").get(0).getBigDecimal("price"));
        assertEquals(0, new BigDecimal("113").compareTo(records("pmm_prodmanage").get(1).getBigDecimal("price")));
    }

    // ------------------------------------------------------------------ goods list

    @Test
    void goodsListIsRefusedWithoutLicenceAndBehindItBrowsesByClassAndSupplier() {
        data(CLASSES);
        data(GOODS);
        // The ordinary list command is refused here, so the following steps open the list through
        // goodsList.
        run("list pmm_prodmanage");
        assertTrue(shown("[refused] pmm_prodmanage"));
        goodsList();
        // Creating under node 12, a level-2 class, only shows a tip; under node 13 it opens a new
        // goods form with that category.
        run("node 12\nop new");
        assertTrue(shown("[tip] 商品只能在三级分类下创建。请先选择第3级分类，再新增商品。"));
        run("node 13\nop new");
        assertEquals(13L, ((DynamicObject) value("category")).getPkValue());
        // Switching the tree to mode 2 needs the root node selected first; after ROOT is selected
        // the tree lists suppliers, and picking supplier 52 lists only its goods G2.
        run("close\nset changetree 2");
        assertTrue(shown("[message] 请先选择根节点再进行切换"));
        run("node " + ROOT + "\nset changetree 2");
        assertTrue(shown("[node] 51 | Supplier one (under " + ROOT + ")"));
        run("node 52");
        assertTrue(shown("[list] pmm_prodmanage: 1 rows"));
        assertTrue(shown("[row] 62 | G2 | Pencil"));
    }

    @Test
    void listLaunchersCheckTheSelection() {
        data(CLASSES);
        data(GOODS);
        goodsList();
        // Preview needs exactly one selection, so two goods are refused.
        run("select 61 62\nop preview");
        assertTrue(shown("[tip] 有且只能选择一件商品预览"));
        // Batch image upload is refused in the class view, and in the supplier view when the
        // selection spans suppliers 51 and 52; G1 alone opens the upload form with its id.
        run("op batchimportimage");
        assertTrue(shown("[tip] 仅支持对同一个供应商的商品批量上传图片，请切换到供应商查询维度。"));
        run("set changetree 2\nselect 61 62\nop batchimportimage");
        assertTrue(shown("[tip] 请选择同一个供应商的商品。"));
        run("select 61\nop batchimportimage");
        assertEquals("pmm_importpicture", console.top().getFormId());
        assertTrue(opened().contains("\"params\":{\"origin\":\"pmm\",\"goodsIds\":[61]}"));
        // Selecting goods 61 with protocol row 601 opens the ladder prices of pool 71 in currency
        // 1, ordered by quantity from: the fixture lists tier 10-50 first, yet the expected text
        // starts with 1-10 at 10 and then 10-50 at 9.
        run("close\nselect 61:601\nop viewladdderprice");
        assertTrue(shown("[open] pbd_ladderprice {\"params\":{\"ladderPrices\":\"[{\\\"curr\\\":1,\\\"ladprice\\\":10,\\\"qtyfrom\\\":1,"
                + "\\\"qtyto\\\":10},{\\\"curr\\\":1,\\\"ladprice\\\":9,\\\"qtyfrom\\\":10,"));
    }

    // ------------------------------------------------------------------ central purchase sign

    @Test
    void signingCentralGoodsSkipsSignedOnesAfterConfirm() {
        data(GOODS);
        goodsList();
        // G1 already has centralpurtype 1, so only G2 qualifies; the confirm names G1, and
        // answering yes signs G2.
        run("select 61 62\nop setcentral");
        assertTrue(shown("[confirm] 以下商品不符合条件，请确认是否继续？ | 商品编码等于G1的商品已经是签约商品。"));
        run("answer yes");
        assertTrue(shown("[success] 设置签约商品成功"));
        assertEquals("1", stored("pmm_prodmanage", 62).getString("centralpurtype"));
        // After signing, the search index entry for 62 is read back, and its name must be Pencil.
        assertEquals("Pencil", SearchIndex.get("pmm_prodmanage", "62").get("name"));
        // With only G1 selected no goods qualify, so a message replaces the confirm; unsigning G1
        // then stores a single space as centralpurtype.
        run("select 61\nop setcentral");
        assertTrue(shown("[message] 所选商品均不符合规则 | 商品编码等于G1的商品已经是签约商品。"));
        run("op setuncentral");
        assertEquals(" ", stored("pmm_prodmanage", 61).getString("centralpurtype"));
    }

    // ------------------------------------------------------------------ material mapping

    @Test
    void materialMappingOpensForOneGoodsOrALeafClassUnderALock() {
        data(CLASSES);
        data(GOODS);
        // Mapping 81 already exists for goods 62, which makes the second open ask before updating.
        data("""
                {"pmm_prodmatmapping":[{"id":81,"goods":62,"material":9}]}""");
        goodsList();
        // Opening for G1 passes the goods id with selectType dynamicObject and takes a tblquickset
        // lock on goods 61, held by user 1001.
        run("select 61\nop setmaterialmapping");
        assertEquals("pmm_prodmatmapping", console.top().getFormId());
        assertTrue(opened().contains("\"selectType\":\"dynamicObject\",\"id\":\"61\",\"openStyle\":\"setmaterialmapping\""));
        assertEquals("1001", Locks.holder("pmm_prodmanage", "61", "tblquickset").getUserId());
        // After the confirm, G2's existing mapping makes the form open on pkId 81.
        run("close\nselect 62\nop setmaterialmapping\nanswer yes");
        assertTrue(shown("[confirm] 已存在物料对应关系，确认要更新吗？"));
        assertTrue(opened().startsWith("{\"pkId\":81"));
        run("close\nselect 61 62\nop setmaterialmapping");
        assertTrue(shown("[tip] 仅支持对单个商品设置物料对应关系"));
        // With no goods selected and leaf class 13 as the node, the mapping opens by tree node;
        // class 12 is not a leaf and is refused.
        run("select\nnode 13\nop setmaterialmapping");
        assertTrue(opened().contains("\"selectType\":\"treeNode\",\"id\":\"13\""));
        run("close\nnode 12\nclick tblmapping");
        assertTrue(shown("[tip] 请选择叶子节点"));
    }

    @Test
    void materialMappingHeldByAnotherUserIsRefused() {
        data(GOODS);
        // User 2002 already holds the same lock, so opening for goods 61 fails with a business
        // exception and no form opens.
        Locks.hold("pmm_prodmanage", "61", "tblquickset", "2002");
        goodsList();
        run("select 61\nop setmaterialmapping");
        assertTrue(shown("[exception] KDBizException: 打开商品对应表失败，其他用户正在编辑"));
        assertFalse(shown("[open] pmm_prodmatmapping"));
    }

    // ------------------------------------------------------------------ adjust tool

    @Test
    void adjustToolSetsTheTaxRateOnGoodsAndPools() {
        data(GOODS);
        data("""
                {"bd_taxrate":[{"id":91,"number":"T13","name":"13%"}]}""");
        goodsList();
        // Adjust field 1 edits the tax rate; 100 is out of range, because the rate must be at
        // least 0 and below 100, and no confirm is shown.
        run("select 61\nop adjust\nset adjustfield 1\nset taxrate 100\nop confirm");
        assertTrue(shown("[message] 税率不能小于0或者大于等于100"));
        assertFalse(shown("[confirm]"));
        // With rate 13 the tax price 113 gives a price of 100.00, written with tax-rate record 91
        // to goods 61 and to the price of its pool 71.
        run("set taxrate 13\nset taxrateid 91\nop confirm\nanswer yes");
        assertTrue(shown("[close] pmm_prodadjusttool"));
        DynamicObject goods = stored("pmm_prodmanage", 61);
        assertEquals(new BigDecimal("100.00"), goods.getBigDecimal("price"));
        assertEquals(91L, goods.getDynamicObject("taxrateid").getPkValue());
        assertEquals(new BigDecimal("100.00"), stored("pmm_prodpool", 71).getBigDecimal("price"));
    }

    @Test
    void adjustToolMovesGoodsToAnotherClass() {
        data(CLASSES);
        data(GOODS);
        goodsList();
        // Adjust field 2 moves goods to another class and requires one; class 14 then gives goods
        // 62 long number 01.01.02, and the search index entry of 61 records category 14.
        run("select 61 62\nop adjust\nset adjustfield 2\nop confirm");
        assertTrue(shown("[message] 分类不能为空"));
        run("set category 14\nop confirm\nanswer yes");
        assertEquals("01.01.02", stored("pmm_prodmanage", 62).getString("catlongnumber"));
        assertEquals(14L, SearchIndex.get("pmm_prodmanage", "61").get("category"));
    }

    // ------------------------------------------------------------------ info change

    @Test
    void infoChangeOfOrderedGoodsLocksFieldsAndRaisesADraftBill() {
        data(GOODS);
        data(CHANGE_RIGHT);
        // Order 91 has an entry for goods 61, which brings the linked-order confirm and disables
        // fields such as name.
        data("""
                {"mal_order":[{"id":91,"entryentity":[{"id":911,"goods":61}]}]}""");
        goodsList();
        // Info change handles one goods at a time.
        run("select 61 62\nclick tblinfochange");
        assertTrue(shown("[tip] 仅支持同时对一个商品进行信息变更。"));
        run("select 61\nclick tblinfochange\nanswer ok");
        assertTrue(shown("[confirm] 商品已关联订单"));
        assertEquals("pmm_prodinfochange", console.top().getFormId());
        assertFalse(console.top().isEnabled("name"));
        // Creating saves a draft change bill (status A) that holds the new thumbnail and closes
        // the change form; the goods row itself keeps no thumbnail.
        run("set thumbnail b.jpg\nop create");
        assertTrue(shown("[close] pmm_prodinfochange"));
        assertEquals("pmm_prodchange_manage", console.top().getFormId());
        DynamicObject bill = records("pmm_prodchange_manage").get(0);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(61L, bill.getDynamicObject("prod").getPkValue());
        assertEquals("b.jpg", bill.getString("thumbnail"));
        assertNull(stored("pmm_prodmanage", 61).get("thumbnail"));
    }

    @Test
    void infoChangeNeedsTheRightAndAuditedGoods() {
        data(GOODS);
        // Goods 64 has status A, not the audited status C of the other fixtures.
        data("""
                {"pmm_prodmanage":[{"id":64,"number":"G4","name":"Draft","status":"A"}]}""");
        goodsList();
        // Without CHANGE_RIGHT the change form does not open.
        run("select 62\nclick tblinfochange");
        assertTrue(shown("[error] 无“商品变更管理”的“新增”权限，请联系管理员。"));
        assertFalse(shown("[open] pmm_prodinfochange"));
        data(CHANGE_RIGHT);
        // With the right loaded, opening directly on goods 64 succeeds, but creating is refused
        // because the goods are not audited, and no bill is saved.
        run("open pmm_prodinfochange 64\nset name Draft2\nop create");
        assertTrue(shown("[tip] 商品状态不为已审核，无法变更。"));
        assertTrue(records("pmm_prodchange_manage").isEmpty());
    }

    @Test
    void infoChangeTouchingTheSpuAsksFirstAndNoDeletesTheDraft() {
        data(CHANGE_RIGHT);
        data(SPU);
        // Changing the value on attribute row 631, a sale attribute of SPU1, makes create save the
        // bill and then warn that the SPU link will be cleared; answering no deletes that draft,
        // and answering yes opens the bill.
        run("open pmm_prodinfochange 63\nset prodattributeentry.prodattributevalue#0 42\nop create");
        assertTrue(shown("[confirm] 变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。"));
        assertEquals(1, records("pmm_prodchange_manage").size());
        run("answer no");
        assertTrue(records("pmm_prodchange_manage").isEmpty());
        run("op create\nanswer yes");
        assertTrue(shown("[open] pmm_prodchange_manage"));
    }

    // ------------------------------------------------------------------ change bill

    @Test
    void changeBillShowsItsChangesAndRecordsTheConfirmation() {
        // Bill 81 is audited (C) with confirmation status A and origin 1; its entries change the
        // name, the rich-text content and an attribute value.
        data("""
                {"perm_userperm":[{"id":5,"user":1001,"org":100,"entity":"pmm_prodchange_manage","permitem":"47156aff000000ac"}],
                 "pmm_prodchange_manage":[{"id":81,"billno":"B1","billstatus":"C","cfmstatus":"A","origin":"1","thumbnail":"a.jpg","attributeadd":"Colour:Red",
                  "entryentity":[{"id":1,"fieldname":"name","oldvalue":"A","newvalue":"B"},
                                 {"id":2,"fieldname":"content_tag","oldvalue":"<p>x</p>","newvalue":"<p>y</p>"},
                                 {"id":3,"entryname":"prodattributeentry","fieldname":"prodattributevalue"}]}]}""");
        run("open pmm_prodchange_manage 81\nf7 org");
        kd.bos.mvc.form.FormView v = console.top();
        // An audited, unconfirmed bill shows confirm and hides check.
        assertTrue(v.isVisible("bar_confirm"));
        assertFalse(v.isVisible("bar_check"));
        // The content entry fills the old and new rich-text editors from its old and new values.
        assertEquals("<p>x</p>", ((RichTextEditor) v.getControl("oldcontentrichtext")).getText());
        assertEquals("<p>y</p>", ((RichTextEditor) v.getControl("contentrichtext")).getText());
        // Of the containers checked, only the thumbnail one shows, because the bill carries a
        // thumbnail; the specification, first picture and attribute-delete containers stay hidden.
        assertFalse(v.isVisible("specificationcontainer"));
        assertTrue(v.isVisible("thumbnailcontainer"));
        assertFalse(v.isVisible("picture1container"));
        assertFalse(v.isVisible("attributedeletecontainer"));
        assertEquals(3, v.getModel().getEntryRowCount("entryentity"));
        // The org lookup offers only org 100, where user 1001 holds the bill right.
        assertTrue(shown("[f7] org -> bos_org [\"id in [100]\"]"));
        // Closing the confirm form with result B and opinion ok stores both on the bill and hides
        // confirm.
        run("op confirm\nclose {\"opKey\":\"confirm\",\"result\":\"B\",\"opinion\":\"ok\"}");
        assertTrue(shown("[open] pbd_goodschgcfm {\"params\":{\"prodChgIds\":[81],\"origin\":\"pmm\"}}"));
        assertEquals("B", stored("pmm_prodchange_manage", 81).getString("cfmstatus"));
        assertEquals("ok", stored("pmm_prodchange_manage", 81).getString("cfmopinion"));
        assertFalse(console.top().isVisible("bar_confirm"));
    }

    // ------------------------------------------------------------------ change-bill list

    @Test
    void changeBillListShowsOwnAndAuditedBillsWarnsOnSpuAndConfirms() {
        data(SPU);
        data("""
                {"pmm_prodchange_manage":[
                  {"id":81,"billno":"X","prod":63,"billstatus":"A","origin":"2",
                   "entryentity":[{"id":1,"entryname":"prodattributeentry","oldvalue":"Colour:White","newvalue":"Colour:Red","srcbillentryid":631}]},
                  {"id":82,"billno":"Y","prod":63,"billstatus":"A","origin":"1"},
                  {"id":83,"billno":"Z","prod":63,"billstatus":"C","origin":"1","cfmstatus":"A"}]}""");
        // Of the three bills only two rows are listed, and draft 82 of origin 1 is not among them.
        run("list pmm_prodchange_manage");
        assertTrue(shown("[list] pmm_prodchange_manage: 2 rows"));
        assertFalse(shown("[row] 82"));
        // Submitting bill 81, whose entry touches row 631 of SPU1, shows the SPU warning followed
        // by its bill number X; after ok the bill reaches status B.
        run("select 81\nop submit\nanswer ok");
        assertTrue(shown("[confirm] 变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。X"));
        assertEquals("B", stored("pmm_prodchange_manage", 81).getString("billstatus"));
        // Result C with opinion no runs the cfmdisagree operation on bill 83 and stores C as its
        // confirmation status.
        run("select 83\nop confirm\nclose {\"opKey\":\"confirm\",\"result\":\"C\",\"opinion\":\"no\"}");
        assertTrue(shown("[op] cfmdisagree pmm_prodchange_manage [83]"));
        assertEquals("C", stored("pmm_prodchange_manage", 83).getString("cfmstatus"));
    }

    /**
     * Renders the top form's show parameters as text, so tests can match the parameters passed to
     * the form just opened.
     */
    private String opened() {
        return host.Json.describe(console.top().getFormShowParameter());
    }
}
