/*
 * Exercises the product-attribute, attribute-group, attribute-class and attribute-value forms and
 * the supplier mall-entry audit forms by scripting the console inherited from ConsoleTestBase.
 * Each test loads JSON fixture rows with data, sends newline-separated commands through run, and
 * then checks the printed lines with shown, the form on top of the console stack, the top model's
 * values, and the records read back through Store and Locks. The shared fixtures CLASSES, GROUPS
 * and AUDITS are loaded at the start of each test that uses them. Several tests rely on a later
 * run call continuing on the form that the previous call left open.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Locks;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Product attributes, their groups, classes and values; supplier mall-entry audits and their workflow opinions.
 */
class AttributesAndSupplierAuditsTest extends ConsoleTestBase {

    /**
     * Reads the persisted value from Store rather than from the open form, so an assertion shows
     * whether a save reached storage; for example, the group name stays "Basics" after a declined
     * confirmation even though the form already holds "Facts".
     */
    private String field(String entity, long id, String field) {
        return Store.get(entity, id).getString(field);
    }

    // ---------------------------------------------------------------- attributes

    private static final String CLASSES = """
            {"mdr_goodsclass":[{"id":701,"number":"GC1","name":"Office","level":1,"standard":944841720602823680,"enable":"1"},
              {"id":703,"number":"GC3","name":"Copy paper","level":3,"parent":701,"standard":944841720602823680,"enable":"1"},
              {"id":709,"number":"GX","name":"Old class","level":1,"standard":944841720602823680,"enable":"0"}],
             "pmm_prodattributeclass":[{"id":801,"number":"AC1","name":"Color"}],
             "pmm_prodattribute":[{"id":811,"number":"PA1","group":703,"origin":"2","enable":"0"},
               {"id":812,"number":"PA2","group":703,"origin":"1","enable":"1"},
               {"id":813,"number":"PA3","group":703,"origin":"1","enable":"0"}]}""";

    /**
     * Attribute class 801 supplies the new attribute's name and the clicked tree node supplies its
     * group; only level-3 classes accept a new attribute, and a name may appear once under one
     * goods class.
     */
    @Test
    void attributesAreAddedOnlyUnderLevelThreeClassesOnceAClass() {
        data(CLASSES);
        // Class 701 is level 1, so new is refused with the level-three tip and the attribute list
        // stays on top.
        run("list pmm_prodattribute\nnode 701\nclick tblnew");
        assertTrue(shown("[tip] 仅支持对三级分类维护商品属性。"));
        assertEquals("pmm_prodattribute", console.top().getFormId());
        // Class 703 is level 3, so the form opens; saving copies the class name "Color" into name
        // and adds a fourth record to the three in the fixture.
        run("node 703\nclick tblnew\nset number PA9\nset prodattributename 801\nop save");
        assertEquals("Color", value("name"));
        assertEquals(4, records("pmm_prodattribute").size());
        assertEquals(703L, ((DynamicObject) value("group")).getPkValue());
        // A second attribute built from class 801 under the same node would repeat the name
        // "Color", so the save is refused and the count stays at 4.
        run("close\nclick tblnew\nset number PA10\nset prodattributename 801\nop save");
        assertTrue(shown("[tip] 同一个商品分类下属性名称不能重复。"));
        assertEquals(4, records("pmm_prodattribute").size());
    }

    @Test
    void attributeListShowsOwnRowsAndEnabledSupplierRowsUnderEnabledClasses() {
        data(CLASSES);
        // The list shows 811, an origin "2" row, although it is disabled, and 812, an enabled
        // origin "1" row, but hides the disabled origin "1" row 813; the tree shows enabled class
        // 701 and hides disabled 709.
        run("list pmm_prodattribute");
        assertTrue(shown("[row] 811 | PA1"));
        assertTrue(shown("[row] 812 | PA2"));
        assertFalse(shown("[row] 813 | PA3"));
        assertTrue(shown("[node] 701 | Office"));
        assertFalse(shown("[node] 709"));
        assertFalse(console.top().isVisible("btnnew"));
    }

    // ---------------------------------------------------------------- groups and classes

    private static final String GROUPS = """
            {"pmm_prodattributegroup":[{"id":851,"number":"PG1","name":"Basics","origin":"2"},{"id":852,"number":"PG2","name":"Theirs","origin":"1"}],
             "pmm_prodattributeclass":[{"id":801,"number":"AC1","name":"Color","origin":"2"},{"id":802,"number":"AC2","name":"Brand","origin":"1"}],
             "pmm_prodattribute":[{"id":811,"number":"A1","name":"Color","prodattributename":801,"prodattributegroup":851},
               {"id":812,"number":"A2","name":"Brand","prodattributename":802,"prodattributegroup":852}]}""";

    /**
     * Group 851 is referenced by attribute 811, while group 852 has origin "1", so the two groups
     * take different save paths.
     */
    @Test
    void referencedGroupSavesOnlyAfterYesAndSupplierGroupsStayLocked() {
        data(GROUPS);
        // Saving the referenced group asks for confirmation first, and answering no leaves the
        // stored name at "Basics".
        run("open pmm_prodattributegroup 851\nset name Facts\nclick btnsave\nanswer no");
        assertTrue(shown("[confirm] 该属性分类已被其他单据引用"));
        assertEquals("Basics", field("pmm_prodattributegroup", 851, "name"));
        // The form still holds the edited name, so a second save answered yes stores "Facts".
        run("click btnsave\nanswer yes");
        assertEquals("Facts", field("pmm_prodattributegroup", 851, "name"));
        // The origin "1" group is refused with the supplier-created tip, so its name stays
        // "Theirs".
        run("open pmm_prodattributegroup 852\nset name Mine\nclick btnsave");
        assertTrue(shown("[tip] 该数据为供应商创建，可查看引用，不允许修改。"));
        assertEquals("Theirs", field("pmm_prodattributegroup", 852, "name"));
        // A new, unreferenced group saves with no confirmation, giving three groups.
        run("open pmm_prodattributegroup\nset number PG3\nclick btnsave");
        assertEquals(3, records("pmm_prodattributegroup").size());
    }

    @Test
    void renamedClassRenamesTheAttributesThatUseIt() {
        data(GROUPS);
        // Answering yes stores "Colour" and also rewrites the name of attribute 811, whose
        // prodattributename points at class 801.
        run("open pmm_prodattributeclass 801\nset name Colour\nclick btnsave\nanswer yes");
        assertTrue(shown("[confirm] 该属性值分类已被其他单据引用"));
        assertEquals("Colour", field("pmm_prodattributeclass", 801, "name"));
        assertEquals("Colour", field("pmm_prodattribute", 811, "name"));
        // Class 802 has origin "1" and is refused in the same way as the supplier group above.
        run("open pmm_prodattributeclass 802\nset name Make\nclick btnsave");
        assertTrue(shown("[tip] 该数据为供应商创建，可查看引用，不允许修改。"));
        assertEquals("Brand", field("pmm_prodattributeclass", 802, "name"));
    }

    // ---------------------------------------------------------------- values

    @Test
    void valueUsedByAnSpuIsLockedUsedByGoodsAsksAndSupplierValuesStayLocked() {
        // Value 901 is used in a sale attribute entry of SPU 951, and 902 in an attribute entry of
        // goods 961; 903 is in the same goods entry but has origin "1".
        data("""
                {"pmm_prodattributevalue":[{"id":901,"name":"Red","origin":"2"},{"id":902,"name":"Blue","origin":"2"},
                   {"id":903,"name":"Green","origin":"1"}],
                 "pmm_spu":[{"id":951,"saleattributeentry":[{"saleatrvalueentry":[{"saleprodattributevalue":901}]}]}],
                 "pmm_prodmanage":[{"id":961,"prodattributeentry":[{"prodattributevalue":902},{"prodattributevalue":903}]}]}""");
        // A value used by an SPU is refused outright, with no confirmation, so "Scarlet" never
        // reaches the store.
        run("open pmm_prodattributevalue 901\nset name Scarlet\nop save");
        assertTrue(shown("[tip] 商品属性内容已关联商品SPU，不允许修改。"));
        // A value used only by goods asks first, and until the answer the stored name is still
        // "Blue".
        run("open pmm_prodattributevalue 902\nset name Navy\nop save");
        assertTrue(shown("[confirm] 该数据已被商品引用"));
        assertEquals("Blue", field("pmm_prodattributevalue", 902, "name"));
        run("answer yes");
        assertEquals("Navy", field("pmm_prodattributevalue", 902, "name"));
        // A second save from the same form gets no answer, so the stored name stays "Navy" rather
        // than "Teal".
        run("set name Teal\nop save");
        assertEquals("Navy", field("pmm_prodattributevalue", 902, "name"));
        // Although 903 is also referenced by goods, its origin "1" produces the supplier-created
        // tip instead of the goods confirmation.
        run("open pmm_prodattributevalue 903\nset name Lime\nop save");
        assertTrue(shown("[tip] 该数据为供应商创建，可查看引用，不允许修改。"));
        assertEquals("Red", field("pmm_prodattributevalue", 901, "name"));
        assertEquals("Green", field("pmm_prodattributevalue", 903, "name"));
    }

    // ---------------------------------------------------------------- batch values

    @Test
    void batchValuesForAClassAreNumberedDeduplicatedAndSaved() {
        // The code rule for values has prefix AV, length 3 and serial 0, so the first two saved
        // values are numbered AV001 and AV002.
        data("""
                {"pmm_prodattributeclass":[{"id":801,"number":"AC1","name":"Color"}],
                 "bos_coderule":[{"id":1,"entity":"pmm_prodattributevalue","prefix":"AV","length":3,"serial":0}]}""");
        // Batch creation is refused while no attribute class is selected in the tree.
        run("list pmm_prodattributevalue\nop batchnew");
        assertTrue(shown("[tip] 请选择一个属性定义属性值。"));
        // Under a class node the plain new button is refused; only batchnew opens the value entry
        // form there.
        run("node 801\nclick btnnew");
        assertTrue(shown("[tip] 仅支持维护一级属性。"));
        run("op batchnew");
        assertEquals("pmm_prodattributecontent", console.top().getFormId());
        // Row 2 repeats "Red" from row 0, so the error names row 1 (the earlier duplicate, counted
        // from one) and the duplicate cell is cleared.
        run("addrow entryentity\nset entryentity.name#0 Red\naddrow entryentity\nset entryentity.name#1 Blue\n"
                + "addrow entryentity\nset entryentity.name#2 Red");
        assertTrue(shown("[error] 在第1行存在相同的属性内容。"));
        assertTrue(kd.bos.dataentity.utils.StringUtils.isBlank(console.top().getModel().getValue("name", 2)));
        // The number cells are disabled because numbers come from the code rule on save.
        assertFalse(console.top().isEnabled("number#0"));
        // Deleting the cleared third row leaves Red and Blue, and saving numbers them in entry
        // order as AV001 and AV002, files both under class 801 with status "C", and the list then
        // shows the Blue row.
        run("delrow entryentity 2\nop save\nclose");
        assertTrue(shown(" | AV002 | Blue"));
        assertEquals(2, records("pmm_prodattributevalue").size());
        kd.bos.dataentity.entity.DynamicObject red = records("pmm_prodattributevalue").get(0);
        assertEquals("AV001", red.getString("number"));
        assertEquals(801L, red.getDynamicObject("group").getPkValue());
        assertEquals("C", red.getString("status"));
    }

    /**
     * With no class node selected, new opens the attribute class form instead of refusing.
     */
    @Test
    void batchValuesAtTheRootOpenTheClassForm() {
        run("list pmm_prodattributevalue\nclick btnnew");
        assertEquals("pmm_prodattributeclass", console.top().getFormId());
    }

    // ---------------------------------------------------------------- supplier audits

    private static final String AUDITS = """
            {"bd_supplier":[{"id":501,"name":"Acme Paper"},{"id":502,"name":"Beta Ink"}],
             "srm_supplierinfo":[{"id":601,"supplier":501}],
             "pmm_supplieraudit":[{"id":1,"billno":"SA1","supplier":501,"biztype":"1","origin":"2","billstatus":"C","cfmstatus":"A"},
               {"id":2,"billno":"SA2","supplier":502,"origin":"1","billstatus":"A","cfmstatus":"A"},
               {"id":3,"billno":"SA3","supplier":502,"origin":"1","billstatus":"C","cfmstatus":"B"}]}""";

    /**
     * Audit 1 is pending (cfmstatus "A") and belongs to supplier 501; opening its result form
     * takes a "confirm" lock on the audit.
     */
    @Test
    void auditResultIsEnteredUnderALockThatClosingReleases() {
        data(AUDITS);
        // The result form is prefilled with the supplier's name and with the console user "1001"
        // as auditor.
        run("open pmm_supplieraudit 1\nclick confirm");
        assertEquals("Acme Paper", value("name"));
        assertEquals("1001", value("auditor"));
        assertNotNull(Locks.holder("pmm_supplieraudit", "1", "confirm"));
        // Result "B" raises a confirmation that the supplier's mall entry status will change;
        // answering ok writes the result and opinion to the audit, sets the supplier's mallstatus
        // to "B" with a malldate, reports success, releases the lock and returns to the audit
        // form.
        run("set result B\nset opinion ok\nclick btnok\nanswer ok");
        assertTrue(shown("[confirm] 将更新供应商档案的商城入驻状态，是否继续？"));
        assertTrue(shown("[message] 审批通过，并更新了供应商档案的商城入驻信息"));
        assertEquals("pmm_supplieraudit", console.top().getFormId());
        assertNull(Locks.holder("pmm_supplieraudit", "1", "confirm"));
        assertEquals("B", field("pmm_supplieraudit", 1, "cfmstatus"));
        assertEquals("ok", field("pmm_supplieraudit", 1, "suggestion"));
        assertEquals("B", field("bd_supplier", 501, "mallstatus"));
        assertNotNull(Store.get("bd_supplier", 501).get("malldate"));
        // The audit is no longer pending, so the result button is hidden.
        assertFalse(console.top().isVisible("confirm"));
    }

    @Test
    void anotherUsersConfirmLockKeepsTheResultClosedOnTheFormAndTheList() {
        data(AUDITS);
        // User 1002 holds the confirm lock, so neither the form button nor the list operation
        // opens the result form, and the lock stays with 1002.
        run("lock pmm_supplieraudit 1 confirm 1002\nopen pmm_supplieraudit 1\nclick confirm\nlist pmm_supplieraudit\nselect 1\nop confirm");
        assertFalse(shown("pmm_supplierauditcfm"));
        assertEquals("1002", Locks.holder("pmm_supplieraudit", "1", "confirm").getUserId());
    }

    @Test
    void deniedOrEmptyResultClosesWithoutTheAcceptMessage() {
        data(AUDITS);
        // Closing with no result chosen stores nothing, so the audit stays pending at "A" and the
        // button can open the result form again.
        run("open pmm_supplieraudit 1\nclick confirm\nclick btnok\nanswer ok");
        assertEquals("A", field("pmm_supplieraudit", 1, "cfmstatus"));
        // Result "D" is stored with its opinion, but no message follows and the supplier's
        // mallstatus stays unset.
        run("click confirm\nset result D\nset opinion incomplete\nclick btnok\nanswer ok");
        assertFalse(shown("[message]"));
        assertFalse(shown("[exception]"));
        assertEquals("pmm_supplieraudit", console.top().getFormId());
        assertEquals("D", field("pmm_supplieraudit", 1, "cfmstatus"));
        assertEquals("incomplete", field("pmm_supplieraudit", 1, "suggestion"));
        assertNull(field("bd_supplier", 501, "mallstatus"));
    }

    @Test
    void onlyPendingAuditsTakeAResultAndOnlyRecruitedSuppliersShowTheirRegistration() {
        data(AUDITS);
        // Audit 3 already has cfmstatus "B", so entering a result is refused and the button is
        // hidden; its supplier 502 has no registration record, so the registration button shows
        // the recruitment-channel message.
        run("open pmm_supplieraudit 3\nclick confirm\nclick supplierinfo");
        assertFalse(console.top().isVisible("confirm"));
        assertTrue(shown("[tip] 只有审批状态等于待审批 的资料才能录入审批结果"));
        assertTrue(shown("[message] 非招募渠道的供应商，无商家注册信息"));
        assertFalse(shown("pmm_supplierauditcfm"));
        // Supplier 501 of audit 1 has registration 601, which opens by primary key.
        run("open pmm_supplieraudit 1\nclick supplierinfo");
        assertTrue(shown("[open] srm_supplierinfo {\"pkId\":601"));
    }

    @Test
    void auditListHidesUnfinishedSupplierRowsKeepsTheBuyersScopeAndConfirmsOneRow() {
        data(AUDITS);
        // The extra rows give user 1001 a buyer scope of supplier 501 and add audit 4, which has
        // origin "3".
        data("""
                {"scm_purbizperson":[{"id":1,"user":1001,"supscope":501}],
                 "pmm_supplieraudit":[{"id":4,"supplier":501,"origin":"3","cfmstatus":"A"}]}""");
        // Audits 1 and 4 of supplier 501 show; audits 2 and 3 belong to supplier 502, which is
        // outside the scope, and neither is listed.
        run("list pmm_supplieraudit");
        assertTrue(shown("[row] 1 |"));
        assertTrue(shown("[row] 4 |"));
        assertFalse(shown("[row] 2 |"));
        assertFalse(shown("[row] 3 |"));
        // The supplier-name link on row 0 opens supplier 501's registration, and confirming with
        // two rows selected is refused because a result is entered for one audit at a time.
        run("link supplier_name 0\nclose\nselect 1 4\nop confirm");
        assertTrue(shown("[open] srm_supplierinfo {\"pkId\":601"));
        assertTrue(shown("[tip] 请选择一条数据。"));
        assertFalse(shown("pmm_supplierauditcfm"));
        // With a single row selected the result form opens, and closing it without a result
        // releases the lock it took.
        run("select 4\nop confirm\nclose");
        assertTrue(shown("[open] pmm_supplierauditcfm"));
        assertNull(Locks.holder("pmm_supplieraudit", "4", "confirm"));
    }

    // ---------------------------------------------------------------- workflow

    @Test
    void workflowStoresAllOpinionsOnApprovalAndTheLastRoundOnReject() {
        // Audit 1 has an approval record and an auditopinion workflow variable, while audit 2 has
        // only an approval record.
        data("""
                {"pmm_supplieraudit":[{"id":1},{"id":2}],
                 "wf_approvalrecord":[{"id":1,"businesskey":"1","node":"0","assignee":"Alice","message":"complete"},
                   {"id":2,"businesskey":"2","node":"0","assignee":"Alice","message":"complete"}],
                 "wf_variable":[{"id":1,"businesskey":"1","name":"auditopinion","value":"welcome"}]}""");
        run("workflow kd.scm.pmm.formplugin.PmmSupplierAuditAcceptWorkFlowData pmm_supplieraudit 1 ok\n"
                + "workflow kd.scm.pmm.formplugin.PmmSupplierAuditRejectWorkFlowData pmm_supplieraudit 2 no");
        // On accept, the suggestion joins three lines: the approval record as assignee and
        // message, then the passed opinion "ok", then the variable's "welcome"; on reject, only
        // the passed opinion "no" is kept.
        assertEquals("Alice: complete\nok\nwelcome", field("pmm_supplieraudit", 1, "suggestion"));
        assertEquals("no", field("pmm_supplieraudit", 2, "suggestion"));
    }
}
