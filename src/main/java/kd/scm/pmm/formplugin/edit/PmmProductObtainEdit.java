/*
 * Form plugin for a product-acquisition bill. It restricts the goods and category pickers, keeps
 * an entry grid of chosen goods, and drives an advanced filter grid whose columns depend on the
 * chosen platform. On data binding it rebuilds the filter grid in custom-filter mode, restores the
 * saved condition from the filtercondition field, fills the display columns of entry rows from
 * self-built products or mall goods prices, and limits the platform combo to opened platforms plus
 * the self platform. Before save or submit, the grid's current condition is serialized back into
 * filtercondition, so bindFilterGrid and fillFilterConditon form one round trip. After the obtain
 * operation, its result message is shown in a modal large-text form.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.pmm.business.service.impl.AcquisitionModeEnum;

/**
 * 商品获取
 *
 */
public class PmmProductObtainEdit extends AbstractBasePlugIn implements BeforeF7SelectListener{
	/**
	 * Control and field keys shared by the handlers: FILTERGRIDAP names the filter grid control
	 * and FILTERCONDITION the text field that holds its serialized condition.
	 */
	private static final String FILTERGRIDAP = "filtergridap";
	private static final String FILTERCONDITION="filtercondition";
	private static final String PLATFORM="platform";
	private static final String ACQUISITION_MODE = "acquisition_mode";
	private static final String IDE_LARGERTEXTEDIT = "ide_largertextedit";
	private static final String LARGE_TEXT_VALUE = "largeTextValue";
	
	/**
	 * Registers this plugin as the F7 listener for the goods field and the categorys multi-select
	 * field, so beforeF7Select runs before either picker opens.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit goodsEdit = this.getControl("goods");
		goodsEdit.addBeforeF7SelectListener(this);
		MulBasedataEdit categoryEdit = this.getControl("categorys");
		categoryEdit.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// The grid is built before bindFilterGrid because the saved condition needs the columns of
		// the current platform's entity. In other modes the saved condition is not loaded into the
		// grid.
		if (AcquisitionModeEnum.CUSTOM_FILTER.getVal().equals(getModel().getValue(ACQUISITION_MODE))) {
			initFilterGrid();
			bindFilterGrid();
		}
		// Entry display columns are refreshed from their goods sources on every bind, whatever the
		// acquisition mode.
		fillGoodsEntryInfo();

		initPlatformComboEdit();
	}

	/**
	 * Rebuilds the platform combo items in EcPlatformEnum order, keeping only platforms whose
	 * value is in the opened list.
	 */
	private void initPlatformComboEdit() {
		ComboEdit platformComb = this.getControl(PLATFORM);
		List<ComboItem> items = new ArrayList<>(EcPlatformEnum.values().length);
		List<String> openedMalNos = EmalParamsUtil.getOpenedEmalNumberList();
		// A null opened list is treated as empty, so the combo then holds only the self platform.
		if (openedMalNos == null) {
			openedMalNos = new ArrayList<>();
		}

		// The self platform is always offered, even when it is not among the opened platforms.
		openedMalNos.add(EcPlatformEnum.ECPLATFORM_SELF.getVal());
		for (EcPlatformEnum platformEnum : EcPlatformEnum.values()) {
			if (!openedMalNos.contains(platformEnum.getVal())) {
				continue;
			}

			ComboItem comboItem = new ComboItem(new LocaleString(platformEnum.getName()), platformEnum.getVal());
			items.add(comboItem);
		}

		platformComb.setComboItems(items);
	}

	/**
	 * 绑定高级筛选器
	 */
	private void bindFilterGrid() {
		// The stored value is JSON written by fillFilterConditon. A blank value leaves the grid
		// with the empty condition set by initFilterGrid.
		String filterConditonJson=(String) getModel().getValue(FILTERCONDITION);
		if (StringUtils.isBlank(filterConditonJson)) {
			return;
		}

		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditonJson, FilterCondition.class);
		FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
		filterGrid.SetValue(filterCondition);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg0) {
		String fieldKey = arg0.getProperty().getName();
	    if (StringUtils.equals(fieldKey, "goods")) {
	    	ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
	    	List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
	    	showParameter.setMultiSelect(true);
	    	// Existing list filters are dropped, so only the filters added below apply.
	    	qFilters.clear();
	    	
	    	DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", this.getModel().getEntryCurrentRowIndex("entryentity"));
	    	// The current entry row's source decides which goods pool is offered; it is compared
	    	// case-insensitively with pmm_prodmanage.
	    	if(entryRowEntity.getString("source").equalsIgnoreCase("pmm_prodmanage")){
	    		//自建库：按商城状态、来源及销售状态过滤
	    		qFilters.add(new QFilter("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.SOLD.getVal())
	    				.and(new QFilter("source", "=","1"))
	    				);
	    		// The sale-status test is built as its own OR filter, so its two alternatives do
	    		// not mix with the mall-status and source pair.
	    		qFilters.add(new QFilter("protocolentry.prodpool.salestatus", "=", SaleStatusEnum.SALE.getVal())
	    				.or(new QFilter("protocolentry.prodpool.salestatus", "=", SaleStatusEnum.PARTSALE.getVal()))
	    				);
	    	}
	    	else {
	    		//平台商品：取pbd_mallgoods_status中的商城商品
	    		List<Long> malIdList = this.getEcGoodsIdList();
	            // In the platform branch, only ids returned by getEcGoodsIdList are offered.
	            qFilters.add(new QFilter("id", "in", malIdList));
	    	}
	    	
	    	// Goods already chosen on any entry row, the current one included, are excluded so a
	    	// product cannot be picked twice. Rows with no goods are skipped.
	    	DynamicObjectCollection entryentityCol= this.getModel().getEntryEntity("entryentity");
	    	List<Long> prodList=new ArrayList<>(entryentityCol.size());
	    	for (DynamicObject dyn:entryentityCol) {
	    		DynamicObject goods=(DynamicObject) dyn.get("goods");
	    		if(null!=goods) {
	    			prodList.add(goods.getLong("id"));
	    		}
	    	}
	    	qFilters.add(new QFilter("id", "not in", prodList));
			
			setF7OpenStyle(showParameter);
	    }
	    
	    if (StringUtils.equals(fieldKey, "categorys")) {
			arg0.addCustomQFilter(new QFilter("level", "=", 3));
			Long standardId = MalOrderUtil.getDefualtStandard(String.valueOf(this.getModel().getValue("platform")));
			// When the default standard lookup returns 0, a fixed standard id is used instead, so
			// the filter below always names a concrete standard.
			if(standardId==0){
				standardId = Long.valueOf("944841720602823680");
			}
			arg0.addCustomQFilter(new QFilter("standard.id", "=", standardId));
			ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
			
			// The chosen standard id is also passed to the list form as the cmbstandardlst custom
			// parameter.
			showParameter.setCustomParam("cmbstandardlst", String.valueOf(standardId));
		}
	}

	/**
	 * Sets the goods picker to merged rows and a fixed 1152 by 696 pixel window, and passes four
	 * columns to hide as a JSON array in the hideFields parameter.
	 */
	private void setF7OpenStyle(ListShowParameter showParameter) {
		showParameter.setCustomParam("ismergerows", true);
		StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1152px");
        styleCss.setHeight("696px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        Set<String> hideFields = new HashSet<>(8);
        hideFields.add("status");
        hideFields.add("prodmatmappingstatus");
        hideFields.add("protocol.effectdate");
        hideFields.add("protocol.invaliddate");
        showParameter.setCustomParam("hideFields", SerializationUtils.toJsonString(hideFields));
	}
	
    /**
     * Returns the mallgoods ids of pbd_mallgoods_status records whose mallstatus is 1. Duplicates
     * are kept if several status records point to the same goods.
     */
    private List<Long> getEcGoodsIdList() {
        QFilter filter = new QFilter("mallstatus", "=", "1");
        DynamicObjectCollection mallGoodsStatusDynCol = QueryServiceHelper.query("pbd_mallgoods_status", "mallgoods.id",new QFilter[]{filter});
        List<Long> res = new ArrayList<>(mallGoodsStatusDynCol.size());
        for (DynamicObject mallGoodsStatusDyn : mallGoodsStatusDynCol) {
        	res.add(mallGoodsStatusDyn.getLong("mallgoods.id"));
        }
        return res;
    }
    
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Switching to custom filter rebuilds the grid columns; switching away leaves the grid
		// untouched.
		if(ACQUISITION_MODE.equals(e.getProperty().getName())){
			String newValue = (String)e.getChangeSet()[0].getNewValue();
			if (AcquisitionModeEnum.CUSTOM_FILTER.getVal().equals(newValue)) {
				initFilterGrid();
			}
		}
		
		if(PLATFORM.equals(e.getProperty().getName())){
			// 切换平台，初始化高级筛选
			initFilterGrid();

			// Clearing categorys between beginInit and endInit keeps the clear from raising change
			// events, and updateView then repaints the field. Categories chosen under the old
			// platform's standard are dropped.
			this.getModel().beginInit();
			this.getModel().setValue("categorys", null);
			this.getModel().endInit();
			this.getView().updateView("categorys");
		}
		
		if("range".equals(e.getProperty().getName())) {
			// Each change to range is copied into limit.
			this.getModel().setValue("limit", e.getChangeSet()[0].getNewValue());
		}
		
		if("goods".equals(e.getProperty().getName())) {
			ChangeData[] changeData = e.getChangeSet();
			int index = -1;
			if(changeData.length>0) {
			 index = changeData[0].getRowIndex();
			}
			// The goods value is read back from the changed row. When it was cleared, no source is
			// copied.
			DynamicObject goods = (DynamicObject) this.getModel().getValue("goods", index);
			DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			if(null!=goods) {
				// 来源为空时沿用上方最近一行的来源
				String source = this.getModel().getValue("source", index).toString();
                int tempIndex = index;
				// Walks upward until a row with a non-empty source is found, stopping at the
				// first row of the entry.
				while (StringUtils.isEmpty(source) && tempIndex > 0) {
					source = this.getModel().getValue("source", --tempIndex).toString();
				}
				// The found source is written straight into the entry data, so no source change
				// event fires and the source handler below does not clear the row. Example: rows 0
				// to 2 have sources pmm_prodmanage, empty and empty; picking goods on row 2 reads
				// row 1, then row 0, and sets row 2 to pmm_prodmanage.
				entryCol.get(index).set("source", source);
			}
            // A full view refresh shows the source that was written directly into the data.
            this.getView().updateView();
		}
		
		if("source".equals(e.getProperty().getName())) {
			ChangeData[] changeData = e.getChangeSet();
			// Changing a row's source clears that row's six display columns, since they describe
			// goods from the old source.
			int index = changeData[0].getRowIndex();
			this.getModel().setValue("goodsname", null, index);
			this.getModel().setValue("picture", null, index);
			this.getModel().setValue("unit", null, index);
			this.getModel().setValue("shopprice", null, index);
			this.getModel().setValue("goodssupplier", null, index);
			this.getModel().setValue("categoryname", null, index);
			this.getView().updateView("entryentity");
		}
	}



	/**
	 * 填充商品分录附加信息
	 */
	private void fillGoodsEntryInfo() {
		// Entry rows are split by source. Rows with pmm_prodmanage go to the self-built list and
		// any other non-blank source goes to the mall list. Rows with a blank source get no
		// display data.
		DynamicObjectCollection entryCol= this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		
		List<Long> selfGoodsIds = new ArrayList<>(entryCol.size());
		List<Long> ecGoodsIds = new ArrayList<>(entryCol.size());
		for (DynamicObject entry: entryCol) {
			Long goodsId = entry.getLong("goods.id");
			// 商品来源可能为空，ecplatform_xxx
			String source = entry.getString("source");
			if(StringUtils.isNotBlank(source)) {
				if ("pmm_prodmanage".equals(source)){
					selfGoodsIds.add(goodsId);
				}
				else {
					ecGoodsIds.add(goodsId);
				}
			}
		}
		
		if (!selfGoodsIds.isEmpty()) {
			// One query loads self-built products with their unit, supplier and category names.
			// Each entry row then takes the fields of the product whose id matches its goods id.
			DynamicObjectCollection selfGoodsEntryCol=QueryServiceHelper.query("pmm_prodmanage", 
					"id,name,unit.name,supplier.name,thumbnail,shopprice,category.name categoryname",new QFilter[] {
					new QFilter("id", "in", selfGoodsIds)
			});
			for (DynamicObject entry: entryCol) {
				for(DynamicObject selfGoodsEntry:selfGoodsEntryCol) {
					if (entry.getLong("goods.id") == selfGoodsEntry.getLong("id")) {
						entry.set("goodsname", selfGoodsEntry.getString("name"));
						entry.set("unit", selfGoodsEntry.getString("unit.name"));
						entry.set("picture", selfGoodsEntry.getString("thumbnail"));
						entry.set("shopprice", selfGoodsEntry.get("shopprice"));
						entry.set("categoryname", selfGoodsEntry.get("categoryname"));
						entry.set("goodssupplier", selfGoodsEntry.getString("supplier.name"));
					}
				}
			}
		}
		
		if(!ecGoodsIds.isEmpty()) {
			// Mall goods are read from pbd_mallgoods_price and aliased to the same names as the
			// self-built query. If a goods has several price records, each match overwrites the
			// row, so the last one returned wins.
			DynamicObjectCollection ecGoodsPriceEntryCol=QueryServiceHelper.query("pbd_mallgoods_price", ""
					+ "mallgoods.id id,"
					+ " mallgoods.name name,"
					+ "mallgoods.unitid.name unit.name,"
					+ "mallgoods.mainpic thumbnail,"
					+ "mallgoods.source,price shopprice, mallgoods.group.name categoryname", new QFilter[] {
					new QFilter("mallgoods", "in", ecGoodsIds)
			});
			// Caches mall names by goods source, so EcApiUtil.getMalName is called once per
			// distinct source. A blank cached name is looked up again on the next match.
			Map<String, String> sourceToSupplierNameMap = new HashMap<>(16);
			for (DynamicObject entry: entryCol) {
				for(DynamicObject ecGoodsEntry:ecGoodsPriceEntryCol) {
					if (entry.getLong("goods.id") == ecGoodsEntry.getLong("id")) {
						entry.set("goodsname", ecGoodsEntry.getString("name"));
						entry.set("unit", ecGoodsEntry.getString("unit.name"));
						entry.set("picture", ecGoodsEntry.getString("thumbnail"));
						entry.set("shopprice", ecGoodsEntry.get("shopprice"));
						entry.set("categoryname", ecGoodsEntry.get("categoryname"));
						String supplierName = sourceToSupplierNameMap.get(ecGoodsEntry.getString("mallgoods.source"));
						if(StringUtils.isBlank(supplierName)) {
							String source = ecGoodsEntry.getString("mallgoods.source");
							if(StringUtils.isNotBlank(source)) {
								supplierName=EcApiUtil.getMalName(source);
								sourceToSupplierNameMap.put(source, supplierName);
							}
						}
						entry.set("goodssupplier", supplierName);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the filter grid for the entity chosen by getEntityKey. It builds all filter columns
	 * of that entity, keeps only those whose field is listed as a mappingfield in
	 * pbd_esmapping_property, and resets the condition to empty. An entity with no metadata leaves
	 * the grid unchanged.
	 */
	private void initFilterGrid() {
		FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
		String entityKey = getEntityKey();
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
		if (mainType == null) {
			return;
		}
		
		FilterFieldBuildOption option = new FilterFieldBuildOption();
		option.setCompatibleProductMode(true);
	
		List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(mainType, option);

		// 根据es字段映射设置，筛选出实际需要的字段
		Map<String, String> mappingField2EsFieldMap = new HashMap<>(64);
		QFilter indexentityFilter = new QFilter("indexentity.id", "=", entityKey);
		// Try-with-resources closes the DataSet after each mappingfield is mapped to its number. A
		// later duplicate mappingfield replaces the earlier number.
		try (DataSet esMappingPropDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"pbd_esmapping_property", "number,mappingfield", new QFilter[] { indexentityFilter }, null)) {
			esMappingPropDs.forEach((Row row) -> {
				mappingField2EsFieldMap.put(row.getString("mappingfield"), row.getString("number"));
			});
		}

		// Example: if the mappings list only name and price, every other built column is removed.
		cols.removeIf((fieldInfo) -> !mappingField2EsFieldMap.containsKey(fieldInfo.get("fieldName")));
		
		filterGrid.setEntityNumber(entityKey);
		filterGrid.setFilterColumns(cols);
		// The condition is reset to empty, which is why bindFilterGrid must run after this method
		// to restore a saved condition.
		filterGrid.SetValue(new ArrayList());
		this.getView().updateView("filtergridap");
	}

	/**
	 * The self platform uses pmm_prodpool. Every other value, null included, uses
	 * pbd_mallgoods_status.
	 */
	private String getEntityKey() {
		
		String platform = (String)this.getModel().getValue(PLATFORM);
		if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
			return "pmm_prodpool";
		}

		return "pbd_mallgoods_status";
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String operateKey=formOperate.getOperateKey();
		if("save".equals(operateKey)
				||"submit".equals(operateKey)) {
			fillFilterConditon();
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
		// The obtain operation's result message is shown in full in a modal large-text form.
		if ("obtain".equals(args.getOperateKey())) {
            OperationResult operationResult = args.getOperationResult();
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId(IDE_LARGERTEXTEDIT);
			fsp.setCustomParam(LARGE_TEXT_VALUE, operationResult.getMessage());
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
        }
	}

	/**
	 * Serializes the grid state's condition to JSON, the format that bindFilterGrid parses back.
	 */
	private void fillFilterConditon() {
		FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
		FilterCondition filterCondition=filterGrid.getFilterGridState().getFilterCondition();
		this.getModel().setValue(FILTERCONDITION, SerializationUtils.toJsonString(filterCondition));
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing the form skips the unsaved-changes check.
		e.setCheckDataChange(false);
	}
}
