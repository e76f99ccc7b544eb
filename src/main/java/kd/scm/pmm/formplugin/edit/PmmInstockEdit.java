/*
 * Fills and checks an opening stock-in bill whose entry grid lists goods with their current,
 * adjustment and resulting stock. When the form opens with an "allProd" custom parameter, the grid
 * is loaded from pmm_inventory, and supplier, org and bizpartner are taken from that data. Edits
 * to qty or newqty keep newqty equal to currentqty plus qty, with newqty never below zero. The
 * goods picker offers only the supplier's pmm_prodmanage records with status "C" that are not
 * already on the grid. Submit is refused when goods are missing from pmm_prodmanage; after a
 * failed submit the stock figures are reloaded through GoodsInventoryService.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;
import kd.scm.pmm.business.service.GoodsInventoryService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * 期初入库单据插件
 */
public class PmmInstockEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
	/**
	 * Entry field keys: currentqty holds the stock read from inventory, qty the change typed on
	 * this bill, and newqty their sum; "qty" is also the stock column name in pmm_inventory.
	 */
	private static final String PROD_CURQTY = "currentqty";
	private static final String PROD_NEWQTY = "newqty";
	private static final String PROD_AVAILABLEQTY = "availableqty";
	private static final String PROD_LOCKEDQTY = "lockedqty";
	private static final String PROD_QTY = "qty";

	@Override
	public void afterCreateNewData(EventObject e) {
		final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		List<DynamicObject> allProd = this.queryProd();

		// Values are gathered per row index i and written in one batch below, so grid rows follow
		// the order of the query result.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		for (int i = 0; i < allProd.size(); i++) {
			DynamicObject prod = allProd.get(i);

			vs.set("goods", prod.get("goods"), i);
			// Stock figures are copied only when the inventory row has a qty; negative stock shows
			// as currentqty but newqty is floored, e.g. qty -3 gives currentqty -3 and newqty 0.
			if (null != prod.get(PROD_QTY)) {
				vs.set(PROD_CURQTY, prod.getBigDecimal(PROD_QTY), i);

				vs.set(PROD_NEWQTY, prod.getBigDecimal(PROD_QTY).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
						: prod.getBigDecimal(PROD_QTY), i);
				vs.set(PROD_AVAILABLEQTY, prod.getBigDecimal(PROD_AVAILABLEQTY), i);
				vs.set(PROD_LOCKEDQTY, prod.getBigDecimal(PROD_LOCKEDQTY), i);
			}
			if (null != prod.get("unit")) {
				vs.set("unit", prod.get("unit"), i);
				// The adjustment starts empty, so a freshly loaded row changes nothing until the
				// user enters qty or newqty.
				vs.set(PROD_QTY, null, i);
			}

		}
		// Rows already in the entry are dropped so the grid holds only the queried goods; with no
		// allProd parameter the grid ends up empty.
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", vs);
	}

	/**
	 * 获取已经维护的商品
	 * 
	 * @return
	 */
	private List<DynamicObject> queryProd() {
		List<DynamicObject> allProd = new ArrayList<>();
		final FormShowParameter showParameter = this.getView().getFormShowParameter();
		// Without the allProd custom parameter nothing is queried and an empty list is returned.
		if (showParameter.getCustomParams().containsKey("allProd")) {
			String selectcol = (String) showParameter.getCustomParam("allProd");
			List<String> allProdid = StringConversionUtil.conversion(selectcol);
			List<Long> prodList = new ArrayList<>(allProdid.size());
			// Each element from the conversion is parsed with Long.parseLong, so a non-numeric
			// element throws NumberFormatException.
			for (String prod : allProdid) {
				prodList.add(Long.parseLong(prod));
			}
			DynamicObjectCollection prods = QueryServiceHelper.query("pmm_inventory",
					new StringBuilder().append("goods").append(",").append("unit")
							.append(",").append(PROD_QTY).append(",").append(PROD_LOCKEDQTY).append(",")
							.append(PROD_AVAILABLEQTY).append(",").append("supplier").toString(),
					new QFilter[] { new QFilter("goods", "in", prodList) });

			// The supplier comes from the first inventory row and org from that supplier's
			// createorg, so every listed goods is filed under that one supplier.
			getModel().setValue("supplier", prods.get(0).getLong("supplier"));
			DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
			this.getModel().setValue("org", supplier.get("createorg"));
			QFilter enterFilter = new QFilter("id", "=", supplier.get("id"));
			DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier",
					new StringBuilder().append("id").append(",").append("name").append(",").append("number").append(",")
							.append("bizpartner").toString(),
					new QFilter[] { enterFilter });
			for (DynamicObject dyn : suppliers) {
				Object bizpartnerdy = dyn.get("bizpartner");
				// bizpartner is written only when the supplier has one; otherwise the existing
				// value stays.
				if (null != bizpartnerdy) {
					this.getModel().setValue("bizpartner", bizpartnerdy);
				}
			}
			allProd.addAll(prods);
		}
		return allProd;

	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String proName = args.getProperty().getName();
		// Only the first entry of the change set is used, for both row index and new value.
		int rowIndex = args.getChangeSet()[0].getRowIndex();
		Object value = args.getChangeSet()[0].getNewValue();

		final BillModel dataModel = (BillModel) this.getModel();

		// Read before the switch because the qty and newqty cases both derive one value from the
		// other using the row's currentqty.
		BigDecimal currentqty = (BigDecimal) dataModel.getValue(PROD_CURQTY, rowIndex);
		switch (proName) {
		case "supplier":
			DynamicObject supplierdy = dataModel.getDataEntity().getDynamicObject("supplier");
			if (supplierdy == null) {
				return;
			}
			QFilter enterFilter = new QFilter("id", "=", supplierdy.get("id"));
			DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier",
					"id" + "," + "name" + "," + "number" + "," + "bizpartner", new QFilter[] { enterFilter });
			for (DynamicObject dyn : suppliers) {
				Object bizpartnerdy = dyn.get("bizpartner");
				if (null != bizpartnerdy) {
					this.getModel().setValue("bizpartner", bizpartnerdy);
				}
			}
			// 清空录入商品明细
			dataModel.deleteEntryData("entryentity");
			dataModel.createNewEntryRow("entryentity");
			break;
		case "goods":

			DynamicObject goods = (DynamicObject) value;
			if (goods == null) {
				return;
			}
			DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
			// 带出商品基本单位
			dataModel.setValue("unit", goods.get("unit_id"), rowIndex);

			// 带出商品当前库存参考
			QFilter qFilter = new QFilter("supplier", "in", supplier.getLong("id"))
					.and(new QFilter("goods", "in", goods.getLong("id")));
			DynamicObject qtyDyn = QueryServiceHelper.queryOne("pmm_inventory",
					new StringBuilder().append(PROD_QTY).append(",").append(PROD_AVAILABLEQTY)
							.append(",").append(PROD_LOCKEDQTY).toString(),
					new QFilter[] { qFilter });
			if (null != qtyDyn) {
				dataModel.setValue(PROD_CURQTY, qtyDyn.getBigDecimal(PROD_QTY), rowIndex);

				dataModel.setValue(PROD_QTY, null, rowIndex);
				dataModel.setValue(PROD_NEWQTY, qtyDyn.getBigDecimal(PROD_QTY).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
						: qtyDyn.getBigDecimal(PROD_QTY), rowIndex);
				dataModel.setValue(PROD_AVAILABLEQTY, qtyDyn.getBigDecimal(PROD_AVAILABLEQTY), rowIndex);
				dataModel.setValue(PROD_LOCKEDQTY, qtyDyn.getBigDecimal(PROD_LOCKEDQTY), rowIndex);
			} else {
				dataModel.setValue(PROD_CURQTY, null, rowIndex);
				dataModel.setValue(PROD_QTY, null, rowIndex);
				dataModel.setValue(PROD_NEWQTY, null, rowIndex);
				dataModel.setValue(PROD_AVAILABLEQTY, null, rowIndex);

				//设置订单锁定库存数量
				QFilter malOrderQFilter = new QFilter("entryentity.goods", "=", goods.getLong("id"));
				malOrderQFilter.and("billstatus", "=", BillStatusEnum.SUBMIT.getVal());
				BigDecimal lockedQty = BigDecimal.ZERO;
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"mal_order",
						"entryentity.goods goods,entryentity.qty qty",
						malOrderQFilter.toArray(), null))
				{

					for (Row row : dataSet)
					{
						lockedQty = lockedQty.add(row.getBigDecimal("qty"));
					}
				}
				dataModel.setValue(PROD_LOCKEDQTY, lockedQty, rowIndex);
			}
			break;
		case PROD_QTY:
			// 此段代码，主要用于库存计算
			dataModel.beginInit();
			// newqty = currentqty + qty when that sum is not negative, e.g. 10 and -4 give 6; 10
			// and -12 give -2, so qty and newqty are both reset to 0.
			if (BigDecimal.valueOf(0, currentqty.scale()).compareTo(currentqty.add((BigDecimal) value)) <= 0) {
				dataModel.setValue(PROD_NEWQTY, currentqty.add((BigDecimal) value), rowIndex);
			} else {
				dataModel.setValue(PROD_QTY, 0, rowIndex);
				dataModel.setValue(PROD_NEWQTY, 0, rowIndex);
			}
			dataModel.endInit();
			break;
		case PROD_NEWQTY:

			dataModel.beginInit();
			// 新库存数量不能小于0
			if (BigDecimal.ZERO.compareTo((BigDecimal) value) > 0) {
				dataModel.setValue(PROD_NEWQTY, BigDecimal.ZERO, rowIndex, rowIndex);
			}
			dataModel.setValue(PROD_QTY, ((BigDecimal) dataModel.getValue(PROD_NEWQTY, rowIndex)).subtract(currentqty),
					rowIndex);
			dataModel.endInit();
			break;
		default:
			break;
		}
		this.getView().updateView("entryentity");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit goodsEdit = (BasedataEdit) this.getControl("goods");
		// Routes goods F7 lookups to beforeF7Select so the picker list can be filtered.
		goodsEdit.addBeforeF7SelectListener(this::beforeF7Select);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String fieldKey = args.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
		if (StringUtils.equals(fieldKey, "goods")) {
			DynamicObject supplierdy = this.getModel().getDataEntity().getDynamicObject("supplier");
			// Without a supplier the lookup is cancelled and the user is told to enter the
			// supplier first.
			if (null == supplierdy) {
				this.getView().showConfirm(ResManager.loadKDString("请先录入“供应商”，再录入商品明细",
						"PmmInstockEdit_0", "scm-pmm-formplugin"), MessageBoxOptions.OK);
				args.setCancel(true);
				return;
			}
			QFilter qfilter = new QFilter("supplier", "=", supplierdy.get("id"));

			qfilter.and("status", "=", "C");

			DynamicObjectCollection malquery = QueryServiceHelper.query("pmm_prodmanage", "id",
					new QFilter[] { qfilter });
			List<Long> idList = new ArrayList<>(malquery.size());
			if (malquery.size() > 0) {
				for (DynamicObject dyn : malquery) {
					idList.add(dyn.getLong("id"));
				}
			}

			// Empty rows have no goods id and are skipped, so list holds only goods already
			// chosen.
			DynamicObjectCollection dynProd = this.getModel().getEntryEntity("entryentity");
			List<Long> list = new ArrayList<>(dynProd.size());
			for (DynamicObject dyn : dynProd) {
				String goodsid = dyn.getString("goods.id");
				if (null != goodsid) {
					list.add(Long.parseLong(goodsid));
				}
			}

			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));

			// When goods are already on the grid, the filter is replaced by one that also excludes
			// them, so the same goods cannot be picked twice.
			if (list.size() > 0) {
				showParameter.getListFilterParameter().getQFilters().clear();
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("id", "in", idList).and(new QFilter("id", "not in", list)));
			}

			setF7OpenStyle(showParameter);
		}
	}

	private void setF7OpenStyle(ListShowParameter showParameter) {
		showParameter.setCustomParam("ismergerows", true);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (((AbstractOperate) args.getSource()).getOperateKey()
				.equals("submit")) {

			DynamicObjectCollection dataEntity = this.getModel().getEntryEntity("entryentity");
			List<Long> idList = new ArrayList<>(dataEntity.size());
			// Only rows that have a unit are checked; rows without one are left out of the count.
			for (DynamicObject dyn : dataEntity) {
				DynamicObject unit = (DynamicObject) dyn.get("unit");
				if (null != unit) {
					long goodsid = dyn.getLong("goods.id");
					idList.add(goodsid);
				}
			}
			DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodmanage", "id",
					new QFilter[] { new QFilter("id", "in", idList) });

			// Fewer pmm_prodmanage matches than collected ids cancels submit; the same goods on
			// two rows counts twice in idList but once in the result, so it cancels too.
			if (idList.size() > query.size()) {
				this.getView().showMessage(ResManager.loadKDString("未发现相关商品数据", "PmmInstockEdit_1", "scm-pmm-formplugin"));
				args.setCancel(true);
			}
		}


	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (((AbstractOperate) args.getSource()).getOperateKey()
				.equals("submit")) {

			// A successful submit reloads the bill; a failed one keeps the user's rows but
			// refreshes their stock figures.
			if (args.getOperationResult().isSuccess()){
				this.getView().invokeOperation("refresh");
			}else{
				//重新计算库存
				this.reCalculateGoodsInventoryQty();
			}

		}
	}

	/**
	 * 重新计算库存
	 */
	private void reCalculateGoodsInventoryQty(){
		// The model is in init mode so the direct entity sets below raise no propertyChanged
		// events.
		this.getModel().beginInit();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		Map<Long,DynamicObject> goodsIdAndDynMap = new HashMap<>(dynamicObjectCollection.size());
		List<GoodsInventoryHandleSku> skuList = new ArrayList<>(dynamicObjectCollection.size());
		// One sku per row with goods, carrying the row's newqty; if the same goods appears twice
		// the map keeps the later row.
		for (DynamicObject entry : dynamicObjectCollection) {
			if (entry.getDynamicObject("goods") != null) {

				long goodsId = entry.getLong("goods_id");
				GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
				sku.setGoodsId(goodsId);
				sku.setGoodsNumber(entry.getDynamicObject("goods").getString("number"));
				sku.setQty(entry.getBigDecimal("newqty"));
				skuList.add(sku);
				goodsIdAndDynMap.put(goodsId, entry);
			}
		}
		List<GoodsInventory> goodsInventories = PmmBusinessServiceFactory.serviceOf(GoodsInventoryService.class)
				.queryGoodsInventory(skuList);

		//计算无限制库存的商品的锁定数量
		List<Long> noInventoryGoodsIds = goodsInventories.stream().filter(GoodsInventory::isUnlimited)
				.map(GoodsInventory::getGoodsId).collect(Collectors.toList());
		HashMap<Long, BigDecimal> goodsIdAndMalOrderQtyMap = new HashMap<>(noInventoryGoodsIds.size());
		QFilter qFilter = new QFilter("entryentity.goods", "in", noInventoryGoodsIds);
		qFilter.and("billstatus", "=", BillStatusEnum.SUBMIT.getVal());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"mal_order",
				"entryentity.goods goods,entryentity.qty qty",
				qFilter.toArray(), null))
		{

			dataSet.forEach(row -> {
				BigDecimal qty = goodsIdAndMalOrderQtyMap.getOrDefault(row.getLong("goods"), BigDecimal.ZERO);
				qty = qty.add(row.getBigDecimal("qty"));
				goodsIdAndMalOrderQtyMap.put(row.getLong("goods"), qty);
			});
		}

		//更新到分录
		for (GoodsInventory goodsInventory : goodsInventories) {
			DynamicObject dynamicObject = goodsIdAndDynMap.get(goodsInventory.getGoodsId());
			BigDecimal currentqty = dynamicObject.getBigDecimal("currentqty");
			BigDecimal lockedQty;
			if (goodsInventory.isUnlimited()){
				lockedQty = goodsIdAndMalOrderQtyMap.getOrDefault(goodsInventory.getGoodsId(), BigDecimal.ZERO);
			}else{
				lockedQty = goodsInventory.getLockedQty();
			}

			dynamicObject.set(PROD_LOCKEDQTY, lockedQty);
			dynamicObject.set(PROD_CURQTY, goodsInventory.getCurrentQty());
			dynamicObject.set(PROD_AVAILABLEQTY, goodsInventory.getAvailableQty());

			// When stored stock moved since the row was filled, the adjustment is reset, e.g. row
			// currentqty 10 and service value 8 set qty and newqty to 0.
			if (goodsInventory.getCurrentQty().compareTo(currentqty) != 0){
				//设置qty,newQty等于0
				dynamicObject.set(PROD_NEWQTY, BigDecimal.ZERO);
				dynamicObject.set(PROD_QTY, BigDecimal.ZERO);

			}

		}
		this.getModel().endInit();
		// Values were set on the entities directly, so the grid must be redrawn to show them.
		this.getView().updateView("entryentity");
	}
}
