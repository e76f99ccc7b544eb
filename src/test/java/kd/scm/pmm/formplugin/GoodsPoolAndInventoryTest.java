/*
 * Drives the goods-pool list, mall-goods list, inventory list and log, stock-in bill and
 * entry-image form through scripted console commands over seeded JSON records. Each test then
 * checks the form on top, its show parameters, model values, shown messages and stored records.
 * The three fixtures share ids, so supplier 201, goods 501, pool entry 401 and protocol entry 511
 * line up. Tests seed fixtures first and then patch single fields with set between steps, so each
 * step runs against the state the previous patch left behind.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The goods-pool list (shelf, org scope, protocol link), mall goods maintenance, the inventory
 * list and log, the stock-in bill and the entry-image component.
 */
class GoodsPoolAndInventoryTest extends ConsoleTestBase {

    /**
     * Supplier 201 is enabled and has business partner 301. Goods 501 is audited (status C),
     * belongs to supplier 201, and its one protocol entry 511 points at pool entry 401 with
     * protocol 0. That makes the pool row a non-protocol entry with mallstatus C, which upload
     * accepts and download refuses, and salestatus A, which org-scope setting accepts.
     */
    private static final String POOL = """
            {"bd_supplier":[{"id":201,"number":"S1","name":"S","enable":"1","mallstatus":"B","createorg":100,"bizpartner":301},
                            {"id":202,"number":"S2","name":"T","enable":"1","mallstatus":"B","createorg":100}],
             "pmm_prodpool":[{"id":401,"goods":501,"protocol":0,"mallstatus":"C","salestatus":"A","auditorg":100}],
             "pmm_prodmanage":[{"id":501,"number":"G1","name":"Pen","status":"C","supplier":201,"unit":7,"price":100,"taxprice":113,
                                "taxrate":13,"protocolentry":[{"id":511,"protocol":0,"prodpool":401}]}]}""";

    /**
     * Protocol 801 names supplier 201 as party B, belongs to org 100 and applies to purchase org
     * 110. The permission row gives user 1001 a right on pmm_protocol under org 100, which
     * relateprotocol checks; the test that seeds POOL alone shows the refusal when this row is
     * absent.
     */
    private static final String PROTOCOL = """
            {"bos_org":[{"id":110,"number":"O1","name":"O1","fispurchase":true}],
             "perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_protocol","permitem":"47150e89000000ac"}],
             "pmm_protocol":[{"id":801,"protocolname":"PR2","partyb":201,"protocolstatus":"B","confirmstatus":"C","org":100,"purmode":"1",
                              "effectdate":"2024-01-01","invaliddate":"2030-12-31","entryentity":[{"orgname":110}]}]}""";

    /**
     * Goods 501 and 503 share supplier 201, while 502 belongs to 202; 503 is the only unaudited
     * goods (status A). Inventory 901 holds 10 for goods 501, of which 2 are locked and 8
     * available. Each log row points at one goods, so filtering the log by goods 501 leaves one
     * row.
     */
    private static final String STOCK = """
            {"bd_supplier":[{"id":201,"number":"S1","name":"S","createorg":100,"bizpartner":301},{"id":202,"number":"S2","name":"T"}],
             "bd_bizpartner":[{"id":301}],"bd_measureunits":[{"id":7}],
             "pmm_prodmanage":[{"id":501,"number":"G1","status":"C","standard":944841720602823680,"supplier":201,"unit":7},
                               {"id":502,"number":"G2","status":"C","standard":944841720602823680,"supplier":202,"unit":7},
                               {"id":503,"number":"G3","status":"A","standard":944841720602823680,"supplier":201,"unit":7}],
             "pmm_inventory":[{"id":901,"goods":501,"supplier":201,"unit":7,"qty":10,"lockedqty":2,"availableqty":8},
                              {"id":902,"goods":502,"supplier":202,"unit":7,"qty":5,"lockedqty":0,"availableqty":5}],
             "pmm_inventory_log":[{"id":951,"goods":501},{"id":952,"goods":502}]}""";

    /**
     * Reads a custom parameter of the form now on top, which is how the tests see what an
     * operation handed to the form it opened.
     */
    private Object param(String key) {
        return console.top().getFormShowParameter().getCustomParam(key);
    }

    /**
     * Reads an entry field of the top form's model by zero-based row index.
     */
    private Object row(String field, int row) {
        return console.top().getModel().getValue(field, row);
    }

    /**
     * Loads a stored record, changes one field and saves it, so the next scripted operation reads
     * the new value.
     */
    private void set(String entity, Object id, String field, Object value) {
        DynamicObject rec = Store.get(entity, id);
        rec.set(field, value);
        Store.save(rec);
    }

    // ---------------------------------------------------------------- shelf

    @Test
    void uploadOpensAListingRequestForTheSelectedPoolEntry() {
        data(POOL);
        // Key 501:511 selects goods 501 through its protocol entry 511, the row that links it to
        // pool entry 401.
        run("list pmm_prodmanage_pool\nselect 501:511\nop upload");
        assertEquals("pmm_prodaudit", console.top().getFormId());
        // The listing request gets the pool entry ids as a string but the supplier as a long.
        assertEquals("401", param("allProd"));
        assertEquals(201L, param("supplier"));
    }

    @Test
    void uploadRefusesUnauditedOnShelfDisabledAndPendingGoods() {
        // Each refusal breaks one condition and restores it before the next, so only one rule
        // fails at a time: unaudited goods, goods already on shelf, disabled supplier, then an
        // unapproved listing request.
        data(POOL);
        set("pmm_prodmanage", 501, "status", "A");
        run("list pmm_prodmanage_pool\nselect 501:511\nop upload");
        assertTrue(shown("[tip] 商品还未审核，不允许上架。"));
        set("pmm_prodmanage", 501, "status", "C");
        set("pmm_prodpool", 401, "mallstatus", "A");
        run("op upload");
        assertTrue(shown("[tip] 部分商品已上架，无需重复上架，请重新勾选。"));
        set("pmm_prodpool", 401, "mallstatus", "C");
        set("bd_supplier", 201, "enable", "0");
        run("op upload");
        assertTrue(shown("[tip] 商品所属商家已禁用，商品无法上架。"));
        set("bd_supplier", 201, "enable", "1");
        // Listing bill PA1 for goods 501 is still unconfirmed (cfmstatus A), so a second request
        // is blocked and the message names the goods number and the bill number.
        data("""
                {"pmm_prodaudit":[{"id":61,"billno":"PA1","biztype":"1","cfmstatus":"A","entryentity":[{"goods":501}]}]}""");
        run("op upload");
        assertTrue(shown("[message] 选中的部分商品存在未审批的上架审批单，请先审批通过。 | 商品编码：G1，上架申请单：PA1"));
        // None of the four refusals leaves the pool list.
        assertEquals("pmm_prodmanage_pool", console.top().getFormId());
    }

    @Test
    void downloadUnderAnEffectiveProtocolAsksAndThenOpensADelistingRequest() {
        data(POOL);
        // Re-seeding ids 401 and 501 binds pool entry 401 to protocol 301 in status B and puts it
        // on shelf (mallstatus A), which makes download ask for confirmation before it opens the
        // request.
        data("""
                {"pmm_protocol":[{"id":301,"protocolstatus":"B"}],
                 "pmm_prodpool":[{"id":401,"goods":501,"protocol":301,"mallstatus":"A","auditorg":100}],
                 "pmm_prodmanage":[{"id":501,"number":"G1","status":"C","supplier":201,"protocolentry":[{"id":511,"protocol":301,"prodpool":401}]}]}""");
        run("list pmm_prodmanage_pool\nselect 501:511\nop download");
        assertTrue(shown("[confirm] 部分商品关联的协议生效中，确定要下架商品吗？下架后无法搜到商品 (OKCancel)"));
        run("answer ok");
        assertEquals("pmm_prodaudit", console.top().getFormId());
        // The biztype parameter set to download tells the request form this is a delisting rather
        // than a listing.
        assertEquals("download", param("biztype"));
        assertEquals("401", param("allProd"));
    }

    @Test
    void downloadInTheOldEditionRunsThePoolOperation() {
        data(POOL);
        // With defaultmalversion false, download works on the pool entry directly instead of
        // opening a request bill.
        data("""
                {"scm_sysparam":[{"id":1,"appid":"UUPIH+47DAK","paramkey":"defaultmalversion","paramvalue":"false"}]}""");
        run("list pmm_prodmanage_pool\nselect 501:511\nop download");
        assertTrue(shown("[tip] 仅支持对待上架/已上架的商品下架。"));
        set("pmm_prodpool", 401, "mallstatus", "A");
        run("op download");
        assertTrue(shown("[success] 下架成功"));
        assertEquals("pmm_prodmanage_pool", console.top().getFormId());
        // The successful delisting sets mallstatus from A back to C.
        assertEquals("C", Store.get("pmm_prodpool", 401).getString("mallstatus"));
    }

    // ---------------------------------------------------------------- org scope, protocol link

    @Test
    void orgScopeSettingOpensForSaleableEntriesOnly() {
        data(POOL);
        run("list pmm_prodmanage_pool\nselect 501:511\nop setorgscope");
        assertEquals("pmm_orgscopesetting", console.top().getFormId());
        // Both parameters are lists of longs: the selected pool entry ids and their goods ids.
        assertEquals(List.of(401L), param("prodPoolIds"));
        assertEquals(List.of(501L), param("goodsid"));
        // After the dialog closes, salestatus B makes the same entry ineligible and the list stays
        // on top.
        run("close");
        set("pmm_prodpool", 401, "salestatus", "B");
        run("op setorgscope");
        assertTrue(shown("[tip] 仅支持对待上架/已上架的商品设置采购组织范围。"));
        assertEquals("pmm_prodmanage_pool", console.top().getFormId());
    }

    @Test
    void relatingAProtocolCreatesAnAuditedPoolEntryScopedByTheProtocol() {
        data(POOL);
        data(PROTOCOL);
        run("list pmm_prodmanage_pool\nselect 501:511\nop relateprotocol");
        // Protocol 0 marks the goods as non-protocol, so a confirm comes before the protocol
        // picker.
        assertTrue(shown("[confirm] 该商品已设置为非协议商品，关联协议则更新价格及适用组织范围，确认要关联吗？"));
        run("answer ok");
        assertEquals("bos_listf7", console.top().getFormId());
        // Closing the picker with [801] returns protocol 801 as the choice.
        run("close [801]");
        // Relating adds a second pool entry at index 1 instead of changing 401. The new entry is
        // audited (status C), takes the goods' tax price 113 and the protocol's applicable org
        // 110, and the goods gains a second protocol entry.
        DynamicObject pool = records("pmm_prodpool").get(1);
        assertEquals(801L, pool.getLong("protocol"));
        assertEquals("C", pool.get("status"));
        assertEquals(new BigDecimal("113"), pool.getBigDecimal("taxprice"));
        assertEquals(110L, pool.getDynamicObjectCollection("entryentity").get(0).getLong("orgname"));
        assertEquals(2, Store.get("pmm_prodmanage", 501).getDynamicObjectCollection("protocolentry").size());
        // The protocol-name link on list row 1 opens protocol 801 itself.
        run("link protocol_protocolname 1");
        assertEquals("pmm_protocol", console.top().getFormId());
        assertEquals(801L, console.top().getModel().getDataEntity().getPkValue());
    }

    @Test
    void relatingAProtocolIsRefusedWhenItsScopeCrossesTheCurrentOne() {
        data(POOL);
        data(PROTOCOL);
        // Pool entry 402 already ties goods 501 to protocol 301 (status B), which also covers org
        // 110. Relating 801, which applies to org 110 as well, would overlap that scope.
        data("""
                {"pmm_protocol":[{"id":301,"protocolstatus":"B","effectdate":"2025-01-01","invaliddate":"2025-12-31"}],
                 "pmm_prodpool":[{"id":402,"goods":501,"protocol":301,"entryentity":[{"orgname":110}]}]}""");
        run("list pmm_prodmanage_pool\nselect 501:511\nop relateprotocol\nanswer ok\nclose [801]");
        assertTrue(shown("[tip] 关联新协议的适用组织范围与原协议有交叉，无法关联，请查明原因后重试。"));
        // The pool still holds only 401 and 402, showing that the refused relation added nothing.
        assertEquals(2, records("pmm_prodpool").size());
    }

    @Test
    void relatingAProtocolNeedsTheProtocolQueryRight() {
        // Without the PROTOCOL fixture there is no permission row, so the operation stops with the
        // missing query-right error before any confirm.
        data(POOL);
        run("list pmm_prodmanage_pool\nselect 501:511\nop relateprotocol");
        assertTrue(shown("[error] 无“协议签订”的“查询”权限，请联系管理员。"));
        assertEquals("pmm_prodmanage_pool", console.top().getFormId());
    }

    @Test
    void creatingOrgFilterOffersOnlyPermittedPurchaseOrgs() {
        // Org 110 is a purchase org, and the added permission covers pmm_prodmanage under 110
        // only. The creating-org picker therefore offers 110 and not 100.
        data(PROTOCOL);
        data("""
                {"perm_userperm":[{"id":2,"user":1001,"org":110,"entity":"pmm_prodmanage","permitem":"47150e89000000ac"}]}""");
        run("list pmm_prodmanage_pool\nf7 createorg.name");
        assertTrue(shown("[row] 110 | O1 | O1"));
        assertFalse(shown("[row] 100 |"));
    }

    // ---------------------------------------------------------------- downloaded mall goods

    @Test
    void mallGoodsMaintenanceActsOnThePlatformOfTheChosenStandard() {
        // Admission 1 binds platform 2 to standard 945, so choosing 945 acts on mall goods whose
        // source is 2. Goods 31 and 32 share number A on that source; 34 also has number A but
        // source 3.
        data("""
                {"pmm_ecadmit":[{"id":1,"platform":"2","standard":945}],
                 "pbd_mallgoods":[{"id":31,"number":"A","source":"2"},{"id":32,"number":"A","source":"2"},
                                  {"id":33,"number":"B","source":"2"},{"id":34,"number":"A","source":"3"}],
                 "pbd_mallgoods_status":[{"id":41,"mallgoods":32,"mallstatus":"1"}],
                 "pbd_mallgoods_price":[{"id":51,"mallgoods":31,"price":5}]}""");
        // Removing duplicates keeps 32 and deletes 31 together with its price row; 34 is untouched
        // because its source differs.
        run("list pmm_mallgoods\nset cmbstandardlst 945\nop clean_duplicate_items");
        assertEquals(List.of(32L, 33L, 34L), records("pbd_mallgoods").stream().map(DynamicObject::getPkValue).toList());
        assertTrue(records("pbd_mallgoods_price").isEmpty());
        // Of the selected 32 and 33, only 33 is removed, and the refreshed list shows the two
        // survivors.
        run("select 32 33\nop del_download");
        assertEquals(List.of(32L, 34L), records("pbd_mallgoods").stream().map(DynamicObject::getPkValue).toList());
        assertTrue(shown("[list] pmm_mallgoods: 2 rows"));
        // The schema update writes an api setting whose entry holds three rows.
        run("op update_ec_isc_schema");
        assertEquals(3, records("pbd_extsys_apiset").get(0).getDynamicObjectCollection("entryentity").size());
    }

    // ---------------------------------------------------------------- inventory list and log

    @Test
    void inventoryAdjustmentOpensAStockInBillForOneSupplier() {
        data(STOCK);
        // Rows 901 and 902 belong to suppliers 201 and 202, so adjusting both is refused.
        // Selecting 901 alone opens the stock-in bill with its goods id as a string.
        run("list pmm_inventory\nselect 901 902\nop adjustinv");
        assertTrue(shown("[error] 请选择同一个供应商的商品进行库存调整"));
        assertEquals("pmm_inventory", console.top().getFormId());
        run("select 901\nop adjustinv");
        assertEquals("pmm_instock", console.top().getFormId());
        assertEquals("501", param("allProd"));
    }

    @Test
    void inventoryLogOpensFilteredToTheGoodsAndItsPickerOffersAuditedGoods() {
        data(STOCK);
        // The log opens filtered to goods 501, which leaves only log row 951.
        run("list pmm_inventory\nselect 901\nop viewinventorylog");
        assertEquals("pmm_inventory_log", console.top().getFormId());
        assertTrue(shown("[list] pmm_inventory_log: 1 rows"));
        assertTrue(shown("[row] 951 |"));
        // The log's goods picker offers audited goods, so 502 is listed and 503 (status A) is not.
        run("f7 goods.number");
        assertTrue(shown("[row] 502 | G2"));
        assertFalse(shown("[row] 503 |"));
    }

    // ---------------------------------------------------------------- stock-in bill

    @Test
    void stockInBillIsPrefilledAndKeepsNewStockAtZeroOrMore() {
        data(STOCK);
        // Passing allProd 501 prefills supplier 201, its create org 100 and business partner 301,
        // plus an entry row showing the inventory's current 10 and locked 2.
        run("open pmm_instock - {\"allProd\":\"501\"}");
        assertEquals(201L, ((DynamicObject) value("supplier")).getPkValue());
        assertEquals(100L, ((DynamicObject) value("org")).getPkValue());
        assertEquals(301L, ((DynamicObject) value("bizpartner")).getPkValue());
        assertEquals(new BigDecimal("10"), row("currentqty", 0));
        assertEquals(new BigDecimal("2"), row("lockedqty", 0));
        // The new stock is the current stock plus the adjustment, so -4 gives 10 - 4 = 6.
        run("set entryentity.qty#0 -4");
        assertEquals(new BigDecimal("6"), row("newqty", 0));
        // An adjustment of -12 would give -2, so both newqty and qty are held at zero.
        run("set entryentity.qty#0 -12");
        assertEquals(0, ((BigDecimal) row("newqty", 0)).signum());
        assertEquals(0, ((BigDecimal) row("qty", 0)).signum());
        // Setting the new stock directly derives the adjustment: 15 - 10 = 5.
        run("set entryentity.newqty#0 15");
        assertEquals(new BigDecimal("5"), row("qty", 0));
        // Changing the supplier clears the goods rows, leaving one empty row.
        run("set supplier 202");
        assertEquals(1, console.top().getModel().getEntryRowCount("entryentity"));
        assertNull(row("goods", 0));
    }

    @Test
    void stockInGoodsNeedASupplierAndMustExistOnSubmit() {
        data(STOCK);
        // Order 1 (billstatus B) has two rows for goods 503 with 3 and 2, which sum to the locked
        // quantity 5 shown once that goods is chosen.
        data("""
                {"mal_order":[{"id":1,"billstatus":"B","entryentity":[{"goods":503,"qty":3},{"goods":503,"qty":2}]}]}""");
        // Opening the goods picker before a supplier is set is answered with an OK-only confirm.
        run("open pmm_instock\nf7 goods");
        assertTrue(shown("[confirm] 请先录入“供应商”，再录入商品明细 (OK)"));
        run("answer ok\nset supplier 201\nset entryentity.goods#0 503");
        assertEquals(new BigDecimal("5"), row("lockedqty", 0));
        // Row 1 names goods 599, which no seeded record has, so submit fails and no bill is
        // stored.
        run("addrow entryentity\nset entryentity.unit#1 7\nset entryentity.goods#1 599\nop submit");
        assertTrue(shown("[message] 未发现相关商品数据"));
        assertTrue(records("pmm_instock").isEmpty());
    }

    // ---------------------------------------------------------------- entry-image component

    @Test
    void entryImageComponentPicksColoursTrimsUrlsAndCopiesTheRange() {
        // The stored url has leading and trailing spaces, which saving strips.
        data("""
                {"pmm_component":[{"id":71,"number":"E1","entryentity":[{"url":"  http://x/a.png "}]}]}""");
        run("open pmm_entryimgupload 71\nclick font_color");
        assertEquals("pbd_color_picker", console.top().getFormId());
        // Closing the colour picker with a value sets font_color; closing it with none leaves
        // desc_color null. Range 8 is copied into limit as the string "8".
        run("close \"#FF0000\"\nclick desc_color\nclose\nset range 8\nop save");
        DynamicObject saved = records("pmm_component").get(0);
        assertEquals("#FF0000", saved.get("font_color"));
        assertNull(saved.get("desc_color"));
        assertEquals("8", saved.get("limit"));
        assertEquals("http://x/a.png", saved.getDynamicObjectCollection("entryentity").get(0).get("url"));
    }
}
