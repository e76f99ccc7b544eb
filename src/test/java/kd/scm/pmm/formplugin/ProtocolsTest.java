/*
 * These tests drive the price-protocol form, its list and archive list, and the listing
 * application opened from a protocol, all through the console harness. Each test first loads JSON
 * fixtures with data and then sends a newline-separated command script with run. It then checks
 * the top form's model with value and row, the messages captured through shown, and the stored
 * records. Every test starts from the @BeforeEach data: a user with a department, an accounting
 * setup giving currency 1 and rate table 9, supplier 50, materials 7 and 8, and tax rate 80 (13%).
 * Many tests add their own protocols on top of that base with the protocol helper.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.list.ListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Price protocols (form, list, archive list) and the listing application made from a protocol.
 */
class ProtocolsTest extends ConsoleTestBase {

    /**
     * Shared opening of each ladder-tier object written in close commands; it carries the type
     * marker the dialog's returned entries use, and callers append the tier fields and closing
     * brace.
     */
    private static final String TIER = "{\"@type\":\"kd.scm.malcore.domain.LadderPriceInfo\",";

    /**
     * This runs before every test, so each test can rely on user 1001, org 100's accounting info
     * and supplier 50 being present without loading them itself.
     */
    @BeforeEach
    void base() {
        // Unit 60 has precision 0, which is why quantities such as 3.7 or 5.7 are expected to come
        // back as whole numbers in later tests.
        data("""
                {"bos_user":[{"id":1001,"number":"admin","name":"Administrator","org":100,"entryentity":[{"dpt":300}]}],
                 "bos_adminorg":[{"id":300,"number":"D1","name":"Purchase Dept"}],
                 "bos_org":[{"id":200,"number":"200","name":"Org East","fispurchase":true,"parent":100}],
                 "bd_accountinginfo":[{"id":1,"org":100,"basecurrency":1,"exratetable":9}],
                 "bd_exratetable":[{"id":9,"number":"T","name":"Rates"}],"bd_bizpartner":[{"id":70,"number":"BP1"}],
                 "bd_supplier":[{"id":50,"number":"S1","name":"Supplier 1","issuppcolla":true,"bizpartner":70}],
                 "bd_measureunits":[{"id":60,"number":"PCS","name":"Piece","precision":0}],
                 "bd_material":[{"id":7,"number":"M001","name":"Bolt","group":40,"baseunit":60},
                                {"id":8,"number":"M002","name":"Nut","group":40,"baseunit":60}],
                 "bd_taxrate":[{"id":80,"number":"V13","taxrate":13}]}""");
    }

    /**
     * Reads an entry field at the given row index from whichever form is currently on top of the
     * console, so it follows the form opened most recently.
     */
    private Object row(String field, int row) {
        return console.top().getModel().getValue(field, row);
    }

    /**
     * Fetches the persisted record directly from the store, bypassing any open form, to prove what
     * was actually saved.
     */
    private DynamicObject record(String entity, long id) {
        return Store.get(entity, id);
    }

    /**
     * Wraps one or more protocol JSON objects in a pmm_protocol array; AUDITED holds two
     * comma-separated objects, which this concatenation turns into a two-element array.
     */
    private void protocol(String json) {
        data("{\"pmm_protocol\":[" + json + "]}");
    }

    @Test
    void newProtocolTakesHandlerCurrencyAndSupplierAndMaterialData() {
        run("open pmm_protocol\nset partyb 50\nset effectdate 2024-01-01\nset invaliddate 2024-12-31\naddrow entryentity1\n"
                + "set entryentity1.material#0 7\nset entryentity1.qty#0 10\nset entryentity1.taxrateid#0 80\nset entryentity1.taxprice#0 11.3");
        // The handling department 300 is expected to come from the login user's entry row, while
        // currency 1 and rate table 9 come from org 100's accounting info.
        assertEquals(300L, ((DynamicObject) value("handledept")).getPkValue());
        assertEquals(1L, ((DynamicObject) value("curr")).getPkValue());
        assertEquals(9L, ((DynamicObject) value("exratetable")).getPkValue());
        // Partner 70 is the bizpartner of supplier 50; with that supplier marked issuppcolla,
        // issupgood is expected to be true.
        assertEquals(70L, ((DynamicObject) value("bizpartner")).getPkValue());
        assertEquals(true, value("issupgood"));
        assertEquals("Bolt", row("materialname", 0));
        assertEquals(60L, ((DynamicObject) row("unit", 0)).getPkValue());
        // Base quantity is compared with compareTo because its scale is not fixed; price and
        // amount are compared with equals, so their two-decimal scale is part of the check.
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) row("baseqty", 0)));
        // Worked numbers: tax price 11.3 at 13% gives 11.3 / 1.13 = 10.00, and 10.00 × quantity 10
        // = 100.00.
        assertEquals(new BigDecimal("10.00"), row("price", 0));
        assertEquals(new BigDecimal("100.00"), row("amount", 0));
        assertEquals(value("effectdate"), row("priceeffectdate", 0));
        // Discount type A is a percentage: 22.6 less 10% is 20.34, and 20.34 × 10 = 203.40
        // tax-inclusive amount.
        run("set entryentity1.discounttype#0 A\nset entryentity1.dctrate#0 10\nset entryentity1.taxprice#0 22.6");
        assertEquals(new BigDecimal("203.40"), row("taxamount", 0));
    }

    @Test
    void rowAndDateChecksRefuseAndRollBack() {
        // Each bad edit in this script is expected to be refused and rolled back: a start date
        // later than the end date, a minimum order above the quantity, a duplicate product name
        // and a price date before the protocol start.
        run("open pmm_protocol\nset effectdate 2024-01-01\nset invaliddate 2024-12-31\nset effectdate 2025-02-01\n"
                + "addrow entryentity1\nset entryentity1.qty#0 10\nset entryentity1.minorderqty#0 12\n"
                + "set entryentity1.materialname#0 Nut\naddrow entryentity1\nset entryentity1.materialname#1 Nut\n"
                + "set entryentity1.priceeffectdate#0 2023-12-01");
        assertTrue(shown("[error] 生效日期不能晚于失效日期"));
        // The start date 2025-02-01 falls after the end date 2024-12-31, so the form is expected
        // to restore the earlier start date.
        assertEquals("2024-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(value("effectdate")));
        assertTrue(shown("[error] 起订量应小于等于数量。"));
        // Minimum order 12 exceeds quantity 10, so it is expected to be reset to zero rather than
        // kept.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) row("minorderqty", 0)));
        assertTrue(shown("[error] 在第1行存在相同的产品名称"));
        // The second row repeats "Nut"; the message names row 1 as the clash and the repeated name
        // is cleared to an empty string.
        assertEquals("", row("materialname", 1));
        assertTrue(shown("[error] 价格生效日期不能早于协议生效日期。"));
        // A price start date before the protocol start is replaced by the protocol's own start
        // date.
        assertEquals(value("effectdate"), row("priceeffectdate", 0));
    }

    @Test
    void refusedDiscountTypeChangeRestoresTheTypeAndKeepsTheRate() {
        // Type B takes the rate as an amount per unit, so 150 is accepted against tax price 200.
        // Switching to type A, a percentage, is refused because 150 lies outside [0,100].
        run("open pmm_protocol\naddrow entryentity1\nset entryentity1.qty#0 2\nset entryentity1.taxprice#0 200\n"
                + "set entryentity1.discounttype#0 B\nset entryentity1.dctrate#0 150\nset entryentity1.discounttype#0 A\n"
                + "set entryentity1.dctrate#0 120");
        assertTrue(shown("[error] 折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。"));
        // The refusal must come through as an error message, not as an exception from the change
        // handler.
        assertFalse(shown("[exception]"));
        assertEquals("B", row("discounttype", 0));
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) row("dctrate", 0)));
        // Under type B the rate 120 is an amount per unit, so with quantity 2 the total discount
        // is 120 × 2 = 240.00.
        assertEquals(new BigDecimal("240.00"), row("dctamount", 0));
        // 250 exceeds the tax price 200, which type B forbids, so the rate stays 120.
        run("set entryentity1.dctrate#0 250");
        assertTrue(shown("[error] 折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。"));
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) row("dctrate", 0)));
    }

    @Test
    void storedProtocolShowsItsRejectRecordsWithAttachments() {
        protocol("{\"id\":920,\"billno\":\"XY-020\",\"billstatus\":\"A\",\"org\":100}");
        // The reject record points at the protocol through a string id "920". Its attachment hangs
        // off the reject record (formid ent_reject, interid 1), not off the protocol.
        data("""
                {"ent_reject":[{"id":1,"priceproid":"920","rejector":"Buyer A","rejectreason":"Price too high"}],
                 "bos_attachment":[{"id":5,"formid":"ent_reject","interid":1,"attachkey":"attachmentpanelap1","uid":"u-1"}]}""");
        run("open pmm_protocol 920");
        assertEquals("Price too high", row("rejectreason", 0));
        DynamicObject attachment = ((List<DynamicObject>) row("rejectattachment", 0)).get(0);
        // Attachment rows carry the attachment itself in fbasedataid, so its key 5 identifies the
        // fixture's bos_attachment record.
        assertEquals(5L, attachment.getDynamicObject("fbasedataid").getPkValue());
        // With reject records present, the main tab's navigation is expected to be shown (hideNav
        // false).
        assertEquals(false, ((FormView) console.top()).getControlMetadata("tabmain").get("hideNav"));
    }

    /**
     * An audited protocol with purmode 1 that covers all of 2024 for material 7; the overlap tests
     * save a new protocol that clashes with it.
     */
    private static final String BOLT_PROTOCOL = """
            {"id":900,"billno":"XY-001","billstatus":"C","partyb":50,"purmode":"1","org":100,"effectdate":"2024-01-01",
             "invaliddate":"2024-12-31","entryentity1":[{"material":7}]}""";

    /**
     * Builds an unsaved protocol for June 2024 with material 7, which lies inside BOLT_PROTOCOL's
     * period; the trailing newline lets callers append more commands.
     */
    private static final String NEW_BOLT_PROTOCOL = "open pmm_protocol\nset partyb 50\nset effectdate 2024-06-01\n"
            + "set invaliddate 2024-06-30\naddrow entryentity1\nset entryentity1.material#0 7\n";

    @Test
    void saveIsRefusedWhileAnotherProtocolListsTheSameMaterial() {
        protocol(BOLT_PROTOCOL);
        run(NEW_BOLT_PROTOCOL + "op save");
        // The message names the clashing bill XY-001 and the repeated material code, and nothing
        // new is stored.
        assertTrue(shown("[message] 协议有效期内存在物料清单重复的协议（XY-001），不允许交叉。 | 物料编码：M001"));
        assertEquals(1, records("pmm_protocol").size());
        // The end date is moved before the start date because a start of 2025-01-01 against the
        // old end of 2024-06-30 would trip the date-order check. A period wholly in 2025 no longer
        // overlaps, so the save succeeds.
        run("set invaliddate 2025-06-30\nset effectdate 2025-01-01\nop save");
        assertEquals(2, records("pmm_protocol").size());
    }

    @Test
    void overlapByOrgAndByAreaNamesTheOrg() {
        protocol("""
                {"id":901,"billno":"XY-002","billstatus":"C","partyb":50,"purmode":"2","effectdate":"2024-01-01",
                 "invaliddate":"2024-12-31","entryentity":[{"orgname":200}],"entryentity1":[{"material":7}]}""");
        // Purmode 3 with org 100 shares no org with XY-002, whose org entry lists only 200, so the
        // same material does not clash.
        run(NEW_BOLT_PROTOCOL + "set purmode 3\naddrow entryentity\nset entryentity.orgname#0 100\nop save");
        assertFalse(shown("[message]"));
        // Switching the org row to 200 matches XY-002's org, so the save is refused with the
        // org-isolation wording.
        run("set entryentity.orgname#0 200\nop save");
        assertTrue(shown("[message] 协议有效期内存在按组织隔离及物料清单重复的协议（XY-002），不允许交叉。 | 物料编码：M001"));
        protocol("""
                {"id":902,"billno":"XY-003","billstatus":"C","partyb":50,"purmode":"2","differentarea":true,
                 "effectdate":"2024-01-01","invaliddate":"2024-12-31","entryentity1":[{"material":8,"purorg":200}]}""");
        // For protocols with differentarea set, the org sits on each material row as purorg. Here
        // material 8 with purorg 200 matches XY-003's row, so the message also names the org, Org
        // East.
        run("open pmm_protocol\nset partyb 50\nset effectdate 2024-06-01\nset invaliddate 2024-06-30\nset purmode 2\n"
                + "set differentarea true\naddrow entryentity1\nset entryentity1.material#0 8\nset entryentity1.purorg#0 200\nop save");
        assertTrue(shown("[message] 协议有效期内存在按组织隔离及物料清单重复的协议（XY-003），不允许交叉。 | 物料编码：M002 组织名称：Org East"));
    }

    /**
     * A ladder-price row (type B) with quantity 12, minimum 5 and tax price 8; the trailing
     * newline lets callers append further commands.
     */
    private static final String LADDER_ROW = "open pmm_protocol\naddrow entryentity1\nset entryentity1.entrypricetype#0 B\n"
            + "set entryentity1.qty#0 12\nset entryentity1.minorderqty#0 5\nset entryentity1.taxprice#0 8\n";

    @Test
    void ladderPricesOpenWithTwoDefaultTiersAndSetTheRowPrice() {
        // Turns on the latestladderprice system parameter before the ladder dialog is used.
        data("""
                {"scm_sysparam":[{"id":1,"appid":"UUPIH+47DAK","paramkey":"latestladderprice","paramvalue":"true"}]}""");
        // Row 1 has price type A, so asking for ladder prices on it is refused; the dialog only
        // opens for row 0.
        run(LADDER_ROW + "addrow entryentity1\nset entryentity1.entrypricetype#1 A\nrowclick entryentity1#1\nop setladderprice");
        assertTrue(shown("[error] 只有价格类型为阶梯价才能设置阶梯价。"));
        run("rowclick entryentity1#0\nop setladderprice");
        // With no tiers stored, two default tiers at the row's price 8 are expected: from the
        // minimum 5 up to 6, then from 6 with qtyto 0, which marks the open-ended top tier.
        assertTrue(shown("[open] pbd_ladderprice {\"params\":{\"ladderPrices\":\"[{\\\"curr\\\":1,\\\"ladprice\\\":8,\\\"qtyfrom\\\":5,"
                + "\\\"qtyto\\\":6},{\\\"curr\\\":1,\\\"ladprice\\\":8,\\\"qtyfrom\\\":6,\\\"qtyto\\\":0}]\",\"status\":\"0\"}}"));
        // The dialog returns tiers 5–10 at 5 and 10 upward at 4. Quantity 12 falls in the top
        // tier, so the row's tax price becomes 4.
        run("close {\"entry\":[" + TIER + "\"qtyfrom\":5,\"qtyto\":10,\"ladprice\":5}," + TIER + "\"qtyfrom\":10,\"qtyto\":0,\"ladprice\":4}]}");
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) row("taxprice", 0)));
        assertEquals(2, ((List<?>) row("subentryentity", 0)).size());
        // Quantity 6 falls into the 5–10 tier, so the tax price follows to 5.
        run("set entryentity1.qty#0 6");
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) row("taxprice", 0)));
    }

    @Test
    void orgEntrySetNeedsASavedProtocolAndReplacesItsRows() {
        // Adds Org West and two purchase plans, ids 1 and 11, that the two rows of protocol 910
        // point at.
        data("""
                {"bos_org":[{"id":300,"number":"300","name":"Org West","parent":100}],
                 "pmm_purchaseplan":[{"id":1,"name":"Plan East"},{"id":11,"name":"Plan West"}]}""");
        protocol("""
                {"id":910,"billno":"XY-010","billstatus":"A","org":100,"curr":1,"entryentity1":[
                 {"material":7,"purplanid":1,"purorg":200,"qty":1,"subentryentity":[{"qtyfrom":1,"ladprice":10}]},
                 {"material":8,"purplanid":11,"purorg":300,"qty":2}]}""");
        // The first orgentryset runs on a new, unsaved protocol and must be refused. It is then
        // repeated on stored protocol 910, which opens the org-entry dialog.
        run("open pmm_protocol\nop orgentryset\nopen pmm_protocol 910\nop orgentryset");
        assertTrue(shown("[error] 请先保存协议。"));
        String opened = host.Json.describe(console.top().getFormShowParameter());
        assertEquals("pmm_purorgentryset", console.top().getFormId());
        // The dialog receives the rows grouped under their purchase-plan id, plan 1 holding
        // material 7 and plan 11 holding material 8.
        assertTrue(opened.contains("\"entrypros\":{\"1\":[{\"material\":7,\"purplanid\":1,\"purorg\":200,"));
        assertTrue(opened.contains("\"11\":[{\"material\":8,\"purplanid\":11,\"purorg\":300,"));
        assertTrue(opened.contains("\"lock\":false"));
        // The dialog returns only plan 1's row with quantity 3 and one tier at 9. The stored
        // protocol is expected to keep just that row, so the returned set replaces the rows rather
        // than merging with them.
        run("close {\"returnEntrys\":[{\"material\":7,\"purplanid\":1,\"purorg\":200,\"qty\":3,"
                + "\"subentryentity\":[{\"qtyfrom\":2,\"qtyto\":0,\"ladprice\":9}]}]}\nlink purplanid 0");
        DynamicObject saved = record("pmm_protocol", 910);
        assertEquals(1, saved.getDynamicObjectCollection("entryentity1").size());
        DynamicObject first = saved.getDynamicObjectCollection("entryentity1").get(0);
        assertEquals(0, new BigDecimal("3").compareTo(first.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("9").compareTo(first.getDynamicObjectCollection("subentryentity").get(0).getBigDecimal("ladprice")));
        // Following the purplanid link on the first row opens the purchase-org view with that
        // plan's id.
        assertTrue(shown("[open] pmm_purchaseorgshow {\"params\":{\"purplanId\":1}}"));
    }

    @Test
    void importRefusesBadRowsAndCompletesGoodOnes(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Path file = dir.resolve("protocols.json");
        // Rows 1 to 3 each break one rule (start after end, no end date, minimum above quantity).
        // Row 4 gives references by number and must be completed.
        Files.writeString(file, """
                [{"billno":"I1","effectdate":"2024-06-01","invaliddate":"2024-05-01"},
                 {"billno":"I2","effectdate":"2024-06-01"},
                 {"billno":"I3","effectdate":"2024-06-01","invaliddate":"2024-12-31","entryentity1":[{"qty":5,"minorderqty":10}]},
                 {"billno":"I4","partyb":{"number":"S1"},"purmode":"1","effectdate":"2024-06-01","invaliddate":"2024-12-31",
                  "entryentity1":[{"material":{"number":"M001"},"qty":20,"minorderqty":3.7,"taxprice":11.3,
                  "taxrateid":{"number":"V13"},"discounttype":"A","dctrate":10}]}]""");
        run("import pmm_protocol " + file);
        assertTrue(shown("[import] row 1 refused: 生效日期大于失效日期"));
        assertTrue(shown("[import] row 2 refused: 请先维护协议失效日期。"));
        assertTrue(shown("[import] row 3 refused: 数量应大于等于起订量。"));
        // Only I4 is stored, so refused rows do not stop the remaining ones.
        assertEquals(1, records("pmm_protocol").size());
        DynamicObject line = records("pmm_protocol").get(0).getDynamicObjectCollection("entryentity1").get(0);
        assertEquals("Bolt", line.getString("materialname"));
        // Minimum 3.7 comes back as 3 because unit 60 has precision 0.
        assertEquals(0, new BigDecimal("3").compareTo(line.getBigDecimal("minorderqty")));
        // 11.3 less 10% is 10.17 and 10.17 × 20 = 203.40. The tax-exclusive price 10 less 10% is
        // 9, and 9 × 20 = 180.00.
        assertEquals(new BigDecimal("203.40"), line.getBigDecimal("taxamount"));
        assertEquals(new BigDecimal("180.00"), line.getBigDecimal("amount"));
        assertTrue(records("pmm_protocol").get(0).getBoolean("issrm"));
    }

    /**
     * Protocol 920 is audited and carries a source id and tax type "0". Protocol 921 is unaudited
     * and its continueprobillno points at 920.
     */
    private static final String AUDITED = """
            {"id":920,"billno":"XY-020","billstatus":"C","partyb":50,"purmode":"1","org":100,"curr":1,"prosource":"1",
             "srcid":"77","taxtype":"0","effectdate":"2024-01-01","invaliddate":"2024-12-31",
             "entryentity1":[{"material":7,"qty":2,"taxprice":10,"priceeffectdate":"2024-01-01"}]},
            {"id":921,"billno":"XY-021","billstatus":"B","org":100,"prosource":"1","continueprobillno":920}""";

    @Test
    void renewalIsRefusedForUnauditedOrRenewedProtocolsAndOpensACopy() {
        protocol(AUDITED);
        // The first click is expected to produce both refusals: the audit-status one and the
        // existing-renewal one.
        run("list pmm_protocol\nselect 921\nclick protocolcontinue");
        assertTrue(shown("[error] 仅支持对已审核的协议进行续签操作。"));
        assertTrue(shown("[error] 仅支持对无续签协议的协议进行续签操作。"));
        // The list page id is kept so its app cache can be checked after the renewal form opens.
        String listPage = console.top().getPageId();
        // Opening the protocol through its link shows it as stored, with source id 77 and no
        // renewal link, for contrast with the renewal copy below.
        run("link billno 0");
        assertEquals("77", value("srcid"));
        assertEquals(0L, value("continueprobillno"));
        run("close\nselect 920\nclick protocolcontinue");
        // The renewal copy links back to 920, drops the source id and starts as a draft
        // (billstatus A).
        assertEquals(920L, value("continueprobillno"));
        assertEquals("", value("srcid"));
        assertEquals("A", value("billstatus"));
        // The new start is the day after the old end, 2024-12-31 plus one day. The end date and
        // row price dates are left empty, so the date-order check does not fire.
        assertEquals("2025-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(value("effectdate")));
        assertEquals(null, value("invaliddate"));
        assertEquals(null, row("priceeffectdate", 0));
        assertFalse(shown("[error] 生效日期不能晚于失效日期"));
        // The list page's "continue" cache entry is expected to be gone once the renewal has
        // opened.
        assertEquals(null, AppCache.get(listPage).get("continue", String.class));
    }

    @Test
    void copyFromTheListClearsTheSourceAndCopiesAreaPlans() {
        protocol(AUDITED);
        // A plain list copy, unlike a renewal, is expected to carry no renewal link and no source
        // id.
        run("list pmm_protocol\nselect 920\nclick tblcopy");
        assertEquals(0L, value("continueprobillno"));
        assertEquals("", value("srcid"));
        // Tax type "0" on the original becomes "1" on the copy, and the row with tax price 10 and
        // no tax rate shows price 10.00.
        assertEquals("1", value("taxtype"));
        assertEquals(new BigDecimal("10.00"), row("price", 0));
        data("""
                {"pmm_purchaseplan":[{"id":5,"name":"Plan East","entryentity":[{"org":200}]}]}""");
        // The area protocol 930 has one row with plan 5 and one without a plan; only one row is
        // expected on the copy.
        protocol("""
                {"id":930,"billno":"XY-030","billstatus":"C","org":100,"differentarea":true,"effectdate":"2024-01-01",
                 "invaliddate":"2024-12-31","entryentity1":[{"material":7,"purplanid":5},{"material":8}]}""");
        run("close\nselect 930\nclick tblcopy");
        assertEquals(1, ((List<?>) value("entryentity1")).size());
        DynamicObject plan = (DynamicObject) row("purplanid", 0);
        // The copied row points at a new plan record whose name and org rows match plan 5, so the
        // plan is duplicated, not shared.
        assertFalse(plan.getPkValue().equals(5L));
        assertEquals("Plan East", plan.getString("name"));
        assertEquals(200L, plan.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("org").getPkValue());
    }

    @Test
    void terminationNeedsNoPendingListingAndThePermission() {
        protocol(AUDITED);
        // A listing application for 921 still in status A blocks terminating 921.
        data("""
                {"pmm_prodaudit":[{"id":700,"protocolid":921,"cfmstatus":"A"}]}""");
        // 920 passes the listing check but the user lacks the terminate permission, so the yes
        // answer changes nothing and protocolstatus stays empty.
        run("list pmm_protocol\nselect 921\nop proend\nselect 920\nop proend\nanswer yes");
        assertTrue(shown("[error] 该协议关联未审批通过的上架申请单，请先撤销上架申请，再终止协议。"));
        assertTrue(shown("[error] 无“协议签订”的“协议终止”权限，请联系管理员。"));
        assertEquals("", record("pmm_protocol", 920).getString("protocolstatus"));
        data("""
                {"perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_protocol","permitem":"2UY083WKU5W2"}]}""");
        // With the permission row added, terminating 920 sets protocolstatus D.
        run("op proend\nanswer yes");
        assertEquals("D", record("pmm_protocol", 920).getString("protocolstatus"));
        // This stores BOLT_PROTOCOL again as terminated (status D); a terminated protocol must no
        // longer block an overlapping save.
        protocol(BOLT_PROTOCOL.replace("\"billstatus\":\"C\"", "\"billstatus\":\"C\",\"protocolstatus\":\"D\""));
        run(NEW_BOLT_PROTOCOL + "op save");
        assertFalse(shown("[message]"));
    }

    /**
     * Goods 400 (status C) maps to material 7 and goods 401 (status A) to material 8. The
     * protocol-entry rows add price type, minimum and dates, and protocol 930's Bolt row has two
     * ladder tiers, the lower at 12.
     */
    private static final String GOODS = """
            {"pmm_purchaseplan":[{"id":5,"name":"Plan East"}],
             "pmm_prodmanage":[{"id":400,"number":"G-400","supplier":50,"unit":60,"price":10,"taxprice":11.3,"taxrate":13,"status":"C"},
               {"id":401,"number":"G-401","supplier":50,"unit":60,"price":2,"taxprice":2.26,"taxrate":13,"status":"A"}],
             "pmm_prodmatmapping":[{"id":1,"goods":400,"material":7,"modifytime":"2024-01-05"},
               {"id":2,"goods":401,"material":8,"modifytime":"2024-01-05"}],
             "pmm_protocolentry_bd":[{"id":9301,"entryid":9301,"material":7,"entrypricetype":"B","minorderqty":1,"purplanid":5,
               "priceeffectdate":"2024-02-01","priceinvaliddate":"2024-11-30"},
               {"id":9302,"entryid":9302,"material":8,"entrypricetype":"A","purplanid":5}],
             "pmm_protocol":[{"id":930,"billno":"XY-030","billstatus":"C","partyb":50,"remark":"Frame","org":100,"curr":1,
               "effectdate":"2024-01-01","invaliddate":"2024-12-31","entryentity1":[
               {"id":9301,"material":7,"materialname":"Bolt","subentryentity":[{"qtyfrom":1,"qtyto":10,"ladprice":12},
                {"qtyfrom":10,"qtyto":0,"ladprice":10}]},{"id":9302,"material":8,"materialname":"Nut"}]}]}""";

    /**
     * Finds the listing row whose goods key equals the given id. Rows are located by goods rather
     * than position because the tests do not fix the order in which goods rows are added; it
     * returns -1 when no row matches.
     */
    private int goodsRow(long goods) {
        List<DynamicObject> rows = (List<DynamicObject>) value("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObject("goods").getPkValue().equals(goods)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void linkingGoodsOpensAListingApplicationFilledFromTheProtocol() {
        data(GOODS);
        // A request for protocol 930 in status E counts as a listing in progress and must block
        // linking the goods.
        data("""
                {"ent_prodrequest":[{"id":1,"protocolid":930,"cfmstatus":"E","biztype":"1"}]}""");
        run("list pmm_protocol\nselect 930\nop protocolgood");
        assertTrue(shown("[error] 该协议关联的商品正在上架申请中，不支持重复关联商品"));
        Store.delete("ent_prodrequest", 1);
        run("op protocolgood");
        assertEquals("pmm_prodaudit", console.top().getFormId());
        assertEquals(50L, ((DynamicObject) value("supplier")).getPkValue());
        assertEquals("Frame", value("remark"));
        // Each listing row keeps a reference to its protocol-entry row, here 9301 for the Bolt.
        int bolt = goodsRow(400);
        assertEquals(9301L, ((DynamicObject) row("protocolentry", bolt)).getPkValue());
        assertEquals("B", row("pricetype", bolt));
        // The row's tax price is the first ladder tier's 12. The expected price 10.44 equals 12 ×
        // (1 − 0.13) with the goods' rate 13.
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) row("taxprice", bolt)));
        assertEquals(new BigDecimal("10.44"), row("price", bolt));
        assertEquals(2, ((List<?>) row("subentryentity", bolt)).size());
        assertEquals("A", row("pricetype", goodsRow(401)));
        assertEquals(7L, ((DynamicObject) row("material", bolt)).getPkValue());
    }

    @Test
    void listingApplicationRowsKeepProtocolDatesAndLinks() {
        data(GOODS);
        // Exporting before the listing application has been saved is refused.
        run("list pmm_protocol\nselect 930\nop protocolgood\nop exportlist");
        assertTrue(shown("[error] 请先保存一下。"));
        int bolt = goodsRow(400);
        int nut = goodsRow(401);
        // Each step is expected to be refused: deleting a linked row, price dates outside the
        // protocol's 2024 period, ladder prices on the Nut row of type A, and a minimum of 20,
        // which is answered no at the confirmation.
        run("rowclick entryentity#" + bolt + "\nop deleteentry\nset entryentity.priceeffectdate#" + bolt + " 2023-12-01\n"
                + "set entryentity.priceinvaliddate#" + bolt + " 2025-01-31\nrowclick entryentity#" + nut + "\nop setladderprice\n"
                + "set entryentity.minorderqty#" + bolt + " 20\nanswer no");
        assertTrue(shown("[error] 关联协议清单的商品明细分录不允许删除。"));
        assertEquals(2, ((List<?>) value("entryentity")).size());
        assertTrue(shown("[error] 价格生效日期不能早于协议生效日期。"));
        assertTrue(shown("[error] 价格失效日期不能晚于协议失效日期。"));
        // The refused end date leaves the entry's own 2024-11-30 from pmm_protocolentry_bd in
        // place.
        assertEquals("2024-11-30", new java.text.SimpleDateFormat("yyyy-MM-dd").format(row("priceinvaliddate", bolt)));
        assertTrue(shown("[error] 只有价格类型为阶梯价才能设置阶梯价。"));
        assertTrue(shown("[confirm] 已存在阶梯价，修改起订量后清空阶梯价，需重设。"));
        // Answering no at the ladder confirmation keeps the minimum at its stored value 1.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) row("minorderqty", bolt)));
        run("rowclick entryentity#" + bolt + "\nop viewpurorg");
        assertTrue(shown("[open] pmm_orgscopesetting"));
        // The org-scope dialog gets the protocol-entry id 9301 and the selected goods id in a
        // list.
        assertTrue(shown("\"protocolentryid\":9301,\"goodsid\":[400]"));
        // Clearing the Nut row's goods is expected to delete goods 401 from the store, while one
        // listing application record exists afterwards.
        run("close\nset entryentity.goods#" + nut + " null");
        assertEquals(null, record("pmm_prodmanage", 401));
        assertEquals(1, records("pmm_prodaudit").size());
    }

    @Test
    void goodsMayAppearOnlyOncePerPurchasePlanOfAnAreaProtocol() {
        data(GOODS);
        // The stored protocol is switched to differentarea before the listing opens, so the
        // duplicate check runs per purchase plan.
        DynamicObject area = record("pmm_protocol", 930);
        area.set("differentarea", true);
        Store.save(area);
        run("list pmm_protocol\nselect 930\nop protocolgood");
        // Putting goods 400 on the second row repeats it under plan 5, so the save is refused and
        // no listing application is stored.
        run("set entryentity.goods#" + goodsRow(401) + " 400\nop save");
        assertTrue(shown("[message] 一个采购方案下不允许出现重复商品。 | 第1行，商品编码：G-400；"));
        assertTrue(records("pmm_prodaudit").isEmpty());
    }

    @Test
    void archiveListDefaultsToThePermittedLoginOrgAndOpensTheProtocolForm() {
        // User 1001 moves to login org 205. Both orgs 101 and 205 carry the same protocol
        // permission item, and each holds one protocol.
        data("""
                {"bos_org":[{"id":101,"number":"101","name":"North","fispurchase":true},
                            {"id":205,"number":"205","name":"South","fispurchase":true}],
                 "bos_user":[{"id":1001,"number":"admin","org":205}],
                 "perm_userperm":[{"id":1,"user":1001,"org":101,"entity":"pmm_protocol","permitem":"47150e89000000ac"},
                                  {"id":2,"user":1001,"org":205,"entity":"pmm_protocol","permitem":"47150e89000000ac"}],
                 "pmm_protocol":[{"id":950,"billno":"XY-050","org":101},{"id":951,"billno":"XY-051","org":205}]}""");
        // Opened as a new tab with the prodManageQuery parameter, the archive list shows the login
        // org's 951 but not 950. Its first column is a hyperlink that opens the protocol form.
        run("list pmm_protocol_bd NewTabPage {\"prodManageQuery\":\"true\"}");
        assertTrue(shown("[row] 951"));
        assertFalse(shown("[row] 950"));
        assertTrue(((ListColumn) ((ListView) console.top()).getColumns().get(0)).isHyperlink());
        run("link billno 0");
        assertEquals("pmm_protocol", console.top().getFormId());
        assertEquals("XY-051", value("billno"));
        // With login org 300, which has no permission row, the new-tab list is still expected to
        // show 950.
        data("""
                {"bos_user":[{"id":1001,"number":"admin","org":300}]}""");
        run("list pmm_protocol_bd NewTabPage");
        assertTrue(shown("[row] 950"));
        // Opened without the new-tab argument, the list shows both protocols and the first column
        // is no longer a hyperlink.
        run("list pmm_protocol_bd");
        assertEquals(2, ((ListView) console.top()).getRows().size());
        assertFalse(((ListColumn) ((ListView) console.top()).getColumns().get(0)).isHyperlink());
    }
}
