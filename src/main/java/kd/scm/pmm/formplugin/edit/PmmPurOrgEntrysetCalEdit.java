/*
 * Edits the entry rows of a priced bill ("entryentity"), where each row holds material, quantity,
 * prices, discount, tax, price validity dates and a nested "subentryentity" of ladder-price tiers.
 * propertyChanged sends each changed field to its own handler. A handler checks the new value and,
 * if it fails, shows an error and writes the old value back; otherwise it recomputes the row's
 * amounts through one shared calculator. Protocol effect and invalid dates come from the form's
 * custom show parameters; they bound each row's price dates and are the defaults for new rows.
 * Changing the minimum order quantity may ask the user to confirm, and the page cache carries the
 * old value and row index to confirmCallBack.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.cal.ICal;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.pmm.common.util.PmmProtocolCalImpl;

/**
 * Also listens for entry-grid row clicks, which are used only to record the clicked row index in
 * the page cache.
 */
public class PmmPurOrgEntrysetCalEdit extends AbstractBillPlugIn implements RowClickEventListener {
	
	/**
	 * Static, so one calculator object serves every form that uses this plugin; each handler
	 * passes it the model and entry key on every call.
	 */
	private static ICal cal = new PmmProtocolCalImpl();
    private static final String ENTRY_PART = "entryentity";
    
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		IDataModel model = this.getModel();
		// A single event can carry several changes of the same property, for example across
		// several rows, so each change is handled with its own row index.
		for (ChangeData changeData : e.getChangeSet()) {
			Object oldValue;
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = model.getEntryCurrentRowIndex(ENTRY_PART);
            // Moves the grid selection to the changed row so that the focused row matches the row
            // being processed; a negative index means a header field, so the selection is left
            // alone.
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {
                EntryGrid grid = this.getControl(ENTRY_PART);
                grid.selectRows(rowIndex, true);
            }
            switch (name) {
                case "material":
                    // 物料字段修改处理
                	doMaterialChange(model, rowIndex);
                    break;
                case "materialname":
                    // 商品或服务名称
                	doCheckMaterialChange(model, rowIndex);
                    break;
                case "taxrateid":
                    // 税率处理
                    doTaxrateidChange(model, rowIndex);
                    break;
                case "qty":
                    // 数量修改
                    oldValue = changeData.getOldValue();
                    doQtyChange(model,rowIndex,ENTRY_PART,oldValue);
                    break;
                case "taxprice":
                	// 含税单价修改
                    doTaxpriceChange(model, ENTRY_PART, rowIndex, e);
                    break;
                case "discounttype":// 单位折扣方式
                case "dctrate":// 单位折扣率
                	// 单位折扣率
                	doDctrateChange(model, ENTRY_PART, rowIndex, e, name);
                	break;
                case "priceeffectdate":// 价格生效日期
                	// 价格生效日期
                	doPriceEffectDateChange(changeData);
                	break;
                case "priceinvaliddate":// 价格失效日期
                	// 价格失效日期
                	doPriceInvalidDateChange(changeData);
                	break;
                case "minorderqty":
                	doMinorderqtyChange(changeData);
                	break;
                case "entrypricetype":
                	doPriceTypeChange(changeData);
                	break;
                default:
                    break;
            }
		}
	}

	/**
	 * Only switching to price type "B" changes the tax price, by taking it from the first ladder
	 * tier; any other new value leaves the tax price as it is.
	 */
	private void doPriceTypeChange(ChangeData changeData) {
		Object newValue = changeData.getNewValue();
		int rowIndex = changeData.getRowIndex();
		if ("B".equals(newValue)) {
			setTaxpriceByLadprice(rowIndex);
		}
		
	}

	/**
	 * Reads the row's ladder tiers from the full data entity and acts only when there are at least
	 * two tiers. It then copies the first stored tier's ladder price into "taxprice"; for example,
	 * tiers 0–10 at 5 and 10–open at 4 give a tax price of 5. The tiers are taken in stored order,
	 * not sorted by quantity.
	 */
	private void setTaxpriceByLadprice(int rowIndex) {
		DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_PART);
		DynamicObject row = entryCol.get(rowIndex);
		DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
		if (subentryentity.size() > 1) {
			List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
			for (DynamicObject subRow : subentryentity) {
				LadderPriceInfo info = new LadderPriceInfo(subRow.getBigDecimal("qtyfrom"),
						subRow.getBigDecimal("qtyto"), subRow.getBigDecimal("ladprice"), 0L);
				ladderPriceInfos.add(info);
			}
			if (ladderPriceInfos.size() > 0) {
				this.getModel().setValue("taxprice", ladderPriceInfos.get(0).getLadprice(), rowIndex);
			}
		}
		
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if (callBackId.equals("minorderqty")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				IEntryOperate entryOperate = getModel();
				entryOperate.deleteEntryData("subentryentity");
			} else {
				// Both keys are written by doMinorderqtyChange just before it shows the confirm,
				// so they belong to the prompt being answered.
				String qtyStr = getPageCache().get("minorderqty");
				String rowIndex = getPageCache().get("rowIndex");
				getModel().setValue("minorderqty", new BigDecimal(qtyStr), Integer.parseInt(rowIndex));
			}
		}
	}
	
	@Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(ENTRY_PART, source.getKey())) {
            int row = evt.getRow();
            getPageCache().put("row", String.valueOf(row));
        }
    }
	
	/**
	 * 起订量修改处理
	 * @param changeData
	 */
	private void doMinorderqtyChange(ChangeData changeData) {
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		// Returns at once when the value is numerically the same (for example 5 and 5.00), so
		// writing back an equal value does no further work.
		if (CommonUtil.getBigDecimalPro(newValue).compareTo(CommonUtil.getBigDecimalPro(oldValue)) == 0) {
			return;
		}
		// Rounded down to a whole number, for example 7.9 becomes 7; because FLOOR rounds toward
		// negative infinity, -0.5 becomes -1.
		BigDecimal newMinOrderQty = CommonUtil.getBigDecimalPro(newValue).setScale(0, RoundingMode.FLOOR);
		int rowIndex = changeData.getRowIndex();
		IDataModel model = this.getModel();
		BigDecimal qty = CommonUtil.getBigDecimalPro(model.getValue("qty", rowIndex));
		// Checked only when both values are positive, for example quantity 10 with a new minimum
		// of 12 is rejected and the old minimum is restored; a zero quantity or a zero minimum
		// skips the check.
		if (qty.compareTo(BigDecimal.ZERO) > 0 && newMinOrderQty.compareTo(BigDecimal.ZERO) > 0 && newMinOrderQty.compareTo(qty) > 0) {
			String msg = ResManager.loadKDString("起订量应小于等于数量。", "PmmPurOrgEntrysetCalEdit_6", "scm-pmm-formplugin");
			this.getView().showErrorNotification(msg);
			model.setValue("minorderqty", oldValue, rowIndex);
			return;
		}
		// Writes the floored value back, so the field ends up holding the whole-number minimum.
		model.setValue("minorderqty", newMinOrderQty, rowIndex);
		DynamicObjectCollection entryCol = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_PART);
		DynamicObject row = entryCol.get(rowIndex);
		DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
		// Tiers are adjusted only when the row has more than one tier; with zero or one tier the
		// rounded minimum is simply kept.
		if (subentryentity.size() > 1) {
			DynamicObject subrow = subentryentity.get(0);
			// 起订量为0，数量从0开始
			if (newMinOrderQty.compareTo(BigDecimal.ZERO) == 0) {
				// Sets "qtyfrom" on subentry row 0 under the changed parent row, so the first tier
				// starts again at zero.
				model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
			} else {
				BigDecimal minqty = new BigDecimal(String.valueOf(newValue)).setScale(0, RoundingMode.FLOOR);
				BigDecimal qtyto = subrow.getBigDecimal("qtyto");
				
				if (minqty.compareTo(BigDecimal.ZERO) == 0) {
					model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
					return;
				}
				// A minimum below the first tier's upper bound moves that tier's start: with tiers
				// 0–10 and 10–50, a minimum of 5 gives a first tier of 5–10. A minimum of 10 or
				// more would leave the first tier empty, so the tiers must be dropped instead.
				if (minqty.compareTo(qtyto) < 0 ) {
					model.setValue("qtyfrom", minqty, 0, rowIndex);
				} else {
					// With price type "A" the tiers are deleted without asking; with any other
					// type the user is asked first, and confirmCallBack carries out the answer.
					if ("A".equals(model.getValue("entrypricetype"))) {
						IEntryOperate entryOperate = getModel();
						entryOperate.deleteEntryData("subentryentity");
					} else {
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("minorderqty", this);
						String confirmTip = ResManager.loadKDString("已存在阶梯价，修改起订量后清空阶梯价，需重设。",
								"PmmPurOrgEntrysetCalEdit_8", "scm-pmm-formplugin");
						// The old value and the row are cached so a No answer can restore exactly
						// this row's previous minimum.
						getPageCache().put("minorderqty", String.valueOf(oldValue));
						getPageCache().put("rowIndex", String.valueOf(rowIndex));
						this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
								confirmCallBacks);
					}
				}
			}
		}
	}

	/**
	 * 价格失效日期修改处理
	 * @param changeData
	 */
	private void doPriceInvalidDateChange(ChangeData changeData) {
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		int rowIndex = changeData.getRowIndex();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// These are read as strings and parsed with the "yyyy-MM-dd HH:mm:ss" pattern below; an
		// absent key skips its check.
		Object effectdate = customParams.get("effectdate");
		Object invaliddate = customParams.get("invaliddate");
		Object priceeffectdate = this.getModel().getValue("priceeffectdate", rowIndex);
		//如果新值为空即不处理
		if (null == newValue) {
			return;
		}
		//如果主表有生效日期，判断如果主表生效日期大于改变后的明细失效日期，提示不能比主表生效日期早，并改回旧值
		if (null != effectdate) {
			//主表生效日期
			Date protocolEffectDate = DateUtil.getDayStart(DateUtil.string2date(String.valueOf(effectdate), "yyyy-MM-dd HH:mm:ss"));
			//主表生效日期后置判断处理
			if (protocolEffectDate.after((Date)newValue)) {
				this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能早于协议生效日期。",
						"PmmPurOrgEntrysetCalEdit_3", "scm-pmm-formplugin"));
				this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
				return;
			}
		}
		//如果主表有失效日期，判断如果主表失效日期小于改变后的明细失效日期，提示不能比主表失效日期晚，并改回旧值
		if(invaliddate != null) {
			//主表失效日期
			Date protocolInvaliDate = DateUtil.getEndDate(DateUtil.string2date(String.valueOf(invaliddate), "yyyy-MM-dd HH:mm:ss"));
			//主表失效日期后置判断处理
			if (protocolInvaliDate.before((Date)newValue)) {
				this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能晚于协议失效日期。",
						"PmmPurOrgEntrysetCalEdit_4", "scm-pmm-formplugin"));
				this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
				return;
			}
		}
		//如果明细生效日期不为空，失效日期不能早于明细生效日期
		if (priceeffectdate != null) {
			//明细生效日期
			Date entryPriceeffectdate = DateUtil.getDayStart((Date)priceeffectdate);
			if (entryPriceeffectdate.after((Date)newValue)) {
				this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能早于价格生效日期。",
						"PmmPurOrgEntrysetCalEdit_5", "scm-pmm-formplugin"));
				this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
			}
		}
	}

	/**
	 * 价格生效日期修改处理
	 * @param changeData
	 */
	private void doPriceEffectDateChange(ChangeData changeData) {
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		int rowIndex = changeData.getRowIndex();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object effectdate = customParams.get("effectdate");
		Object invaliddate = customParams.get("invaliddate");
		Object priceinvaliddate = this.getModel().getValue("priceinvaliddate", rowIndex);
		//如果新值为空即不处理
		if (null == newValue) {
			return;
		}
		//如果主表有生效日期，判断如果主表生效日期大于改变后的明细生效日期，提示不能比主表生效日期早，并改回旧值
		if (null != effectdate) {
			//主表生效日期
			Date protocolEffectDate = DateUtil.getDayStart(DateUtil.string2date(String.valueOf(effectdate), "yyyy-MM-dd HH:mm:ss"));
			//主表生效日期后置判断处理
			if (protocolEffectDate.after((Date)newValue)) {
				this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能早于协议生效日期。",
						"PmmPurOrgEntrysetCalEdit_10", "scm-pmm-formplugin"));
				this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
				return;
			}
		}
		//如果主表有失效日期，判断如果主表失效日期小于改变后的明细生效日期，提示不能比主表失效日期晚，并改回旧值
		if(invaliddate != null) {
			//主表失效日期
			Date protocolInvaliDate = DateUtil.getEndDate(DateUtil.string2date(String.valueOf(invaliddate), "yyyy-MM-dd HH:mm:ss"));
			//主表失效日期后置判断处理
			if (protocolInvaliDate.before((Date)newValue)) {
				this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能晚于协议失效日期。",
						"PmmPurOrgEntrysetCalEdit_11", "scm-pmm-formplugin"));
				this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
				return;
			}
		}
		// 如果明细失效日期不为空，生效日期不能晚于明细失效日期
		if (priceinvaliddate != null) {
			//明细失效日期
			Date entryPriceinvaliddate = DateUtil.getEndDate((Date)priceinvaliddate);
			if (entryPriceinvaliddate.before((Date)newValue)) {
				this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能晚于价格失效日期。",
						"PmmPurOrgEntrysetCalEdit_12", "scm-pmm-formplugin"));
				this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		if (rowDataEntities.length > 0 && (rowDataEntities[0].getDataEntity().getDataEntityType().getName().equals("entryentity")
				|| rowDataEntities[0].getDataEntity().getDataEntityType().getName().equals("entryentity1"))) {
			for (RowDataEntity row : rowDataEntities) {
				int rowIndex = row.getRowIndex();
				Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
				Object effectdate = customParams.get("effectdate");
				Object invaliddate = customParams.get("invaliddate");
				getModel().setValue("priceeffectdate", effectdate, rowIndex);
				getModel().setValue("priceinvaliddate", invaliddate, rowIndex);
			}
		}
		
	}

	/**
     * 商品名称输入框内容改变处理
     *
     * @param model
     * @param rowIndex
     */
    private void doCheckMaterialChange(IDataModel model, int rowIndex) {
    	if (null != model.getValue("material", rowIndex)) {
            return;
        }
    	Object materialName = model.getValue("materialname", rowIndex);
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_PART);
        IFormView view = this.getView();
        for (DynamicObject row : entrys) {
            String srcMaterialName = row.getString("materialname");
            if (null != materialName
            && null == row.getDynamicObject("material") 
            && srcMaterialName.equals(materialName) 
            && (rowIndex + 1) != row.getInt("seq")) {
                String msg = ResManager
                        .loadKDString("在第{0}行存在相同的产品名称", "PmmPurOrgEntrysetCalEdit_0",
                                "scm-pmm-formplugin", row.getInt("seq"));
                view.showErrorNotification(msg);
                model.setValue("materialname", null);
                break;
            }
        }
    }
    
    /**
     * 数量修改处理
     * @param model
     * @param rowIndex
     * @param entryKey
     * @param oldValue
     */
    private void doQtyChange(IDataModel model,int rowIndex,String entryKey,Object oldValue) {
        if (null != model.getValue("qty", rowIndex)) {
            BigDecimal qty = new BigDecimal(String.valueOf(model.getValue("qty")));
            DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
            DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
            DynamicObject basicunit = (DynamicObject) model.getValue("baseunit", rowIndex);
            BigDecimal baseQty = BigDecimal.ZERO;
            BigDecimal minorderqty = CommonUtil.getBigDecimalPro(model.getValue("minorderqty", rowIndex));
            if (qty.compareTo(BigDecimal.ZERO) > 0 && minorderqty.compareTo(BigDecimal.ZERO) > 0 && minorderqty.compareTo(qty) > 0) {
            	String msg = ResManager.loadKDString("数量应大于等于起订量。", "PmmPurOrgEntrysetCalEdit_7", "scm-pmm-formplugin");
			    this.getView().showErrorNotification(msg);
		        this.getModel().setValue("qty", oldValue, rowIndex);
		        return;
            }
            // Boolean.parseBoolean gives true only for the text "true" in any letter case, so a
            // missing or other value turns off the ladder price lookup.
            String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
			//价格类型为B且开启参数latestladderprice时，按数量所在阶梯取阶梯价作为含税单价
            if("B".equals(model.getValue("entrypricetype",rowIndex)) && Boolean.parseBoolean(param)) {
            	DynamicObjectCollection entryCol = model.getDataEntity(true).getDynamicObjectCollection(entryKey);
                DynamicObject row = entryCol.get(rowIndex);
            	DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
            	for (DynamicObject subrow : subentryentity) {
                	BigDecimal qtyfrom = subrow.getBigDecimal("qtyfrom");
                	BigDecimal qtyto = subrow.getBigDecimal("qtyto");
                	BigDecimal ladprice = subrow.getBigDecimal("ladprice");
                	// A tier matches when qtyfrom ≤ qty < qtyto, and a qtyto of zero means the
                	// tier has no upper limit. With tiers 0–10 at 5 and 10–0 at 4, a quantity of
                	// 12 picks 4. Each matching tier writes the price, so when tiers overlap the
                	// last one in stored order wins.
                	if (qty.compareTo(qtyfrom) >= 0 && (qty.compareTo(qtyto) < 0 || qtyto.compareTo(BigDecimal.ZERO) == 0)) {
                		this.getModel().setValue("taxprice", ladprice, rowIndex);
                	}
                }
            }
            // Without material, unit or base unit the base quantity stays zero; otherwise the
            // material-specific conversion from the entry unit to the base unit is used.
            if (null != material && null != unit && null != basicunit) {
                baseQty = CommonUtil.getDesQtyConv(material, unit, qty, basicunit); // 转化为基本单位数量
            }
            model.setValue("baseqty", baseQty, rowIndex);
            
            // These calls run in the same order as in the other handlers: discount amount,
            // tax-inclusive amount, tax, then amount.
            cal.calEntryDiscountAmount(model,entryKey);
            cal.calEntryTaxAmount(model,entryKey);
            cal.calEntryTax(model,entryKey);
            cal.calEntryAmount(model,entryKey);
        }
    }
    
    /**
     * 含税单价修改处理
     * @param model
     * @param entryKey
     * @param rowIndex
     * @param e
     */
    private void doTaxpriceChange(IDataModel model,String entryKey,int rowIndex, PropertyChangedArgs e) {
        // 单位折扣为单位折扣额，校验单位折扣（率）不能大于含税单价
        if ("B".equals(model.getValue("discounttype",rowIndex))) {
            BigDecimal taxprice = new BigDecimal(String.valueOf(model.getValue("taxprice",rowIndex)));
            BigDecimal dctrate = new BigDecimal(String.valueOf(model.getValue("dctrate",rowIndex)));
            if (dctrate.compareTo(taxprice) > 0) {
                String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
                        "PmmPurOrgEntrysetCalEdit_1", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                model.setValue("taxprice", e.getChangeSet()[0].getOldValue(),rowIndex);
            }
        }
        doTaxpriceCal(model,entryKey);
    }
    
	/**
	 * Starts by deriving the price without tax from the tax price, then runs the same amount chain
	 * used after a quantity change.
	 */
	private void doTaxpriceCal(IDataModel model, String entryKey) {
		cal.calEntryPriceByTaxPrice(model,entryKey);
        cal.calEntryDiscountAmount(model,entryKey);
        cal.calEntryTaxAmount(model,entryKey);
        cal.calEntryTax(model,entryKey);
        cal.calEntryAmount(model,entryKey);
	}

	/**
     * 单位折扣(率)修改处理
     * @param model
     * @param entryKey
     * @param rowIndex
     * @param e
     * @param name
     */
	private void doDctrateChange(IDataModel model, String entryKey, int rowIndex, PropertyChangedArgs e,String name) {
		// 折扣方式
		if ("NULL".equals(model.getValue("discounttype",rowIndex)) || "".equals(model.getValue("discounttype",rowIndex))) {
		    model.setValue("dctrate", null,rowIndex);
		    model.setValue("dctamount", null,rowIndex);
		}
		if ("A".equals(model.getValue("discounttype",rowIndex))) {
		    BigDecimal dctrate = new BigDecimal(String.valueOf(model.getValue("dctrate",rowIndex)));
		    if (dctrate.compareTo(CalConstant.BIGDECIMAL_ONEHUNDRED) > 0) {
		        String msg = ResManager.loadKDString("折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。", "PmmPurOrgEntrysetCalEdit_2",
		                "scm-pmm-formplugin");
		        this.getView().showErrorNotification(msg);
		        model.setValue("dctrate", e.getChangeSet()[0].getOldValue(),rowIndex);
		    }
		}
		if ("B".equals(model.getValue("discounttype",rowIndex))) {
		    BigDecimal taxprice = new BigDecimal(String.valueOf(model.getValue("taxprice",rowIndex)));
		    BigDecimal dctrate = new BigDecimal(String.valueOf(model.getValue("dctrate",rowIndex)));
		    if (dctrate.compareTo(taxprice) > 0) {
		        String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PmmPurOrgEntrysetCalEdit_1","scm-pmm-formplugin");
		        this.getView().showErrorNotification(msg);
		        model.setValue("dctrate", e.getChangeSet()[0].getOldValue(),rowIndex);
		    }
		}
		cal.calEntryDiscountAmount(model,entryKey);
		cal.calEntryTaxAmount(model,entryKey);
		cal.calEntryTax(model,entryKey);
		cal.calEntryAmount(model,entryKey);
	}

	/**
	 * 税率修改处理
	 * @param model
	 * @param rowIndex
	 */
	private void doTaxrateidChange(IDataModel model, int rowIndex) {
		// The rate is copied from the selected tax-rate record into "taxrate", or cleared when no
		// record is chosen. After that, the price without tax, the tax and the amount are
		// recomputed; the discount and tax-inclusive amount steps are not run here.
		if (null != model.getValue("taxrateid", rowIndex)) {
            DynamicObject taxrateid = (DynamicObject)model.getValue("taxrateid");
            BigDecimal taxrate = taxrateid.getBigDecimal("taxrate");
            model.setValue("taxrate", taxrate, rowIndex);
        } else {
            model.setValue("taxrate", null,rowIndex);
        }
        // 税率变更，需要重算不含税单价、税额、金额
		String entryKey = ENTRY_PART;
		cal.calEntryPriceByTaxPrice(model, entryKey);
        // 税额
        cal.calEntryTax(model, entryKey);
        cal.calEntryAmount(model, entryKey);
	}
	
	/**
     * 物料字段修改处理
     * @param model
     * @param rowIndex
     */
    private void doMaterialChange(IDataModel model, int rowIndex) {
        if (null != model.getValue("material", rowIndex)) {
            DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
            DynamicObject group = material.getDynamicObject("group");
            DynamicObject baseunit = material.getDynamicObject("baseunit");
            String name = material.getString("name");
            model.setValue("materialname", name, rowIndex);
            model.setValue("materialgroup", group, rowIndex);
            model.setValue("baseunit", baseunit, rowIndex);
            model.setValue("unit", baseunit, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, "materialname", "materialgroup");
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "materialname", "materialgroup");
            model.setValue("materialname", null, rowIndex);
            model.setValue("materialgroup", null, rowIndex);
            model.setValue("baseunit", null, rowIndex);
            model.setValue("unit", null, rowIndex);
            model.setValue("auxpty", null, rowIndex);
        }
    }
}
