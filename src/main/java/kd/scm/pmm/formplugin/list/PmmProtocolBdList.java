/*
 * Adjusts the protocol archive list. billno becomes a hyperlink when the form is opened with
 * prodManageQuery "true", and the org filter gets a default org when the list opens as a new tab.
 * Bills whose form id is pmm_protocol_bd open in the pmm_protocol form.
 */
package kd.scm.pmm.formplugin.list;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.OrgUtil;

/**
 * 协议档案
 */
public class PmmProtocolBdList extends AbstractListPlugin {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // prodManageQuery 为 true 时单据编号显示为超链接
        String prodManageQuery = (String) this.getView().getFormShowParameter().getCustomParam("prodManageQuery");
        // The parameter is compared with the string "true"; a missing value leaves the columns
        // unchanged.
        if ("true".equals(prodManageQuery)) {
            List<IListColumn> columns = args.getListColumns();
            for (IListColumn column : columns) {
                if ("billno".equals(column.getListFieldKey())) {
                    column.setHyperlink(true);
                    break;
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        int openStyle = this.getView().getFormShowParameter().getOpenStyle().getShowType().getValue();
        // Other show types, such as modal, leave the org filter without a default.
        if (ShowType.NewTabPage.getValue() == openStyle) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("org.id".equals(fieldName)) {
                    commonFilterColumn.setDefaultValues(new Object[]{ this.getDefaultUseOrg() });
                    break;
                }
            }
        }
    }

    /**
     * Starts with the first org in the purchase view permission list, then prefers the login org
     * if it is in that list. With orgs [100, 200] and login org 200 the result is "200"; with
     * login org 300 it is "100"; an empty list gives null.
     */
    private String getDefaultUseOrg() {
        List<Long> allPurViewPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("pmm_protocol");
        String defaultUseOrg = null;
        if (!allPurViewPermissionOrgs.isEmpty()) {
            defaultUseOrg = String.valueOf(allPurViewPermissionOrgs.get(0));
        }
        long loginOrg = RequestContext.get().getOrgId();
        for (long org : allPurViewPermissionOrgs) {
            if (loginOrg == org) {
                defaultUseOrg = String.valueOf(loginOrg);
                break;
            }
        }
        return defaultUseOrg;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        // Only this form id is swapped; other bills open in the form they requested.
        if ("pmm_protocol_bd".equals(parameter.getFormId())) {
            parameter.setFormId("pmm_protocol");
        }
    }
}
