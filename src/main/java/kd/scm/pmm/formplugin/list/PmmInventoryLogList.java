/*
 * Configures the filters of the inventory-log list. When the list opens with a "goodsIds" custom
 * parameter, those values become the defaults of the goods.number common filter. When the product
 * F7 is opened from the filter panel, its choices are limited to one fixed category standard with
 * status "C", and merged rows are requested.
 */
package kd.scm.pmm.formplugin.list;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class PmmInventoryLogList extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<Object>  goodsIds = (List<Object>) this.getView().getFormShowParameter().getCustomParam("goodsIds");
        // Without goodsIds the filter columns keep their defaults; otherwise only the first
        // goods.number column is preset and the loop stops there.
        if (!CollectionUtils.isEmpty(goodsIds)){
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if("goods.number".equals(fieldName)){
                    commonFilterColumn.setDefaultValues(goodsIds);
                    break;
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        if ("pmm_prodmanage".equals(args.getRefEntityId())) {
            Map<String, Object> customParams = args.getCustomParams();
            customParams.put("ismergerows", Boolean.TRUE);
            // This is the same fixed standard id the inventory list uses for its tree; it is
            // combined with status "C" by AND.
            QFilter qfilter = new QFilter("standard", "=", Long.valueOf("944841720602823680"));
            qfilter.and("status", "=", "C");
            args.getQfilters().add(qfilter);
        }
    }
}
