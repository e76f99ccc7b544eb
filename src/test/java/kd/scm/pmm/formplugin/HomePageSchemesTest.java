/*
 * Exercises promotion and floor components, category goods, new- and old-format home-page schemes,
 * the scheme list, the component tree lists and the app home, all through console commands over
 * the JSON fixtures. GOODS links goods, pool entries, categories, mall goods, prices and
 * acquisition schemes. GROUPS ties component groups to form entities through compobject ids.
 * SCHEMES seeds ranks, and CATEGORIES seeds a category tree. The helpers read the top form's model
 * (entry values, row counts, picked base-data ids) or find one stored record by primary key.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Forms;
import host.Out;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;

/**
 * Promotion and floor components, category goods, home-page
 * schemes and their list, the component tree lists and the app home.
 */
class HomePageSchemesTest extends ConsoleTestBase {

    /**
     * Goods 41 sits on pool entry 31, which is on shelf, while goods 42's entry 32 is not, so the
     * goods pickers offer 41 and hide 42. Goods 41 has two protocol entries on the same pool
     * entry, which the type-ahead test relies on. Mall goods 51 is enabled and 52 disabled. Scheme
     * 81 lists goods 41 and 43 by hand on platform 1; scheme 82 draws category 193 on platform 2.
     */
    private static final String GOODS = """
            {"bd_measureunits":[{"id":11,"number":"PCS","name":"Piece"}],
             "bd_supplier":[{"id":21,"number":"S1","name":"Supplier One"}],
             "bd_goodsclassstandard":[{"id":944841720602823680,"number":"00000801"},{"id":702,"number":"JD"}],
             "pmm_ecadmit":[{"id":701,"number":"EC2","name":"JD","platform":"2","standard":702,"enable":true,"openstatus":"2","tenantid":"tenant1"}],
             "mdr_goodsclass":[{"id":91,"number":"C1","name":"Office","level":1,"standard":944841720602823680},
               {"id":92,"number":"C2","name":"Paper","level":2,"parent":91,"standard":944841720602823680},
               {"id":93,"number":"C3","name":"A4","level":3,"parent":92,"standard":944841720602823680},
               {"id":193,"number":"J3","name":"JD A4","level":3,"standard":702}],
             "pmm_prodpool":[{"id":31,"goods":41,"mallstatus":"A","salestatus":"C"},{"id":32,"goods":42,"mallstatus":"C","salestatus":"A"}],
             "pmm_prodmanage":[{"id":41,"number":"P1","name":"Pen","unit":11,"supplier":21,"category":93,"source":"1",
                 "thumbnail":"http://img/pen.png","shopprice":9.9,"protocolentry":[{"prodpool":31},{"prodpool":31}]},
               {"id":42,"number":"P2","name":"Old pen","unit":11,"supplier":21,"category":93,"source":"1","protocolentry":[{"prodpool":32}]},
               {"id":43,"number":"P3","name":"","category":93}],
             "@index:pmm_prodmanage":[{"id":41,"category":93,"shopprice":9.9},{"id":43,"category":93}],
             "pbd_mallgoods":[{"id":51,"number":"M1","name":"JD paper","enable":true,"unitid":11,"mainpic":"http://img/m1.png","source":"2","group":193},
               {"id":52,"number":"M2","name":"JD ink","enable":false,"unitid":11,"source":"2","group":193}],
             "pbd_mallgoods_price":[{"id":61,"mallgoods":51,"price":12},{"id":62,"mallgoods":52,"price":3}],
             "pbd_mallgoods_status":[{"id":71,"mallgoods":51,"mallstatus":"1"},{"id":72,"mallgoods":52,"mallstatus":"1"}],
             "pmm_prodobtain":[{"id":81,"platform":"1","acquisition_mode":"1","entryentity":[{"source":"pmm_prodmanage","goods":41},{"source":"pmm_prodmanage","goods":43}]},
               {"id":82,"platform":"2","acquisition_mode":"2","categorys":[{"fbasedataid":193}]}]}""";

    /**
     * Enabled new-format schemes 801 to 803 hold ranks 1 to 3, with 801 on the home page. Scheme
     * 804 is disabled at rank 4, and 805 is old-format with rank 0.
     */
    private static final String SCHEMES = """
            {"pmm_compconfig":[{"id":801,"number":"HS1","isnew":true,"enable":"1","rank":1,"isonhomepage":true},
              {"id":802,"number":"HS2","isnew":true,"enable":"1","rank":2},{"id":803,"number":"HS3","isnew":true,"enable":"1","rank":3},
              {"id":804,"number":"HS4","isnew":true,"enable":"0","rank":4},{"id":805,"number":"HO","isnew":false,"rank":0}]}""";

    /**
     * Leaf groups reach a form through compobject, an id in bos_entityobject; group 523 has no
     * compobject. Component 626 is old-format but hangs in new group 522. The _0 tables hold the
     * old-format tree, where group 532 has no form object.
     */
    private static final String GROUPS = """
            {"bos_entityobject":[{"id":1,"number":"pmm_floor"},{"id":2,"number":"pmm_link"},{"id":3,"number":"pmm_logo"},{"id":4,"number":"pmm_promotion_0"}],
             "pmm_compgroup":[{"id":520,"number":"all","name":"Page","isleaf":"0","isnew":true,"enable":true},
               {"id":521,"number":"floor","name":"Floor","isleaf":"1","isnew":true,"enable":true,"compobject":1,"parent":520},
               {"id":522,"number":"pmm_link","name":"Links","isleaf":"1","isnew":true,"enable":true,"compobject":2,"parent":520},
               {"id":523,"number":"pmm_enterprise","name":"Company","isleaf":"1","isnew":true,"enable":true,"parent":520},
               {"id":524,"number":"pmm_logo","name":"Logo","isleaf":"1","isnew":true,"enable":true,"compobject":3,"parent":520}],
             "pmm_component":[{"id":621,"number":"F1","name":"Floor one","group":521,"isnew":true},
               {"id":622,"number":"K1","name":"Links one","group":522,"isnew":true},{"id":623,"number":"K2","name":"Links two","group":522,"isnew":true},
               {"id":624,"number":"E1","name":"Company one","group":523,"isnew":true},{"id":625,"number":"L1","name":"Logo one","group":524,"isnew":true},
               {"id":626,"number":"X0","name":"Old","group":522,"isnew":false}],
             "pmm_compgroup_0":[{"id":531,"number":"promo","name":"Promotion","isleaf":"1","compobject":4},
               {"id":532,"number":"banner","name":"Banner","isleaf":"1"}],
             "pmm_component_0":[{"id":631,"number":"P0","name":"Promo old","group":531},{"id":632,"number":"P9","name":"Promo two","group":531},
               {"id":633,"number":"B0","name":"Banner one","group":532},{"id":634,"number":"B9","name":"Banner two","group":532}]}""";

    /**
     * All categories use standard 702. Root A has children A01 (with child A0101), A02 and the
     * disabled A03, and B is a second root; longnumber spells each path.
     */
    private static final String CATEGORIES = """
            {"mdr_goodsclass":[{"id":201,"number":"A","level":1,"longnumber":"A","enable":"1","standard":702},
              {"id":202,"number":"A01","level":2,"longnumber":"A.A01","parent":201,"enable":"1","standard":702},
              {"id":203,"number":"A02","level":2,"longnumber":"A.A02","parent":201,"enable":"1","standard":702},
              {"id":204,"number":"A0101","level":3,"longnumber":"A.A01.A0101","parent":202,"enable":"1","standard":702},
              {"id":206,"number":"A03","level":2,"longnumber":"A.A03","parent":201,"enable":"0","standard":702},
              {"id":207,"number":"B","level":1,"longnumber":"B","enable":"1","standard":702}]}""";

    /**
     * Reads a field from the entry collection itself by zero-based row.
     */
    private Object row(String entry, String field, int row) {
        return console.top().getModel().getEntryEntity(entry).get(row).get(field);
    }

    private int rows(String entry) {
        return console.top().getModel().getEntryRowCount(entry);
    }

    /**
     * Finds a stored record by primary key and fails the test if none matches. The long id is
     * boxed to Long, so it equals only Long keys.
     */
    private DynamicObject stored(String entity, long id) {
        return records(entity).stream().filter(r -> r.getPkValue().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Collects, in row order, the primary keys of the base-data objects in one field of every
     * entry row. A row whose field is empty makes the call throw.
     */
    private List<Object> ids(String entry, String field) {
        return console.top().getModel().getEntryEntity(entry).stream()
                .map(r -> ((DynamicObject) r.get(field)).getPkValue()).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ promotion

    @Test
    void promotionPicksSelfRunAndMallGoods() {
        data(GOODS);
        // Select mode A with no goods rows is refused on save.
        run("open pmm_promotion\nset number PR\nset selectmode A\nop save");
        assertTrue(shown("[tip] 请至少填写一件自选商品。"));
        // The row's source decides the picker: pmm_prodmanage offers on-shelf goods 41 only, and
        // pbd_mallgoods offers enabled mall goods 51 only.
        run("set entryentity.source#0 pmm_prodmanage\nf7 goods 0");
        assertTrue(shown("[row] 41 | P1 | Pen"));
        assertFalse(shown("[row] 42"));
        run("pick 41\naddrow entryentity\nset entryentity.source#1 pbd_mallgoods\nf7 goods 1");
        assertTrue(shown("[row] 51 | M1"));
        assertFalse(shown("[row] 52"));
        run("pick 51\nop save");
        // Saved rows store display text. Self-run goods keep the supplier name and shop price 9.9
        // as strings; the mall goods row gets the platform caption and price 12 from the price
        // table.
        DynamicObject saved = records("pmm_component").get(0);
        assertEquals("Supplier One", saved.getDynamicObjectCollection("entryentity").get(0).get("supplier"));
        assertEquals("9.9", saved.getDynamicObjectCollection("entryentity").get(0).get("shopprice"));
        assertEquals("京东", saved.getDynamicObjectCollection("entryentity").get(1).get("supplier"));
        assertEquals("12", saved.getDynamicObjectCollection("entryentity").get(1).get("shopprice"));
    }

    @Test
    void promotionRowsFollowTheSelectModeAndTheGoods() {
        data(GOODS);
        data("""
                {"pmm_component":[{"id":900,"number":"PR","selectmode":"A","entryentity":[
                  {"seq":1,"source":"pmm_prodmanage","goods":41},{"seq":2,"source":"pbd_mallgoods","goods":51}]}]}""");
        // Component 900 already stores one self-run row and one mall row, and opening it fills
        // their display fields.
        run("open pmm_promotion 900");
        assertEquals("Pen", row("entryentity", "tname", 0));
        assertEquals("http://img/m1.png", row("entryentity", "picture", 1));
        // Filling those fields on load must not mark the model as changed.
        assertFalse(console.top().getModel().getDataChanged());
        // Clearing the goods cell removes its whole row.
        run("cell entryentity.goods#1\nset entryentity.goods#1 null");
        assertEquals(1, rows("entryentity"));
        // Switching to select mode B empties the rows.
        run("set selectmode B");
        assertEquals(0, rows("entryentity"));
        // Adding fifteen rows pushes the count past the limit, so the save is refused and the
        // stored record keeps its two rows.
        run("set selectmode A\n" + "addrow entryentity\n".repeat(15) + "op save");
        assertTrue(shown("[message] 自选商品不能超过15件。"));
        assertEquals(2, stored("pmm_component", 900).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void typeAheadListsEachGoodsOnce() {
        data(GOODS);
        run("open pmm_promotion\nset selectmode A\nset entryentity.source#0 pmm_prodmanage\nfuzzy goods 0 Pen");
        // Goods 41 has two protocol entries on pool entry 31, yet it must appear once among the
        // fuzzy-search rows.
        assertEquals(1, Out.lines().stream().filter(l -> l.startsWith("[row] [41, P1")).count());
    }

    // ------------------------------------------------------------------ floor

    @Test
    void floorShowsTheSchemesGoodsAndChecksTheScrollingStyle() {
        data(GOODS);
        // Choosing scheme 81 fills goodsentry; of its goods 41 and 43 only 41 becomes a row.
        run("open pmm_floor\nset number F1\nset name Floor\nset product_obtain 81");
        assertEquals(1, rows("goodsentry"));
        assertEquals("Supplier One", row("goodsentry", "goodssupplier", 0));
        // Style goodslistfour makes the scheme optional but still demands one entry row.
        run("click goodslistfour\nop save");
        assertEquals("goodslistfour", value("show_way"));
        assertFalse(((FieldEdit) console.top().getControl("product_obtain")).isMustInput());
        assertTrue(shown("[error] 至少录入一行分录。"));
        // A single picture saves, with advice to use a multiple of four.
        run("addrow entryentity\nset entryentity.picture#0 http://img/1.png\nop save");
        assertTrue(shown("[tip] 为达到较好的视觉效果，建议图片数量为4的倍数。"));
        assertEquals(1, records("pmm_component").size());
    }

    @Test
    void floorThemeStylesNeedSchemeAndPictureAndAdviseOnCounts() {
        data(GOODS);
        // After goodslistone only one picture row remains. This style shows a left theme image,
        // requires a scheme and a picture, and draws a theme-coloured border.
        run("open pmm_floor\nset name Floor\naddrow entryentity\naddrow entryentity\nclick goodslistone\nop save");
        assertEquals(1, rows("entryentity"));
        assertTrue(console.top().getControlMetadata("advconap").toString().contains("左侧主题图"));
        assertTrue(console.top().getControlMetadata("goodslistone").toString().contains("2px_solid_themeColor"));
        assertTrue(shown("[tip] 请按要求填写“商品获取方案”。"));
        // Scheme 82 draws mall goods of category 193, whose supplier column shows the platform
        // caption; the save still fails because there is no picture.
        run("set product_obtain 82\nop save");
        assertEquals("京东", row("goodsentry", "goodssupplier", 0));
        assertTrue(shown("[tip] 请上传图片。"));
        assertTrue(records("pmm_component").isEmpty());
        // Style goodslistfive advises twelve or more goods and copies the component name into the
        // picture title.
        run("set entryentity.picture#0 http://img/1.png\nclick goodslistfive\nop save");
        assertTrue(shown("建议商品数量大于等于12。"));
        assertEquals("Floor", row("entryentity", "pic_title", 0));
        // Style goodslistthree brings a category-count rule and per-category advice and drops the
        // mandatory picture; the one stored record ends with show_way goodslistthree.
        run("click goodslisttwo\nop save\nclick goodslistthree\nop save");
        assertTrue(shown("分类数量应大于等于3。"));
        assertTrue(shown("建议同一商品分类的商品数量大于等于5。"));
        assertFalse(((FieldEdit) console.top().getControl("picture")).isMustInput());
        assertEquals("goodslistthree", records("pmm_component").get(0).get("show_way"));
    }

    // ------------------------------------------------------------------ home-page schemes

    @Test
    void oldSchemeAllowsOneComponentOfAType() {
        data(GROUPS);
        // In the old-format scheme, the component picker for row 1 hides 633, which row 0 already
        // uses.
        run("open pmm_compconfig_0\naddrow entryentity\nset entryentity.component#0 633\naddrow entryentity\n"
                + "cell entryentity.component#1\nf7 component 1");
        assertFalse(shown("[row] 633 "));
        // Picking 634 from the same Banner group is refused on save. Replacing the rows with 631
        // and 632 lets the scheme save.
        run("pick 634\nop save");
        assertTrue(shown("[tip] [Banner]类型组件只能存在一个"));
        run("set entryentity.component#0 631\nset entryentity.component#1 632\nop save");
        assertEquals(1, records("pmm_compconfig_0").size());
    }

    @Test
    void newSchemeNeedsLogoCompanyAndLinksAndTakesTheNextRank() {
        data(GROUPS);
        data(SCHEMES);
        data(GOODS);
        // A new scheme needs logo, company and links components, and the error lists the missing
        // ones.
        run("open pmm_compconfig\nset number HS9\nop save");
        assertTrue(shown("[error] 企业logo，企业信息，友情链接未添加，无法保存"));
        assertEquals(100L, ((DynamicObject) value("org")).getPkValue());
        // The goodsclass combo lists the self-built mall first, then the platform of admission
        // 701.
        List<String> items = ((ComboEdit) console.top().getControl("goodsclass")).getComboItems().stream()
                .map(i -> i.getCaption().toString()).collect(Collectors.toList());
        assertEquals(List.of("自建商城", "京东"), items);
        run("addrow entryentity\nset entryentity.component#0 625\nop save");
        assertTrue(shown("[error] 企业信息,友情链接未添加，无法保存"));
        // Links 622 and 623 share group 522, so the second is refused.
        run("addrow entryentity\nset entryentity.component#1 624\naddrow entryentity\nset entryentity.component#2 622\n"
                + "addrow entryentity\nset entryentity.component#3 623\nop save");
        assertTrue(shown("[tip] [Links]类型组件只能存在一个"));
        // Swapping it for floor 621 saves. The rank is 5, one above the highest seeded rank 4.
        run("delrow entryentity 3\naddrow entryentity\nset entryentity.component#3 621\nop save");
        assertEquals(5, stored("pmm_compconfig", (Long) console.top().getModel().getPKValue()).getInt("rank"));
        // The operation column of row 2, which holds links component 622, opens the pmm_link form
        // modally.
        run("cell entryentity.operationcolumnap#2");
        assertEquals("pmm_link", console.top().getFormId());
        assertEquals(ShowType.Modal, console.top().getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void schemeCategoryPickBringsItsEnabledSubcategories() {
        data(GOODS);
        data(CATEGORIES);
        // goodsclass 2 makes the category picker filter on standard 702.
        run("open pmm_compconfig\nset goodsclass 2\naddrow categoryentry\nf7 category 0");
        assertTrue(shown("\"standard = 702\"] {\"cmbstandardlst\":\"702\"}"));
        run("pick 201");
        // Picking root 201 adds its enabled descendants depth-first as 201, 202, 204, 203,
        // skipping disabled 206, with sort values 1, 1, 1, 2.
        assertEquals(List.of(201L, 202L, 204L, 203L), ids("categoryentry", "category"));
        assertEquals(List.of(1, 1, 1, 2), console.top().getModel().getEntryEntity("categoryentry").stream()
                .map(r -> r.get("sort")).collect(Collectors.toList()));
        // After B is added, deleting focused row 0 removes the whole A subtree and leaves 207 with
        // sort 2; its category cell is then locked.
        run("addrow categoryentry\nf7 category 4\npick 207\ncell categoryentry.category#0\nop delete_categoryentry");
        assertEquals(List.of(207L), ids("categoryentry", "category"));
        assertEquals(2, row("categoryentry", "sort", 0));
        assertFalse(console.top().isEnabled("category#0"));
        // Switching goodsclass clears the category rows.
        run("set goodsclass 1");
        assertEquals(0, rows("categoryentry"));
    }

    // ------------------------------------------------------------------ scheme list and reorder

    @Test
    void schemeListMovesTheHomepageAndReordersInTheDialog() {
        data(SCHEMES);
        // Showing 803 swaps ranks with the home-page scheme: 803 takes rank 1 and the home flag,
        // and 801 drops to 3.
        run("list pmm_compconfig\nselect 803\nop show");
        assertTrue(shown("[success] 设置首页展示成功"));
        assertEquals(1, stored("pmm_compconfig", 803).getInt("rank"));
        assertTrue(stored("pmm_compconfig", 803).getBoolean("isonhomepage"));
        assertEquals(3, stored("pmm_compconfig", 801).getInt("rank"));
        assertFalse(stored("pmm_compconfig", 801).getBoolean("isonhomepage"));
        // The rank dialog lists 801, 802 and 804. Moving row 2 to the top yields ranks 2, 3 and 4
        // behind 803.
        run("select 801 802 804\nop rank\nmoverow entryentity 2 0\nop save");
        assertEquals("pmm_compconfig", Forms.top().getFormId());
        assertEquals(2, stored("pmm_compconfig", 804).getInt("rank"));
        assertEquals(3, stored("pmm_compconfig", 802).getInt("rank"));
        assertEquals(4, stored("pmm_compconfig", 801).getInt("rank"));
    }

    @Test
    void schemeListRefusals() {
        data(SCHEMES);
        // Each step breaks one precondition: nothing selected, two selected, a disabled scheme,
        // one scheme for rank, then a home-page scheme for rank.
        run("list pmm_compconfig\nop show");
        assertTrue(shown("[tip] 请选择要执行的数据"));
        run("select 802 803\nop show");
        assertTrue(shown("[tip] 只能选择一条数据"));
        run("select 804\nop show");
        assertTrue(shown("[tip] 已禁用的首页方案不能设置首页"));
        run("select 802\nop rank");
        assertTrue(shown("[tip] 请选择两条首页方案进行排序"));
        run("select 801 802\nop rank");
        assertTrue(shown("[tip] 已启用是否首页不支持排序"));
        assertEquals("pmm_compconfig", console.top().getFormId());
        run("select 801\nop unshow");
        assertTrue(shown("[success] 取消首页展示成功"));
        assertFalse(stored("pmm_compconfig", 801).getBoolean("isonhomepage"));
    }

    @Test
    void deletingASchemeRenumbersTheRanks() {
        data(SCHEMES);
        // Deleting rank 2 closes the gap, so 803 and 804 move to 2 and 3 while old-format 805
        // keeps 0.
        run("list pmm_compconfig\nselect 802\nop delete");
        assertEquals(List.of(1, 2, 3, 0), records("pmm_compconfig").stream().map(r -> r.getInt("rank")).collect(Collectors.toList()));
    }

    // ------------------------------------------------------------------ component tree lists

    @Test
    void componentTreeOpensTheFormOfTheLeafGroup() {
        data(GROUPS);
        // New is refused until a leaf node is chosen, and old-format component 626 is not listed.
        run("list pmm_component\nclick tblnew");
        assertTrue(shown("[tip] 请在左树选择合适的组件类型(叶节点)，再 新增 或 修改 组件"));
        assertFalse(shown("X0"));
        // Leaf 521 maps to pmm_floor, which opens in a new main tab with the group preset.
        run("node 521\nclick tblnew");
        assertEquals("pmm_floor", console.top().getFormId());
        assertEquals(ShowType.MainNewTabPage, console.top().getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(521L, ((DynamicObject) value("group")).getPkValue());
        // Leaf 523 has no compobject, so the generic pmm_component form opens.
        run("close\nnode 523\nclick tblnew");
        assertEquals("pmm_component", console.top().getFormId());
        // Modify needs a selected row; the number link on row 1 instead opens component 623 in
        // pmm_link.
        run("close\nnode 522\nclick tblmodify");
        assertTrue(shown("[tip] 请选择一条数据。"));
        run("link number 1");
        assertEquals("pmm_link", console.top().getFormId());
        assertEquals(623L, console.top().getModel().getPKValue());
        // Clearing output lets the list reload after close be checked on its own.
        Out.clear();
        run("close");
        assertTrue(shown("[list] pmm_component: 2 rows"));
        // A logo component saved from the tree appears in the refreshed list.
        run("node 524\nclick tblnew\nset number L2\nop save\nclose");
        assertTrue(shown("| L2"));
    }

    @Test
    void oldComponentTreeOpensTheGroupFormOrTheSupplierComponent() {
        data(GROUPS);
        // Old-format group 531 opens its compobject form for the selected 632. Group 532 has none,
        // so new hands its id to srm_component.
        run("list pmm_component_0\nnode 531\nselect 632\nclick tblmodify");
        assertEquals("pmm_promotion_0", console.top().getFormId());
        assertEquals(632L, console.top().getModel().getPKValue());
        run("close\nnode 532\nclick tblnew");
        assertTrue(shown("[open] srm_component {\"params\":{\"group_id\":532}}"));
    }

    // ------------------------------------------------------------------ category goods

    @Test
    void categoryGoodsNeedsACategoryAndOffersItsGoods() {
        data(GOODS);
        // Picking goods before the row has a category shows an OK confirm and cancels the picker.
        run("open pmm_categorygoods\naddrow entryentity\naddrow entryentity.subentryentity\nf7 goods 0");
        assertTrue(shown("[confirm] 请先录入“商品分类”，再录入商品 (OK)"));
        assertTrue(shown("[f7] goods cancelled"));
        run("set entryentity.category#0 93\nset entryentity.subentryentity.source#0 pmm_prodmanage\nf7 goods 0");
        assertTrue(shown("[row] 41 | P1"));
        assertFalse(shown("[row] 42"));
        run("pick 41");
        // Picking fills the supplier name and the thumbnail as picture.
        assertEquals("Supplier One", row("subentryentity", "supplier", 0));
        assertEquals("http://img/pen.png", row("subentryentity", "picture", 0));
        // Clearing the category resets the subentry to four empty rows.
        run("set entryentity.category#0 null");
        assertEquals(4, rows("subentryentity"));
        assertNull(row("subentryentity", "goods", 0));
    }

    @Test
    void categoryGoodsFiltersByTheCategoryLevelAndStandard() {
        data(GOODS);
        // Category 91 is level 1, so the goods filter walks parent.parent to reach it from the
        // level-3 goods category.
        run("open pmm_categorygoods\naddrow entryentity\nset entryentity.category#0 91\naddrow entryentity.subentryentity\n"
                + "set entryentity.subentryentity.source#0 pmm_prodmanage\nf7 goods 0");
        assertTrue(shown("category.parent.parent.number = C1)"));
        assertTrue(shown("[row] 41 | P1"));
        run("set entryentity.category#0 193\nset selectmode A");
        assertEquals(4, rows("subentryentity"));
        run("set entryentity.subentryentity.source#0 pbd_mallgoods\nf7 goods 0");
        // The mall goods filter keeps id 51, the enabled one, and category number J3.
        assertTrue(shown("[\"(id in [51] and group.number = J3)\"]"));
        run("pick 51");
        assertEquals("京东", row("subentryentity", "supplier", 0));
        assertEquals("12", row("subentryentity", "shopprice", 0));
    }

    @Test
    void categoryGoodsTakesTheSourceOfTheChangedRowNotOfTheFocusedOne() {
        data(GOODS);
        // Row 1 is given source pbd_mallgoods, then focus moves to row 0 with pmm_prodmanage.
        // Setting row 1's goods must still use row 1's source.
        run("open pmm_categorygoods\naddrow entryentity\nset entryentity.category#0 193\nset selectmode A\n"
                + "set entryentity.subentryentity.source#1 pbd_mallgoods\nset entryentity.subentryentity.source#0 pmm_prodmanage\n"
                + "set goods#1 51");
        assertEquals("京东", row("subentryentity", "supplier", 1));
        assertFalse(shown("[exception]"));
    }

    // ------------------------------------------------------------------ app home

    private static final String MENUS = """
            {"bos_appmenu":[{"id":1,"app":"pmm","formid":"pmm_prodmanage","name":"商品管理"},
              {"id":2,"app":"pmm","formid":"pmm_prodaudit","name":"商品上架申请"},{"id":3,"app":"pmm","formid":"pmm_protocol","name":"价格协议"},
              {"id":4,"app":"pmm","name":"商品评价"},{"id":5,"app":"pmm","formid":"pmm_buyrpt","name":"采购报表","qing":true}]}""";

    @Test
    void appHomeHidesMenusOutsideTheDefaultEdition() {
        data(MENUS);
        // With defaultmalversion false, the home registers the handleAppFeature callback and hides
        // the feature panel. It lists goods management, the listing menu under a new caption, and
        // the report, and drops the protocol and evaluation menus.
        data("""
                {"scm_sysparam":[{"id":1,"appid":"UUPIH+47DAK","paramkey":"defaultmalversion","paramvalue":"false"}]}""");
        run("open pmm_apphome");
        assertTrue(shown("[callback] handleAppFeature"));
        assertFalse(console.top().isVisible("appfeatureflexpanel"));
        assertTrue(shown("[menu] 商品管理 (pmm_prodmanage)"));
        assertTrue(shown("[menu] 上架管理 (pmm_prodaudit)"));
        assertTrue(shown("[menu] 采购报表 (pmm_buyrpt, qing)"));
        assertFalse(shown("pmm_protocol"));
        assertFalse(shown("商品评价"));
    }

    @Test
    void appHomeOfTheDefaultEditionIsLeftAlone() {
        data(MENUS);
        // Without that parameter the panel stays visible and no callback or menu rewrite occurs.
        run("open pmm_apphome");
        assertTrue(console.top().isVisible("appfeatureflexpanel"));
        assertFalse(shown("[callback]"));
        assertFalse(shown("[menu]"));
    }
}
