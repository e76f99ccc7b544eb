/*
 * Completes the confirmation of one or more price-adjustment bills (pmm_priceaudit) picked in a
 * list. When the chosen result is code B, it also pushes the bills' prices into product management
 * records and product pools. The caller passes the selected bill ids as the billidlist custom
 * parameter. In batch mode afterCreateNewData copies them into the page cache, where
 * beforeDoOperation reads them to check that each bill is still at confirm status A before confirm
 * runs. updatePrice then reads the ids again from the show parameter, stamps the bills with this
 * form's opinion, result, user and date, rebuilds ladder prices, saves products and pools, and
 * finally saves the bills.
 */
package kd.scm.pmm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.pmm.business.model.prodpool.LadderPrice;

public class PmmPriceAuditcfm extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(PmmPriceAuditcfm.class);
    private static final String KEY_CONFIRM = "confirm";
    private static final String BILLSTATUS = "billstatus";
    private static final String SUPPLIERNAME = "suppliername";
    private static final String SUPPLIERID = "supplierid";
    private static final String BIZTYPE = "biztype";
    private static final String RESULT = "result";
    private static final String NAME = "name";
    private static final String BILLID = "billid";
    private static final String CFMSTATUS = "cfmstatus";
    private static final String CONFIRMEND = "confirmend";
    private static final String SHOPPRICE = "shopprice";
    private static final String ENTRYENTITY = "entryentity";
    private static final String GOODS = "goods";

    private static final String BILLIDLIST= "billidlist";
    private static final String MODE="mode";

    private static final String SOURCE_SHARING = "1";

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("auditor", RequestContext.get().getUserId());
        //获取筛选列表的选中条目id
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String selectcol = (String) formShowParameter.getCustomParam(BILLIDLIST);
        String auditMode = (String) formShowParameter.getCustomParam(MODE);
        // Only batch mode, compared without regard to case, stores the id list in the page cache;
        // in any other mode the cache key select is not set here.
        if (null != auditMode && auditMode.equalsIgnoreCase("batch")) {
            IPageCache cache = getPageCache();
            cache.put("select", selectcol);
            log.info("$$$$82" + getPageCache().get("select"));
       }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // The ids come from the page cache filled in afterCreateNewData as one string, which
        // StringConversionUtil turns into a list; each element must parse as a long or
        // Long.valueOf throws.
        ArrayList<String> allBillid = StringConversionUtil.conversion(getPageCache().get("select"));
        List<Long> billIds = new ArrayList<>();
        allBillid.forEach(id-> billIds.add(Long.valueOf(id)));

        //校验申请单是否已审批
        StringBuilder sb=new StringBuilder();
        QFilter filter = new QFilter("id", "in", billIds);
        QFilter[] filters = {filter};
        DynamicObjectCollection objs = QueryServiceHelper.query("pmm_priceaudit", "id,org,billno,cfmstatus", filters);
        // Stops at the first bill found whose cfmstatus is not A: the message names only that
        // bill's number, and the return skips the switch, so confirm is not reached from here. For
        // example, with one bill at A and one at C, the C bill is reported and nothing is updated.
        for (DynamicObject obj : objs) {
            String cfmstatus = obj.getString("cfmstatus");
            if(!"A".equals(cfmstatus)) {
                String msg=ResManager.loadKDString("申请单号等于{0}的调价申请单不是待审批的状态，不能审批。", "PmmPriceAuditcfm_0", "scm-pmm-formplugin", new Object[]{obj.getString("billno")});
                sb.append(msg).append('\n');
                this.getView().showMessage(String.valueOf(sb));
                return;
            }
        }
        // Only the confirm operation key leads to the update; other keys pass through after the
        // status check.
        switch (operateKey) {
            case KEY_CONFIRM:
                confirm();
                break;
            default:
        }
    }

    private void confirm() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Date currDate = TimeServiceHelper.now();
        updatePrice(model, view, currDate);

        // The view closes after updatePrice whether it saved everything or returned early on a
        // duplicate number or an empty pool list.
        view.close();
    }

    /**
     * Applies this form's opinion and result to every selected bill. For result B it first copies
     * each entry's prices into its product pool and product management record; for other results
     * only the bills are saved. Entries are indexed by pool id (string) and by goods id (long), so
     * a later entry with the same key replaces an earlier one in those maps.
     */
    private void updatePrice(IDataModel model, IFormView view, Date currDate) {
        Map<String, DynamicObject> prodAuditMap = new HashMap<>();
        List<Object> prodPoolList = new ArrayList<>();
        Map<Long, DynamicObject> prodIdAndEntryMap = new HashMap<>();

        // 获取筛选列表的选中条目id
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Unlike beforeDoOperation, the ids are read straight from the show parameter rather than
        // from the page cache.
        String selectcol = (String) formShowParameter.getCustomParam(BILLIDLIST);
        log.info("$$$$225" + selectcol);
        List <String> allBillid = StringConversionUtil.conversion(selectcol);

        log.info("$$$$227" + getPageCache().get("select"));

        List<Long> billIds = new ArrayList<>();
        allBillid.forEach(id-> billIds.add(Long.valueOf(id)));

        QFilter billidFilter = new QFilter("id", "in", billIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_priceaudit", "id,billno,billstatus,suggestion,cfmstatus,cfmdate,cfm"
                + ",entryentity.goods,entryentity.class,entryentity.shopprice,entryentity.taxprice,entryentity.price,entryentity.taxrate,entryentity.taxrateid"
                + ",entryentity.prodpool,entryentity.unit"
                , new QFilter[]{billidFilter});

        Set<String> prodNumbers = new HashSet<>(bills.length);

        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // These header values come from this form's model and go onto every bill; they are
            // persisted only by the save at the end of the method.
            bill.set("suggestion", model.getValue("opinion"));
            bill.set("cfm", RequestContext.get().getUserId());
            bill.set("cfmdate", currDate);
            bill.set("cfmstatus", model.getValue("result"));

            for (DynamicObject entry : entries) {
                // Each entry must reference a product pool and a goods record, since both are
                // dereferenced here without a null check.
                prodPoolList.add(entry.getDynamicObject("prodpool").getLong("id"));
                prodAuditMap.put(entry.getDynamicObject("prodpool").getString("id"), entry);
                prodIdAndEntryMap.put(entry.getDynamicObject("goods").getLong("id"), entry);
                prodNumbers.add(entry.getDynamicObject("goods").getString("number"));
            }
        }

        // The same option, with both variables, is passed to all three operations below.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));

        // A duplicate goods number in product management aborts before any price or bill is saved;
        // checkHasSameNumber has already shown the message.
        if ("B".equals(String.valueOf(model.getValue("result")))) {
            //商品编码存在重复，操作终止
            if (checkHasSameNumber(prodNumbers)) {
                return;
            }
        }


        if ("B".equals(String.valueOf(model.getValue("result")))) {

            //查询所有阶梯价格，以商品池ID为维度归档
            QFilter qFilter = new QFilter("id", "in", billIds);
            // Ladder rows are queried from ent_pricerequest with the same ids as the selected
            // bills, then grouped by product pool id.
            DynamicObjectCollection pricerequests = QueryServiceHelper.query("ent_pricerequest", "entryentity.prodpool,entryentity.subentryentity.qtyfrom qtyfrom,entryentity.subentryentity.qtyto qtyto,entryentity.subentryentity.ladprice ladprice", qFilter.toArray());
            Map<Long,List<LadderPrice>> pool_pricesMap = new HashMap<>(1024);

            for(DynamicObject row: pricerequests)
            {
                Long id = row.getLong("entryentity.prodpool");
                List<LadderPrice> price = new ArrayList<>(1024);
                // The fresh list is replaced by the pool's stored list when one exists, so rows
                // accumulate per pool.
                if( null!=pool_pricesMap.get(id))
                    price = pool_pricesMap.get(id);
                LadderPrice ladderPrice = new LadderPrice();
                BigDecimal qtyfrom = row.getBigDecimal("qtyfrom") ;
                BigDecimal qtyto = row.getBigDecimal("qtyto") ;
                // A row is skipped only when both bounds are present and zero or negative. For
                // example, qtyfrom 0 with qtyto 0 is dropped, while qtyfrom 0 with qtyto 10 is
                // kept.
                if(null != qtyfrom && qtyfrom.compareTo(BigDecimal.ZERO)<=0
                        && null != qtyto&& qtyto.compareTo(BigDecimal.ZERO)<=0 )
                {
                    continue;
                }
                ladderPrice.setLadprice(row.getBigDecimal("ladprice"));
                ladderPrice.setQtyfrom(row.getBigDecimal("qtyfrom"));
                ladderPrice.setQtyto(row.getBigDecimal("qtyto"));
                price.add(ladderPrice);

                pool_pricesMap.put(id,price);
            }


            String selectFields = "pricetype,id,taxprice,taxrateid,taxrate,price,unit,salestatus,isgoodvisible,entryentity.orgname,mallstatus,protocol"+
                    ",priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice";

            QFilter fileter = new QFilter("id", "in", prodPoolList);
            QFilter[] filters = {fileter};
            // Pools are loaded by the entries' pool ids and products by their goods ids, so each
            // loaded record has a matching entry in prodAuditMap or prodIdAndEntryMap.
            DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load("pmm_prodpool", selectFields, filters);
            String prodSelectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
            DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", prodSelectFields, new QFilter[]{new QFilter("id", "in", prodIdAndEntryMap.keySet())});

            // An empty pool result stops before any save, so the bills keep their old values.
            if (prodPoolDynArray.length < 1) {
                view.showMessage(ResManager.loadKDString("没有符合条件的商品","PmmPriceAuditcfm_2", "scm-pmm-formplugin"));
                return;
            }

            for (DynamicObject prodPool : prodPoolDynArray) {
                String prodPoolId = prodPool.getString("id");
                // When several entries point to the same pool, the values of the last one put into
                // prodAuditMap are used.
                prodPool.set("taxprice", prodAuditMap.get(prodPoolId).get("taxprice"));
                prodPool.set("price", prodAuditMap.get(prodPoolId).get("price"));
                prodPool.set("taxrate", prodAuditMap.get(prodPoolId).get("taxrate"));
                prodPool.set("taxrateid", prodAuditMap.get(prodPoolId).get("taxrateid"));
                prodPool.set("unit", prodAuditMap.get(prodPoolId).get("unit"));
                DynamicObjectCollection priceentry = prodPool.getDynamicObjectCollection("priceentry");

                //清空已有阶梯价，重新更新
                priceentry.clear();
                // The existing ladder rows were cleared just above, so the pool ends up with only
                // the rows rebuilt here.
                if(null != pool_pricesMap.get(Long.parseLong(prodPoolId)))
                {
                    List<LadderPrice> ladderPrices = pool_pricesMap.get(Long.parseLong(prodPoolId));
                    //阶梯价设置, 阶梯数量升序排列
                    if(ladderPrices.size()> 1)
                    {
                        // Only two or more ladders count as tiered pricing. They are sorted by
                        // qtyfrom ascending, so rows starting at 10 and 1 are written as 1 then
                        // 10, and pricetype becomes B.
                        ladderPrices = ladderPrices.stream().sorted(Comparator.comparing(LadderPrice::getQtyfrom)).collect(Collectors.toList());
                        for(LadderPrice price: ladderPrices)
                        {
                            DynamicObject priceEntry = priceentry.addNew();
                            priceEntry.set("qtyfrom",price.getQtyfrom());
                            priceEntry.set("qtyto",price.getQtyto());
                            priceEntry.set("ladprice",price.getLadprice());
                        }
                        prodPool.set("pricetype", "B");
                    }else
                    {
                        // A single ladder is not written; the pool keeps the emptied entry and
                        // pricetype A, the same as when no ladder exists.
                        prodPool.set("priceentry", priceentry);
                        prodPool.set("pricetype", "A");}

                }else
                {
                    prodPool.set("priceentry", priceentry);
                    prodPool.set("pricetype", "A");
                }
            }

            //更新商品管理价格
            for (DynamicObject prod : prodDynArray) {
                // Every loaded product gets the adjust date, but prices are copied only when the
                // entry's pool has no protocol; the entry's tax price is written to both taxprice
                // and shopprice.
                prod.set("adjustdate", currDate);
                DynamicObject entry = prodIdAndEntryMap.get(prod.getLong("id"));
                if (entry.getDynamicObject("prodpool").getDynamicObject("protocol") == null) {
                    prod.set("taxprice", entry.get("taxprice"));
                    prod.set("shopprice", entry.get("taxprice"));
                    prod.set("price", entry.get("price"));
                    prod.set("taxrate", entry.get("taxrate"));
                    prod.set("taxrateid", entry.get("taxrateid"));
                    prod.set("unit", entry.get("unit"));
                }
            }
            // Products are saved before the pools go through soldpublish, and CommonUtil.check is
            // applied to each result.
            CommonUtil.check(OperationServiceHelper.executeOperate("save", "pmm_prodmanage", prodDynArray, option));

            //更新商品池
            CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolDynArray, option));
        }

        // The bills are saved for every result code, after the price updates when those run.
        OperationResult submitResult = SaveServiceHelper.saveOperate("save", "pmm_priceaudit", bills, option);
        CommonUtil.check(submitResult);
        if (submitResult.isSuccess()) {
            // Result D gets a plain success message; any other result gets the message saying
            // prices were updated.
            if ("D".equals(String.valueOf(model.getValue("result")))) {
                this.getView().showMessage(ResManager.loadKDString("操作成功","PmmPriceAuditcfm_5", "scm-pmm-formplugin"));
            } else {
                this.getView().showMessage(ResManager.loadKDString("操作成功，已更新商品价格","PmmPriceAuditcfm_4", "scm-pmm-formplugin"));
            }
        }
    }

    /**
     * Returns true and shows a failure message when a number in numbers occurs on more than one
     * pmm_prodmanage row. The first row seen for a number is remembered and each later row with it
     * adds one line, so a number held by three products yields two lines.
     */
    private boolean checkHasSameNumber(Set<String> numbers) {
        QFilter qFilter = new QFilter("number", "in", numbers);
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,number", qFilter.toArray());
        Set<String> numberAccount = new HashSet<>(prods.size());
        StringBuilder sb=new StringBuilder();
        for (DynamicObject prod : prods) {
            if (numberAccount.contains(prod.getString("number"))) {
                String message = ResManager.loadKDString("商品编码“%s”在商品管理存在重复，请联系管理员处理。","PmmPriceAuditcfm_6", "scm-pmm-formplugin");
                // The wording of the message depends on MalOrderUtil.getDefaultMalVersion.
                if(MalOrderUtil.getDefaultMalVersion()){
                    message = ResManager.loadKDString("商品编码“%s”在商品池存在重复，请联系管理员处理。","PmmPriceAuditcfm_7", "scm-pmm-formplugin");
                }
                sb.append(String.format(message, prod.getString("number")));
            } else {
                numberAccount.add(prod.getString("number"));
            }
        }

        if(sb.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("审批失败","PmmPriceAuditcfm_8", "scm-pmm-formplugin"), sb.toString(), MessageTypes.Default);
            return true;
        }

        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Runs confirm only when a message box with callback id confirmend is answered Yes.
        if (CONFIRMEND.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            confirm();
        }
    }
}
