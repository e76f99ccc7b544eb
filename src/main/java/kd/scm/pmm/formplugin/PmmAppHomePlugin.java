/*
 * Customizes the purchasing collaboration app home page: when the mall version isn't the default
 * one, it hides the feature panel and strips a fixed set of menus before rendering navigation. A
 * static set holds the entries to hide, both form ids and localized menu names. menusHideDeal keys
 * each menu by its formid or, when that is missing, by its name, so both kinds of entry can match.
 */
package kd.scm.pmm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.scm.common.util.MalOrderUtil;

/**
 * 采购协同首页界面插件
 */
public class PmmAppHomePlugin extends BizAppHomePlugin implements TreeMenuClickListener {

    /**
     * Filled once in the static block, so the localized names are resolved a single time when the
     * class loads; lookups use exact string equality.
     */
    private static final Set<String> hideMenuNumber = new HashSet<>(32);

    static {
        // 商城商品
        hideMenuNumber.add("pmm_mallgoods");
        // 电商审核
        hideMenuNumber.add("pmm_ecprodaudit");
        // 目录映射
        hideMenuNumber.add("pmm_categoryunion");
        // 采购协议
        hideMenuNumber.add("pmm_protocol");
        // 分类属性组
        hideMenuNumber.add("pmm_prodattributegroup");
        // 属性值配置
        hideMenuNumber.add("pmm_prodattributevalue");
        // 属性名配置
        hideMenuNumber.add("pmm_prodattribute");
        // 物资使用配置
        hideMenuNumber.add("pmm_goods_use");
        // 物资费用配置
        hideMenuNumber.add("pmm_goods_expense");
        // 商品变更台账
        hideMenuNumber.add("pmm_prodchange_manage");
        // 商品SPU
        hideMenuNumber.add("pmm_spu");
        // 商品评价
        hideMenuNumber.add("pmm_commentlabel");
        hideMenuNumber.add("pmm_commentmanage");
        hideMenuNumber.add("pmm_commentmodule");
        hideMenuNumber.add("pmm_commentstrategy");
        hideMenuNumber.add("pmm_commenttemplate");
        // 目录映射
        hideMenuNumber.add("pmm_categorymatmapping");
        // 多维报表
        hideMenuNumber.add("pmm_multidimamountrpt");
        // 采购分析明细
        hideMenuNumber.add("pmm_puramountdetail");

        // 协议
        hideMenuNumber.add(ResManager.loadKDString("采购协议", "PmmAppHomePlugin_0", "scm-pmm-formplugin", new Object[0]));
        // 商品属性配置
        hideMenuNumber.add(ResManager.loadKDString("商品属性配置", "PmmAppHomePlugin_3", "scm-pmm-formplugin", new Object[0]));
        // 费用项目配置
        hideMenuNumber.add(ResManager.loadKDString("费用项目配置", "PmmAppHomePlugin_4", "scm-pmm-formplugin", new Object[0]));
        // 商品评价
        hideMenuNumber.add(ResManager.loadKDString("商品评价", "PmmAppHomePlugin_5", "scm-pmm-formplugin", new Object[0]));
        // 目录映射
        hideMenuNumber.add(ResManager.loadKDString("目录映射", "PmmAppHomePlugin_7", "scm-pmm-formplugin", new Object[0]));
    }

    /**
     * 重载afterCreateNewData，移除引导卡片
     */
    public void afterCreateNewData(EventObject e) {
        // Nothing in this method runs in the default mall version, and super.afterCreateNewData
        // isn't called in either case.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            this.getView().addClientCallBack("handleAppFeature");
            this.getView().setVisible(Boolean.FALSE, "appfeatureflexpanel");
            // 非默认商城版本隐藏部分菜单
            JSONArray menus = this.getMenuArray();
            JSONArray qingMenus = this.getQingMenuArray();
            this.menusHideDeal(menus, qingMenus);
        }
    }

    private void menusHideDeal(JSONArray menusAll, JSONArray qingMenus) {
        JSONArray menus = new JSONArray();
        // Menu objects are passed on as they are, so the rename below changes the original JSON
        // object.
        for (Object o : menusAll) {
            JSONObject menu = (JSONObject) o;
            String formId = menu.getString("formid");
            // Menus without a formid are matched by their display name, which is why the set also
            // holds localized names.
            if (formId == null) {
                formId = menu.getString("name");
            }
            // 上架管理
            if ("pmm_prodaudit".equals(formId)) {
                menu.put("name", ResManager.loadKDString("上架管理", "PmmAppHomePlugin_6", "scm-pmm-formplugin", new Object[0]));
            }
            if (!hideMenuNumber.contains(formId)) {
                menus.add(menu);
            }
        }
        // Navigation is rendered when at least one of the two lists has content; when both are
        // empty nothing is rendered. An empty qingMenus is passed as null.
        if (!menus.isEmpty()) {
            if (qingMenus != null && !qingMenus.isEmpty()) {
                this.renderNavigation(menus, qingMenus);
            } else {
                this.renderNavigation(menus, null);
            }
        } else if (qingMenus != null && !qingMenus.isEmpty()) {
            this.renderNavigation(menus, qingMenus);
        }
    }
}
