/*
 * Applies a batch change of either tax rate or category to the product management records whose
 * ids the caller passes as the allProd custom parameter. The confirm operation first validates the
 * input in beforeConfirm, then asks the user to confirm, and only a Yes answer reaches confirm,
 * which updates and saves the products. A tax-rate change recomputes each product's price from its
 * tax price and carries the new rate and price to the product pools linked through its protocol
 * entries. A category change resyncs each changed product to the full-text index.
 */
package kd.scm.pmm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.cal.CalculateUtils;

public class PmmProdAdjustTool extends AbstractFormPlugin {
    private static final String KEY_CONFIRM = "confirm";
    private static final String ADJUSTFILED = "adjustfield";
    private static final String CATEGORY = "category";
    private static final String CATLONGNUMBER = "catlongnumber";
    private static final String TAXRATE = "taxrate";
    private static final String TAXRATEID = "taxrateid";
    private static final String TAXPRICE = "taxprice";
    private static final String PRICE = "price";
    private static final String ALLPROD = "allProd";
    private static final String CONFIRMEND = "confirmend";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case KEY_CONFIRM:
                // The update is deferred to confirmCallBack: the confirm box only asks, and the
                // data changes happen after the Yes answer.
                if (beforeConfirm(model)) {
                    this.getView().showConfirm(ResManager.loadKDString("将更新商品信息，是否继续？","PmmProdAdjustTool_0", "scm-pmm-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMEND));
                } else {
                    args.setCancel(false);
                }
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CONFIRMEND.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            confirm();
        }
    }

    /**
     * <h3>批量调整商品税率或分类确认事件</h3>
     *
     */
    private void confirm() {
        List<Long> idList = new ArrayList<>();
        IDataModel model = this.getModel();
        // Code 1 selects the tax-rate path and code 2 the category path; with any other value the
        // products are loaded and saved unchanged.
        String adjustField = (String) model.getValue(ADJUSTFILED);
        BigDecimal taxrate = new BigDecimal("0.00");
        DynamicObject cate = new DynamicObject();
        if (adjustField.equals("1")) {
            taxrate = (BigDecimal) model.getValue(TAXRATE);
        } else if (adjustField.equals("2")) {
            cate = (DynamicObject) model.getValue(CATEGORY);
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();

        // Each element of allProd is turned into a long through its string form, so Long values
        // and numeric strings both work.
        List<?> prodlist = (List) param.get(ALLPROD);
        List<Long> list = new ArrayList<>(prodlist.size());
        for (Object prod : prodlist) {
            list.add(Long.valueOf(Long.parseLong(String.valueOf(prod))));
        }
        QFilter idfilter = new QFilter("id", "in", list);
        String selectfileds = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
        String entrySelectFields = "protocolentry.prodpool";
        // protocolentry.prodpool is added to the product fields so that the linked pools can be
        // collected below.
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", selectfileds + "," + entrySelectFields, new QFilter[] { idfilter });
        Map<Long, Integer> prodPoolAndTaxType = new HashMap<>(prods.length);
        for (int i = 0; i < prods.length; i++) {
            DynamicObject prod = prods[i];
            if (adjustField.equals("1")) {
                prod.set(TAXRATE, taxrate);
                prod.set(TAXRATEID, model.getValue(TAXRATEID));
                BigDecimal price = CalConstant.BIGDECIMAL_ZERO;
                BigDecimal taxPrice = prod.getBigDecimal(TAXPRICE);
                // A taxtype of 0 uses calPriceIsPriceInTax and any other value uses calPrice, both
                // at scale 2 and with the arguments in a different order; updateProdPoolPrice
                // repeats the same choice for pools.
                int taxtype = prod.getInt("taxtype");
                if (0 == taxtype) {
                    price = CalculateUtils.calPriceIsPriceInTax(taxrate, taxPrice, 2);
                } else {
                    price = CalculateUtils.calPrice(taxPrice, taxrate, 2);
                }
                prod.set(PRICE, price);
                DynamicObjectCollection entrys = prod.getDynamicObjectCollection("protocolentry");
                entrys.forEach(entry -> {
                    // A pool linked to several products keeps the tax type of the last product
                    // processed.
                    prodPoolAndTaxType.put(entry.getLong("prodpool_id"), taxtype);
                });
            } else if (adjustField.equals("2")) {
                prod.set(CATEGORY, cate);
                prod.set(CATLONGNUMBER, cate.get("longnumber"));
                idList.add(prod.getLong("id"));
            }
        }

        // All loaded products are saved in one call, before any index sync or pool update.
        SaveServiceHelper.save(prods);
        if (idList.size() > 0) {
            for (int i = 0; i < idList.size(); i++) {
                // Only products changed on the category path are in idList, and each is resynced
                // with its own call.
                PbdMalElasticSearchUtils.MalGoodsIncrSyn("pmm_prodmanage", idList.get(i));
            }
        }

        // Pools are updated only on the tax-rate path, after the products have been saved.
        if (adjustField.equals("1")) {
            //更新商品池标准价格 --税率更新
            updateProdPoolPrice(prodPoolAndTaxType, model);
        }
        this.getView().close();
    }

    /**
     * Returns false after showing a message when the input cannot be used. A tax rate must satisfy
     * 0 <= rate < 100, so 13 passes and 100 fails, and on the category path a category must be
     * chosen. Any other adjust field passes.
     */
    private boolean beforeConfirm(IDataModel model) {
        String adjustField = (String) model.getValue(ADJUSTFILED);
        BigDecimal taxrate = new BigDecimal("0.00");
        DynamicObject cate = new DynamicObject();
        if (adjustField.equals("1")) {
            taxrate = (BigDecimal) model.getValue(TAXRATE);
            if ((taxrate.compareTo(CalConstant.BIGDECIMAL_ZERO)) < 0
                    || (taxrate.compareTo(CalConstant.BIGDECIMAL_ONEHUNDRED)) >= 0) {
                this.getView().showMessage(ResManager.loadKDString("税率不能小于0或者大于等于100","PmmProdAdjustTool_1", "scm-pmm-formplugin"));
                return false;
            }
        } else if (adjustField.equals("2")) {
            cate = (DynamicObject) model.getValue(CATEGORY);
            if (null == cate) {
                this.getView().showMessage(ResManager.loadKDString("分类不能为空","PmmProdAdjustTool_2", "scm-pmm-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Loads only the pools collected from protocol entries and sets the form's tax rate and tax
     * rate id on each. It recomputes price from the pool's own tax price with the tax type
     * recorded for it, then saves through SRMStoreDataTraceHelper.
     */
    private void updateProdPoolPrice(Map<Long, Integer> prodPoolAndTaxType, IDataModel model) {
        BigDecimal taxRate = (BigDecimal) model.getValue(TAXRATE);
        // 根据商品管理查找商品池与税种，从而重新计算商品池的标准价格
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "id,taxprice,taxrateid,taxrate,price",
                new QFilter[] {new QFilter("id", "in", prodPoolAndTaxType.keySet())});
        for (DynamicObject prodPool : prodPools) {
            prodPool.set(TAXRATE, taxRate);
            prodPool.set(TAXRATEID, model.getValue(TAXRATEID));
            BigDecimal price = CalConstant.BIGDECIMAL_ZERO;
            BigDecimal taxPrice = prodPool.getBigDecimal(TAXPRICE);
            // Every loaded pool id is a key of the map, because the query filters on its key set,
            // so the unboxing finds a value.
            int taxtype = prodPoolAndTaxType.get(prodPool.getLong("id"));
            if (0 == taxtype) {
                price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, 2);
            } else {
                price = CalculateUtils.calPrice(taxPrice, taxRate, 2);
            }
            prodPool.set(PRICE, price);
        }
        SRMStoreDataTraceHelper.saveStoreData(prodPools);
    }
}
