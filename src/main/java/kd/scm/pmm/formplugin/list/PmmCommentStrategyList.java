/*
 * Sets the creating-org filter to default to the current org and limits that filter's choices to
 * orgs the user may view for comment strategies. When a new bill is opened, it passes on the
 * cached tree node and the chosen org filter values.
 */
package kd.scm.pmm.formplugin.list;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OrgUtil;

public class PmmCommentStrategyList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if ("createorg.name".equals(commonFilterColumn.getFieldName())) {
                // Stops at the first "createorg.name" column; the default is the current request's
                // org id as a string.
                commonFilterColumn.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
                break;
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if ("createorg.name".equals(args.getFieldName())) {
            // Adds an id-in filter built from the orgs OrgUtil returns for pmm_commentstrategy.
            args.addCustomQFilter(
                    new QFilter("id", "in", OrgUtil.getAllPurViewPermissionOrgs("pmm_commentstrategy")));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String billStatus = e.getParameter().getBillStatus().toString();
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Object iscopy = customParams.get("iscopy");
        // This is the list's control filter on createorg.id; it can be null when no such filter
        // exists.
        ControlFilter controlFilter = (ControlFilter) ((IListView) this.getView()).getControlFilters().getFilters().get("createorg.id");
        if ("ADDNEW".equalsIgnoreCase(billStatus)) {
            String nodeId = this.getPageCache().get("nodeId");
            // The cached node id is passed only when it exists and the bill is not a copy, i.e.
            // when the "iscopy" param is absent.
            if (null != nodeId && iscopy == null) {
                e.getParameter().setCustomParam("node", nodeId);
            }
            // Passes the org values chosen in the list filter to the new bill form.
            if (controlFilter != null) {
                e.getParameter().setCustomParam("createOrgFilterValueList", controlFilter.getValue());
            }
        }
    }
}
