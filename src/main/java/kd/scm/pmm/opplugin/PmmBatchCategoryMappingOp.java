/*
 * For each record of the dialog, finds the enabled level-3 goods classes that lie below the chosen
 * class in its standard. It skips the classes that already have a mapping and saves one new
 * mapping a class to the record's material group.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operation {@code batchcreate} of the batch category mapping dialog
 * ({@code pmm_batchcategorymapping}): each enabled level-3 class under the chosen goods class
 * ({@code goodscategory}) that has no mapping yet gets a {@code pmm_categorymatmapping} record
 * to the chosen material group ({@code materialgroup}).
 */
public class PmmBatchCategoryMappingOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject batch : e.getDataEntities()) {
            DynamicObject goodsCategory = batch.getDynamicObject("goodscategory");
            // The trailing ".%" matches only descendants: with longnumber "01", the class
            // "01.02.03" matches, but "010.1" and "01" itself do not.
            QFilter filter = new QFilter("longnumber", "like", goodsCategory.getString("longnumber") + ".%");
            // Tying the search to the chosen class's standard keeps out classes of other standards
            // whose long numbers share the same prefix.
            filter.and("standard.id", "=", goodsCategory.getLong("standard_id"));
            filter.and("level", "=", 3);
            filter.and("enable", "=", "1");
            DynamicObjectCollection goodsClasses = QueryServiceHelper.query("mdr_goodsclass", "id,standard", filter.toArray());
            // Ids of the found classes that already have a mapping record, whatever its material
            // group; these are skipped below.
            Set<Long> mapped = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("pmm_categorymatmapping", "goodscategory",
                    new QFilter("goodscategory", "in", goodsClasses.stream().map(c -> c.getLong("id")).toList()).toArray())) {
                mapped.add(row.getLong("goodscategory"));
            }
            List<DynamicObject> mappings = new ArrayList<>();
            for (DynamicObject goodsClass : goodsClasses) {
                if (mapped.contains(goodsClass.getLong("id"))) {
                    continue;
                }
                DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("pmm_categorymatmapping");
                mapping.set("goodscategory", goodsClass.getLong("id"));
                // The query's standard field yields the standard's id, so each new mapping points
                // at the same standard as its class.
                mapping.set("standard", goodsClass.getLong("standard"));
                mapping.set("materialgroup", batch.getDynamicObject("materialgroup"));
                mappings.add(mapping);
            }
            // The mappings are saved per dialog record, so the mapping query for a later record in
            // the same call already sees them, and a class reached twice is mapped only once.
            SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
        }
    }
}
