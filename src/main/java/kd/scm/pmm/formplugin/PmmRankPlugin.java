/*
 * Lets the user reorder competition configs (pmm_compconfig) and saves the new order as rank
 * values. On open it lists the selected configs sorted by rank and caches their rank values in
 * that order. After a successful save it hands those same values back out by row position. For
 * example, cached ranks 1,3,5 with rows reordered to C,A,B give C rank 1, A rank 3 and B rank 5.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// 排名更新
public class PmmRankPlugin extends AbstractFormPlugin {

	private static final String ENTRYENTITY="entryentity";//分录

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter=this.getView().getFormShowParameter();
		Map<String, Object> param=parameter.getCustomParams();
		// "ids" must be present as a list of config ids; a missing parameter makes list.size()
		// throw.
		List<Long> list=(List<Long>)param.get("ids");
		List<Long> ids = new ArrayList<>(list.size());
		for (Long id : list) {
			ids.add(id);
		}
		TableValueSetter vs = new TableValueSetter();

		AbstractFormDataModel model=(AbstractFormDataModel)this.getModel();
		QFilter filter=new QFilter("id", "in", ids);
		// Sorting by rank ascending makes row i hold the i-th smallest rank, the order the cache
		// below relies on.
		DynamicObjectCollection configs=QueryServiceHelper.query("pmm_compconfig",
				"id,name,number,rank", new QFilter[]{filter}, "rank asc");
		List<String> rankList = new ArrayList<>(configs.size());
		for(int i=0;i<configs.size();i++){
			DynamicObject dyn=configs.get(i);
			String rank = dyn.getString("rank");
			rankList.add(rank);
			vs.set("rank", rank, i);
			vs.set("number", dyn.get("number"), i);
			vs.set("name", dyn.get("name"), i);
		}
		model.batchCreateNewEntryRow("entryentity", vs);
		// Stored comma-joined because the page cache holds strings; afterDoOperation splits it
		// back by row index.
		this.getPageCache().put("rank", String.join(",", rankList));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args)
	{
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		// A failed or missing operation result returns early, so the dialog stays open.
		if (null == result || !result.isSuccess()) {
			return;
		}

		String key = args.getOperateKey();
		if ("save".equals(key)) {
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
			String rankPage = this.getPageCache().get("rank");
			String[] split = rankPage.split(",");
			List<String> rankList = new ArrayList<>(split.length);
			rankList.addAll(Arrays.asList(split));
			for (int i = 0; i < entity.size(); i++)
			{
				DynamicObject dynamic = entity.get(i);
				String number = dynamic.getString("number");
				// Configs are found again by number, so every config sharing a row's number
				// receives that row's rank.
				DynamicObject[] load = BusinessDataServiceHelper.load(
						"pmm_compconfig", "number,name,rank", new QFilter[]{
								new QFilter("number", "=", number)});
				for (DynamicObject dynamicObject : load)
				{
					dynamicObject.set("rank", rankList.get(i));
				}
				SaveServiceHelper.save(load);
			}
		}
		// Closes after any successful operation, not only save.
		this.getView().close();
	}

}
