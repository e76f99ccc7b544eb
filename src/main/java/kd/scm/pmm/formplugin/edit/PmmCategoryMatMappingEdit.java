/*
 * Restricts the materialgroup picker to a single standard and, during batch import, narrows
 * ambiguous goodscategory matches to one category id. beforeImportData stores the imported row's
 * standard number in the page cache under "standard", and queryImportBasedata reads it back from
 * there. Import mapping therefore depends on beforeImportData having run for the row first.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.BillAssistConstant;

/**
 * 电商品类物料映射编辑插件
 *
 */
public class PmmCategoryMatMappingEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * 注册事件
	 *
	 * @param e
	 */
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Without this registration beforeF7Select is never called for materialgroup, and the
		// picker shows groups of every standard.
		final BasedataEdit materialgroup = (BasedataEdit) this.getControl("materialgroup");
		materialgroup.addBeforeF7SelectListener(this);
	}

	/**
	 * F7下拉限定
	 *
	 * @param evt
	 */
	@Override
	public void beforeF7Select(final BeforeF7SelectEvent evt) {
		final String fieldKey = evt.getProperty().getName();
		if (StringUtils.equals(fieldKey, "materialgroup")) {
			final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			// The list filter keeps only groups whose standard equals
			// BillAssistConstant.MATERIAL_STANDARD_ID. Other fields pass through this method
			// unchanged.
			final QFilter qFilter = new QFilter("standard", "=", BillAssistConstant.MATERIAL_STANDARD_ID);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
	}

	/**
	 * @Desc 预处理电子商城批量引入数据
	 * 该方法完成参数赋值给缓存.
	 * @param e
	 */
	public void beforeImportData(final BeforeImportDataEventArgs e) {
		final Map<String, Object> sourceData = e.getSourceData();
		// The standard column arrives as a nested map, and only its "number" entry is cached. When
		// the column is absent, nothing is written and the cache keeps the value from an earlier
		// row.
		final Object standard = sourceData.get("standard");
		if (standard != null) {
			this.getPageCache().put("standard", (String) ((Map) standard).get("number"));
		}
	}

	/**
	 * @Desc 映射批量引入基础资料关系
	 * 电商平台对标国标品类进行映射.
	 * @param e
	 */
	public void queryImportBasedata(final QueryImportBasedataEventArgs e) {
		final Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
		for (final Map.Entry<BasedataItem, List<Object>> map : searchResult.entrySet()) {
			// Only goodscategory lookups are adjusted; every other base-data field keeps the
			// platform's own match list.
			if ("goodscategory".equals(map.getKey().getFieldKey())) {
				final String searchKey = map.getKey().getSearchKey();
				final String searchValue = map.getKey().getSearchValue();
				final List<Object> value = map.getValue();
				// The list is only narrowed when the lookup found two or more candidates. For
				// example, number "A01" that exists under two standards is re-queried in
				// mdr_goodsclass with the cached standard number. If one row is found, the list
				// becomes just its id; if none is found, both candidates stay.
				if (value != null && value.size() > 1) {
					final String standard = this.getPageCache().get("standard");
					final QFilter qFilter = new QFilter(searchKey, "=", searchValue);
					qFilter.and("standard.number", "=", standard);
					final DynamicObject goodsClass = QueryServiceHelper.queryOne("mdr_goodsclass", "id", qFilter.toArray());
					if (goodsClass != null) {
						value.clear();
						value.add(goodsClass.getLong("id"));
					}
				}
			}
		}
	}
}
