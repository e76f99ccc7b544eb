/*
 * Backs an edit form for a price-adjustment request, in which each entry row holds a product, its
 * current prices and a new tax-inclusive settlement price. Rows come either pre-filled from a
 * product id list passed to the form, or from the product picker, which is limited to a chosen
 * merchant's scope and excludes products already on a request whose status is "A". Editing the
 * tax-inclusive price or tax rate recomputes the untaxed price, and the bulk-adjust dialog's
 * result writes new tax-inclusive prices row by row. Save and submit copy each new price into the
 * shop price, and a successful submit reopens the bill in the "pmm_priceaudit" form.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.common.util.ValidateDataUtil;
import kd.scm.common.util.cal.CalculateUtils;

public class PmmPriceRequestEdit extends AbstractBillPlugIn implements HyperLinkClickListener, RowClickEventListener, CellClickListener, BeforeF7SelectListener {
	/**
	 * 报价单行
	 */
	private static final String ENTRY_ENTITY = "entryentity";

	/**
	 * Toolbar key of the bulk-adjust button; itemClick opens the adjustment dialog when it is
	 * clicked.
	 */
	private static final String BTN_ADJUST = "bar_adjust";

	/**
	 * 状态
	 */
	private static final String CFMSTATUS = "cfmstatus";
	/**
	 * 调整方式
	 */
	private static final String MODE = "adjustmode";
	/**
	 * 调整类型
	 */
	private static final String TYPE = "adjusttype";
	/**
	 * 调整比率
	 */
	private static final String PERCENT = "percent";
	/**
	 * 调整金额
	 */
	private static final String AMOUNT = "amount";
	/**
	 * Callback id tying the adjustment dialog opened in itemClick to the branch in closedCallBack
	 * that applies its result.
	 */
	private static final String ADJUSTPRICE = "adjustPrice";

	/**
	 * 字段标识——供应商
	 */
	private static final String SUPPLIER = "supplier";

	/**
	 * 字段标识——序号
	 */
	private static final String PROD_SEQ = "seq";
	/**
	 * 字段标识——原商品编码
	 */
	private static final String PROD_NUMBER = "goods";
	/**
	 * 字段标识——分类
	 */
	private static final String PROD_CLASS = "class";
	/**
	 * 字段标识——单位
	 */
	private static final String PROD_UNIT = "unit";
	/**
	 * 字段标识——单价
	 */
	private static final String PROD_PRICE = "price";
	/**
	 * 字段标识——旧单价
	 */
	private static final String PROD_PRICEOLD = "price_old";
	/**
	 * 字段标识——含税单价
	 */
	private static final String PROD_TAXPRICE = "taxprice";
	/**
	 * 字段标识——旧含税单价
	 */
	private static final String PROD_TAXPRICEOLD = "taxprice_old";
	/**
	 * 字段标识——商城价格
	 */
	private static final String PROD_SHOPPRICE = "shopprice";
	/**
	 * 字段标识——旧商城价格
	 */
	private static final String PROD_SHOPPRICEOLD = "shopprice_old";
	/**
	 * 字段标识——税率
	 */
	private static final String PROD_TAXRATE = "taxrate";

	/**
	 * 字段标识——类别
	 */
	private static final String PROD_CATEGORY = "category";
	
	/**
	 * 字段标识——组织
	 */
	private static final String ORG = "org";

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Only the save and submit buttons are checked here; every other button, including close,
		// passes unchanged.
		String itemKey = evt.getItemKey();
		// 关闭窗口时，不执行校验操作
		if (itemKey.equalsIgnoreCase("bar_close")) {
			return;
		}

		// 保存、提交时，若存在重复商品时，不允许操作；除此之外，其他情况任然允许操作
		if (itemKey.equalsIgnoreCase("bar_save") || itemKey.equalsIgnoreCase("bar_submit")) {
			// 校验分录中是否存在重复商品，存在时取消操作
			if (!ValidateDataUtil.EntryDuplicateValidate(super.getView(),
					super.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY),
					PmmPriceRequestEdit.PROD_NUMBER)) {
				// Cancelling stops the save or submit when the utility reports a product that
				// appears on more than one row.
				evt.setCancel(true);
			}
		}
	}

	/**
	 * 初始化
	 */
	@Override
	public void afterCreateNewData(EventObject event) {
		// The model is cast so that deleteEntryData and batchCreateNewEntryRow are available
		// below.
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		super.afterCreateNewData(event);

		// The new bill's organization defaults to the organization of the current request context.
		model.setValue("org", RequestContext.get().getOrgId());

		// 获取showParam
		FormShowParameter showParameter = getView().getFormShowParameter();
		// 获取getCustomParam
		String selectcol = (String) showParameter.getCustomParam("allProd");
		// Product ids passed by the opening form under "allProd"; each must parse as a long, or
		// Long.valueOf below throws.
		ArrayList<String> allProdid = StringConversionUtil.conversion(selectcol);

		Set<Long> proIds = new HashSet<>();
		// Without the allProd parameter no product is loaded, and the default currency below is
		// still applied.
		if (allProdid == null) {
			allProdid = new ArrayList<>();
		}
		allProdid.forEach(id -> proIds.add(Long.valueOf(id)));

		// A set is used so that a repeated id in the parameter still yields a single row.
		QFilter idfilter = new QFilter("id", "in", proIds);

		String selectFields = "id,number,name,category,unit,model,price,taxprice,mallstatus,description,taxrate,shopprice";
		// 加载所有商品
		DynamicObject[] allProd = BusinessDataServiceHelper.load("ent_prodmanage", selectFields, new QFilter[] {
				idfilter });

		// The template rows are replaced only when at least one product loads; otherwise the entry
		// keeps whatever the new bill already holds.
		if (null != allProd && allProd.length > 0) {
			// 清空行数据
			model.deleteEntryData(ENTRY_ENTITY);
			// 构建entry行
			TableValueSetter vs = new TableValueSetter();
			for (int i = 0; i < allProd.length; i++) {
				DynamicObject prod = allProd[i];
				// Row i gets sequence i + 1, so three products give sequence numbers 1, 2 and 3.
				vs.set(PROD_SEQ, i + 1, i);
				vs.set(PROD_NUMBER, prod.getLong("id"), i);
				// Class is left empty when the product has no category, and unit below is set only
				// when present.
				vs.set(PROD_CLASS, prod.get(PROD_CATEGORY) == null ? null : ((DynamicObject) prod.get(PROD_CATEGORY)).getLong("id"), i);
				if (null != prod.get(PROD_UNIT)) {
					vs.set(PROD_UNIT, ((DynamicObject) prod.get(PROD_UNIT)).getLong("id"), i);
				}
				// The product's current prices are stored as the "old" prices that the bulk
				// adjustment later reads; the new tax-inclusive price is left for the user.
				vs.set(PROD_PRICEOLD, prod.getBigDecimal(PROD_PRICE), i);
				vs.set(PROD_TAXPRICEOLD, prod.getBigDecimal(PROD_TAXPRICE), i);
				vs.set(PROD_TAXRATE, prod.getBigDecimal(PROD_TAXRATE), i);
				vs.set(PROD_SHOPPRICE, prod.getBigDecimal(PROD_SHOPPRICE), i);
				// Shop price and old shop price both start from the product's current shop price.
				vs.set(PROD_SHOPPRICEOLD, prod.getBigDecimal(PROD_SHOPPRICE), i);
			}
			// All rows are created in one batch call from the values collected above.
			model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
		}

		// 默认币种
		if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
			super.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
		}

	}

	/**
	 * 赋值
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		IDataModel model = this.getModel();
		IFormView view = getView();
		String propertyName = args.getProperty().getName();

		switch (propertyName) {
			case PmmPriceRequestEdit.SUPPLIER:
				// 切换供应商,行数据清空
				getModel().deleteEntryData(ENTRY_ENTITY);
				// After clearing, a single blank row is added so that the grid still offers a row
				// to type into.
				getModel().createNewEntryRow(ENTRY_ENTITY);
				break;

			case PROD_TAXPRICE:
				// Only the first change in the change set is handled; its row index locates the
				// edited row.
				int rowIndex = args.getChangeSet()[0].getRowIndex();
				if (null == model.getValue(propertyName, rowIndex)) {
					return;
				}
				// 取得币种精度
				DynamicObject curr = (DynamicObject) getModel().getValue("curr");
				// The currency's price precision sets the rounding scale. Without a currency the
				// fixed scale of 2 used by the PROD_TAXRATE branch applies.
				int scale = curr == null ? 2 : curr.getInt("priceprecision");

				// Example: with a currency whose price precision is 4, the untaxed price below is
				// computed at scale 4.
				BigDecimal taxPrice = (BigDecimal) model.getValue(propertyName, rowIndex);
				BigDecimal price = CalConstant.BIGDECIMAL_ZERO;

				// 获取行索引
				int entryRow = args.getChangeSet()[0].getRowIndex();
				// 获取单据模型
				IEntryOperate entryOperate = getModel();
				DynamicObject entry = entryOperate.getEntryRowEntity(ENTRY_ENTITY, entryRow);
				DynamicObject entryprod = entry.getDynamicObject(PROD_NUMBER);
				// The price is cleared directly on the row object rather than through the model,
				// and a prompt asks for the product first.
				if (null == entryprod) {
					entry.set(PROD_TAXPRICE, null);
					getView().showConfirm(
							ResManager.loadKDString("请先录入“商品编码”，再录入“新结算价”", "PmmPriceRequestEdit_0",
									"scm-pmm-formplugin", new Object[0]),
							MessageBoxOptions.OK);
					return;
				}
				BigDecimal taxRate = entry.getBigDecimal(PROD_TAXRATE);
				// The product's tax type picks which CalculateUtils routine turns the
				// tax-inclusive price and rate into the untaxed price.
				String taxtype = entryprod.getString("taxtype");
				if ("0".equals(taxtype)) {
					price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
				} else {
					price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
				}

				// Writing through the model updates the row's price field before the view is
				// refreshed.
				model.setValue("price", price, entryRow);
				view.updateView();
				break;

			case PROD_NUMBER:
				// Clearing the product cell gives a null new value, and nothing further happens.
				DynamicObject newObject = (DynamicObject) args.getChangeSet()[0].getNewValue();
				if (newObject == null) {
					return;
				}
				DynamicObjectCollection oldRows = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection(ENTRY_ENTITY);
				if (oldRows == null || oldRows.size() == 0) {
					return;
				}
				int count = 0;
				rowIndex = args.getChangeSet()[0].getRowIndex();
				// 重复商品行的物料
				DynamicObject oldObject = null;
				// The changed row already holds the new product, so a count of 2 means one other
				// row has the same product.
				for (DynamicObject obj : oldRows) {
					oldObject = obj.getDynamicObject(PROD_NUMBER);
					if (oldObject != null && oldObject.getPkValue().equals(newObject.getPkValue())) {
						count++;
					}
					if (oldObject != null && count == 2) {
						// The warning is shown and the method returns before any fields are
						// copied, so the duplicate row keeps only the product itself.
						getView().showConfirm(
								MessageFormat.format(
										ResManager.loadKDString("不允许录入重复的商品编码：{0}，请修改", "PmmPriceRequestEdit_1",
												"scm-ent-formplugin", new Object[0]),
										oldObject.getString("number")),
								MessageBoxOptions.OK);
						return;
					}
				}

				// 改变商品编码带出字段，字段值改变也会触发其他字段值改变事件，于是在代码里进行赋值。
				rowIndex = args.getChangeSet()[0].getRowIndex();
				// The row's product object is read back from the entry, so its price, category and
				// rate fields can be copied into the row.
				DynamicObject entryEntity = ((BillModel) model).getEntryEntity(ENTRY_ENTITY, rowIndex);
				// entry行单商品分录对象
				DynamicObject prod = (DynamicObject) entryEntity.get(propertyName);
				BigDecimal price1 = prod.getBigDecimal(PROD_PRICE);
				if (null != price1) {
					// Each old price is copied only when the product has a value, so a null never
					// overwrites what the row already holds.
					model.setValue(PROD_PRICEOLD, price1, rowIndex);
				}
				BigDecimal taxPrice1 = prod.getBigDecimal(PROD_TAXPRICE);
				if (null != taxPrice1) {
					model.setValue(PROD_TAXPRICEOLD, taxPrice1, rowIndex);
				}

				BigDecimal shopPrice = prod.getBigDecimal(PROD_SHOPPRICE);
				if (null != shopPrice) {
					model.setValue(PROD_SHOPPRICEOLD, shopPrice, rowIndex);
				}

				DynamicObject cate = (DynamicObject) prod.get(PROD_CATEGORY);
				if (null != cate) {
					// The product's category fills the row's class field, matching the mapping
					// used in afterCreateNewData.
					model.setValue(PROD_CLASS, cate, rowIndex);
				}
				BigDecimal tarate = (BigDecimal) prod.get(PROD_TAXRATE);
				if (null != tarate) {
					model.setValue(PROD_TAXRATE, tarate, rowIndex);
				}
				break;

			case PROD_TAXRATE:
				// 获取行索引
				entryRow = args.getChangeSet()[0].getRowIndex();
				// 获取单据模型
				entryOperate = getModel();
				entry = entryOperate.getEntryRowEntity(ENTRY_ENTITY, entryRow);
				entryprod = entry.getDynamicObject(PROD_NUMBER);
				// As in the tax-inclusive price branch, the rate is cleared on the row object and
				// the user is asked for the product first.
				if (null == entryprod) {
					entry.set(PROD_TAXRATE, null);
					getView().showConfirm(
							ResManager.loadKDString("请先录入“商品编码”，再录入“税率”", "PmmPriceRequestEdit_2",
									"scm-pmm-formplugin", new Object[0]),
							MessageBoxOptions.OK);
					return;
				}
				price = entry.getBigDecimal(PROD_TAXPRICE);
				taxPrice = entry.getBigDecimal(PROD_TAXPRICE);
				taxRate = entry.getBigDecimal(PROD_TAXRATE);
				taxtype = entryprod.getString("taxtype");
				// Unlike the tax-inclusive price branch, the untaxed price here is always rounded
				// to scale 2, whatever the currency precision.
				if ("0".equals(taxtype)) {
					price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, 2);
				} else {
					price = CalculateUtils.calPrice(taxPrice, taxRate, 2);
				}

				model.setValue("price", price, entryRow);
				view.updateView();
				break;

			default:
				break;
		}
	}

	/**
	 * 商城字段自定义过滤
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 供应商自定义字段itemsfilter
		BasedataEdit supplierEdit = this.getView().getControl(PmmPriceRequestEdit.SUPPLIER);
		// Supplier lookup lists only records whose mallstatus equals 'B'.
		supplierEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent event) {
				ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
				formShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("mallstatus", "=", 'B'));
			}
		});
		BasedataEdit product = this.getView().getControl(PROD_NUMBER);
		// Product and organization lookups share this class's beforeF7Select, which tells them
		// apart by property name.
		product.addBeforeF7SelectListener(this::beforeF7Select);
		// 获取采购组织
		BasedataEdit org = this.getView().getControl(ORG);
		org.addBeforeF7SelectListener(this::beforeF7Select);
		// 为商品编码绑定超链接事件
		EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
		// The grid reports hyperlink clicks and cell clicks back to this class's handlers.
		entryGrid.addHyperClickListener(this);
		// 为商品编码绑定行点击事件
		entryGrid.addCellClickListener(this);
	}

	/**
	 * 商城字段设置itemsfilter
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Only the product and organization fields get extra filters; other fields pass unchanged.
		String name = beforeF7SelectEvent.getProperty().getName();
		// 原商品编码itemsfilter
		if (name.equals(PROD_NUMBER)) {
			DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject(SUPPLIER);
			if (supplier == null) {
				this.getView().showConfirm(
						ResManager.loadKDString("请先录入“商家”，再录入商品明细", "PmmPriceRequestEdit_3",
								"scm-pmm-formplugin", new Object[0]),
						MessageBoxOptions.OK);
				// Without a merchant the product picker is cancelled, not opened.
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			// 已有调价申请的商品itemsfilter
			QFilter prodfilter = new QFilter("id", "not in", getExistProd());

			((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters()
					.add(prodfilter);
		}
		// 采购组织itemsfilter
		if (name.equals(ORG)) {
			// 获取当前用户有权限的采购组织
			List<Long> userHasAllPurPermissionOrgs = OrgUtil.getUserHasAllPurPermissionOrgs();
			((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters()
					.add(new QFilter("id", "in", userHasAllPurPermissionOrgs));
		}
	}

	/**
	 * 获取已生效商品itemsfilter
	 */
	private ArrayList<Long> getExistProd() {
		ArrayList<Long> productId = new ArrayList<Long>();
		// Only requests whose cfmstatus is "A" count, and the current bill is not filtered out.
		QFilter statusfilter = new QFilter(CFMSTATUS, "=", "A");
		String selectProperties = DynamicObjectUtil.getSelectfields("ent_pricerequest", false);
		selectProperties = DynamicObjectUtil.getEntrySelectfields(selectProperties, "ent_pricerequest", ENTRY_ENTITY,
				false);
		// Whole bills with their entry fields are loaded, and every non-empty product id is
		// gathered; an id on several rows appears several times in the list.
		DynamicObject[] priceReqBill = BusinessDataServiceHelper.load("ent_pricerequest",
				selectProperties, new QFilter[] { statusfilter });
		for (int i = 0; i < priceReqBill.length; i++) {
			DynamicObjectCollection billentries = priceReqBill[i].getDynamicObjectCollection(ENTRY_ENTITY);
			for (int j = 0; j < billentries.size(); j++) {
				DynamicObject entry = billentries.get(j);
				DynamicObject prod = entry.getDynamicObject(PROD_NUMBER);
				if (null != prod) {
					productId.add(prod.getLong("id"));
				}
			}
		}
		return productId;
	}

	/**
	 * 为商品编码绑定行点击事件,在商家未录入时给出提示
	 */
	@Override
	public void cellClick(CellClickEvent event) {
		// Clicking a product cell without a merchant shows a prompt but cancels nothing; the
		// picker itself is blocked in beforeF7Select.
		if (StringUtils.equals(PmmPriceRequestEdit.PROD_NUMBER, event.getFieldKey())) {
			DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject(SUPPLIER);
			if (supplier == null) {
				this.getView().showConfirm(
						ResManager.loadKDString("请先录入“商家”，再录入商品明细", "PmmPriceRequestEdit_3",
								"scm-ent-formplugin", new Object[0]),
						MessageBoxOptions.OK);
				return;
			}
		}
	}

	/**
	 * 为商品编码绑定行双击事件,在商家未录入时给出提示
	 */
	@Override
	public void cellDoubleClick(CellClickEvent event) {
		// Double-click gets the same prompt as a single click.
		if (StringUtils.equals(PmmPriceRequestEdit.PROD_NUMBER, event.getFieldKey())) {
			DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject(SUPPLIER);
			if (supplier == null) {
				this.getView().showConfirm(
						ResManager.loadKDString("请先录入“商家”，再录入商品明细", "PmmPriceRequestEdit_3",
								"scm-ent-formplugin", new Object[0]),
						MessageBoxOptions.OK);
				return;
			}
		}
	}

	/**
	 * 为商品编码绑定超链接事件，进入商品管理查看界面
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		DynamicObjectCollection rows = null;
		rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// 取得选中行
		DynamicObject dynamicObject = rows.get(event.getRowIndex());
		DynamicObject prodObj = (DynamicObject) dynamicObject.get(PROD_NUMBER);
		String productId = prodObj.getString("id");
		this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodmanage", ShowType.MainNewTabPage,
				OperationStatus.VIEW, Long.parseLong(productId), null, null));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case BTN_ADJUST:
				// 统一调价
				this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("ent_adjustprice", null,
						new CloseCallBack(this, ADJUSTPRICE), ShowType.Modal));
				break;
			default:
				break;
		}
	}

	/**
	 * 统一调价，更改新单价
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		IDataModel model = this.getModel();
		// 调用调整参数界面，调整设置新结算价
		if (ADJUSTPRICE.equals(closedCallBackEvent.getActionId())) {
			Object condition = closedCallBackEvent.getReturnData();
			// 缓存调价方式与类型
			IPageCache cache = this.getPageCache();
			if (condition != null) {
				// 返回的数据condition不是键值对形式的，无法直接使用，包装匹配一下
				Map<String, Object> map = condition instanceof Map ? ((Map<String, Object>) condition)
						: new HashMap<>();
				cache.put(MODE, (String) map.get(MODE));
				// Mode and type arrive as numeric strings: mode 1 adjusts by percent and mode 2 by
				// a fixed amount; type 1 lowers the price and any other type raises it.
				int mode = Integer.parseInt((String) map.get(MODE));
				cache.put(TYPE, (String) map.get(TYPE));
				int type = Integer.parseInt((String) map.get(TYPE));
				DynamicObjectCollection entryCol = this.getModel().getEntryEntity(ENTRY_ENTITY);
				// 判断是否有已输入的商品分录，若有一行就可以，否则提示先选择商品
				DynamicObject prod = new DynamicObject();
				// Counts rows without a product, so an all-empty entry can be reported after the
				// loop.
				int flag = 0;
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entry = entryCol.get(i);
					prod = (DynamicObject) entry.get(PROD_NUMBER);
					if (prod == null) {
						flag++;
					} else {
						// Adjustments start from the old tax-inclusive price, so repeating an
						// adjustment does not compound on the previous result.
						BigDecimal oldprice = entry.getBigDecimal(PROD_TAXPRICEOLD);
						BigDecimal price = CalConstant.BIGDECIMAL_ZERO;
						// 按比例调价
						if (mode == 1) {
							BigDecimal percent = (BigDecimal) map.get(PERCENT);
							if (type == 1) {
								// The percentage is divided by 100 exactly before it is applied.
								// With oldprice 100 and percent 10, the factor is 0.10, so a
								// decrease gives 90 and an increase gives 110. A percent of 12.345
								// becomes 0.12345 before multiplying.
								price = oldprice.subtract(oldprice.multiply(
										percent.movePointLeft(2)));
							} else {
								price = oldprice.add(oldprice.multiply(
										percent.movePointLeft(2)));
							}
						} else if (mode == 2) {
							if (type == 1) {
								// Example: oldprice 100 with amount 15 gives 85 for a decrease and
								// 115 for an increase.
								price = oldprice.subtract((BigDecimal) map.get(AMOUNT));
							} else {
								price = oldprice.add((BigDecimal) map.get(AMOUNT));
							}
						}
						// Any other mode leaves price at zero. Setting the tax-inclusive price
						// through the model lets the property change handling recompute the row's
						// untaxed price.
						model.setValue(PROD_TAXPRICE, price, i);
					}
				}
				// The notification appears when every row lacks a product; with no rows at all,
				// prod keeps its initial object and nothing is shown.
				if (prod == null && entryCol.size() == flag) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("请选择相应商品进行调价申请", "PmmPriceRequestEdit_4",
									"scm-ent-formplugin", new Object[0]));
				}
			}
		}
	}

	/**
	 * 保存、提交时，设置价格
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Runs before the operation executes, so the copied prices are included in what is saved
		// or submitted.
		super.beforeDoOperation(args);
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String key = formOperate.getOperateKey();
		IDataModel model = this.getModel();
		switch (key) {
			case "save":
				// 保存时，以新结算价作为商城价格
				DynamicObjectCollection entities = model.getEntryEntity("entryentity");
				for (DynamicObject entitiy : entities) {
					// Every row's shop price takes its new tax-inclusive price, including an empty
					// one.
					entitiy.set("shopprice", entitiy.get("taxprice"));
				}
				break;
			case "submit":
				// 提交时，以新结算价作为商城价格
				DynamicObjectCollection entities1 = model.getEntryEntity("entryentity");
				// Submit applies the same copy as save.
				for (DynamicObject entitiy : entities1) {
					entitiy.set("shopprice", entitiy.get("taxprice"));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 提交自动打开调价审核单据
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs  args) {
		super.afterDoOperation(args);
		AbstractOperate formOperation = (AbstractOperate) args.getSource();
		String key = formOperation.getOperateKey();
		// A failed operation stops here; a null result is treated as success.
		if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
			return;
		}
		if (key.equals("submit")) {

			BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setBillStatus(BillOperationStatus.VIEW);
			// Both bill status and operation status are set to view, so the audit form opens
			// read-only.
			billShowParameter.setStatus(OperationStatus.VIEW);
			// 设置表单标识
			billShowParameter.setFormId("pmm_priceaudit");
			// 传递主键
			billShowParameter.setPkId(this.getModel().getValue("id"));
			// 设置打开方式
			billShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
			// 弹出单据界面
			this.getView().showForm(billShowParameter);
		}
	}

}
