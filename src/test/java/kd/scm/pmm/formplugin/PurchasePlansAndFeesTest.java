/*
 * These tests exercise the customer purchase-plan dialog, the purchase-plan list and its quick org
 * change, and the org-entry price rows of a protocol. They also cover goods-expense bands and
 * their class tree, freight schemes, surcharges with allotment and unallotment, and the business
 * parameter form. Each test loads JSON fixtures through data, runs a console command script, and
 * checks the top form, the messages captured by shown, the store or the app cache. The fixture
 * strings PLANS, REGION, CLASSES, SURCHARGES, MATERIAL and AREAS are shared between tests, and
 * some tests layer a second data call over one to change a record.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Forms;
import host.Out;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Customer purchase plans, the purchase-plan list and its quick org change, protocol org-entry
 * price rows, goods expenses and their tree list, freight schemes, surcharges and their allotment, and the
 * mall's business parameters.
 */
class PurchasePlansAndFeesTest extends ConsoleTestBase {

    /**
     * Protocol 801 (org 110) and 802 (org 120) are audited, region-style (purmode 3) and share
     * material M1. 803 is unaudited, 804 is in status D, and 805 has purmode 1. The permission
     * rows let user 1001 see protocols of orgs 110 and 100 and change plans of org 110.
     */
    private static final String PLANS = """
            {"bos_org":[{"id":110,"number":"O1","name":"Org One"},{"id":120,"number":"O2","name":"Org Two"},{"id":130,"number":"O3","name":"Org Three"}],
             "bd_material":[{"id":301,"number":"M1","name":"Pen"}],
             "pmm_protocol":[
               {"id":801,"billno":"P-001","org":110,"partyb":201,"billstatus":"C","protocolstatus":"B","purmode":"3",
                "effectdate":"2024-01-01","invaliddate":"2024-12-31","entryentity":[{"orgname":110}],"entryentity1":[{"material":301}]},
               {"id":802,"billno":"P-002","org":120,"partyb":201,"billstatus":"C","protocolstatus":"B","purmode":"3",
                "effectdate":"2024-06-01","invaliddate":"2025-06-30","entryentity":[{"orgname":120}],"entryentity1":[{"material":301}]},
               {"id":803,"billno":"P-003","org":100,"partyb":201,"billstatus":"A","protocolstatus":"A","purmode":"3","effectdate":"2024-01-01","invaliddate":"2024-12-31"},
               {"id":804,"billno":"P-004","org":100,"partyb":201,"billstatus":"C","protocolstatus":"D","purmode":"3","effectdate":"2024-01-01","invaliddate":"2024-12-31"},
               {"id":805,"billno":"P-005","org":100,"partyb":201,"billstatus":"C","protocolstatus":"B","purmode":"1","effectdate":"2024-01-01","invaliddate":"2024-12-31"}],
             "pmm_purchaseplan":[{"id":901,"name":"Plan A","protocol":801,"entryentity":[{"org":110}]},{"id":902,"name":"Plan B0","protocol":802},
               {"id":903,"name":"Plan C","protocol":803},{"id":904,"name":"Plan D","protocol":804},{"id":905,"name":"Plan E","protocol":805}],
             "pmm_prodpool":[{"id":401,"protocol":801,"salestatus":"A","mallstatus":"B","entryentity":[{"orgname":110}]}],
             "perm_userperm":[{"id":1,"user":1001,"org":110,"entity":"pmm_protocol","permitem":"47150e89000000ac"},
               {"id":3,"user":1001,"org":100,"entity":"pmm_protocol","permitem":"47150e89000000ac"},
               {"id":2,"user":1001,"org":110,"entity":"pmm_purchaseplan","permitem":"3I/XA4WQMK8B"}]}""";

    /**
     * Four classes form a three-level tree under one standard, and 3009 belongs to another
     * standard so that the tree list can be shown to leave it out.
     */
    private static final String CLASSES = """
            {"mdr_goodsclass":[{"id":3001,"number":"C1","name":"Office","level":1,"parent":0,"standard":944841720602823680},
               {"id":3002,"number":"C11","name":"Paper","level":2,"parent":3001,"standard":944841720602823680},
               {"id":3003,"number":"C111","name":"A4 paper","level":3,"parent":3002,"standard":944841720602823680},
               {"id":3004,"number":"C112","name":"A3 paper","level":3,"parent":3002,"standard":944841720602823680},
               {"id":3009,"number":"X1","name":"Other standard","level":1,"parent":0,"standard":1}]}""";

    /**
     * Goods 501 and 502 belong to supplier 201 and 503 to supplier 202. Goods 502 already holds
     * surcharge 17001, whose id contains "7001" as text, to test that allotting 7001 is not
     * mistaken for a repeat.
     */
    private static final String SURCHARGES = """
            {"bd_bizpartner":[{"id":251}],"bd_supplier":[{"id":201,"number":"S1","bizpartner":251},{"id":202,"number":"S2"}],
             "er_expenseitemedit":[{"id":74,"name":"安装费"},{"id":75,"name":"运输费"}],
             "pmm_surcharge":[{"id":7001,"number":"SUR1","supplier":201,"project":74,"cost":12.345},
               {"id":17001,"number":"SUR9","supplier":201,"project":75,"cost":1}],
             "pmm_prodmanage":[{"id":501,"number":"G1","name":"A4 box","supplier":201,"category":3003,"thumbnail":"1.png","surchargeid":""},
               {"id":502,"number":"G2","name":"A3 box","supplier":201,"category":3004,"surchargeid":"17001","surchargename":"运输费","surchargeamount":"￥1.00"},
               {"id":503,"number":"G3","name":"A4 other","supplier":202,"category":3003}]}""";

    /**
     * Reads an entry field at a row index from the current top form's model.
     */
    private Object row(String field, int row) {
        return console.top().getModel().getValue(field, row);
    }

    private DynamicObject stored(String entity, Object id) {
        return Store.get(entity, id);
    }

    /**
     * Builds the list parameters by hand and starts the form through Forms. The console's list
     * command is refused for want of a licence, as planListNeedsTheLicence shows, so this gives
     * the tests a plan list to select from.
     */
    private ListView planListBehindLicence() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("pmm_purchaseplan");
        p.setBillFormId("pmm_purchaseplan");
        return (ListView) Forms.start(Forms.create(p, null));
    }

    private List<Object> entryIds(DynamicObject rec, String entry, String field) {
        // Maps each entry row's field through host.Values.normId, so the result can be compared
        // with plain lists of Long ids.
        return rec.getDynamicObjectCollection(entry).stream().map(r -> host.Values.normId(r.values().get(field))).toList();
    }

    // ---------------------------------------------------------------- customer purchase plan

    @Test
    void customerPlanSavesANewPlanAndHandsItsIdBack() {
        // The dialog is opened for protocol 801 in new mode, with org 110 passed in as already
        // taken.
        data(PLANS);
        run("open pmm_cuspurplan {\"protocolId\":\"801\",\"operate\":\"new\",\"planid\":\"0\",\"orgs\":\"[110]\"}");
        FormView dialog = console.top();
        run("set orgs 120\nset purplanname Plan B\nop confirm");
        DynamicObject plan = records("pmm_purchaseplan").stream().filter(p -> "Plan B".equals(p.getString("name"))).findFirst().orElseThrow();
        // The saved plan points at protocol 801, is enabled ("1"), and holds exactly the picked
        // org 120.
        assertEquals(801L, plan.values().get("protocol"));
        assertEquals("1", plan.getString("enable"));
        assertEquals(List.of(120L), entryIds(plan, "entryentity", "org"));
        // The new plan's key is handed back as purPlanId, and the dialog has closed since no form
        // remains on top.
        assertEquals(Map.of("purPlanId", plan.getPkValue()), dialog.getReturnData());
        assertNull(Forms.top());
    }

    @Test
    void customerPlanRefusesNoOrgsABlankOrTakenNameAndOrgsOfOtherPlans() {
        data(PLANS);
        // Confirming with no orgs, then with no name, then with the existing name "Plan A", each
        // gives its own refusal.
        run("open pmm_cuspurplan {\"protocolId\":\"801\",\"operate\":\"new\",\"planid\":\"0\",\"orgs\":\"[110]\"}\nop confirm");
        assertTrue(shown("[error] 采购组织不能为空。"));
        run("set orgs 120\nop confirm");
        assertTrue(shown("[error] 采购方案不能为空。"));
        run("set purplanname Plan A\nop confirm");
        assertTrue(shown("[error] 已存在相同名称的采购方案，请重新录入。"));
        // Org 110 already belongs to Plan A, so the message names Org One and the plan count stays
        // at the fixture's 5.
        run("set purplanname Plan B\nset orgs 110,120\nop confirm");
        assertTrue(shown("[message] 所选组织与现有方案中的采购组织存在冲突 | 组织名称:Org One"));
        assertEquals(5, records("pmm_purchaseplan").size());
        run("f7 orgs");
        // The org picker leaves out org 110.
        assertTrue(shown("[f7] orgs -> bos_org [\"id not in [110]\"]"));
    }

    @Test
    void customerPlanTakesNameAndOrgsOfAPlanPickedAmongRegionProtocols() {
        data(PLANS);
        // Clicking the plan name opens a plan picker limited to plans whose protocol has
        // differentarea set.
        run("open pmm_cuspurplan {\"protocolId\":\"801\",\"operate\":\"new\",\"planid\":\"0\"}\nclick purplanname");
        assertTrue(shown("\"billFormId\":\"pmm_purchaseplan\",\"filters\":[\"protocol.differentarea = true\"]"));
        // Picking plan 901 copies its name and its org 110 into the dialog.
        run("close [901]");
        assertEquals("Plan A", value("purplanname"));
        assertEquals(110L, ((DynamicObjectCollection) value("orgs")).get(0).getDynamicObject("fbasedataid").getPkValue());
        // In edit mode the dialog loads the plan given by planid.
        run("open pmm_cuspurplan {\"protocolId\":\"801\",\"operate\":\"edit\",\"planid\":\"901\"}");
        assertEquals("Plan A", value("purplanname"));
    }

    // ---------------------------------------------------------------- plan list and quick org change

    @Test
    void planListNeedsTheLicenceAndShowsPlansOfPermittedProtocolOrgs() {
        data(PLANS);
        run("list pmm_purchaseplan");
        // The list command itself is refused for the missing licence, hence the helper.
        assertTrue(shown("[refused] pmm_purchaseplan: No licence for PRO_PMAL."));
        ListView list = planListBehindLicence();
        // Plan 902 is missing because its protocol 802 belongs to org 120, where the user has no
        // protocol permission. The others belong to orgs 110 and 100.
        assertEquals(List.of(901L, 903L, 904L, 905L), list.getRows().stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void quickChangeNeedsOneAuditedLiveRegionOrSelfPurchasePlan() {
        data(PLANS);
        planListBehindLicence();
        // Each selection breaks one rule in turn: two plans, an unaudited protocol, a protocol in
        // status D, and a purmode 1 protocol.
        run("select 901 903\nop quickchangeorg");
        assertTrue(shown("[error] 请选择一条数据进行操作。"));
        run("select 903\nop quickchangeorg");
        assertTrue(shown("[error] 仅支持已审核的协议快速变更组织。"));
        run("select 904\nop quickchangeorg");
        assertTrue(shown("[error] 已失效或已终止的协议不支持快速变更组织。"));
        run("select 905\nop quickchangeorg");
        assertTrue(shown("[error] 仅支持对区域集采或公司自采的协议快速变更组织。"));
        // After every refusal the plan list stays on top; no change dialog is opened.
        assertEquals("pmm_purchaseplan", console.top().getFormId());
    }

    @Test
    void quickChangeAddsTheNewOrgToTheProtocolItsPoolAndThePlan() {
        data(PLANS);
        planListBehindLicence();
        // Plan 901's protocol 801 passes all checks, so the org-change dialog opens with the
        // existing org row locked.
        run("select 901\nop quickchangeorg");
        assertEquals("pmm_purplanorgchange", console.top().getFormId());
        assertFalse(console.top().isEnabled("org#0"));
        // Confirming without adding a row is refused.
        run("op confirm");
        assertTrue(shown("[error] 至少选择一个组织。"));
        run("addrow entryentity\nset entryentity.org#1 130\nop confirm");
        // The new org 130 is added in three places: protocol 801's org entry, the product pool of
        // that protocol and plan 901's own rows.
        assertEquals(List.of(110L, 130L), entryIds(stored("pmm_protocol", 801), "entryentity", "orgname"));
        assertEquals(List.of(110L, 130L), entryIds(stored("pmm_prodpool", 401), "entryentity", "orgname"));
        DynamicObject plan = stored("pmm_purchaseplan", 901);
        assertEquals(List.of(110L, 130L), entryIds(plan, "entryentity", "org"));
        // The added plan row carries a note ending in the acting user's name followed by a marker.
        assertTrue(plan.getDynamicObjectCollection("entryentity").get(1).getString("note").endsWith(",Administrator新增"));
        assertEquals("pmm_purchaseplan", console.top().getFormId());
    }

    @Test
    void quickChangeRefusesAnOrgOfAnotherProtocolWithTheSameMaterialAndAUserWithoutTheRight() {
        data(PLANS);
        planListBehindLicence();
        // The picker for the new row leaves out org 110, already in the plan, and org 120.
        run("select 901\nop quickchangeorg\naddrow entryentity\nf7 org 1");
        assertTrue(shown("[f7] org -> bos_org [\"id not in [110, 120]\"]"));
        run("set entryentity.org#1 120\nop confirm");
        // Forcing org 120 anyway is refused, naming protocol P-002, which holds the same material
        // M1.
        assertTrue(shown("[message] 新增组织失败 | 组织Org Two已存在协议编号为P-002中，部分物料重复：M1;"));
        // Removing permission row 2 takes away the plan-change right, so even a valid org 130 is
        // refused and the plan keeps only org 110.
        Store.delete("perm_userperm", 2);
        run("set entryentity.org#1 130\nop confirm");
        assertTrue(shown("[error] 无“采购方案”的“快速变更采购组织”权限，请联系管理员。"));
        assertEquals(List.of(110L), entryIds(stored("pmm_purchaseplan", 901), "entryentity", "org"));
    }

    /**
     * Protocol 801 is region-style for org 110. Protocol 802 is an area protocol whose plan 911
     * covers orgs 110 and 120 and whose pool 402 lists goods G1 for org 120. The user is a
     * superuser, so no permission rows are needed.
     */
    private static final String REGION = """
            {"bos_org":[{"id":110,"name":"Org One"},{"id":120,"name":"Org Two"},{"id":130,"name":"Org Three"}],
             "bd_material":[{"id":301,"number":"M1"},{"id":302,"number":"M2"}],"pmm_prodmanage":[{"id":501,"number":"G1"}],
             "bos_user":[{"id":1001,"name":"Administrator","superuser":true}],
             "pmm_protocol":[{"id":801,"billno":"P-001","partyb":201,"billstatus":"C","purmode":"3","effectdate":"2024-01-01","invaliddate":"2024-12-31",
                              "entryentity":[{"orgname":110}],"entryentity1":[{"material":301}]},
                             {"id":802,"billno":"P_002","partyb":201,"billstatus":"C","purmode":"2","differentarea":true,"effectdate":"2024-01-01",
                              "invaliddate":"2024-12-31","entryentity1":[{"material":302,"purorg":110,"purplanid":911},{"material":302,"purorg":120,"purplanid":911}]}],
             "pmm_purchaseplan":[{"id":901,"protocol":801,"entryentity":[{"org":110}]},{"id":911,"protocol":802,"entryentity":[{"org":110},{"org":120}]}],
             "pmm_prodpool":[{"id":402,"protocol":802,"purplan":911,"salestatus":"A","goods":501,"entryentity":[{"orgname":120}]}]}""";

    @Test
    void anOrgOfARegionPlanWithOtherGoodsOfTheSameOrgIsRefusedLikeOneOfAPlainProtocol() {
        data(REGION);
        // The change dialog can also be opened directly with a plan id; the picker again leaves
        // out 110 and 120.
        run("open pmm_purplanorgchange {\"purplanid\":901}\naddrow entryentity\nf7 org 1");
        assertTrue(shown("[f7] org -> bos_org [\"id not in [110, 120]\"]"));
        run("set entryentity.org#1 120\nop confirm");
        // The clash with area protocol P_002 is reported by goods number G1, not by material.
        assertTrue(shown("[message] 新增组织失败 | 组织Org Two已存在协议编号为P_002中，部分商品重复：G1;"));
    }

    @Test
    void aRegionPlanIsComparedWithItsOwnMaterialsNotThoseOfTheOtherPlans() {
        data(REGION);
        // Protocol 801 becomes an area protocol whose plan 901 has material 301 for org 110, while
        // its other plan 912 has material 302 for org 120. Protocol 802 becomes region-style for
        // orgs 110 and 130 with material 302.
        data("""
                {"pmm_protocol":[{"id":801,"billno":"P-001","partyb":201,"billstatus":"C","purmode":"2","differentarea":true,"effectdate":"2024-01-01",
                                  "invaliddate":"2024-12-31","entryentity1":[{"material":301,"purorg":110,"purplanid":901},{"material":302,"purorg":120,"purplanid":912}]},
                                 {"id":802,"billno":"P-002","partyb":201,"billstatus":"C","purmode":"3","effectdate":"2024-01-01","invaliddate":"2024-12-31",
                                  "entryentity":[{"orgname":110},{"orgname":130}],"entryentity1":[{"material":302}]}],
                 "pmm_prodpool":[{"id":402,"protocol":802,"salestatus":"A","entryentity":[{"orgname":130}]}]}""");
        run("open pmm_purplanorgchange {\"purplanid\":901}\naddrow entryentity\nf7 org 1");
        // Org 130 is left out while org 120, held only by the other plan 912 of the same protocol,
        // stays on offer.
        assertTrue(shown("[f7] org -> bos_org [\"id not in [110, 130]\"]"));
    }

    // ---------------------------------------------------------------- protocol org-entry price rows

    private static final String MATERIAL = """
            {"bd_materialgroup":[{"id":351,"number":"G1","longnumber":"01.G1"}],"bd_measureunits":[{"id":7,"precision":0}],
             "bd_material":[{"id":301,"number":"M1","name":"Pen","group":351,"baseunit":7}],"bd_taxrate":[{"id":61,"taxrate":13}]}""";

    /**
     * Opens the org-entry set dialog with protocol dates covering 2024 and adds one empty row.
     */
    private void openOrgEntrySet() {
        data(MATERIAL);
        run("open pmm_purorgentryset {\"effectdate\":\"2024-01-01 00:00:00\",\"invaliddate\":\"2024-12-31 00:00:00\"}\naddrow entryentity");
    }

    @Test
    void orgEntryRowTakesTheProtocolDatesAndTheMaterialAndChecksItsValues() {
        openOrgEntrySet();
        // A new row's price end date defaults to the protocol end date passed in.
        assertEquals(host.Values.toDate("2024-12-31"), row("priceinvaliddate", 0));
        // Choosing the material fills name, group and unit and locks the name field.
        run("set entryentity.material#0 301\nset entryentity.taxrateid#0 61\nset entryentity.qty#0 10\nset entryentity.taxprice#0 113");
        assertEquals("Pen", row("materialname", 0));
        assertEquals(351L, ((DynamicObject) row("materialgroup", 0)).getPkValue());
        assertEquals(7L, ((DynamicObject) row("unit", 0)).getPkValue());
        assertFalse(console.top().isEnabled("materialname#0"));
        // Worked numbers: tax price 113 × 10 = 1130 tax-inclusive. At 13% the tax-exclusive total
        // is 1000, leaving tax 130.
        assertEquals(0, new BigDecimal("1130").compareTo((BigDecimal) row("taxamount", 0)));
        assertEquals(0, new BigDecimal("130").compareTo((BigDecimal) row("tax", 0)));
        run("set entryentity.minorderqty#0 12");
        assertTrue(shown("[error] 起订量应小于等于数量。"));
        run("set entryentity.minorderqty#0 5.7");
        // 5.7 is cut to 5 because unit 7 has precision 0.
        assertEquals(new BigDecimal("5"), row("minorderqty", 0));
        run("set entryentity.priceinvaliddate#0 2025-01-15\nset entryentity.priceeffectdate#0 2023-12-01");
        assertTrue(shown("[error] 价格失效日期不能晚于协议失效日期。"));
        assertTrue(shown("[error] 价格生效日期不能早于协议生效日期。"));
        // Both out-of-range price dates are refused, and the start date falls back to the protocol
        // start 2024-01-01.
        assertEquals(host.Values.toDate("2024-01-01"), row("priceeffectdate", 0));
        run("set entryentity.discounttype#0 A\nset entryentity.dctrate#0 150");
        assertTrue(shown("[error] 折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。"));
        run("set entryentity.dctrate#0 10\nset entryentity.taxprice#0 226");
        // 226 less 10% is 203.4, and 203.4 × 10 = 2034.
        assertEquals(0, new BigDecimal("2034").compareTo((BigDecimal) row("taxamount", 0)));
    }

    @Test
    void ladderPricesSetTheTaxPriceAndAMinimumPastTheFirstTierClearsThemOnYes() {
        openOrgEntrySet();
        data("""
                {"scm_sysparam":[{"id":1,"appid":"UUPIH+47DAK","paramkey":"latestladderprice","paramvalue":"true"}]}""");
        // Two tiers are entered: up to 10 at 5, and from 10 at 4. Switching the row to ladder
        // pricing (type B) then prices quantity 5 from the first tier.
        run("""
                set entryentity.qty#0 5
                addrow subentryentity
                addrow subentryentity
                set subentryentity.qtyto#0 10
                set subentryentity.ladprice#0 5
                set subentryentity.qtyfrom#1 10
                set subentryentity.ladprice#1 4
                set entryentity.entrypricetype#0 B""");
        assertEquals(new BigDecimal("5"), row("taxprice", 0));
        run("set entryentity.qty#0 20");
        // Quantity 20 lies in the open-ended tier, so the tax price follows to 4.
        assertEquals(new BigDecimal("4"), row("taxprice", 0));
        run("set entryentity.minorderqty#0 8");
        // A minimum of 8 moves the first tier's lower bound to 8.
        assertEquals(new BigDecimal("8"), row("qtyfrom", 0));
        // A minimum of 10 reaches the first tier's upper bound of 10, so the form asks before
        // clearing the tiers. A no answer keeps the minimum 8, and a yes empties the tier entry.
        run("set entryentity.minorderqty#0 10");
        assertTrue(shown("[confirm] 已存在阶梯价，修改起订量后清空阶梯价，需重设。"));
        run("answer no");
        assertEquals(new BigDecimal("8"), row("minorderqty", 0));
        run("set entryentity.minorderqty#0 10\nanswer yes");
        assertEquals(0, console.top().getModel().getEntryRowCount("subentryentity"));
    }

    // ---------------------------------------------------------------- goods expenses

    @Test
    void expenseBandsFollowOnAndAChangedUpperBoundDropsTheRowsBelow() {
        // A new expense form starts with one band reading amount ≥ ¥0.00.
        run("open pmm_goods_expense");
        assertEquals("金额>=¥0.00", row("controlview", 0));
        // A second band cannot be added until the first has an upper bound.
        run("op newentry");
        assertTrue(shown("[tip] 请将上一行数据补充完整后新增行。"));
        run("set entryentity.qtyto#0 500\nop newentry");
        assertEquals("¥0.00<=金额<¥500.00", row("controlview", 0));
        // The new band starts where the previous one ends, at 500.
        assertEquals(new BigDecimal("500"), row("qtyfrom", 1));
        // 300 is below the band's lower bound 500, so it is refused and reset to zero.
        run("set entryentity.qtyto#1 300");
        assertTrue(shown("[tip] 金额至需大于金额从，请重新输入。"));
        assertEquals(BigDecimal.ZERO, new BigDecimal(row("qtyto", 1).toString()));
        // Changing an upper bound while bands exist below it asks for confirmation. An ok removes
        // every lower row, leaving one band of 0 to 400.
        run("set entryentity.qtyto#0 400");
        assertTrue(shown("[confirm] 下方已存在数据，修改数据将同时删除下方所有行，是否修改？"));
        // Deleting the only remaining row, the first one, is refused.
        run("answer ok\ncell entryentity.qtyto#0\nop deleteentry");
        assertEquals(1, console.top().getModel().getEntryRowCount("entryentity"));
        assertEquals("¥0.00<=金额<¥400.00", row("controlview", 0));
        assertTrue(shown("[tip] 必须存在一行数据，首行不允许删除。"));
    }

    @Test
    void unitPriceUpperBoundIsComparedWithTheRowsUnitPriceFrom() {
        // Control type 0 switches the bands to unit price, so priceto 50 is checked against
        // pricefrom 100 on the same row.
        run("open pmm_goods_expense\nset controltype 0\nset entryentity.pricefrom#0 100\nset entryentity.priceto#0 50");
        assertTrue(shown("[tip] 单价至需大于单价从，请重新输入。"));
        assertEquals("单价>=¥100.00", row("controlview", 0));
    }

    @Test
    void expensePickersLeaveOutItemsOfTheRowsAndUsesOfTheGroup() {
        data(CLASSES);
        data("""
                {"er_expenseitemedit":[{"id":71,"number":"E1","createorg":100},{"id":72,"number":"E2","createorg":100},{"id":73,"createorg":999}],
                 "pmm_goods_use":[{"id":81,"createorg":100,"enable":"1"},{"id":82,"createorg":100,"enable":"1"},{"id":83,"createorg":100,"enable":"0"}],
                 "pmm_goods_expense":[{"id":5001,"group":3003,"gooduse":81}]}""");
        // Class 3003 already has expense 5001 using 81, and the row already holds item 71.
        run("open pmm_goods_expense\nset group 3003\nset entryentity.expenseitem#0 71\nf7 gooduse\nf7 expenseitem 0");
        // Use 82 is offered. 81, already mapped for the class, and 83, disabled, are not.
        assertTrue(shown("[row] 82 |"));
        assertFalse(shown("[row] 81 |") || shown("[row] 83 |") || shown("[row] 71 |") || shown("[row] 73 |"));
        // Item 72 is offered; 71, already on a row, and 73, from another create org, are not.
        assertTrue(shown("[row] 72 |"));
    }

    @Test
    void expenseTreeListOffersClassesOfTheStandardAndNewOnlyUnderLevelThree() {
        data(CLASSES);
        // New is refused with no node selected and again on the level-2 node 3002, giving the
        // level-three tip twice, and the list stays on top.
        run("list pmm_goods_expense\nclick tblnew\nnode 3001\nnode 3002\nclick tblnew");
        assertTrue(shown("[node] 3001 | Office (under root)"));
        // Class 3009 of the other standard never appears in the tree, and the btnnew button is
        // hidden.
        assertFalse(shown("[node] 3009"));
        assertFalse(console.top().isVisible("btnnew"));
        assertEquals(2, Out.lines().stream().filter("[tip] 仅支持在商品三级分类下维护用途的映射关系。"::equals).count());
        assertTrue(console.top() instanceof ListView);
        // On the level-3 class 3003 new opens the expense form with that class preset as its
        // group.
        run("node 3003\nclick tblnew");
        assertFalse(console.top() instanceof ListView);
        assertEquals("pmm_goods_expense", console.top().getFormId());
        assertEquals(3003L, ((DynamicObject) value("group")).getPkValue());
    }

    // ---------------------------------------------------------------- freight scheme

    private static final String AREAS = """
            {"bd_bizpartner":[{"id":251}],"bd_supplier":[{"id":201,"number":"S1","bizpartner":251}],
             "bd_admindivision":[{"id":11,"number":"GD","longnumber":"CN.GD","parent":0},{"id":12,"number":"SZ","longnumber":"CN.GD.SZ","parent":11},
               {"id":13,"number":"GZ","longnumber":"CN.GD.GZ","parent":11},{"id":21,"number":"HN","longnumber":"CN.HN","parent":0}],
             "scm_sysparam":[{"id":2,"appid":"UUPIH+47DAK","paramkey":"defaultcurrency","paramvalue":"1"}]}""";

    @Test
    void freightSchemeTakesPartnerCurrencyAndTheRowsLongNumbers() {
        data(AREAS);
        // Supplier 201 supplies partner 251, and the default currency parameter supplies currency
        // 1.
        run("open pmm_freightscheme\nset supplier 201\naddrow entryentity\nset entryentity.province#0 11,21");
        assertEquals(1L, ((DynamicObject) value("curr")).getPkValue());
        assertEquals(251L, ((DynamicObject) value("bizpartner")).getPkValue());
        // Two provinces are joined as their long numbers, and the city field is locked because a
        // city only fits a single province.
        assertEquals("CN.GD,CN.HN", row("longnumber", 0));
        assertFalse(console.top().isEnabled("city#0"));
        // With one province the city opens, and its picker lists only the cities under that
        // province: 13 but not 21.
        run("set entryentity.province#0 11\nf7 city 0\nset entryentity.city#0 12");
        assertTrue(console.top().isEnabled("city#0"));
        assertTrue(shown("[row] 13 | GZ"));
        assertFalse(shown("[row] 21 |"));
        // The row's long number follows the most specific area chosen, the city while one is set
        // and the province again once it is cleared.
        assertEquals("CN.GD.SZ", row("longnumber", 0));
        run("set entryentity.city#0 null");
        assertEquals("CN.GD", row("longnumber", 0));
    }

    @Test
    void freightSchemeSaveRefusesARepeatedCityOrProvinceAndDropsTheSuppliersCachedFees() {
        data(AREAS);
        // A cached fee entry for supplier 201 is planted so the test can see when saving drops it.
        AppCache.get("scm").put("mal_fee_sup_201", "{}");
        run("""
                open pmm_freightscheme
                set supplier 201
                addrow entryentity
                set entryentity.province#0 11
                set entryentity.city#0 12
                addrow entryentity
                set entryentity.province#1 11
                set entryentity.city#1 12
                op save""");
        // Two rows with the same city are refused, and so are two rows with the same province and
        // no city.
        assertTrue(shown("[tip] 运费信息，第2行分录和第1行分录存在相同市，请修改"));
        run("set entryentity.city#0 null\nset entryentity.city#1 null\nop save");
        assertTrue(shown("[tip] 运费信息，第2行分录和第1行分录存在相同省份且同时未录入市，请修改"));
        assertTrue(records("pmm_freightscheme").isEmpty());
        // A refused save stores nothing and leaves the supplier's cached fees alone.
        assertEquals("{}", AppCache.get("scm").get("mal_fee_sup_201", String.class));
        run("set entryentity.city#1 13\nop save");
        assertEquals(1, records("pmm_freightscheme").size());
        // Once the rows differ by city the scheme saves, and the supplier's cache key is removed.
        assertNull(AppCache.get("scm").get("mal_fee_sup_201", String.class));
    }

    // ---------------------------------------------------------------- surcharges

    @Test
    void surchargeSaveTakesThePartnerAndCachesTheSurchargeAgain() {
        data(SURCHARGES);
        run("open pmm_surcharge\nset supplier 201\nset project 74\nset cost 8\nop save");
        // Index 2 is the new surcharge, after fixtures 7001 and 17001.
        DynamicObject saved = records("pmm_surcharge").get(2);
        assertEquals(251L, saved.values().get("bizpartner"));
        // The saved surcharge is cached under mal_fee_ext_ plus its id, holding the item name and
        // cost.
        String cached = AppCache.get("scm").get("mal_fee_ext_" + saved.getPkValue(), String.class);
        assertTrue(cached.contains("\"project\":\"安装费\"") && cached.contains("\"cost\":8"));
    }

    @Test
    void allotAddsTheSurchargeToTheChosenGoodsOfItsSupplier() {
        data(CLASSES);
        data(SURCHARGES);
        // The allot dialog lists only goods of surcharge 7001's supplier 201, so 501 and 502 but
        // not 503.
        run("list pmm_surcharge\nselect 7001\nop allot");
        assertEquals("pmm_surchargeallot", console.top().getFormId());
        assertEquals(2, console.top().getModel().getEntryRowCount("entryentity"));
        // Confirming with no goods selected is refused.
        run("op confirm");
        assertTrue(shown("[tip] 至少选择一个商品"));
        run("cell entryentity.number#0\nop confirm");
        DynamicObject goods = stored("pmm_prodmanage", 501);
        assertEquals("7001", goods.getString("surchargeid"));
        assertEquals("安装费", goods.getString("surchargename"));
        // Cost 12.345 is shown rounded to two places with the currency sign, as ￥12.35.
        assertEquals("￥12.35", goods.getString("surchargeamount"));
        assertTrue(shown("[success] 分配成功。"));
        assertEquals("pmm_surcharge", console.top().getFormId());
    }

    @Test
    void allotTakesOneSchemeAndRefusesGoodsThatHoldTheSurchargeButNotOnesHoldingALongerId() {
        data(CLASSES);
        data(SURCHARGES);
        // Selecting two surcharges for allot is refused.
        run("list pmm_surcharge\nselect 7001 17001\nop allot");
        assertTrue(shown("[message] 只能选择一个方案进行操作"));
        run("select 7001\nop allot\nnode 3004\ncell entryentity.number#0\nop confirm");
        // Goods 502 already held 17001. Since 7001 is a different id, it is appended, and ids and
        // names are both kept as comma-joined lists.
        assertEquals("17001,7001", stored("pmm_prodmanage", 502).getString("surchargeid"));
        assertEquals("运输费,安装费", stored("pmm_prodmanage", 502).getString("surchargename"));
        // Allotting 7001 to the same goods again is refused, and the dialog stays open.
        run("op allot\nnode 3004\ncell entryentity.number#0\nop confirm");
        assertTrue(shown("[tip] 商品A3 box已分配该附加费不能重复分配"));
        assertEquals("pmm_surchargeallot", console.top().getFormId());
    }

    @Test
    void allotDialogFiltersGoodsByClassOrSearchText() {
        data(CLASSES);
        data(SURCHARGES);
        // Selecting class 3004 narrows the rows to goods 502.
        run("list pmm_surcharge\nselect 7001\nop allot\nnode 3004");
        assertEquals(502L, ((DynamicObject) row("number", 0)).getPkValue());
        assertEquals(1, console.top().getModel().getEntryRowCount("entryentity"));
        // Node 0 lifts the class filter, and the search text a4 then leaves only goods 501, since
        // 503 belongs to another supplier.
        run("node 0\nsearch searchap a4");
        assertEquals(1, console.top().getModel().getEntryRowCount("entryentity"));
        assertEquals(501L, ((DynamicObject) row("number", 0)).getPkValue());
    }

    @Test
    void unallotListsOnlyGoodsWithTheSurchargeAndTakesItOut() {
        data(CLASSES);
        data(SURCHARGES);
        // Unallot lists only goods already holding surcharge 17001, here 502.
        run("list pmm_surcharge\nselect 17001\nop unallot");
        assertEquals(1, console.top().getModel().getEntryRowCount("entryentity"));
        run("cell entryentity.number#0\nop confirm");
        DynamicObject goods = stored("pmm_prodmanage", 502);
        // Taking the surcharge out of 502, which held only 17001, leaves the id and amount as
        // empty strings.
        assertEquals("", goods.getString("surchargeid"));
        assertEquals("", goods.getString("surchargeamount"));
        assertTrue(shown("[success] 取消分配成功。"));
    }

    // ---------------------------------------------------------------- business parameters

    @Test
    void bizConfigOffersOneOffMaterialsAndRefusesARepeatedGroupAndPrice() {
        data("""
                {"bd_material":[{"id":301,"number":"M1","isdisposable":"0"},{"id":302,"number":"M9","isdisposable":"1"}],
                 "bd_materialgroup":[{"id":351,"number":"G1","longnumber":"01.G1"}],
                 "scm_sysparam":[{"id":2,"appid":"UUPIH+47DAK","paramkey":"defaultcurrency","paramvalue":"1"}]}""");
        // The jdmaterial picker offers only materials marked isdisposable "1". A new row takes
        // currency 1 from the default-currency parameter and the group's long number.
        run("open pmm_bizconfig\nf7 jdmaterial\naddrow entryentity\nset entryentity.price#0 100\nset entryentity.materialgroup#0 351");
        assertTrue(shown("[row] 302 | M9"));
        assertFalse(shown("[row] 301 |"));
        assertEquals(1L, ((DynamicObject) row("curr", 0)).getPkValue());
        assertEquals("01.G1", row("mglongnumber", 0));
        // A second row with the same group and price 100 is refused, and the price just entered is
        // reset to zero.
        run("addrow entryentity\nset entryentity.materialgroup#1 351\nset entryentity.price#1 100");
        assertTrue(shown("[error] 不能存在相同的品类和金额阙值"));
        assertEquals(0, ((java.math.BigDecimal) row("price", 1)).signum());
        // This time the group is entered last and completes the duplicate, so it is the group that
        // is cleared: the field set last is the one that rolls back.
        run("set entryentity.price#1 200\nset entryentity.materialgroup#1 null\nset entryentity.price#1 100\nset entryentity.materialgroup#1 351");
        assertNull(row("materialgroup", 1));
    }
}
