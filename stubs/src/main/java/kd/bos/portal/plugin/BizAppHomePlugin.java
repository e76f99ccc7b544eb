// Stand-in for the host platform: base of an application's home page: its menus (bos_appmenu records: app, formid, name, qing) and navigation.
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Out;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppHomePlugin extends AbstractFormPlugin {
    /** The app of this home page: the form's app id parameter, else the form number's prefix. */
    protected String appId() {
        String app = getView().getFormShowParameter().getAppId();
        return app != null ? app : getView().getFormShowParameter().getFormId().split("_")[0];
    }

    private JSONArray menus(boolean qing) {
        JSONArray out = new JSONArray();
        for (DynamicObject m : Store.live("bos_appmenu")) {
            if (Values.eq(m.values().get("app"), appId()) && Values.toBoolean(m.values().get("qing")) == qing) {
                JSONObject menu = new JSONObject();
                menu.put("formid", m.values().get("formid"));
                menu.put("name", m.values().get("name"));
                out.add(menu);
            }
        }
        return out;
    }

    public JSONArray getMenuArray() {
        return menus(false);
    }

    public JSONArray getQingMenuArray() {
        return menus(true);
    }

    /** Shows the navigation: one line a menu. */
    public void renderNavigation(JSONArray menus, JSONArray qingMenus) {
        for (Object o : menus) {
            Out.print("menu", ((JSONObject) o).getString("name") + " (" + ((JSONObject) o).getString("formid") + ")");
        }
        if (qingMenus != null) {
            for (Object o : qingMenus) {
                Out.print("menu", ((JSONObject) o).getString("name") + " (" + ((JSONObject) o).getString("formid") + ", qing)");
            }
        }
    }
}
