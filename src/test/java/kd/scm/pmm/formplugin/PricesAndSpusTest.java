/*
 * Exercises price adjustment requests, their audit from the bill and from the list, price info
 * with its history, and SPUs with the approval of their SKU rows. Each test seeds JSON records
 * with data, drives forms with console scripts through run, and checks printed lines with shown
 * and stored records with Store. GOODS is the common base for the price tests, and audit layers a
 * request or list fixture on top of it. Variants come from String.replace on the fixture
 * constants, so each replaced fragment must match the constant exactly or the variant silently
 * equals the base. Decimal fields are compared through decimal, so their scale does not matter.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Forms;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;

/**
 * Price requests, their audit (from the bill and from the list), price info and
 * history, SPUs and their SKU approval.
 */
class PricesAndSpusTest extends ConsoleTestBase {

    /**
     * Base data for the price tests. Supplier 301 has mallstatus B and 302 has A, which the
     * supplier picker test relies on. Goods 701 is tax-inclusive at 100/113 with pool 901 on
     * ladder pricing. Goods 702 sits in pool 902, which is tied to protocol 951 (XY001).
     */
    private static final String GOODS = """
            {"bos_user":[{"id":1002,"number":"u2","name":"Requester","enable":"1"}],
             "scm_sysparam":[{"id":1,"appid":"UUPIH+47DAK","paramkey":"defaultcurrency","paramvalue":"1"}],
             "bd_supplier":[{"id":301,"number":"S1","mallstatus":"B"},{"id":302,"number":"S2","mallstatus":"A"}],
             "pmm_protocol":[{"id":951,"billno":"XY001"}],
             "pmm_prodmanage":[{"id":701,"number":"P001","price":100,"taxprice":113,"shopprice":113,"taxrate":13,"taxtype":"1"},
               {"id":702,"number":"P002","price":50,"taxprice":56.5,"shopprice":56.5,"taxrate":13,"taxtype":"0"}],
             "pmm_prodpool":[{"id":901,"goods":701,"pricetype":"B","priceentry":[{"qtyfrom":1,"qtyto":10,"ladprice":120}]},
               {"id":902,"goods":702,"protocol":951}]}""";

    /**
     * A pending request 801 (cfmstatus A) by user 1002 that raises goods 701 from 113 to 124.3 and
     * sets price 110 with pricetype A. Several tests edit exactly the substrings "pricetype":"A"},
     * 124.3,"taxprice", "prodpool":901 and "cfmstatus":"A", so editing this text can break those
     * variants.
     */
    private static final String AUDIT = """
            {"pmm_priceaudit":[{"id":801,"billno":"PR001","org":100,"creator":1002,"cfmstatus":"A","origin":"2","curr":1,
              "entryentity":[{"goods":701,"prodpool":901,"shopprice":124.3,"taxprice":124.3,"price":110,"taxrate":13,"pricetype":"A"}]}]}""";

    /**
     * Reads the persisted record, not the form model, so it shows what an operation actually
     * saved.
     */
    private DynamicObject stored(String entity, long id) {
        return Store.get(entity, id);
    }

    /**
     * Strips trailing zeros before printing plainly, so 110.00 and 110 both compare as "110"
     * whatever scale the form applied.
     */
    private String decimal(DynamicObject obj, String field) {
        return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * GOODS is loaded before the given fixture so that the bill's goods and pool references
     * resolve. The price-audit tests that call this more than once reload record 801 in its next
     * variant each time.
     */
    private void audit(String json) {
        data(GOODS);
        data(json);
    }

    // ---------------------------------------------------------------- price requests

    @Test
    void requestTakesTheDefaultCurrencyAndRecomputesEveryAdjustedRow() {
        data(GOODS);
        // Row 0 is typed to 226 and row 1 (goods 702) is left at its catalogue price before a 10
        // percent increase is applied to every row through the adjust dialog.
        run("""
                open pmm_pricerequest
                set supplier 301
                set entryentity.goods#0 701
                set entryentity.taxprice#0 226
                addrow entryentity
                set entryentity.goods#1 702
                click bar_adjust
                close {"adjustmode":"1","adjusttype":"2","percent":10.0}""");
        // Currency 1 comes from the scm_sysparam defaultcurrency row in GOODS, not from any user
        // input.
        assertEquals(1L, ((DynamicObject) value("curr")).getPkValue());
        DynamicObjectCollection rows = console.top().getModel().getEntryEntity("entryentity");
        // The old price stays at the goods' 113 even though 226 was typed into the row.
        assertEquals("113", decimal(rows.get(0), "taxprice_old"));
        // The adjustment is applied to the old price and not to the typed 226: 113 × 1.10 = 124.3.
        assertEquals("124.3", decimal(rows.get(0), "taxprice"));
        // The net price is derived back from the adjusted tax-inclusive price at the 13 percent
        // rate: 124.3 / 1.13 = 110.
        assertEquals("110", decimal(rows.get(0), "price"));
        // The second row is recomputed as well, so the adjustment covers rows that were not edited
        // by hand.
        assertEquals("54.07", decimal(rows.get(1), "price"));
        // Submitting switches the console's top form to the price audit bill and stores a pending
        // (cfmstatus A) pmm_priceaudit record.
        run("click bar_submit");
        assertEquals("pmm_priceaudit", console.top().getFormId());
        DynamicObject bill = records("pmm_priceaudit").get(0);
        // The adjusted tax price is carried into the audit bill's shopprice.
        assertEquals("124.3", decimal(bill.getDynamicObjectCollection("entryentity").get(0), "shopprice"));
        assertEquals("A", bill.getString("cfmstatus"));
    }

    @Test
    void percentAdjustmentKeepsTheFractionOfThePercent() {
        data(GOODS);
        run("""
                open pmm_pricerequest
                set supplier 301
                set entryentity.goods#0 701
                click bar_adjust
                close {"adjustmode":"1","adjusttype":"2","percent":12.5}""");
        // The 12.5 percent is not rounded to a whole percent: 113 × 1.125 = 127.125, kept to three
        // places.
        assertEquals("127.125", decimal(console.top().getModel().getEntryEntity("entryentity").get(0), "taxprice"));
    }

    @Test
    void goodsNeedASupplierAndMayNotRepeat() {
        data(GOODS);
        // Opening the goods picker before a supplier is chosen raises a confirm and cancels the
        // picker.
        run("open pmm_pricerequest\nf7 goods 0");
        assertTrue(shown("[confirm] 请先录入“商家”，再录入商品明细"));
        assertTrue(shown("[f7] goods cancelled"));
        // The supplier picker lists only 301, whose mallstatus is B, and not 302, whose mallstatus
        // is A.
        run("f7 supplier");
        assertTrue(shown("[row] 301 | S1"));
        assertFalse(shown("[row] 302 | S2"));
        // Goods 701 on two rows is caught at save with a message naming P001, and nothing is
        // stored.
        run("set supplier 301\nset entryentity.goods#0 701\naddrow entryentity\nset entryentity.goods#1 701\nclick bar_save");
        assertTrue(shown("[confirm] 不允许录入重复的商品编码：P001，请修改"));
        assertTrue(records("pmm_priceaudit").isEmpty());
    }

    @Test
    void goodsOfPendingRequestsAreNotOfferedAgain() {
        audit(AUDIT);
        run("open pmm_pricerequest\nset supplier 301\nf7 goods 0");
        // While request 801 for goods 701 is still pending, the goods picker is filtered with id
        // not in [701], so only 702 is offered.
        assertTrue(shown("[f7] goods -> pmm_prodmanage [\"id not in [701]\"]"));
        assertTrue(shown("[row] 702 | P002"));
        assertFalse(shown("[row] 701 | P001"));
    }

    // ---------------------------------------------------------------- price audit

    @Test
    void approvingARequestPushesItsPricesAndNotifiesTheRequester() {
        audit(AUDIT);
        // The confirm button opens the result dialog, result B approves, and the opinion text is
        // saved as the bill's suggestion.
        run("open pmm_priceaudit 801\nclick confirm\nset result B\nset opinion ok\nop confirm");
        DynamicObject goods = stored("pmm_prodmanage", 701);
        assertEquals("124.3", decimal(goods, "shopprice"));
        assertEquals("110", decimal(goods, "price"));
        // Approving a pricetype A row turns ladder pool 901 into a fixed price and clears its old
        // tier rows.
        DynamicObject pool = stored("pmm_prodpool", 901);
        assertEquals("A", pool.getString("pricetype"));
        assertTrue(pool.getDynamicObjectCollection("priceentry").isEmpty());
        DynamicObject bill = stored("pmm_priceaudit", 801);
        assertEquals("B", bill.getString("cfmstatus"));
        assertEquals("ok", bill.getString("suggestion"));
        assertTrue(shown("[message] 操作成功，已更新商品价格"));
        // The approval notice goes to the bill's creator 1002 and names the bill number and the
        // auditing org.
        assertTrue(shown("[notice] 调价申请审批通知 -> [1002]: 您提交的调价申请PR001Head Org已审批通过"));
        assertEquals("pmm_priceaudit", console.top().getFormId());
    }

    @Test
    void ladderTiersOfTheRequestBecomeThePoolsTiers() {
        // Turns the request row into a ladder row with two tiers given out of order: 11 and up at
        // 100 first, then 1 to 10 at 115.
        audit(AUDIT.replace("\"pricetype\":\"A\"}", "\"pricetype\":\"B\",\"subentryentity\":"
                + "[{\"qtyfrom\":11,\"qtyto\":0,\"ladprice\":100},{\"qtyfrom\":1,\"qtyto\":10,\"ladprice\":115}]}"));
        run("open pmm_priceaudit 801\nclick confirm\nset result B\nop confirm");
        DynamicObject pool = stored("pmm_prodpool", 901);
        assertEquals("B", pool.getString("pricetype"));
        DynamicObjectCollection tiers = pool.getDynamicObjectCollection("priceentry");
        assertEquals(2, tiers.size());
        // The pool stores the tiers ordered by qtyfrom, so the 1–10 tier at 115 comes first even
        // though the request listed it second.
        assertEquals("115", decimal(tiers.get(0), "ladprice"));
        assertEquals("100", decimal(tiers.get(1), "ladprice"));
    }

    @Test
    void rejectingChangesOnlyTheRequest() {
        audit(AUDIT);
        // Result D rejects the bill: only its cfmstatus changes, and goods 701 keeps its shopprice
        // of 113.
        run("open pmm_priceaudit 801\nclick confirm\nset result D\nop confirm");
        assertEquals("D", stored("pmm_priceaudit", 801).getString("cfmstatus"));
        assertEquals("113", decimal(stored("pmm_prodmanage", 701), "shopprice"));
        assertTrue(shown("[message] 操作成功"));
        assertTrue(shown("被Head Org打回"));
    }

    @Test
    void auditIsRefusedForZeroPriceProtocolGoodsWorkflowAndDecidedBills() {
        // First case: a shopprice of 0 on the row blocks the audit with a message naming P001.
        audit(AUDIT.replace("124.3,\"taxprice\"", "0,\"taxprice\""));
        run("open pmm_priceaudit 801\nclick confirm");
        assertTrue(shown("[message] 商品P001的商城价不能为0"));
        // Second case: pointing the row at pool 902 ties it to protocol XY001, which asks the user
        // to raise a new request and names the bill, the row and the protocol.
        audit(AUDIT.replace("\"prodpool\":901", "\"prodpool\":902"));
        run("open pmm_priceaudit 801\nclick confirm");
        assertTrue(shown("[confirm] 部分商品已关联协议，数据已改变，请重新发起调价申请。 | 单据PR001第1行商品P001已关联协议XY001。"));
        // Third case: a running workflow instance whose businesskey is the bill id blocks the
        // audit.
        data("""
                {"wf_processinstance":[{"id":1,"businesskey":"801","status":"running"}]}""");
        run("open pmm_priceaudit 801\nclick confirm");
        assertTrue(shown("[tip] 单据已在流程中流转，不能审批。"));
        // Fourth case: a bill already decided (cfmstatus B) can no longer take a result.
        audit(AUDIT.replace("\"cfmstatus\":\"A\"", "\"cfmstatus\":\"B\""));
        run("open pmm_priceaudit 801\nclick confirm");
        assertTrue(shown("[tip] 只有审批状态等于待审批的单据才能录入审批结果"));
        // In none of the four cases did the result dialog open.
        assertFalse(shown("[open] pmm_priceauditcfm"));
    }

    @Test
    void ladderPricesShowOnlyForALadderRow() {
        audit(AUDIT);
        // The ladder view is refused for a pricetype A row.
        run("open pmm_priceaudit 801\nrowclick entryentity#0\nop setladderprice");
        assertTrue(shown("[error] 只有价格类型为阶梯价才能查看阶梯价"));
        audit(AUDIT.replace("\"pricetype\":\"A\"}", "\"pricetype\":\"B\",\"subentryentity\":"
                + "[{\"qtyfrom\":11,\"qtyto\":100,\"ladprice\":110},{\"qtyfrom\":1,\"qtyto\":10,\"ladprice\":120}]}"));
        run("open pmm_priceaudit 801\nrowclick entryentity#0\nop setladderprice");
        // For a ladder row, the tiers are passed to pbd_ladderprice as JSON, each with the bill
        // currency, and the qtyfrom 1 tier at 120 comes first.
        assertTrue(shown("[open] pbd_ladderprice {\"params\":{\"ladderPrices\":\"[{\\\"curr\\\":1,\\\"ladprice\\\":120,\\\"qtyfrom\\\":1"));
    }

    // ---------------------------------------------------------------- price audit list

    private static final String LIST = """
            {"bos_org":[{"id":200,"number":"200","name":"Other Org","fispurchase":true}],
             "perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_priceaudit","permitem":"47150e89000000ac"}],
             "scm_purbizperson":[{"id":1,"user":1001,"supscope":301}],
             "pmm_priceaudit":[{"id":811,"billno":"R1","org":100,"creator":1002,"origin":"2","billstatus":"A","cfmstatus":"A",
                 "entryentity":[{"goods":701,"prodpool":901,"shopprice":120,"taxprice":120}]},
               {"id":812,"billno":"R2","org":100,"creator":1002,"origin":"2","billstatus":"B","cfmstatus":"B"},
               {"id":813,"billno":"R3","org":200,"origin":"2","cfmstatus":"A"},
               {"id":814,"billno":"R4","org":100,"origin":"1","billstatus":"C","supplier":301,"cfmstatus":"B"},
               {"id":815,"billno":"R5","org":100,"origin":"1","billstatus":"C","supplier":302,"cfmstatus":"B"},
               {"id":816,"billno":"R6","org":100,"origin":"1","billstatus":"A","supplier":301,"cfmstatus":"A"}]}""";

    /**
     * Loads GOODS plus LIST and opens the price audit list as user 1001. That user may see org 100
     * only, and only for bills whose supplier is 301.
     */
    private void list() {
        audit(LIST);
        run("list pmm_priceaudit");
    }

    @Test
    void batchAuditGoesOnWithTheRequestsStillWaiting() {
        list();
        // 811 is pending and 812 is already decided (cfmstatus B), so a confirm lists R2 as
        // invalid and asks whether to go on.
        run("select 811 812\nop confirm");
        assertTrue(shown("[confirm] 以下单据不符合规则，请确认是否继续？ | 申请单号等于R2的调价申请单不是待审批的状态，不能审批。"));
        // Going on opens the result dialog for the valid bills only. Their ids are kept in the
        // page cache under "select" as a string.
        run("answer yes");
        assertEquals("811", console.top().getPageCache().get("select"));
        // Result D rejects 811, and the console ends back on a form with id pmm_priceaudit.
        run("set result D\nop confirm");
        assertEquals("D", stored("pmm_priceaudit", 811).getString("cfmstatus"));
        assertEquals("pmm_priceaudit", console.top().getFormId());
    }

    @Test
    void listShowsPermittedOrgsAndDecidedSupplierRequestsOfBoundSuppliers() {
        list();
        // Of the six bills, 813 is dropped because org 200 is not permitted, 815 because its
        // supplier 302 is not bound to the user, and 816 because it is a supplier bill still in
        // billstatus A. That leaves 811, 812 and 814.
        assertTrue(shown("[list] pmm_priceaudit: 3 rows"));
        assertTrue(shown("[row] 811:"));
        assertTrue(shown("[row] 812 |"));
        assertTrue(shown("[row] 814 |"));
        // The goods name link of the first row opens the goods bill of its entry, 701.
        run("link goods_name 0");
        assertEquals("pmm_prodmanage", console.top().getFormId());
        assertEquals(701L, console.top().getModel().getPKValue());
    }

    @Test
    void batchAuditStopsWhenABillIsInWorkflow() {
        list();
        data("""
                {"wf_processinstance":[{"id":1,"businesskey":"812","status":"running"}]}""");
        run("select 811 812\nop confirm");
        // A running workflow on 812 stops the whole batch with a message naming R2, and no result
        // dialog opens.
        assertTrue(shown("[message] 审批失败，存在单据已在流程中流转。 | R2：单据已在流程中流转，不能审批。"));
        assertFalse(shown("[open] pmm_priceauditcfm"));
    }

    @Test
    void draftPromotionRequestOpensForEditAndAddOpensANewOne() {
        list();
        // 811 is a buyer-side (origin 2) bill in draft (billstatus A), so its number link opens it
        // in the request form for editing rather than in the audit bill.
        run("link billno 0");
        assertEquals("pmm_pricerequest", console.top().getFormId());
        assertEquals(811L, console.top().getModel().getDataEntity().getPkValue());
        // Add opens an empty request whose primary key is still 0.
        run("close\nop add");
        assertEquals("pmm_pricerequest", console.top().getFormId());
        assertEquals(0L, console.top().getModel().getDataEntity().getPkValue());
    }

    // ---------------------------------------------------------------- price info and history

    @Test
    void priceInfoListsAuditedGoodsOfBoundSuppliersWithTheirHistoryNewestFirst() {
        // Of the three goods, only 701 qualifies: 702 belongs to unbound supplier 302 and 703 has
        // status A instead of C. Of the three audits of 701, 823 is rejected (D) and is left out
        // of the history.
        data("""
                {"mdr_goodsclass":[{"id":511,"number":"01","name":"Office","level":1,"parent":0,"standard":944841720602823680,"enable":"1"}],
                 "scm_purbizperson":[{"id":1,"user":1001,"supscope":301}],
                 "pmm_prodmanage":[{"id":701,"number":"P001","status":"C","standard":944841720602823680,"supplier":301,"category":511},
                   {"id":702,"number":"P002","status":"C","standard":944841720602823680,"supplier":302,"category":511},
                   {"id":703,"number":"P003","status":"A","standard":944841720602823680,"supplier":301,"category":511}],
                 "pmm_priceaudit":[{"id":821,"org":100,"cfmstatus":"B","cfmdate":"2024-01-10","entryentity":[{"goods":701,"taxprice_old":113,"taxprice":120,"note":"first"}]},
                   {"id":822,"org":100,"cfmstatus":"B","cfmdate":"2024-03-10","entryentity":[{"goods":701,"taxprice_old":120,"taxprice":124.3,"note":"second"}]},
                   {"id":823,"org":100,"cfmstatus":"D","cfmdate":"2024-04-10","entryentity":[{"goods":701,"taxprice":200}]}]}""");
        run("list pmm_pricemanage");
        assertTrue(shown("[list] pmm_pricemanage: 1 rows"));
        assertTrue(shown("[row] 701 | P001"));
        // The price info form is opened on the goods id 701 and fills its history entry from the
        // approved audits.
        run("open pmm_pricemanage 701");
        DynamicObjectCollection history = console.top().getModel().getEntryEntity("entryentity");
        // Two rows: audits 821 and 822. The newest cfmdate comes first, so the "second" row leads.
        assertEquals(2, history.size());
        assertEquals("second", history.get(0).getString("note"));
        assertEquals("124.3", decimal(history.get(0), "taxprice_new"));
        // The history row keeps the org that audited it (100).
        assertEquals(100L, history.get(1).getLong("auditorg"));
    }

    @Test
    void everySaveAppendsAPriceHistoryRow() {
        // Two saves on a new pmm_price record: the first with taxprice 100 and shopprice 120, the
        // second after shopprice is changed to 130.
        run("open pmm_price\nset taxprice 100\nset shopprice 120\nop save\nset shopprice 130\nop save");
        StringBuilder filled = new StringBuilder();
        for (DynamicObject row : records("pmm_price").get(0).getDynamicObjectCollection("entryentity")) {
            // Only rows with a non-zero newprice are collected, written as old>new in entry order.
            if (row.getBigDecimal("newprice").signum() != 0) {
                filled.append(row.getBigDecimal("oldprice").intValue()).append('>').append(row.getBigDecimal("newprice").intValue()).append(' ');
            }
        }
        // Each save logs the previous value: 100>120 from the first save and 120>130 from the
        // second. The size check below shows that the history holds no other rows.
        assertEquals("100>120 120>130 ", filled.toString());
        assertEquals(2, records("pmm_price").get(0).getDynamicObjectCollection("entryentity").size());
    }

    // ---------------------------------------------------------------- SPUs and their SKU approval

    private static final String SPU = """
            {"perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_spu","permitem":"47162f66000000ac"},
               {"id":2,"user":1001,"org":100,"entity":"pmm_spu","permitem":"47150e89000000ac"}],
             "mdr_goodsclass":[{"id":511,"number":"01","name":"Office","level":1,"parent":0,"standard":944841720602823680,"enable":"1"},
               {"id":514,"number":"01.01","name":"Pens","level":3,"parent":511,"standard":944841720602823680,"enable":"1"}],
             "pmm_prodmanage":[{"id":701,"number":"G1"},{"id":702,"number":"G2"},{"id":703,"number":"G3"}],
             "pmm_spu":[{"id":1101,"number":"SPU001","status":"B","enable":"1","orgfield":100,
                 "spuskumapentry":[{"id":1111,"goods":701,"confirmstatus":"A"},{"id":1112,"goods":702,"confirmstatus":"A"}]},
               {"id":1102,"number":"SPU002","status":"C","enable":"1","orgfield":100,"spuskumapentry":[{"id":1121,"goods":703,"confirmstatus":"A"}]},
               {"id":1103,"number":"SPU003","status":"A","enable":"1","orgfield":100}]}""";

    /**
     * Reads the persisted confirmstatus of one SKU row by its index in the SPU's spuskumapentry.
     */
    private String confirmStatus(long spu, int row) {
        return stored("pmm_spu", spu).getDynamicObjectCollection("spuskumapentry").get(row).getString("confirmstatus");
    }

    @Test
    void skuRowsAreApprovedThroughTheDialogOrRejectedAtOnce() {
        data(SPU);
        run("open pmm_spu 1101");
        // A freshly opened SPU defaults the row result field entryresult to "1".
        assertEquals("1", value("entryresult"));
        // Approving row 0 through the dialog with result A sets its confirmstatus to B and writes
        // SPU001 onto goods 701.
        run("rowclick spuskumapentry#0\nop confirm\nset result A\nop confirm");
        assertEquals("B", confirmStatus(1101, 0));
        assertEquals("SPU001", stored("pmm_prodmanage", 701).getString("spunumber"));
        assertEquals("pmm_spu", console.top().getFormId());
        // Setting row 1's entryresult to 0 rejects it straight away without the dialog:
        // confirmstatus D, and goods 702 gets no SPU number.
        run("set spuskumapentry.entryresult#1 0\nrowclick spuskumapentry#1\nop confirm");
        assertEquals("D", confirmStatus(1101, 1));
        assertNull(stored("pmm_prodmanage", 702).get("spunumber"));
        assertTrue(shown("[success] 审批成功。"));
    }

    @Test
    void skuApprovalIsRefusedWhenDisabledUnselectedOrWithoutTheRight() {
        // SPU001 becomes status E and disabled (enable 0), and one of the two permission items is
        // replaced with "x", so the last step of this test fails the right check.
        data(SPU.replace("\"status\":\"B\",\"enable\":\"1\"", "\"status\":\"E\",\"enable\":\"0\"").replace("47162f66000000ac", "x"));
        run("open pmm_spu 1101");
        // On a disabled SPU the audit button is hidden and the content panel is disabled.
        assertFalse(console.top().isVisible("bar_audit"));
        assertFalse(console.top().isEnabled("conentpanel"));
        run("rowclick spuskumapentry#0\nop confirm");
        assertTrue(shown("[tip] 数据已禁用，不能审核。"));
        // SPU002 is enabled, but confirming with no SKU row selected only asks for a selection.
        run("open pmm_spu 1102\nop confirm");
        assertTrue(shown("[tip] 请先勾选关联SKU分录。"));
        // With a row selected, the dialog result is refused for lack of the audit right, and the
        // row stays at A.
        run("rowclick spuskumapentry#0\nop confirm\nset result A\nop confirm");
        assertTrue(shown("[error] 无“商品SPU”的“审核”权限，请联系管理员。"));
        assertEquals("A", confirmStatus(1102, 0));
    }

    @Test
    void spuListIsRefusedWithoutTheLicence() {
        data(SPU);
        run("list pmm_spu");
        assertTrue(shown("[refused] pmm_spu"));
        // The refused list leaves no form registered in Forms.
        assertTrue(Forms.all().isEmpty());
    }

    /**
     * Builds a ListShowParameter for pmm_spu and starts it directly through Forms, not through the
     * console list command that the test above shows being refused.
     */
    private void spuListBehindItsLicence() {
        data(SPU);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("pmm_spu");
        p.setBillFormId("pmm_spu");
        Forms.start(Forms.create(p, null));
    }

    @Test
    void spuListApprovesTheValidRowsAfterAConfirm() {
        spuListBehindItsLicence();
        assertTrue(shown("[list] pmm_spu: 2 rows"));
        // Entries are selected as spu:entry pairs. SPU002 is status C rather than submitted, so a
        // confirm lists it as invalid.
        run("select 1101:1111 1102:1121\nop confirm");
        assertTrue(shown("SPU002：单据不是已提交的状态，不能审批。"));
        run("answer yes");
        // After continuing, the dialog receives only the valid SPU and entry ids as custom params
        // "ids" and "entryIds".
        assertEquals("1101", console.top().getFormShowParameter().getCustomParam("ids"));
        assertEquals("1111", console.top().getFormShowParameter().getCustomParam("entryIds"));
        run("set result B\nop confirm");
        // In this list dialog result B marks the chosen row D. Row 1112 was not selected and
        // SPU002 was dropped, so both keep A.
        assertEquals("D", confirmStatus(1101, 0));
        assertEquals("A", confirmStatus(1101, 1));
        assertEquals("A", confirmStatus(1102, 0));
    }

    @Test
    void newSpusOnlyUnderALevelThreeClass() {
        spuListBehindItsLicence();
        // Creating with no class node selected, and then under level-1 class 511, each shows the
        // level-three tip.
        run("op new\nnode 511\nop new");
        // The tip is counted in all output lines to prove it appeared once for each of the two
        // refused attempts.
        assertEquals(2, host.Out.lines().stream().filter(l -> l.contains("[tip] SPU只能在三级分类下创建。")).count());
        // Under level-3 class 514 creation goes ahead and a pmm_spu bill form, not a list, is on
        // top.
        run("node 514\nop new");
        assertEquals("pmm_spu", console.top().getFormId());
        assertFalse(console.top() instanceof kd.bos.mvc.list.ListView);
    }
}
