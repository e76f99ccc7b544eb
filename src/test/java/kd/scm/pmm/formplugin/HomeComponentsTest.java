/*
 * Opens each home-page component form with scripted rows and checks its save limits and defaults.
 * Carousel images are capped at six, shop carousels need two to four shops, and links and
 * old-format promotion goods are capped at twelve. A new component takes org and group defaults,
 * and the logo form reads tenant login settings. A refused save stores nothing, and deleting rows
 * until the limit holds lets the next save through.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The component forms' save rules and defaults.
 */
class HomeComponentsTest extends ConsoleTestBase {

    /**
     * Repeats the addrow command n times; each copy ends in a newline, so a further command can be
     * appended directly.
     */
    private String rows(int n) {
        return "addrow entryentity\n".repeat(n);
    }

    @Test
    void carouselRefusesTheSeventhImageAndSavesSix() {
        run("open pmm_carousel\nset number C1\n" + rows(7) + "op save");
        assertTrue(shown("[tip] 轮播图新增不能超过六张"));
        assertTrue(records("pmm_component").isEmpty());
        // Deleting row index 6 brings the seven rows down to six, which saves.
        run("delrow entryentity 6\nop save");
        assertEquals(6, records("pmm_component").get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void shopCarouselRefusesOneShopAndMoreThanFour() {
        run("open pmm_compcarousel\n" + rows(1) + "op save");
        assertTrue(shown("[error] 商城前端温馨提醒：品质店铺数量应为2个、3个或者4个"));
        // One shop is refused, and adding four more makes five, also refused. Deleting one leaves
        // four, which saves.
        run(rows(4) + "op save");
        assertTrue(records("pmm_component").isEmpty());
        run("delrow entryentity 0\nop save");
        assertEquals(1, records("pmm_component").size());
    }

    @Test
    void newComponentTakesTheUsersOrgAndTheGroupPassedIn() {
        data("""
                {"pmm_compgroup":[{"id":501,"number":"g1","name":"Banner","isleaf":"1"}]}""");
        // The group_id parameter preselects group 501. Without it the group stays empty, while org
        // still defaults to 100.
        run("open pmm_component - {\"group_id\":501}");
        assertEquals(100L, ((DynamicObject) value("org")).getPkValue());
        assertEquals("Banner", ((DynamicObject) value("group")).getString("name"));
        run("open pmm_component");
        assertNull(value("group"));
        assertEquals(100L, ((DynamicObject) value("org")).getPkValue());
    }

    @Test
    void linksAllowTwelveRows() {
        run("open pmm_link\n" + rows(13) + "op save");
        assertTrue(shown("[message] 链接新增不能超过12条"));
        run("delrow entryentity 0\nop save");
        assertEquals(1, records("pmm_component").size());
    }

    @Test
    void logoComesFromTheTenantsLoginSettings() {
        run("open pmm_logo");
        // Without tenant data the picture is an empty string, not null.
        assertEquals("", value("picture"));
        // The login config is stored as an escaped JSON string; its lefttoplogoimg and tabimg keys
        // feed the picture and tabimg fields.
        data("""
                {"mc_tenantdata":[{"id":1,"tenantid":"tenant1","datakey":"_tenant_login_config_values_",
                 "datavalue":"{\\"lefttoplogoimg\\":\\"http://img/logo.png\\",\\"tabimg\\":\\"http://img/tab.png\\"}"}]}""");
        run("open pmm_logo");
        assertEquals("http://img/logo.png", value("picture"));
        assertEquals("http://img/tab.png", value("tabimg"));
    }

    @Test
    void oldPromotionAllowsTwelveGoods() {
        run("open pmm_promotion_0\n" + rows(13) + "op save");
        assertTrue(shown("[message] 自选商品不能超过12件。"));
        assertTrue(records("pmm_component_0").isEmpty());
        run("delrow entryentity 0\nop save");
        assertEquals(1, records("pmm_component_0").size());
    }

    @Test
    void plainFormsAndTheFloorListOpen() {
        data("""
                {"pmm_component":[{"id":7,"number":"F1","name":"Floor one"}]}""");
        // The floor list shows the seeded pmm_component record; the other two forms only need to
        // open without an exception.
        run("list pmm_floor\nopen pmm_thirdsearch\nopen pmm_catmapping");
        assertTrue(shown("[row] 7 | F1 | Floor one"));
        assertTrue(shown("[open] pmm_thirdsearch"));
        assertTrue(shown("[open] pmm_catmapping"));
        assertFalse(shown("[exception]"));
    }
}
