/*
 * Exercises the product listing request (pmm_prodaudit): filling rows from goods, the goods picker
 * filters, quick goods creation from protocol rows, picture import, bill import checks, submit,
 * the audit result from the bill, the dialog and the list, resubmit, the goods import check, and
 * the e-commerce audit bill and list. Each test seeds records with data, drives forms with console
 * scripts through run, and checks output with shown and stored records with Store or records.
 * QUICK and PENDING are shared fixtures, and variants are made by String.replace on their text.
 * Import tests write their rows to a temporary JSON file that the console import command reads.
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

import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The product listing request form, its quick goods creation, picture import launch and
 * import checks, submit, the audit result (form, dialog, list), resubmit, the goods import check and
 * the e-commerce audit bill and list.
 */
class ProductListingAuditTest extends ConsoleTestBase {

    /**
     * A supplier fragment without outer braces, ending in a comma, so it can be spliced into a
     * larger JSON object. Supplier 201 has mallstatus B and business partner 301.
     */
    private static final String SUPPLIER = """
            "bd_bizpartner":[{"id":301,"number":"BP1"}],
            "bd_supplier":[{"id":201,"number":"S001","name":"Supplier 1","bizpartner":301,"mallstatus":"B","createorg":100}],""";

    /** A saved upload request 1001 of supplier 201 on protocol 1101, one row on protocol entry 1201 (material 901). */
    private static final String QUICK = "{" + SUPPLIER + """
            "bd_taxrate":[{"id":801,"number":"VAT13","taxrate":13}],
            "mdr_goodsclass":[{"id":601,"number":"C01","standard":944841720602823680,"enable":"1"},
              {"id":603,"number":"C03","standard":944841720602823680,"enable":"1"}],
            "bd_material":[{"id":901},{"id":902}],
            "bd_materialgroupdetail":[{"id":921,"material":901,"group":911,"standard":1},{"id":922,"material":902,"group":912,"standard":1}],
            "pmm_categorymatmapping":[{"id":931,"materialgroup":911,"goodscategory":601}],
            "bos_coderule":[{"id":941,"entity":"ent_prodmanage","prefix":"SP","length":3}],
            "pmm_protocol":[{"id":1101,"billno":"XY001","curr":1,"effectdate":"2024-01-01","invaliddate":"2024-12-31"}],
            "pmm_protocolentry_bd":[{"id":1201,"materialname":"A4纸","price":10,"taxprice":11.3,"taxrateid":801,"taxrate":13,"unit":501},
              {"id":1202,"materialname":"Pen","price":1,"taxprice":1.13,"unit":501}],
            "pmm_prodaudit":[{"id":1001,"billno":"SJ001","org":100,"supplier":201,"bizpartner":301,"protocolid":1101,"biztype":"1",
              "entryentity":[{"id":1010},{"id":1011,"protocolentry":1201,"material":901},{"id":1012,"protocolentry":1202,"material":902}]}]}""";

    /** A pending upload request 1001 (creator 1002) with two goods rows, both with class 601. */
    private static final String PENDING = """
            {"bos_user":[{"id":1002,"number":"u2","name":"Requester","enable":"1"}],
             "mdr_goodsclass":[{"id":601}], "bd_material":[{"id":901}],
             "pmm_prodmanage":[{"id":401,"number":"G001","name":"A4","status":"A"},{"id":402,"number":"G002","name":"Pen","status":"A"}],
             "pmm_prodaudit":[{"id":1001,"billno":"SJ001","org":100,"biztype":"1","origin":"2","platform":"1","cfmstatus":"A","creator":1002,
               "entryentity":[{"id":1011,"goods":401,"class":601,"material":901,"barcode":"6901","taxprice":113,"price":100,"shopprice":120},
                              {"id":1012,"goods":402,"class":601,"taxprice":9,"price":8,"shopprice":9}]}]}""";

    /**
     * Reads the persisted record, so assertions see what an operation saved rather than the form
     * model.
     */
    private DynamicObject rec(String entity, long id) {
        return Store.get(entity, id);
    }

    /** The id a base-data field of a record holds. */
    private static Object ref(DynamicObject record, String field) {
        // host.Values.idOf turns whatever the field holds into an id, so assertions can compare a
        // base-data reference with a plain long.
        return host.Values.idOf(record.get(field));
    }

    private FormView top() {
        return console.top();
    }

    /**
     * Each call creates a new temp file with the given JSON and returns its path for the import
     * command.
     */
    private Path file(String json) throws Exception {
        Path f = Files.createTempFile("rows", ".json");
        Files.writeString(f, json);
        return f;
    }

    // ------------------------------------------------------------------ request form

    @Test
    void requestRowIsFilledFromTheGoodsAndItsPriceRecomputed() {
        // Goods 401 is fully priced at 100/113, with shopprice 120 and tax type 1. Goods 402
        // carries only a supplier.
        data("{" + SUPPLIER + """
                "mdr_goodsclass":[{"id":601}],
                "pmm_prodpool":[{"id":701,"goods":401,"protocol":0,"mallstatus":"C"}],
                "pmm_prodmanage":[{"id":401,"number":"G001","supplier":201,"unit":501,"category":601,"barcode":"6901","status":"C",
                  "taxprice":113,"price":100,"shopprice":120,"taxrate":13,"taxtype":"1","protocolentry":[{"protocol":0,"prodpool":701}]},
                  {"id":402,"number":"G002","supplier":201,"protocolentry":[{"protocol":0,"prodpool":702}]}]}""");
        // A new request opened with biztype 1 blocks the goods picker until a supplier is set,
        // just like the price request.
        run("open pmm_prodaudit - {\"biztype\":\"1\"}\nset biztype 1\nf7 goods 0");
        assertTrue(shown("[confirm] 请先录入“商家”，再录入商品明细"));
        assertTrue(shown("[f7] goods cancelled"));
        // Choosing supplier 201 also fills the business partner 301 recorded on that supplier.
        run("set supplier 201\nf7 goods 0");
        assertEquals(301L, ((DynamicObject) value("bizpartner")).getPkValue());
        assertTrue(shown("[row] 401 | G001"));
        // Goods 402 is not offered in the picker, while 401 is.
        assertFalse(shown("[row] 402"));
        run("set entryentity.goods#0 401");
        DynamicObject row = top().getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(601L, ref(row, "class"));
        assertEquals("6901", row.getString("barcode"));
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("price")));
        assertEquals(0, new BigDecimal("120").compareTo(row.getBigDecimal("shopprice")));
        // Changing the tax price recomputes the net price at the goods' 13 percent rate.
        run("set entryentity.taxprice#0 226");
        // 226 / 1.13 = 200, kept at two decimal places, so an exact BigDecimal equals check
        // against 200.00 is used here.
        assertEquals(new BigDecimal("200.00"), row.getBigDecimal("price"));
        assertEquals(0, new BigDecimal("226").compareTo(row.getBigDecimal("shopprice")));
        // With no workflow definition for pmm_prodaudit, the submit-and-audit button stays hidden.
        assertFalse(top().isVisible("submitandaudit"));
    }

    @Test
    void ladderPricingTakesTheFirstStepAndTheGoodsLinkOpensTheGoods() {
        // A biztype 2 request whose row has two ladder steps. The enabled process definition for
        // pmm_prodaudit drives the submit-and-audit button checked below.
        data("""
                {"pmm_prodmanage":[{"id":401,"number":"G001","taxrate":13}],
                 "pmm_prodaudit":[{"id":1001,"billno":"SJ001","biztype":"2","entryentity":[{"id":1011,"goods":401,
                   "subentryentity":[{"qtyfrom":1,"qtyto":10,"ladprice":50},{"qtyfrom":10,"qtyto":0,"ladprice":45}]}]}],
                 "wf_processdefinition":[{"id":1,"entity":"pmm_prodaudit","enable":true}]}""");
        // Switching the row to ladder pricing copies the first step's ladprice (50) into taxprice.
        run("open pmm_prodaudit 1001\nset entryentity.pricetype#0 B");
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) top().getModel().getValue("taxprice", 0)));
        // With an enabled workflow definition the submit-and-audit button is shown, but disabled.
        assertTrue(top().isVisible("submitandaudit"));
        assertFalse(top().isEnabled("submitandaudit"));
        run("link goods 0");
        assertEquals("pmm_prodmanage", top().getFormId());
        // The goods link opens goods 401 as a bill, with its primary key passed in the show
        // parameter.
        assertEquals(401L, ((BillShowParameter) top().getFormShowParameter()).getPkId());
    }

    @Test
    void goodsPickerWithAProtocolHidesPendingListedAndConflictingGoods() {
        // Request 1001 is on protocol 1101. Protocol 1102 of the same supplier and org has a
        // validity that overlaps it. Pool 702 lists goods 402 under 1102, pool 703 lists goods 403
        // under 1101, and request 1002 is still pending for goods 404.
        data("{" + SUPPLIER + """
                "pmm_protocol":[{"id":1101,"partyb":201,"org":100,"purmode":"2","effectdate":"2024-01-01","invaliddate":"2024-12-31",
                    "entryentity":[{"orgname":100}]},
                  {"id":1102,"partyb":201,"org":100,"purmode":"2","protocolstatus":"B","effectdate":"2024-06-01","invaliddate":"2025-05-31","entryentity":[{"orgname":100}]}],
                "pmm_prodpool":[{"id":702,"goods":402,"protocol":1102,"mallstatus":"A","salestatus":"A","entryentity":[{"orgname":100}]},
                  {"id":703,"goods":403,"protocol":1101,"mallstatus":"A"}],
                "pmm_prodmanage":[{"id":401,"number":"G001","supplier":201},{"id":402,"supplier":201},{"id":403,"supplier":201},{"id":404,"supplier":201}],
                "pmm_prodaudit":[{"id":1001,"org":100,"supplier":201,"protocolid":1101,"biztype":"1","entryentity":[{"id":1011}]},
                  {"id":1002,"supplier":201,"protocolid":1101,"biztype":"1","cfmstatus":"A","entryentity":[{"id":1021,"goods":404}]}]}""");
        run("open pmm_prodaudit 1001\nf7 goods 0");
        assertTrue(shown("[row] 401 | G001"));
        // Only 401 is offered: 402 is listed under the overlapping protocol, 403 is already listed
        // under this protocol, and 404 is in a pending request.
        assertFalse(shown("[row] 402") || shown("[row] 403") || shown("[row] 404"));
    }

    // ------------------------------------------------------------------ quick goods creation

    @Test
    void quickCreateMakesGoodsFromTheProtocolRowInItsMappedClass() {
        // In QUICK, row 1 has material 901, whose group 911 maps to class 601; row 2 has material
        // 902, whose group 912 has no mapping; row 0 has neither protocol entry nor material.
        data(QUICK);
        run("open pmm_prodaudit 1001\nop quickcreategoods");
        assertTrue(shown("[tip] 请选择一条数据。"));
        // Quick creation needs exactly the selected row; with row 1 selected it builds goods from
        // protocol entry 1201.
        run("select entryentity 1\nop quickcreategoods");
        assertTrue(shown("[success] 商品创建成功。"));
        DynamicObject goods = (DynamicObject) top().getModel().getValue("goods", 1);
        assertEquals("A4纸", goods.getString("name"));
        assertEquals(601L, goods.getDynamicObject("category").getPkValue());
        assertEquals(201L, goods.getDynamicObject("supplier").getPkValue());
        assertEquals("A", goods.getString("status"));
        // The number comes from the bos_coderule for ent_prodmanage: prefix SP plus a three-digit
        // sequence gives SP001.
        assertEquals("SP001", rec("pmm_prodmanage", (Long) goods.getPkValue()).getString("number"));
        // The new goods is already saved on the stored request row, not only on the form model.
        assertEquals(goods.getPkValue(), ref(rec("pmm_prodaudit", 1001).getDynamicObjectCollection("entryentity").get(1), "goods"));
    }

    @Test
    void quickCreateWithoutMappingAsksForTheClassAndStopsOnMissingParts() {
        data(QUICK);
        // Row 2's material has no class mapping, so the class tree picker opens instead of
        // creating goods at once.
        run("open pmm_prodaudit 1001\nselect entryentity 2\nop quickcreategoods");
        assertTrue(shown("[open] bd_item_classtreelistf7"));
        // Returning class 603 from the picker creates the goods in that class.
        run("close [603]");
        assertEquals(603L, ((DynamicObject) top().getModel().getValue("goods", 2)).getDynamicObject("category").getPkValue());
        // Row 0 has no material, so nothing can be created.
        run("select entryentity 0\nop quickcreategoods");
        assertTrue(shown("[tip] 没有找到物料，无法自动创建商品。"));
        // Row 2 now has goods, so creating again asks whether to overwrite.
        run("select entryentity 2\nop quickcreategoods");
        assertTrue(shown("[confirm] 该行已存在商品，是否覆盖？"));
        // Maps group 912 to class 603, so rows 1 and 2 map to different classes (601 and 603).
        data("""
                {"pmm_categorymatmapping":[{"id":932,"materialgroup":912,"goodscategory":603}]}""");
        // Answering yes ends the single-row overwrite, after which rows 1 and 2 are both selected
        // and the multi-row overwrite prompt is answered yes as well.
        run("answer yes\nselect entryentity 1 2\nop quickcreategoods\nanswer yes");
        assertTrue(shown("[confirm] 部分行中已存在商品，是否覆盖？"));
        // The two selected materials share no goods class, so they must be created separately.
        assertTrue(shown("[tip] 物料可选商品分类无交集，请分开创建商品。"));
        // Without the code rule, creation stops and asks for the goods number rule to be enabled.
        Store.delete("bos_coderule", 941);
        run("select entryentity 1\nop quickcreategoods");
        assertTrue(shown("[tip] 请先启用商品编码规则。"));
    }

    // ------------------------------------------------------------------ picture import launch

    @Test
    void pictureImportOpensForGoodsOfOneSupplier() {
        data("""
                {"pmm_prodmanage":[{"id":401,"supplier":201},{"id":402,"supplier":201},{"id":403,"supplier":202}],
                 "pmm_prodaudit":[{"id":1001,"entryentity":[{"id":1011,"goods":401},{"id":1012,"goods":402},{"id":1013,"goods":403}]}]}""");
        // Goods 401 and 403 belong to suppliers 201 and 202, so the picture import is refused.
        run("open pmm_prodaudit 1001\nselect entryentity 0 2\nop batchimportimage");
        assertTrue(shown("[tip] 请选择同一个供应商的商品。"));
        run("select entryentity 0 1\nop batchimportimage");
        // For one supplier, ent_importpicture opens with origin "ent" and the goods ids in row
        // order.
        assertTrue(shown("[open] ent_importpicture {\"params\":{\"origin\":\"ent\",\"goodsIds\":[401,402]}}"));
    }

    // ------------------------------------------------------------------ import checks

    @Test
    void importChecksTheRequestSupplierProtocolAndPriceDates() throws Exception {
        // The request lives as ent_prodrequest 1001 on supplier S001 and protocol XY001. The
        // protocol's validity dates bound the price dates checked by the import.
        data("""
                {"bd_supplier":[{"id":201,"number":"S001"},{"id":202,"number":"S002"}],
                 "pmm_protocol":[{"id":1101,"billno":"XY001","effectdate":"2024-01-01","invaliddate":"2024-12-31"}],
                 "pmm_prodmanage":[{"id":401,"number":"G001","status":"C","taxrate":13,"taxtype":"1"}],
                 "ent_prodrequest":[{"id":1001,"billno":"SJ001","supplier":201,"protocolid":1101}]}""");
        // Shared head of each imported bill, left open so each case can append its own row fields
        // and close the JSON.
        String head = "{\"billno\":\"SJ001\",\"supplier\":{\"number\":\"S001\"},\"protocolid\":{\"billno\":\"XY001\"},\"entryentity\":[{\"goods\":{\"number\":\"G001\"},";
        // Seven bills, each breaking one rule in turn: an unknown bill number, a different
        // supplier, a different protocol, a price effect date before the protocol's, a price
        // invalid date after the protocol's, an effect date after the invalid date. The seventh is
        // valid and has taxprice 226.
        run("import pmm_prodaudit " + file("[" + head.replace("SJ001", "SJ009") + "}]},"
                + head.replace("S001", "S002") + "}]}," + head.replace("XY001", "XY002") + "}]},"
                + head + "\"priceeffectdate\":\"2023-12-01\"}]}," + head + "\"priceinvaliddate\":\"2025-01-31\"}]},"
                + head + "\"priceeffectdate\":\"2024-06-01\",\"priceinvaliddate\":\"2024-03-01\"}]},"
                + head + "\"priceeffectdate\":\"2024-02-01\",\"taxprice\":226}]}]"));
        assertTrue(shown("row 1 refused: 引入失败：该数据不存在。"));
        assertTrue(shown("row 2 refused: 引入失败：引入商家编码与当前单据商家编码不一致。"));
        assertTrue(shown("row 3 refused: 引入失败：引入协议编码与当前单据协议编码不一致。"));
        assertTrue(shown("row 4 refused: 价格生效日期不能早于协议生效日期。"));
        assertTrue(shown("row 5 refused: 价格失效日期不能晚于协议失效日期。"));
        assertTrue(shown("row 6 refused: 价格生效日期不能晚于价格失效日期。"));
        // Only the seventh bill passes.
        assertTrue(shown("row 7 imported"));
        DynamicObject row = records("pmm_prodaudit").get(1).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(401L, ref(row, "goods"));
        // The import recomputes the net price from the tax price at goods 401's 13 percent rate:
        // 226 / 1.13 = 200.00.
        assertEquals(new BigDecimal("200.00"), row.getBigDecimal("price"));
        assertEquals(0, new BigDecimal("226").compareTo(row.getBigDecimal("taxprice")));
    }

    // ------------------------------------------------------------------ submit

    @Test
    void submitMarksTheRequestPendingAndCopiesPricesToNewGoods() {
        // Goods 401 is new (status A) and 402 is already audited (status C). Both rows carry
        // request prices.
        data("""
                {"pmm_prodmanage":[{"id":401,"status":"A","taxprice":1},{"id":402,"status":"C","taxprice":5}],
                 "mdr_goodsclass":[{"id":601}],
                 "pmm_prodaudit":[{"id":1001,"billno":"SJ001","billstatus":"A","entryentity":[{"id":1011,"goods":401,"class":601,"taxprice":113,
                   "price":100,"shopprice":120},{"id":1012,"goods":402,"class":601,"taxprice":9,"price":8,"shopprice":9}]}]}""");
        // Submit stores the request with cfmstatus A (pending).
        run("open pmm_prodaudit 1001\nop submit");
        assertEquals("A", rec("pmm_prodaudit", 1001).getString("cfmstatus"));
        DynamicObject g1 = rec("pmm_prodmanage", 401);
        // New goods 401 takes the row prices 113 and 120 at submit.
        assertEquals(0, new BigDecimal("113").compareTo(g1.getBigDecimal("taxprice")));
        assertEquals(0, new BigDecimal("120").compareTo(g1.getBigDecimal("shopprice")));
        // Audited goods 402 keeps its own taxprice of 5 and does not take the row's 9.
        assertEquals(0, new BigDecimal("5").compareTo(rec("pmm_prodmanage", 402).getBigDecimal("taxprice")));
    }

    // ------------------------------------------------------------------ audit result

    @Test
    void auditWithRejectedRowsSavesPartlyApprovedAndUpdatesApprovedGoods() {
        // PENDING has row 0 for goods 401 (material 901, barcode 6901) and row 1 for goods 402,
        // both in class 601.
        data(PENDING);
        // Row 0 is approved (1) and row 1 rejected (0) directly on the form before confirming.
        run("open pmm_prodaudit 1001\nset entryentity.entryresult#0 1\nset entryentity.entryresult#1 0\nclick confirm");
        assertTrue(shown("[success] 审核成功"));
        // A mix of approved and rejected rows gives cfmstatus C rather than B.
        assertEquals("C", rec("pmm_prodaudit", 1001).getString("cfmstatus"));
        assertEquals(601L, ref(rec("pmm_prodmanage", 401), "category"));
        // Only the approved goods are updated: 402 gets no category.
        assertNull(rec("pmm_prodmanage", 402).get("category"));
        assertEquals(901L, ref(records("pmm_prodmatmapping").get(0), "material"));
        // The approved row adds a goods-to-material mapping and a single pool record.
        assertEquals(1, records("pmm_prodpool").size());
        // The bill is no longer pending, so a second result is refused.
        run("open pmm_prodaudit 1001\nclick confirm");
        assertTrue(shown("[tip] 只有审批状态等于待审批的单据才能录入审批结果"));
    }

    @Test
    void auditDialogApprovesTheRequestAndNotifiesItsCreator() {
        // Result B from the dialog approves every row and stores the opinion as the suggestion.
        data(PENDING);
        run("open pmm_prodaudit 1001\nclick confirm\nset result B\nset opinion ok\nop confirm");
        assertTrue(shown("[message] 审批成功"));
        DynamicObject bill = rec("pmm_prodaudit", 1001);
        assertEquals("B", bill.getString("cfmstatus"));
        assertEquals("ok", bill.getString("suggestion"));
        // Dialog approval also sets each row's entryresult to "1", including row 1, which was
        // never set by hand.
        assertEquals("1", bill.getDynamicObjectCollection("entryentity").get(1).getString("entryresult"));
        DynamicObject g1 = rec("pmm_prodmanage", 401);
        assertEquals(901L, ref(g1, "materiel"));
        assertEquals("6901", g1.get("barcode"));
        assertEquals("B", top().getModel().getValue("cfmstatus"));
        // The notice goes to creator 1002 and names the bill and the org.
        assertTrue(shown("[notice] 上架申请审批通知 -> [1002]: 您提交的上架申请SJ001Head Org已审批通过，请知悉。"));
    }

    @Test
    void approvedRowsWithoutAClassFinishTheAuditOnTheForm() {
        // Drops every "class":601, so neither row has a class.
        data(PENDING.replace("\"class\":601,", ""));
        run("open pmm_prodaudit 1001\nset entryentity.entryresult#0 1\nset entryentity.entryresult#1 0\nclick confirm");
        assertTrue(shown("[success] 审核成功"));
        // Rows without a class still complete: the one approved row still adds one pool record.
        assertEquals(1, records("pmm_prodpool").size());
    }

    @Test
    void auditDialogFinishesRowsWithoutAClass() {
        data(PENDING.replace("\"class\":601,", ""));
        run("open pmm_prodaudit 1001\nclick confirm\nset result B\nop confirm");
        assertEquals(901L, ref(rec("pmm_prodmanage", 401), "materiel"));
        // Both rows are approved, so two pool records are added.
        assertEquals(2, records("pmm_prodpool").size());
    }

    @Test
    void auditDialogPoolsTwoRowsOfOneGoodsOnce() {
        // Puts goods 401 on both rows, so approving them adds only one pool record for it.
        data(PENDING.replace("\"goods\":402", "\"goods\":401"));
        run("open pmm_prodaudit 1001\nclick confirm\nset result B\nop confirm");
        assertEquals(1, records("pmm_prodpool").size());
    }

    @Test
    void auditStopsInWorkflowOnDuplicateGoodsNumbersAndRejectsAllRejectedRows() {
        data(PENDING);
        data("""
                {"wf_processinstance":[{"id":1,"businesskey":"1001","status":"running"}]}""");
        // A running workflow on 1001 blocks the result.
        run("open pmm_prodaudit 1001\nclick confirm");
        assertTrue(shown("[tip] 单据已在流程中流转，不能审批。"));
        // The workflow record is removed so the next attempt gets past that check.
        Store.delete("wf_processinstance", 1);
        // Goods 409 also has number G001, which makes 401's number a duplicate in the goods pool.
        data("""
                {"pmm_prodmanage":[{"id":409,"number":"G001"}]}""");
        run("click confirm\nset result B\nop confirm");
        // The duplicate number fails the whole approval: the status stays A and no notice is sent.
        assertTrue(shown("[message] 审批失败 | 商品编码“G001”在商品池存在重复，请联系管理员处理。"));
        assertEquals("A", rec("pmm_prodaudit", 1001).getString("cfmstatus"));
        assertFalse(shown("[notice]"));
        // With every row rejected on the form, the bill goes straight to D.
        run("set entryentity.entryresult#0 0\nset entryentity.entryresult#1 0\nclick confirm");
        assertEquals("D", rec("pmm_prodaudit", 1001).getString("cfmstatus"));
    }

    // ------------------------------------------------------------------ list batch audit

    @Test
    void listBatchAuditSkipsDecidedRequestsAndRejectsTheRest() {
        // 1001 is a pending listing (biztype 1), 1002 is an already-approved listing, and 1003 is
        // a pending delisting (biztype 2).
        data(PENDING);
        data("""
                {"perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_prodaudit"}],
                 "pmm_prodaudit":[{"id":1002,"billno":"SJ002","org":100,"biztype":"1","origin":"2","platform":"1","cfmstatus":"B"},
                   {"id":1003,"billno":"SJ003","org":100,"biztype":"2","origin":"2","platform":"1","cfmstatus":"A"}]}""");
        // Listing and delisting requests cannot be audited in one batch.
        run("list pmm_prodaudit\nselect 1001 1003\nop confirm");
        assertTrue(shown("[tip] 上/下架申请请分开审核。"));
        // When no selected bill is valid, a message lists the reasons and no dialog opens.
        run("select 1002\nop confirm");
        assertTrue(shown("[message] 所选单据均不符合规则 | 申请单号等于SJ002的上架申请单不是待审批的状态，不能审批。"));
        // A mix of valid and invalid bills asks whether to go on with the valid ones.
        run("select 1001 1002\nop confirm");
        assertTrue(shown("[confirm] 以下单据不符合规则，请确认是否继续？"));
        run("answer ok");
        // The dialog receives only the valid id, 1001, as custom param billidlist.
        assertEquals("1001", top().getFormShowParameter().getCustomParam("billidlist"));
        run("set result D\nop confirm");
        assertEquals("D", rec("pmm_prodaudit", 1001).getString("cfmstatus"));
        assertEquals("0", rec("pmm_prodaudit", 1001).getDynamicObjectCollection("entryentity").get(0).getString("entryresult"));
        // The skipped bill 1002 is untouched.
        assertEquals("B", rec("pmm_prodaudit", 1002).getString("cfmstatus"));
        assertTrue(shown("[notice] 上架申请审批通知 -> [1002]: 您提交的上架申请SJ001被Head Org打回，请关注"));
        // After a list batch audit the console returns to the list view.
        assertTrue(top() instanceof ListView);
        // A running workflow on 1003 fails its batch audit with a message naming SJ003.
        data("""
                {"wf_processinstance":[{"id":1,"businesskey":"1003","status":"running"}]}""");
        run("select 1003\nop confirm");
        assertTrue(shown("[message] 审批失败，存在单据已在流程中流转。 | SJ003：单据已在流程中流转，不能审批。"));
    }

    // ------------------------------------------------------------------ request list

    @Test
    void requestListShowsPermittedSelfMallRequestsWithinTheBuyersScope() {
        // 1004 is a supplier-side bill still in draft, 1005 is on platform 3, and 1006 is on org
        // 110, which the user has no permission for. None of these is expected among the three
        // rows shown.
        data("""
                {"perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_prodaudit"}],
                 "bos_org":[{"id":110,"number":"110","fispurchase":true}],
                 "scm_sysparam":[{"id":1,"appid":"UUPIH+47DAK","paramkey":"defaultmalversion","paramvalue":"false"}],
                 "pmm_prodmanage":[{"id":401,"number":"G001"}],
                 "pmm_prodaudit":[
                  {"id":1001,"billno":"X","org":100,"origin":"2","platform":"1","supplier":201,"entryentity":[{"id":1011,"goods":401}]},
                  {"id":1002,"billno":"Y","org":100,"origin":"1","billstatus":"C","platform":"1","supplier":202},
                  {"id":1003,"billno":"Z","org":100,"origin":"1","cfmstatus":"D","platform":"1","supplier":201},
                  {"id":1004,"billno":"W","org":100,"origin":"1","billstatus":"A","platform":"1"},
                  {"id":1005,"billno":"V","org":100,"origin":"2","platform":"3"},
                  {"id":1006,"billno":"U","org":110,"origin":"2","platform":"1"}]}""");
        run("list pmm_prodaudit");
        // X (buyer-side), plus Y and Z (supplier-side bills in a billstatus C or cfmstatus D
        // state) make up the three rows.
        assertTrue(shown("[list] pmm_prodaudit: 3 rows") && shown("| X |") && shown("| Y |") && shown("| Z |"));
        assertEquals("上架管理", top().getFormShowParameter().getCaption());
        IListColumn protocolColumn = ((ListView) top()).getColumns().stream()
                .filter(c -> "protocolid.billno".equals(c.getListFieldKey())).findFirst().orElseThrow();
        // With the defaultmalversion parameter set to "false", the protocol number column is
        // hidden.
        assertFalse(((kd.bos.list.ListColumn) protocolColumn).isVisible());
        run("link goods_name 0");
        assertEquals(401L, ((BillShowParameter) top().getFormShowParameter()).getPkId());
        // Binding user 1001 to supplier 201 narrows the supplier-side bills to that supplier.
        data("""
                {"scm_purbizperson":[{"id":1,"user":1001,"supscope":201}]}""");
        run("list pmm_prodaudit");
        // Y (supplier 202) drops out, leaving two rows.
        assertTrue(shown("[list] pmm_prodaudit: 2 rows"));
    }

    // ------------------------------------------------------------------ resubmit

    @Test
    void resubmitIsRefusedForListedLinkedOrForeignRequestsAndFlaggedOtherwise() {
        // Protocol 1101 has protocolstatus C. Pool 701 lists goods 401 without a protocol, and
        // pool 702 lists goods 402 under protocol 1102.
        data("""
                {"pmm_protocol":[{"id":1101,"protocolstatus":"C"},{"id":1102,"protocolstatus":"A"}],
                 "pmm_prodpool":[{"id":701,"goods":401,"protocol":0,"mallstatus":"A"},{"id":702,"goods":402,"protocol":1102,"mallstatus":"A"}],
                 "pmm_prodaudit":[
                  {"id":1001,"origin":"2","cfmstatus":"D","biztype":"1","entryentity":[{"id":1011,"goods":401}]},
                  {"id":1002,"origin":"2","cfmstatus":"B","biztype":"1"},
                  {"id":1003,"origin":"1","cfmstatus":"D","biztype":"1"},
                  {"id":1004,"origin":"2","cfmstatus":"D","biztype":"1","protocolid":1101,"entryentity":[{"id":1041,"goods":401}]},
                  {"id":1005,"origin":"2","cfmstatus":"D","biztype":"1","protocolid":1102,"entryentity":[{"id":1051,"goods":402}]},
                  {"id":1006,"origin":"2","cfmstatus":"C","biztype":"1","entryentity":[{"id":1061,"goods":402,"entryresult":"0"}]},
                  {"id":1007,"origin":"2","cfmstatus":"D","biztype":"1","entryentity":[{"id":1071}]}]}""");
        // With nothing selected, resubmit asks for exactly one bill.
        run("list pmm_prodaudit\nop resubmit");
        assertTrue(shown("[tip] 有且只能选择一张单据操作。"));
        // Each pair is a bill id and the tip its resubmit must raise: goods already listed, not in
        // the state that needs rework, started on the supplier side, protocol no longer valid,
        // goods listed under a protocol, and goods tied to a protocol.
        String[][] refusals = {{"1001", "部分商品已上架，不支持快速申请。"}, {"1002", "仅支持选择一条需重新修改的申请单重新提交申请"},
            {"1003", "该数据为供应商端发起，采购端不可操作重新申请。"}, {"1004", "商城协议已失效/已终止，无法快速申请。"},
            {"1005", "部分商品已关联协议并上架，无法快速申请。"}, {"1006", "部分商品已关联协议，不支持快速申请，请发起关联协议的上架申请流程。"}};
        for (String[] r : refusals) {
            run("select " + r[0] + "\nop resubmit");
            assertTrue(shown("[tip] " + r[1]), r[0]);
        }
        // None of the refused bills reached the resubmit operation itself.
        assertFalse(shown("[op] resubmit"));
        run("select 1007\nop resubmit");
        // The allowed resubmit marks the new page in AppCache with resubmit "true", keyed by its
        // page id.
        assertEquals("true", AppCache.get(top().getPageId()).get("resubmit", String.class));
    }

    // ------------------------------------------------------------------ goods import check

    @Test
    void goodsImportChecksRowsAndCompletesPrices() throws Exception {
        // S001 has mallstatus B and S002 has A. Class C01 carries the long number C.C01 that the
        // import copies onto the goods.
        data("""
                {"bd_supplier":[{"id":201,"number":"S001","mallstatus":"B"},{"id":202,"number":"S002","mallstatus":"A"}],
                 "bd_taxrate":[{"id":801,"number":"VAT13","taxrate":13}],
                 "mdr_goodsclass":[{"id":601,"number":"C01","longnumber":"C.C01","standard":944841720602823680}],
                 "pmm_prodmanage":[{"id":401,"number":"G001"}]}""");
        // A valid new-goods row with tax price 113, tax rate VAT13, class C01 and source 1. The
        // cases below are built from it.
        String row = "{\"number\":\"N1\",\"supplier\":{\"number\":\"S001\"},\"taxprice\":113,\"taxrateid\":{\"number\":\"VAT13\"},"
                + "\"category\":{\"number\":\"C01\"},\"source\":\"1\"}";
        // Five rows: N1 is valid, G001 repeats an existing number, N2 uses supplier S002, N3 has
        // no tax rate, and N4 names an unknown supplier.
        run("import pmm_prodmanage " + file("{\"option\":{\"importtype\":\"new\"},\"rows\":[" + row + "," + row.replace("N1", "G001") + ","
                + row.replace("N1", "N2").replace("S001", "S002") + "," + row.replace("N1", "N3").replace(",\"taxrateid\":{\"number\":\"VAT13\"}", "")
                + "," + row.replace("N1", "N4").replace("S001", "S009") + "]}"));
        assertTrue(shown("row 2 skipped: [商品编码重复]"));
        assertTrue(shown("row 3 skipped: [请填写已入驻商家]"));
        assertTrue(shown("row 4 skipped: [税率编码不能为空。]"));
        assertTrue(shown("row 5 skipped: [商家不存在]"));
        // Index 1 is used because existing goods 401 is stored before the new N1.
        DynamicObject goods = records("pmm_prodmanage").get(1);
        assertEquals("N1", goods.getString("number"));
        // The net price is completed from the tax price: 113 / 1.13 = 100.00.
        assertEquals(new BigDecimal("100.00"), goods.getBigDecimal("price"));
        assertEquals(0, new BigDecimal("113").compareTo(goods.getBigDecimal("shopprice")));
        assertEquals("C.C01", goods.getString("catlongnumber"));
        // The imported goods gets origin "2" even though the row said source "1".
        assertEquals("2", goods.getString("origin"));
    }

    // ------------------------------------------------------------------ e-commerce audit bill and list

    private static final String MALL = """
            {"perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_prodaudit"}],
             "bd_supplier":[{"id":209,"number":"S009"}],
             "mdr_goodsclass":[{"id":601}],
             "pmm_ecadmit":[{"id":1,"platform":"3","malsupplier":209}],
             "pbd_mallgoods_price":[{"id":51,"price":113,"mallprice":120},{"id":52,"price":50,"mallprice":55}],
             "pmm_mallgoods":[{"id":31,"number":"M1","barcode":"111","unitid":501,"group":601,"source":"3","priceinfo":51},
               {"id":32,"number":"M2","barcode":"222","unitid":501,"group":601,"source":"3","priceinfo":52},
               {"id":33,"number":"M3","source":"2","priceinfo":52}]}""";

    @Test
    void ecAuditBillIsFilledFromMallGoodsOfTheFirstPlatform() {
        // The e-commerce admission record maps platform 3 to supplier 209. Mall goods 31 and 32
        // are source 3 with price rows, while 33 is source 2.
        data(MALL);
        // Opening the bill with goods ids and a biztype fills it from those mall goods.
        run("open pmm_ecprodaudit - {\"goodsids\":[31,32,33],\"biztype\":\"1\"}");
        assertEquals("3", value("platform"));
        assertEquals(209L, ((DynamicObject) value("supplier")).getPkValue());
        assertEquals(100L, ((DynamicObject) value("org")).getPkValue());
        // Two rows are built from the three ids given.
        assertEquals(2, top().getModel().getEntryRowCount("entryentity"));
        DynamicObject row = top().getModel().getEntryRowEntity("entryentity", 1);
        assertEquals("M2", row.getDynamicObject("goods").getString("number"));
        // The row's shopprice is the mallprice (55) of mall goods 32's price record 52.
        assertEquals(0, new BigDecimal("55").compareTo(row.getBigDecimal("shopprice")));
        assertEquals(601L, ref(row, "class"));
        assertEquals(3, records("pmm_prodmanage").size());
    }

    @Test
    void ecAuditListShowsOutsidePlatformsAndOpensTheMallGoods() {
        // Only bill 1001 is on platform 3. Bill 1002 is on platform 1.
        data(MALL);
        data("""
                {"pmm_prodaudit":[{"id":1001,"billno":"E1","platform":"3","entryentity":[{"id":1011,"goods":32}]},
                   {"id":1002,"billno":"S1","platform":"1","entryentity":[{"id":1021,"goods":31}]}]}""");
        run("list pmm_ecprodaudit");
        // The e-commerce list shows only the platform 3 bill, E1.
        assertTrue(shown("[list] pmm_ecprodaudit: 1 rows") && shown("| E1 |"));
        // The goods link opens the mall goods record (32, number M2), not a pmm_prodmanage goods.
        run("link goods_number 0");
        assertEquals("pmm_mallgoods", top().getFormId());
        assertEquals("M2", value("number"));
    }
}
