/*
 * Scripts the comment-strategy, comment-module, comment-template and comment-management forms, and
 * the goods-use list with its use-category tree, through the console engine. Each test loads JSON
 * records with data(), then runs a script of console commands such as list, open, filter, set,
 * click, op, select and answer. It then checks either the records in Store or the lines the engine
 * printed, through shown(). ORGS, TEMPLATES, COMMENTS and USES are shared fixtures. Records loaded
 * later replace earlier ones with the same id, so a test can turn org 100 into a non-purchase org
 * partway through.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Comment strategies, modules, templates and comments; goods uses and their category tree.
 */
class CommentsAndGoodsUsesTest extends ConsoleTestBase {

    /**
     * Adds purchase orgs 200 and 400, and grants user 1001 one permission item on
     * pmm_commentstrategy for orgs 100 and 200 only. Org 400 is therefore a purchase org without
     * that permission. Org 100 is not defined here; the tests take it as the login org.
     */
    private static final String ORGS = """
            {"bos_org":[{"id":200,"number":"200","name":"Buyer Two","fispurchase":true},
                        {"id":400,"number":"400","name":"Buyer Four","fispurchase":true}],
             "perm_userperm":[{"id":1,"user":1001,"org":100,"entity":"pmm_commentstrategy","permitem":"47150e89000000ac"},
                              {"id":2,"user":1001,"org":200,"entity":"pmm_commentstrategy","permitem":"47150e89000000ac"}]}""";

    /**
     * Reads createorg from the top form's model and returns the org's primary key, or null when no
     * org was preset; the assertions compare it with Long values such as 200L.
     */
    private Object createOrg() {
        DynamicObject org = (DynamicObject) value("createorg");
        return org == null ? null : org.getPkValue();
    }

    /**
     * Reads the name straight from the store rather than from the open form, so it sees only what
     * a save wrote.
     */
    private String name(String entity, long id) {
        return Store.get(entity, id).getString("name");
    }

    // ---------------------------------------------------------------- strategies

    @Test
    void strategyTakesTheListsOrgFilterFallsBackToTheLoginOrgTrimsAndRefreshesAfterAudit() {
        data(ORGS);
        // The list's createorg.name filter, set to 200, is carried into the new bill opened by
        // tblnew.
        run("list pmm_commentstrategy\nfilter createorg.name 200\nclick tblnew");
        assertEquals(200L, createOrg());
        // With the filter cleared, the new bill falls back to org 100.
        run("close\nfilter createorg.name null\nclick tblnew");
        assertEquals(100L, createOrg());
        // Number and name carry leading and trailing spaces; the saved record holds them trimmed,
        // and the audit prints a refresh of the strategy list.
        run("set number \" CS9 \"\nset name \"  S1 \"\nop save\nop audit");
        // No strategy was loaded, so get(0) is the one this script saved.
        DynamicObject saved = records("pmm_commentstrategy").get(0);
        assertEquals("S1", saved.getString("name"));
        assertEquals("CS9", saved.getString("number"));
        assertTrue(shown("[op] refresh pmm_commentstrategy"));
    }

    @Test
    void strategyOrgFilterDefaultsToTheLoginOrgAndOffersOnlyPermittedPurchaseOrgs() {
        data(ORGS);
        // Strategy 11 belongs to org 100 and strategy 12 to org 200.
        data("""
                {"pmm_commentstrategy":[{"id":11,"number":"CS1","createorg":100},{"id":12,"number":"CS2","createorg":200}]}""");
        // A filter command with no value prints the rows under the default filter and the choices
        // it offers.
        run("list pmm_commentstrategy\nfilter createorg.name");
        // Only CS1 shows, so the default filter is org 100.
        assertTrue(shown("[row] 11 | CS1"));
        assertFalse(shown("[row] 12 | CS2"));
        // The choices hold org 200, which is permitted, but not org 400, a purchase org without
        // the permission.
        assertTrue(shown("[choice] 200 | 200"));
        assertFalse(shown("[choice] 400 | 400"));
    }

    @Test
    void noOrgIsPresetOutsideThePermissionsOrForANonPurchaseLoginOrg() {
        data(ORGS);
        // Org 400 is outside the user's permissions, so tblnew presets no org even though the
        // filter names it.
        run("list pmm_commentstrategy\nfilter createorg.name 400\nclick tblnew");
        assertNull(createOrg());
        // Reloading org 100 with fispurchase false overrides the base record, so a strategy opened
        // directly also gets no org.
        data("""
                {"bos_org":[{"id":100,"number":"100","name":"Head Org","fispurchase":false}]}""");
        run("open pmm_commentstrategy");
        assertNull(createOrg());
    }

    // ---------------------------------------------------------------- modules

    @Test
    void moduleOfGroupDNeedsALabel() {
        // Only the group numbered D (id 34) makes the label required.
        data("""
                {"pmm_commentgroup":[{"id":31,"number":"A"},{"id":34,"number":"D"}]}""");
        run("open pmm_commentmodule\nset number M2\nset name \" Tags \"\nset group 34\nop save");
        // Save fails with a required-label error, and no module record is written.
        assertTrue(shown("[error] 请填写“label”。"));
        assertTrue(records("pmm_commentmodule").isEmpty());
        // On the same form, switching to group A (31) lets the save pass, and " Tags " is stored
        // trimmed.
        run("set group 31\nop save");
        assertEquals("Tags", records("pmm_commentmodule").get(0).getString("name"));
    }

    // ---------------------------------------------------------------- template edit

    @Test
    void templatePickersHideUsedModulesAndClassesAndAllUseClearsTheClasses() {
        data(ORGS);
        // Template T0 is enabled and uses class 71; T9 is disabled and uses class 73; class 70 is
        // level 2, the others level 3.
        data("""
                {"pmm_commentmodule":[{"id":51,"number":"M1"},{"id":52,"number":"M2"}],
                 "mdr_goodsclass":[{"id":70,"number":"C0","level":2},{"id":71,"number":"C1","level":3},
                                   {"id":72,"number":"C2","level":3},{"id":73,"number":"C3","level":3}],
                 "pmm_commenttemplate":[{"id":60,"number":"T0","enable":"1","alluse":false,"commtplclassentry":[{"class":71}]},
                                        {"id":61,"number":"T9","enable":"0","alluse":false,"commtplclassentry":[{"class":73}]}]}""");
        // Row 0 takes module 51, then the module picker opens for row 1.
        run("open pmm_commenttemplate\naddrow commtplinfoentry\nset commtplinfoentry.module#0 51\naddrow commtplinfoentry\nf7 module 1");
        // A new template gets org 100 preset, as strategies do.
        assertEquals(100L, createOrg());
        // The picker for row 1 offers M2 but leaves out M1, which row 0 already holds.
        assertTrue(shown("[row] 52 | M2"));
        assertFalse(shown("[row] 51 | M1"));
        // Row 0 picks class 72, then the picker opens for row 1.
        run("addrow commtplclassentry\nf7 class 0\npick 72\naddrow commtplclassentry\nf7 class 1");
        // The row-1 class picker leaves out 70 (level 2) and 71 (used by enabled T0) but offers
        // 73, which only disabled T9 uses.
        assertFalse(shown("[row] 70 | C0"));
        assertFalse(shown("[row] 71 | C1"));
        assertTrue(shown("[row] 73 | C3"));
        assertEquals(2, console.top().getModel().getEntryRowCount("commtplclassentry"));
        // Turning alluse on deletes every class row; two were present just before.
        run("set alluse true");
        assertEquals(0, console.top().getModel().getEntryRowCount("commtplclassentry"));
    }

    // ---------------------------------------------------------------- template list

    private static final String TEMPLATES = """
            {"pmm_commenttemplate":[{"id":81,"number":"T1","alluse":true,"status":"C","enable":"0","createorg":100},
              {"id":82,"number":"T2","alluse":false,"status":"C","enable":"0","createorg":100},
              {"id":83,"number":"T3","alluse":true,"status":"C","enable":"1","createorg":100}]}""";

    @Test
    void templateListKeepsGlobalAndOtherTemplatesApartAndEnablesOneGlobalAfterAYes() {
        data(TEMPLATES);
        // Three selections are refused with tips: 81 with 82 mixes global and non-global for
        // enable, 81 with 83 would enable two global templates at once, and 81 with 82 mixes them
        // for unaudit.
        run("list pmm_commenttemplate\nselect 81 82\nop enable\nselect 81 83\nop enable\nselect 81 82\nop unaudit");
        assertTrue(shown("[tip] 请分开启用全局评价模板和非全局评价模板。"));
        assertTrue(shown("[tip] 仅支持同时启用一个全局评价模板。"));
        assertTrue(shown("[tip] 请分开反审核全局评价模板和非全局评价模板。"));
        // The refused unaudit leaves 81 audited.
        assertEquals("C", Store.get("pmm_commenttemplate", 81).getString("status"));
        // Enabling one global template on its own asks first; answering no leaves it disabled.
        run("select 81\nop enable\nanswer no");
        assertEquals("0", Store.get("pmm_commenttemplate", 81).getString("enable"));
        // Answering yes enables 81 and disables 83, the other global template.
        run("op enable\nanswer yes");
        assertTrue(shown("[confirm] 启用后将禁用其他全局评价模板，是否继续？"));
        assertEquals("1", Store.get("pmm_commenttemplate", 81).getString("enable"));
        assertEquals("0", Store.get("pmm_commenttemplate", 83).getString("enable"));
    }

    @Test
    void templateListOpensTheModuleList() {
        // The commentmodule operation on the template list opens the module list on top.
        run("list pmm_commenttemplate\nop commentmodule");
        assertEquals("pmm_commentmodule", console.top().getFormId());
    }

    // ---------------------------------------------------------------- comments

    private static final String COMMENTS = """
            {"pmm_commentgroup":[{"id":31,"number":"A"},{"id":34,"number":"D"}],
             "pmm_commentlabel":[{"id":41,"name":"Fast delivery","labeltype":"1"},{"id":42,"name":"Slow","labeltype":"2"}],
             "pmm_commentmanage":[{"id":91,"billstatus":"D","pictureurl_tag":"http://img/k1.png",
               "entryentity":[{"moduletype":31,"commenttitle":"Quality","content":"Good"},{"moduletype":34,"commenttitle":"Tags","content":"41"}]},
               {"id":92,"billstatus":"C","entryentity":[{"moduletype":31,"commenttitle":"Quality","content":"Fine"}]}]}""";

    @Test
    void commentShowsItsItemsPictureAndLabelsInThePreview() {
        data(COMMENTS);
        run("open pmm_commentmanage 91");
        // The preview JSON is embedded as a string value, which is why the expected text carries
        // escaped quotes.
        assertTrue(shown("\\\"commentTitle\\\":\\\"Quality\\\",\\\"id\\\":"));
        // The picture URL becomes its own item with moduleType C and the comment's id.
        assertTrue(shown("{\\\"id\\\":91,\\\"moduleType\\\":\\\"C\\\",\\\"value\\\":\\\"http://img/k1.png\\\"}"));
        // Content 41 of the group-D item is resolved into label 41 with its type and name.
        assertTrue(shown("\"prodCommentLabels\":\"[{\\\"id\\\":41,\\\"labelType\\\":\\\"1\\\",\\\"name\\\":\\\"Fast delivery\\\"}]\""));
        assertEquals("pmm_commentmanage", console.top().getFormId());
    }

    @Test
    void abandonIsRefusedForAnAbandonedCommentElseAsksTheReasonAndRefreshes() {
        data(COMMENTS);
        // The selection includes abandoned comment 91, so the whole request is refused and the
        // reason form never opens.
        run("list pmm_commentmanage\nselect 91 92\nop abandon");
        assertTrue(shown("[tip] 存在已作废的评价信息，不能作废。"));
        assertFalse(shown("pbd_commentabandon"));
        run("select 92\nop abandon");
        // Comment 92 alone opens the reason form with its id in billIds.
        assertTrue(shown("[open] pbd_commentabandon {\"params\":{\"billIds\":[92]}}"));
        run("close");
        assertEquals("pmm_commentmanage", console.top().getFormId());
        // From the bill form, abandoning and then closing the reason form refreshes the comment
        // form.
        run("open pmm_commentmanage 92\nop abandon\nclose");
        assertTrue(shown("[op] refresh pmm_commentmanage"));
    }

    // ---------------------------------------------------------------- goods uses

    private static final String USES = """
            {"pmm_use_type":[{"id":21,"number":"U1","level":1},{"id":22,"number":"U2","level":2,"parent":21},
                             {"id":23,"number":"U3","level":3,"parent":22},{"id":24,"number":"U4","level":3,"parent":22}],
             "pmm_goods_use":[{"id":1,"number":"G1","name":"Printing","enable":"1","group":23},
                              {"id":2,"number":"G2","name":"Copying","enable":"0","group":23},
                              {"id":3,"number":"G3","name":"Notes","enable":"0"},
                              {"id":4,"number":"G4","name":"Filing","enable":"0"}],
             "pmm_goods_expense":[{"id":6,"gooduse":4}],
             "mal_order":[{"id":5,"entryentity":[{"goodsuse":2}]}]}""";

    @Test
    void goodsUseIsLockedWhenEnabledOrReferencedAndSavesTrimmed() {
        data(USES);
        // Each of these ids opens locked, with save and name disabled; the id is passed as the
        // assertion message so a failure shows which one.
        for (String id : new String[]{"1", "2", "4"}) {
            run("open pmm_goods_use " + id);
            assertFalse(console.top().isEnabled("btn_save"), id);
            assertFalse(console.top().isEnabled("name"), id);
        }
        // Use 3 is neither enabled nor referenced, so its fields stay editable, and the saved name
        // is trimmed.
        run("open pmm_goods_use 3");
        assertTrue(console.top().isEnabled("number"));
        run("set name \"  Office \"\nop save");
        assertEquals("Office", name("pmm_goods_use", 3));
    }

    @Test
    void goodsUseTreeGuardsNewUsesNewCategoriesAndDeletes() {
        data(USES);
        // In order: a new use under level-1 node 21 is refused, a child under level-3 node 23 is
        // refused, deleting 23 is refused because it holds uses, and deleting 22 is refused
        // because it has children.
        run("list pmm_goods_use\nnode 21\nclick tblnew\nnode 23\nclick btnnew\nclick btndel\nnode 22\nclick btndel");
        assertTrue(shown("[tip] 请选择全部分类或三级分类维护商品用途。"));
        assertTrue(shown("[tip] 仅支持维护三级用途分类。"));
        assertTrue(shown("[tip] 该分类下已维护商品用途，不支持删除分类。"));
        assertTrue(shown("[tip] 已存在下级分类，不允许删除上级分类。"));
        // None of the refused deletes removed a category.
        assertEquals(4, records("pmm_use_type").size());
        // Category 24 has no uses and no children, so it is deleted; tblnew on level-3 node 23
        // then opens a new use.
        run("node 24\nclick btndel\nnode 23\nclick tblnew");
        assertEquals(3, records("pmm_use_type").size());
        assertEquals("pmm_goods_use", console.top().getFormId());
        assertFalse(shown("[exception]"));
        // The new use has its group preset to the selected node 23.
        assertEquals(23L, ((DynamicObject) value("group")).getPkValue());
    }
}
