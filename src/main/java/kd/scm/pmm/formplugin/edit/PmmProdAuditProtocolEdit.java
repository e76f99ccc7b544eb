/*
 * Fills and guards the product lines of a goods-audit bill form. On a new bill, ids from the
 * "allProd" show parameter become entry rows. Without a protocol they come straight from
 * product-pool records; under a protocol, protocol materials are mapped to the supplier's goods.
 * Ladder-price sub-rows are then loaded under each row. Shared page-cache keys carry state between
 * events: "row" (last clicked entry row), "option" (last operation key), "goods" (ids awaiting
 * deletion) and the protocol dates as text. Operation, change and delete hooks then block
 * duplicates, keep price dates inside protocol dates and fit ladder tiers to the minimum order
 * quantity.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 新增、编辑商品数据
 */
public class PmmProdAuditProtocolEdit extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * Written to only when deleting goods records fails in deleteSaveGoods, and then it records
     * the operation's error details.
     */
    private static Log log = LogFactory.getLog(PmmProdAuditProtocolEdit.class);

    /**
     * Key of the product entry grid. Its ladder tiers live in the child collection
     * "subentryentity", so sub-row calls act on whichever entry row the model treats as current.
     */
    private static final String	ENTRY_ENTITY = "entryentity";
    private static final String ORG = "org";
    private static final String SUPPLIER = "supplier";
    private static final String BIZPARTER = "bizpartner";
    /**
     * "seq" is 1-based, and several methods turn it back into a row index with seq - 1, so rows
     * are expected to stay numbered from 1 without gaps.
     */
    private static final String PROD_SEQ = "seq";
    private static final String PROD_NUMBER = "goods";
    private static final String PROD_CLASS = "class";
    private static final String PROD_UNIT = "unit";
    private static final String PROD_PRICE = "price";
    private static final String PROD_TAXPRICE = "taxprice";
    private static final String PROD_SHOPPRICE = "shopprice";
    private static final String PROD_TAXRATE = "taxrate";
    private static final String PROD_MALLSTATUS = "mallstatus";
    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    private static final String PRICEEFFECTDATE = "priceeffectdate";
    private static final String PRICEINVALIDDATE = "priceinvaliddate";


    /**
     * Builds a new bill from the show parameters, and the order of steps matters. "protocolid" is
     * written before setHeadInfo because that method reads it back from the model. Rows are
     * created before setDefaultLadPrice because it reads goods from them. The default price dates
     * come last so they can fill what row creation left empty. Without a non-empty "allProd" list
     * no rows are replaced, but the header and date defaults still run.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String selectcol = (String) showParameter.getCustomParam("allProd");
        // Must be a Long or absent. Its presence, not the model value, decides below whether the
        // "allProd" ids are product-pool ids or protocol material ids.
        Long proticolId = (Long) showParameter.getCustomParam("protocolId");
        ArrayList<String> allProd = StringConversionUtil.conversion(selectcol);
        model.setValue("protocolid", proticolId);
        setHeadInfo(model);
        if (null != allProd && allProd.size() > 0) {
            // Clears any default rows so the batch-created rows start at index 0 and match the seq
            // values set by the row builders.
            model.deleteEntryData(ENTRY_ENTITY);
            List<Long> list = new ArrayList<>(allProd.size());
            for (String str : allProd) {
                // Each id must be a plain decimal number, otherwise Long.parseLong throws
                // NumberFormatException.
                list.add(Long.parseLong(str));
            }
            // All three maps are filled by setGoodIds as out-parameters and then consumed by
            // setEntryData. The 1024 only presizes the first map.
            Map<Long, Long> materiaId_goodMap = new HashMap<>(1024);
            Map<String, Long> entry_goodMap = new HashMap<>();
            Map<String, DynamicObject> entry_bdMap = new HashMap<>();
            // Without a protocol, the ids are product-pool record ids loaded by
            // setEntryData(model). With one, setGoodIds treats them as material ids, rewrites the
            // list to goods ids and prepares the protocol-entry maps for setEntryData(list, ...).
            if (null == showParameter.getCustomParam("protocolId")) {
                this.setEntryData(model);
            } else {
                setGoodIds(materiaId_goodMap, list, entry_goodMap, entry_bdMap, String.valueOf(proticolId));
                setEntryData(list, entry_goodMap, entry_bdMap);
            }
            setDefaultLadPrice();

        }
        // setHeadInfo writes "2" when the "biztype" parameter is "download". Downloaded data
        // therefore keep their own dates, and only biz type "1" gets protocol- and pool-based date
        // defaults.
        if ("1".equals(this.getModel().getValue("biztype"))) {
            setPriceEffectDefaultValue();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        // Row clicks are recorded so later operations can act on the last clicked row even when
        // the grid selection differs.
        entryGrid.addRowClickListener(this);
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(ENTRY_ENTITY, source.getKey())) {
            int row = evt.getRow();
            // Kept as text under "row". viewPurOrg and setLadderPrice prefer it over the grid
            // selection, and doSetladderprice uses it and then removes it.
            this.getPageCache().put("row", String.valueOf(row));
        }
    }

    /**
     * Rebuilds ladder-price sub-rows from the product pool once rows exist. Pool rows are grouped
     * under a key that joins goods id, protocol id and protocol entry id with no separator. Each
     * entry row builds the same key from its goods, the header "protocolid" and its own
     * "protocolentry", using "0" for empty parts; for goods 101, protocol 7 and no entry the key
     * is "10170". A matched row gets one sub-row per non-zero ladder price and price type "B"; a
     * match with none gets type "A" and an empty tier list.
     */
    private void setDefaultLadPrice() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Selecting priceentry fields returns one result row per price line, so a pool with three
        // ladder lines comes back three times. That is why the map below holds a list per key.
        String selector = "goods,protocol,protocolentry,auditorg,goods.id,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice";
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        List<Long> goodsIds = new ArrayList<>(1024);
        for (DynamicObject row : entryentity) {
            if (null != row.getDynamicObject("goods")) {
                Long goodId = row.getDynamicObject("goods").getLong("id");
                goodsIds.add(goodId);
            }
        }
        QFilter qFilter = new QFilter("goods.id", "in", goodsIds);
        Map<String, Object> customParams = showParameter.getCustomParams();
        // With no protocol, the pool ids from "allProd" narrow the query; with one, the protocol
        // id does. The goods filter applies in both cases.
        if (null == showParameter.getCustomParam("protocolId")) {
            String selectcol = (String) showParameter.getCustomParam("allProd");
            ArrayList<String> allProd = StringConversionUtil.conversion(selectcol);
            if (null != allProd) {
                List<Long> list = new ArrayList<>(1024);
                for (String str : allProd) {
                    list.add(Long.parseLong(str));
                }
                if (list.size() > 0) {
                    qFilter.and(new QFilter("id", "in", list));
                }
            }
        } else if (null != customParams.get("protocolId")) {
            // Parsed through String.valueOf so that either a Long or a numeric string in the
            // parameters works.
            Long proticolId = Long.parseLong(String.valueOf(customParams.get("protocolId")));
            qFilter.and(new QFilter("protocol", "=", proticolId));
        }

        DynamicObjectCollection prodpools = QueryServiceHelper.query("pmm_prodpool", selector, qFilter.toArray());
        Map<String, List<DynamicObject>> good_PoolsMap = new HashMap<>(1024);
        for (int i = 0; i < prodpools.size(); i++) {
            DynamicObject prod = prodpools.get(i);
            String key = prod.getString("goods.id") + prod.getString("protocol") + prod.getString("protocolentry");
            List<DynamicObject> pools = new ArrayList<>(1024);
            if (null != good_PoolsMap.get(key)) {
                pools = good_PoolsMap.get(key);
            }
            pools.add(prod);
            good_PoolsMap.put(key, pools);
        }
        IEntryOperate entryOperate = this.getModel();
        for (DynamicObject row : entryentity) {
            if (row != null) {
                if (null == row.get("goods")) {
                    continue;
                }
                String goodsId = row.getString("goods.id");
                // "0" is used for an empty header protocol or row entry so the key lines up with
                // the pool side. Rows with no goods were already skipped above.
                String protocolId = "0";
                if (null != dataEntity.get("protocolid")) {
                    protocolId = dataEntity.getString("protocolid.id");
                }
                String protocolentryId = "0";
                if (null != row.get("protocolentry")) {
                    protocolentryId = row.getString("protocolentry.id");
                }
                String key = goodsId + protocolId + protocolentryId;
                List<DynamicObject> pools = good_PoolsMap.get(key);
                // Row index derived from the 1-based seq. Rows with no matching pools keep their
                // existing sub-rows untouched.
                int entrySeq = row.getInt(PROD_SEQ) - 1;
                if (null == pools) {
                    continue;
                }
                // Makes this row the parent for the sub-row delete and create calls that follow;
                // otherwise they would act on whichever row was current before.
                entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, entrySeq);
                entryOperate.deleteEntryData("subentryentity");
                boolean hasLadder = false;
                for (DynamicObject pool : pools) {
                    BigDecimal qtyto = pool.getBigDecimal("priceentry.qtyto");
                    BigDecimal qtyfrom = pool.getBigDecimal("priceentry.qtyfrom");
                    BigDecimal ladprice = pool.getBigDecimal("priceentry.ladprice");
                    // Zero-price lines are skipped, so a pool whose lines are all zero ends up as
                    // price type "A" with no tiers.
                    if (ladprice.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    int subRow = entryOperate.createNewEntryRow("subentryentity");
                    this.getModel().setValue("qtyto", qtyto, subRow, entrySeq);
                    this.getModel().setValue("qtyfrom", qtyfrom, subRow, entrySeq);
                    this.getModel().setValue("ladprice", ladprice, subRow, entrySeq);
                    // "subkey" mirrors the tier's lower bound, as it does in
                    // setLadderPriceFromProtocol.
                    this.getModel().setValue("subkey", qtyfrom, subRow, entrySeq);
                    hasLadder = true;
                    this.getView().updateView("subentryentity");
                }
                if (hasLadder) {
                    this.getModel().setValue("pricetype", "B", entrySeq);
                } else {
                    this.getModel().setValue("pricetype", "A", entrySeq);
                    entryOperate.deleteEntryData("subentryentity");
                }
            }
        }
    }

    /**
     * 设置条目字段的默认值
     *
     * @param model 聚合类
     */
    private void setEntryData(AbstractFormDataModel model) {
        // Loads the product-pool records named in "allProd" and turns each into one entry row,
        // copying goods, category, unit, prices, dates, order quantity, lead time and barcode.
        // Protocol entries referenced by the pools are read from "ent_protocolentry_bd" in one
        // query and keyed by entry id. Material and auxiliary property are added only to rows
        // whose entry was found. The caller has already checked that "allProd" is non-empty.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String selectcol = (String) showParameter.getCustomParam("allProd");
        ArrayList<String> allProd = StringConversionUtil.conversion(selectcol);
        List<Long> list = new ArrayList<>(allProd.size());
        for (String str : allProd) {
            list.add(Long.parseLong(str));
        }
        QFilter qFilter = new QFilter("id", "in", list);
        String selector = "goods,auditorg,goods.barcode,goods.id,goods.category,goods.unit,taxprice,price,protocol,protocolentry,priceeffectdate,priceinvaliddate,minorderqty,leadtime";
        DynamicObjectCollection prodpools = QueryServiceHelper.query("ent_prodpool", selector, qFilter.toArray());
        Set<Long> protocolEntryIds = new HashSet<>(1024);
        Map<Long, DynamicObject> proEntry_EntryDynMap = new HashMap<>(1024);
        for (DynamicObject row : prodpools) {
            protocolEntryIds.add(row.getLong("protocolentry"));
        }
        if (protocolEntryIds.size() > 0) {
            selector = "material,materialgroup,unit,auxpty,entryid";
            qFilter = new QFilter("entryid", "in", protocolEntryIds);
            DynamicObjectCollection proEntrys = QueryServiceHelper.query("ent_protocolentry_bd", selector, qFilter.toArray());
            for (DynamicObject row : proEntrys) {
                proEntry_EntryDynMap.put(row.getLong("entryid"), row);
            }
        }
        // The setter addresses rows by 0-based index while "seq" gets index + 1, so three pools
        // produce rows 0 to 2 numbered 1 to 3.
        TableValueSetter vs = new TableValueSetter();
        int seq = 0;
        for (int i = 0; i < prodpools.size(); i++) {
            DynamicObject prod = prodpools.get(i);

            vs.set(PROD_SEQ, seq + 1, seq);
            vs.set(PROD_NUMBER, prod.getLong("goods.id"), seq);
            vs.set(PROD_CLASS, prod.get("goods.category"), seq);
            vs.set(PROD_UNIT, prod.get("goods.unit"), seq);
            vs.set(PROD_PRICE, prod.get("price"), seq);
            vs.set(PROD_TAXPRICE, prod.get("taxprice"), seq);
            // The shop price starts out equal to the tax-inclusive price.
            vs.set(PROD_SHOPPRICE, prod.get("taxprice"), seq);
            vs.set(PRICEEFFECTDATE, prod.get("priceeffectdate"), seq);
            vs.set(PRICEINVALIDDATE, prod.get("priceinvaliddate"), seq);
            vs.set("minorderqty", prod.get("minorderqty"), seq);
            vs.set("leadtime", prod.get("leadtime"), seq);
            vs.set("barcode", prod.get("goods.barcode"), seq);
            if (proEntry_EntryDynMap.containsKey(prod.getLong("protocolentry"))) {
                DynamicObject row = proEntry_EntryDynMap.get(prod.getLong("protocolentry"));
                vs.set("protocolentry", prod.getLong("protocolentry"), seq);
                vs.set("material", row.getLong("material"), seq);
                if (null != row.get("auxpty")) {
                    vs.set("auxpty", row.get("auxpty"), seq);
                    // The auxiliary property may come back as an object or as a bare id, so
                    // "auxpty_id" is set from whichever form is present.
                    if (row.get("auxpty") instanceof DynamicObject) {
                        vs.set("auxpty_id", row.getDynamicObject("auxpty").getLong("id"), seq);
                    } else {
                        vs.set("auxpty_id", row.get("auxpty"), seq);
                    }
                }
            }

            seq++;
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        // Header org and protocol come from the first pool only, so all selected pools are
        // expected to share them. This runs after setHeadInfo, which saw no protocol and filled
        // the header from the supplier parameter.
        if (prodpools.size() > 0) {
            model.setValue(ORG, prodpools.get(0).getLong("auditorg"));
            model.setValue("protocolid", prodpools.get(0).getLong("protocol"));
        }
    }

    /**
     * 设置头字段的信息
     */
    private void setHeadInfo(AbstractFormDataModel model) {
        // Fills the header fields. With a protocol selected, org, supplier (the protocol's
        // "partyb"), business partner and remark come from "pmm_protocol". Otherwise the supplier
        // id from the show parameter is looked up in "bd_supplier" and written only if found. Both
        // paths then adjust the biz type for downloads, set the current user as "person", and set
        // the default currency when one is configured.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        if (null != model.getValue("protocolid")) {
            String selectors = "org,partyb,bizpartner,remark";
            // The cast shows the id written by afterCreateNewData is read back as a basedata
            // object, so its "id" is taken from that object.
            DynamicObject protocol = (DynamicObject) model.getValue("protocolid");
            QFilter qFilter = new QFilter("id", "=", protocol.getLong("id"));
            DynamicObject protocols = QueryServiceHelper.queryOne("pmm_protocol", selectors, qFilter.toArray());
            if (null != protocols) {
                Long orgId = protocols.getLong(ORG);
                model.setValue(ORG, orgId);
                Long supplierId = protocols.getLong("partyb");
                model.setValue(SUPPLIER, supplierId);
                Long bizpartner = protocols.getLong("bizpartner");
                model.setValue(BIZPARTER, bizpartner);
                model.setValue("remark", protocols.getString("remark"));
            }
        } else {
            Long supplierPrt = (Long) showParameter.getCustomParam(SUPPLIER);
            QFilter enterFilter = new QFilter("id", "=", supplierPrt);
            DynamicObject suppliers = QueryServiceHelper.queryOne("bd_supplier", "id,name,number,bizpartner", new QFilter[]{enterFilter});

            if (null != suppliers) {
                model.setValue(SUPPLIER, supplierPrt);
                model.setValue(BIZPARTER, suppliers.get(BIZPARTER));
            }
        }
        String biztype = (String) showParameter.getCustomParam("biztype");
        // Only the "download" parameter changes the biz type, to "2"; any other value leaves the
        // model's value as it is.
        if ("download".equals(biztype)) {
            model.setValue("biztype", "2");
        }
        model.setValue("person", RequestContext.get().getUserId());

        // set default currency
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
        }
    }

    /**
     * 查询货源中对应的寻源信息
     *
     * @param materiaId_goodMap 物料ID与商品ID的映射
     * @param list              物料ID，返回时替换为商品ID
     * @param entry_goodMap     协议分录与商品ID的映射
     * @param entry_bdMap       协议分录ID与协议分录数据的映射
     * @param protocolId        协议ID
     * @return 商品id集合
     */
    private List<Long> setGoodIds(Map<Long, Long> materiaId_goodMap, List<Long> list, Map<String, Long> entry_goodMap, Map<String, DynamicObject> entry_bdMap, String protocolId) {
        // Maps the protocol's materials to goods and prepares the data setEntryData needs. It
        // keeps only the supplier's goods (supplier from the parameter, else the header) and drops
        // goods already listed for the protocol as sold or unsold. For each material it keeps the
        // mapping with the latest "modifytime". The material list is then replaced in place with
        // the distinct goods ids. "entry_goodMap" gets one key "entryId_goodsId" per protocol
        // entry, and "entry_bdMap" gets the protocol entry records keyed by id.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Stays 0 when neither the parameter nor the header has a supplier, and the supplier
        // filter below then asks for supplier 0.
        Long supplierPrt = 0L;
        if (null != showParameter.getCustomParam(SUPPLIER)) {
            supplierPrt = (Long) showParameter.getCustomParam(SUPPLIER);
        } else if (null != this.getModel().getValue(SUPPLIER)) {
            DynamicObject sup = (DynamicObject) this.getModel().getValue(SUPPLIER);
            supplierPrt = sup.getLong("id");
        }
        Set<Long> goodsIdSet = new HashSet<>(1024);
        QFilter qFilter = new QFilter(SUPPLIER, "=", supplierPrt);
        DynamicObjectCollection ent_prodmanages = QueryServiceHelper.query("ent_prodmanage", "id", qFilter.toArray());
        for (DynamicObject info : ent_prodmanages) {
            goodsIdSet.add(info.getLong("id"));
        }
        QFilter filter = new QFilter("protocol", "in", Long.valueOf(protocolId));
        filter.and("mallstatus", "in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        Map<Long, Date> materiaId_dateMap = new HashMap<>(1024);
        // 获取目录商品ID,从物料映射商品中过滤掉
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id,goods", filter.toArray());
        List<Long> goodsIdList = new ArrayList<>(prodPools.size());
        prodPools.forEach((prodPool) -> {
            goodsIdList.add(prodPool.getLong("goods"));
        });
        qFilter = new QFilter("material", "in", list);
        qFilter.and(new QFilter("goods", "not in", goodsIdList));
        String selectors = "goods,material,modifytime";
        DynamicObjectCollection pmmProdmatmappings = QueryServiceHelper.query("pmm_prodmatmapping", selectors, qFilter.toArray());
        for (DynamicObject info : pmmProdmatmappings) {
            Long materialId = info.getLong("material");
            Long goodId = info.getLong("goods");
            Date upDate = info.getDate("modifytime");
            // A mapping counts only when its goods belong to the supplier and neither id is 0. If
            // a material maps to goods 11 and then to goods 12 with a later "modifytime", 12
            // replaces 11; an equal time keeps whichever came first.
            if (goodsIdSet.contains(goodId) && 0L != materialId && 0L != goodId) {
                if (materiaId_dateMap.get(materialId) != null) {
                    Date beforeupDat = materiaId_dateMap.get(materialId);
                    if (upDate.after(beforeupDat)) {
                        materiaId_goodMap.put(materialId, goodId);
                        materiaId_dateMap.put(materialId, upDate);
                    }
                } else {
                    materiaId_goodMap.put(materialId, goodId);
                    materiaId_dateMap.put(materialId, upDate);
                }
            }
        }
        // When given, "entrymapping" is a JSON object of protocol entry id to material id;
        // otherwise the same pairs are read from the protocol's entries. Material ids must be
        // numeric strings because they are parsed below.
        String entryMapStr = (String) this.getView().getFormShowParameter().getCustomParam("entrymapping");
        Map<String, String> entryMap = null;
        if (null == this.getView().getFormShowParameter().getCustomParam("entrymapping")) {
            qFilter = new QFilter("id", "=", Long.parseLong(protocolId));
            String selector = "entryentity.material,partyb,entryentity.id";
            // Querying entry fields returns one row per protocol entry, giving one map pair each.
            DynamicObjectCollection ent_protocolCol = QueryServiceHelper.query("ent_protocol", selector, qFilter.toArray());
            entryMap = new HashMap<>();
            for (DynamicObject protocol : ent_protocolCol) {
                entryMap.put(protocol.getString("entryentity.id"), protocol.getString("entryentity.material"));
            }
        } else {
            entryMap = (Map<String, String>) SerializationUtils.fromJsonString(entryMapStr, Map.class);
        }
        Set<Long> goodIDs = new HashSet<>(1024);
        for (Map.Entry<Long, Long> materialMap : materiaId_goodMap.entrySet()) {
            goodIDs.add(materialMap.getValue());
        }
        // The caller's list is reused as output. After this it holds goods ids, not material ids,
        // and setEntryData loads goods by it.
        list.clear();
        list.addAll(goodIDs);
        Set<Long> entryIdSet = new HashSet<>(1024);
        StringBuilder stringBuilder = new StringBuilder();

        for (Map.Entry<String, String> map : entryMap.entrySet()) {
            String proEntryId = map.getKey();
            String proMaterialId = map.getValue();
            // goodId is null when the material had no usable mapping, giving a key such as
            // "15_null". setEntryData turns such keys into rows without goods.
            Long goodId = materiaId_goodMap.get(Long.parseLong(proMaterialId));
            stringBuilder.setLength(0);
            stringBuilder.append(proEntryId).append('_').append(goodId);
            entry_goodMap.put(stringBuilder.toString(), goodId);
            entryIdSet.add(Long.parseLong(proEntryId));
        }
        String entProtocolentrySel = DynamicObjectUtil.getSelectfields("pmm_protocolentry_bd", false);
        qFilter = new QFilter("entryid", "in", entryIdSet);
        DynamicObject[] pmmProtocolsBd = BusinessDataServiceHelper.load("pmm_protocolentry_bd", entProtocolentrySel, qFilter.toArray());
        for (DynamicObject dyn : pmmProtocolsBd) {
            // Keyed by the record's "id" as text. setEntryData looks records up by the entry id
            // taken from the "entry_goodMap" keys.
            entry_bdMap.put(dyn.getString("id"), dyn);
        }
        return list;
    }

    /**
     * 设置条目字段数据
     *
     * @param list          商品ID
     * @param entry_goodMap 协议分录与商品ID的映射
     * @param entry_bdMap   协议分录ID与协议分录数据的映射
     */
    private void setEntryData(List<Long> list, Map<String, Long> entry_goodMap, Map<String, DynamicObject> entry_bdMap) {
        // Builds entry rows under a protocol, one per "entry_goodMap" key, in the map's iteration
        // order. When none of the goods ids load from "ent_prodmanage", rows carry only protocol
        // data and keys with entry id 0 are skipped. Otherwise each row gets goods data when its
        // goods loaded, or cleared goods fields when not. Entries with price type "B" have their
        // ladder lines collected by row index. setLadderPriceFromProtocol writes them after the
        // batch insert, because sub-rows need their parent rows to exist.
        Map<String, List<DynamicObject>> ladPriceMap = getLadPriceMapByProtocolEntryID(entry_bdMap.keySet());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String selectFields = "id,number,name,category,unit,model,price,taxprice,mallstatus,supplier,description,status,barcode";
        QFilter qFilter = new QFilter("id", "in", list);
        //获取商品信息
        DynamicObject[] prods = BusinessDataServiceHelper.load("ent_prodmanage", selectFields, new QFilter[]{qFilter});
        Map<Long, DynamicObject> id_goodMap = new HashMap<>(1024);
        for (DynamicObject goods : prods) {
            id_goodMap.put(goods.getLong("id"), goods);
        }
        TableValueSetter vs = new TableValueSetter();
        int seq = 0;
        Map<Integer, Object> seq_LadPricemap = new HashMap<>(1024);
        if (prods.length == 0) {
            seq = 0;
            for (Map.Entry<String, Long> map : entry_goodMap.entrySet()) {
                String[] entryId_materialId = map.getKey().split("_");
                // Keys whose entry id is 0 make no row in this branch.
                if (Long.parseLong(entryId_materialId[0]) == 0L) {
                    continue;
                }
                vs.set("protocolentry", entryId_materialId[0], seq);
                if (entry_bdMap.containsKey(entryId_materialId[0])) {
                    DynamicObject entryInfo = entry_bdMap.get(entryId_materialId[0]);
                    this.setEntryDataByProtocol(vs, seq, entryInfo);
                    if ("B".equals(entryInfo.get("entrypricetype"))) {
                        List<DynamicObject> ladPrices = ladPriceMap.get(entryId_materialId[0]);
                        List<Object> subRows = new ArrayList<>(1024);
                        if (null != ladPrices && ladPrices.size() > 0) {
                            for (DynamicObject subRow : ladPrices) {
                                // Each ladder line is stored as a field map, which
                                // setLadderPriceFromProtocol reads back by the same dotted field
                                // names used in the query.
                                Map<String, Object> subRowMap = DynamicObjectUtil.object2MapByQuery(subRow);
                                subRows.add(subRowMap);
                            }
                        }
                        seq_LadPricemap.put(seq, subRows);
                    }
                }
                seq++;
            }
            // Init mode lets the whole batch of values load without running the change handlers,
            // so propertyChanged does not fire for each goods or date value. The grid is refreshed
            // explicitly afterwards.
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
            model.endInit();
            this.getView().updateView(ENTRY_ENTITY);
            setLadderPriceFromProtocol(seq_LadPricemap);
            return;
        }
        seq = 0;
        for (Map.Entry<String, Long> map : entry_goodMap.entrySet()) {
            String[] entryId_materialId = map.getKey().split("_");
            // A null goods id means the material had no usable mapping. The row is still made,
            // with cleared goods fields, unless the entry id is 0.
            if (null == map.getValue()) {
                if (Long.parseLong(entryId_materialId[0]) == 0L) {
                    continue;
                }
                this.setEntryForNull(vs, seq);
            } else if (id_goodMap.containsKey(map.getValue())) {
                DynamicObject prod = id_goodMap.get(map.getValue());
                if (null != prod) {
                    vs.set(PROD_SEQ, seq + 1, seq);
                    vs.set(PROD_NUMBER, prod.getLong("id"), seq);
                    vs.set(PROD_CLASS, prod.get("category") == null ? null : ((DynamicObject) prod.get("category")).getLong("id"), seq);
                    if (null != prod.get("unit")) {
                        vs.set(PROD_UNIT, prod.get("unit") == null ? null : ((DynamicObject) prod.get("unit")).getLong("id"), seq);
                    }
                    vs.set(PROD_PRICE, prod.get("price"), seq);
                    vs.set(PROD_TAXPRICE, prod.get("taxprice"), seq);
                    vs.set("shopprice", prod.get("taxprice"), seq);
                    vs.set("barcode", prod.get("barcode"), seq);
                }
            } else {
                this.setEntryForNull(vs, seq);
            }
            // Every row keeps its protocol entry id as text, whether or not goods were found.
            vs.set("protocolentry", entryId_materialId[0], seq);
            if (entry_bdMap.containsKey(entryId_materialId[0])) {
                DynamicObject entryInfo = entry_bdMap.get(entryId_materialId[0]);
                this.setEntryDataByProtocol(vs, seq, entryInfo);
                if ("B".equals(entryInfo.get("entrypricetype"))) {
                    List<DynamicObject> ladPrices = ladPriceMap.get(entryId_materialId[0]);
                    List<Object> subRows = new ArrayList<>(1024);
                    if (null != ladPrices && ladPrices.size() > 0) {
                        for (DynamicObject subRow : ladPrices) {
                            Map<String, Object> subRowMap = DynamicObjectUtil.object2MapByQuery(subRow);
                            subRows.add(subRowMap);
                        }
                    }
                    seq_LadPricemap.put(seq, subRows);
                }
            }
            seq++;
        }
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
        setLadderPriceFromProtocol(seq_LadPricemap);
    }

    /**
     * 根据协议条目id集合获取阶梯价的DynamicObject集合
     *
     * @param protocolEntryIds 协议条目id集合
     * @return 阶梯价的DynamicObject集合map 数据形式 :key:协议条目id，value:阶梯价的DynamicObject集合
     */
    private Map<String, List<DynamicObject>> getLadPriceMapByProtocolEntryID(Set<String> protocolEntryIds) {
        // Groups the ladder lines of the given protocol entries by entry id. The query flattens
        // the protocol's "entryentity1" sub-entries into one row per ladder line, so an entry with
        // tiers starting at 0, 10 and 50 gets a list of three rows. An empty id set returns an
        // empty map without querying, and each id must parse as a long.
        Map<String, List<DynamicObject>> entryId_LadPriceMap = new HashMap<String, List<DynamicObject>>(1024);
        if (protocolEntryIds.size() == 0) {
            return entryId_LadPriceMap;
        }
        Set<Long> newEntryIdSet = new HashSet<Long>(1024);
        for (String key : protocolEntryIds) {
            newEntryIdSet.add(Long.parseLong(key));
        }
        String ladSelectors = "entryentity1.id,entryentity1.subentryentity.qtyfrom,entryentity1.subentryentity.qtyto,entryentity1.subentryentity.ladprice";
        QFilter qFilter = new QFilter("entryentity1.id", "in", newEntryIdSet);
        DynamicObjectCollection pmm_protocols = QueryServiceHelper.query("pmm_protocol", ladSelectors, qFilter.toArray());
        for (DynamicObject row : pmm_protocols) {
            String entryId = row.getString("entryentity1.id");
            List<DynamicObject> ladpriceEntrys = new ArrayList<DynamicObject>(1024);
            if (null != entryId_LadPriceMap.get(entryId)) {
                ladpriceEntrys = entryId_LadPriceMap.get(entryId);
            }
            ladpriceEntrys.add(row);
            entryId_LadPriceMap.put(entryId, ladpriceEntrys);
        }

        return entryId_LadPriceMap;
    }

    /**
     * 设置条目根据协议取值
     *
     * @param vs        分录值设置器
     * @param seq       行号
     * @param entryInfo 协议分录数据
     */
    private void setEntryDataByProtocol(TableValueSetter vs, int seq, DynamicObject entryInfo) {
        // Copies protocol-entry values onto row seq of the setter. Material and auxiliary property
        // are set only when present. Both price dates, the price type (from "entrypricetype"), the
        // minimum order quantity and the lead time are written even when null.
        if (null != entryInfo.getDynamicObject("material")) {
            vs.set("material", entryInfo.getDynamicObject("material"), seq);
            vs.set("material_id", entryInfo.getDynamicObject("material").getPkValue(), seq);
        }
        if (null != entryInfo.get("auxpty")) {
            vs.set("auxpty", entryInfo.get("auxpty"), seq);
            if (entryInfo.get("auxpty") instanceof DynamicObject) {
                vs.set("auxpty_id", entryInfo.getDynamicObject("auxpty").getLong("id"), seq);
            } else {
                vs.set("auxpty_id", entryInfo.get("auxpty"), seq);
            }
        }
        vs.set(PRICEEFFECTDATE, entryInfo.getDate(PRICEEFFECTDATE), seq);
        vs.set(PRICEINVALIDDATE, entryInfo.getDate(PRICEINVALIDDATE), seq);
        vs.set("pricetype", entryInfo.get("entrypricetype"), seq);
        vs.set("minorderqty", entryInfo.get("minorderqty"), seq);
        vs.set("leadtime", entryInfo.get("leadtime"), seq);
    }

    /**
     * 如果货源对应的商品信息是空值时设置条目默认信息
     *
     * @param vs  分录值设置器
     * @param seq 行号
     */
    private void setEntryForNull(TableValueSetter vs, int seq) {
        // Keeps the row numbered while setting every goods and price field to null; used when a
        // protocol entry has no goods to show.
        vs.set(PROD_SEQ, seq + 1, seq);
        vs.set(PROD_NUMBER, null, seq);
        vs.set(PROD_CLASS, null, seq);
        vs.set(PROD_UNIT, null, seq);
        vs.set(PROD_PRICE, null, seq);
        vs.set(PROD_TAXPRICE, null, seq);
        vs.set(PROD_SHOPPRICE, null, seq);
    }

    /**
     * 设置阶梯价格数据 通过协议设置阶梯价信息
     *
     * @param seq_ladPricemap key:分录行号，value:该行的阶梯价行
     */
    private void setLadderPriceFromProtocol(Map<Integer, Object> seq_ladPricemap) {
        // Writes the collected ladder lines under their entry rows. For each row index it clears
        // the existing tiers and creates one sub-row per line, taking missing numbers as zero. It
        // then sorts the tiers by lower bound, and the lowest tier's price becomes the row's
        // tax-inclusive price; for lines starting at 50, 0 and 10, the price of the 0 tier is
        // used. When the row has goods, the net price is derived from that price with the goods'
        // tax rate at two decimals, using one formula when "taxtype" is 0 and another otherwise,
        // and the shop price is set as well.
        IEntryOperate entryOperate = this.getModel();
        for (Map.Entry<Integer, Object> map : seq_ladPricemap.entrySet()) {
            List<Object> subRows = (List<Object>) map.getValue();
            entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, map.getKey());
            entryOperate.deleteEntryData("subentryentity");
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
            for (Object subRow : subRows) {
                // Set again before every creation so that each new sub-row is created under this
                // parent row.
                entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, map.getKey());
                @SuppressWarnings("unchecked")
                Map<String, Object> subRowMap = (Map<String, Object>) subRow;
                int subIndex = entryOperate.createNewEntryRow("subentryentity");

                BigDecimal qtyfrom = BigDecimal.ZERO;
                // Values arrive as generic objects from the query map, so they go through
                // String.valueOf before BigDecimal parsing.
                if (null != subRowMap.get("entryentity1.subentryentity.qtyfrom")) {
                    qtyfrom = new BigDecimal(String.valueOf(subRowMap.get("entryentity1.subentryentity.qtyfrom")));
                }
                BigDecimal qtyto = BigDecimal.ZERO;
                if (null != subRowMap.get("entryentity1.subentryentity.qtyto")) {
                    qtyto = new BigDecimal(String.valueOf(subRowMap.get("entryentity1.subentryentity.qtyto")));
                }
                BigDecimal ladprice = BigDecimal.ZERO;
                if (null != subRowMap.get("entryentity1.subentryentity.ladprice")) {
                    ladprice = new BigDecimal(String.valueOf(subRowMap.get("entryentity1.subentryentity.ladprice")));
                }
                this.getModel().setValue("qtyfrom", qtyfrom, subIndex, map.getKey());
                this.getModel().setValue("qtyto", qtyto, subIndex, map.getKey());
                this.getModel().setValue("ladprice", ladprice, subIndex, map.getKey());
                this.getModel().setValue("subkey", subRowMap.get("entryentity1.subentryentity.qtyfrom"), subIndex, map.getKey());
                // Currency id 0: these objects are used here only to sort the tiers and pick the
                // first price.
                LadderPriceInfo info = new LadderPriceInfo(qtyfrom, qtyto, ladprice, 0L);
                ladderPriceInfos.add(info);
            }
            ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
            // A row whose ladder list was empty keeps its prices, though its old tiers were
            // already deleted above.
            if (ladderPriceInfos.size() > 0) {
                DynamicObject entryprod = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY).get(map.getKey());
                BigDecimal ladprice = ladderPriceInfos.get(0).getLadprice();
                this.getModel().setValue(PROD_TAXPRICE, ladprice, map.getKey());
                DynamicObject prod = entryprod.getDynamicObject("goods");
                BigDecimal price = BigDecimal.ZERO;
                if (null != prod) {
                    BigDecimal taxRate = prod.getBigDecimal(PROD_TAXRATE);
                    int taxtype = prod.getInt("taxtype");
                    //根据计税类型由阶梯价计算单价
                    if (0 == taxtype) {
                        price = CalculateUtils.calPriceIsPriceInTax(taxRate, ladprice, 2);
                    } else {
                        price = CalculateUtils.calPrice(ladprice, taxRate, 2);
                    }
                    this.getModel().setValue(PROD_PRICE, price, map.getKey());
                    this.getModel().setValue(PROD_SHOPPRICE, ladprice, map.getKey());
                }
            }
        }
    }

    /**
     * 设置生效时间和失效时间的默认值
     */
    private void setPriceEffectDefaultValue() {
        // Fills empty price dates from the protocol first, then moves each row's effective date
        // past the pool's invalid date for its goods. The order matters: the second step caps the
        // effective date at the row's invalid date, which the first step may just have filled.
        setProtocolEffectDefaultValue();
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        List<Long> goodsIds = entryEntity.stream().filter(entry -> entry.getDynamicObject(PROD_NUMBER) != null).map(entry -> entry.getDynamicObject(PROD_NUMBER).getLong("id")).collect(Collectors.toList());
        setGoodsEffectDateToEntry(goodsIds);
    }

    /**
     * 设置价格生效时间的默认值
     */
    private void setProtocolEffectDefaultValue() {
        // Stores the protocol's effective and invalid dates in the page cache as "yyyy-MM-dd"
        // text, where the date-change handlers and prodChangePriceEffectValueSet read them later.
        // It also fills either date on rows with goods that lack one. Rows without goods are left
        // alone, and without a header protocol nothing is cached or filled.
        DynamicObject protocol = (DynamicObject) this.getModel().getValue("protocolid");
        if (protocol == null) {
            return;
        }
        Date protocolEffectDate = protocol.getDate("effectdate");
        Date protocolInvalidDate = protocol.getDate("invaliddate");
        this.getPageCache().put("protocolEffectDate", DateUtil.date2str(protocolEffectDate, YYYY_MM_DD));
        this.getPageCache().put("protocolInvalidDate", DateUtil.date2str(protocolInvalidDate, YYYY_MM_DD));
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        this.getModel().beginInit();
        for (DynamicObject entry : entryEntity) {
            if (entry.get(PROD_NUMBER) == null) {
                continue;
            }
            if (null == entry.getDate(PRICEEFFECTDATE)) {
                // Values are set directly on the entity inside init mode, so no change handler
                // checks them; the grid is refreshed after the loop.
                entry.set(PRICEEFFECTDATE, protocolEffectDate);
            }
            if (null == entry.getDate(PRICEINVALIDDATE)) {
                entry.set(PRICEINVALIDDATE, protocolInvalidDate);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 根据商品id设置生效时间和失效时间
     *
     * @param goodsIds
     */
    private void setGoodsEffectDateToEntry(List<Long> goodsIds) {
        // For each given goods id, finds the pool record under the header protocol, or with
        // protocol 0 or empty when the header has none. The row's price then starts the day after
        // that record's invalid date: if the pool's invalid date is day D, the effective date
        // becomes D + 1. If the row's own invalid date is D, that value is used instead, so the
        // effective date never passes the invalid date. Every entry row holding one of these goods
        // is updated, and when a goods has several pool records the last one read wins.
        QFilter qFilter = new QFilter("goods", "in", goodsIds);
        DynamicObject protocol = (DynamicObject) this.getModel().getValue("protocolid");
        if (protocol != null) {
            qFilter.and(new QFilter("protocol", "=", protocol.getLong("id")));
        } else {
            qFilter.and(new QFilter("protocol", "=", 0L).or(new QFilter("protocol", "is null", 0L)));
        }
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id,goods,priceinvaliddate", qFilter.toArray());
        Map<Long, Date> prodAndDateMap = new HashMap<Long, Date>(prodPools.size());
        prodPools.forEach(prodPool -> {
            prodAndDateMap.put(prodPool.getLong("goods"), prodPool.getDate(PRICEINVALIDDATE));
        });
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        this.getModel().beginInit();
        for (DynamicObject entry : entryEntity) {
            // Rows whose goods id is not in the map keep their dates unchanged.
            long entryGoodsId = entry.getLong("goods_id");
            if (prodAndDateMap.get(entryGoodsId) != null) {
                Date addDays = DateUtil.addDays(prodAndDateMap.get(entryGoodsId), 1);
                entry.set(PRICEEFFECTDATE, addDays);
                Object priceInvalidDate = entry.get(PRICEINVALIDDATE);
                if (priceInvalidDate != null && addDays.after((Date) priceInvalidDate)) {
                    entry.set(PRICEEFFECTDATE, priceInvalidDate);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!MalOrderUtil.getDefaultMalVersion()) {
            this.getView().setVisible(false, "bar_export", "protocolid", "protocolentry", "proentryseq", "material", "materialname",
                    "proprice", "protaxrate", "protaxprice", "promodel", "prounit", "auxpty", PRICEEFFECTDATE, PRICEINVALIDDATE,
                    "advconbaritemap", "leadtime", "minorderqty", "barcode", "purorgnap");
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (null != model.getValue("protocolid") && !model.getValue("biztype").equals("2")) {
            view.setVisible(true, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");
            view.setEnable(false, ORG, "supplier");
        } else {
            view.setVisible(false, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");
        }
        if (this.getView().getParentView() != null && Boolean.parseBoolean(AppCache.get(this.getView().getParentView().getPageId()).get("resubmit", String.class))) {
            // Cleared first so the resubmit handling runs only once per flag.
            AppCache.get(this.getView().getParentView().getPageId()).clear();
            DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            List<Integer> indexs = new ArrayList<>(1024);
            for (DynamicObject row : entrys) {
                String entryresult = row.getString("entryresult");
                if ("1".equals(entryresult)) {
                    indexs.add(row.getInt(PROD_SEQ) - 1);
                }
            }
            if (indexs.size() > 0) {
                int[] removeIndexs = new int[indexs.size()];
                for (int i = 0; i < indexs.size(); i++) {
                    removeIndexs[i] = indexs.get(i);
                }
                // "resubmit" in the cache lets beforeDeleteRow accept this removal; with the
                // option unset or set to "save", it would cancel it.
                this.getPageCache().put("option", "resubmit");
                model.deleteEntryRows(ENTRY_ENTITY, removeIndexs);
            }
            entrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            for (DynamicObject row : entrys) {
                int seq = row.getInt(PROD_SEQ) - 1;
                // Rows left after the removal are stamped "1". setDataChanged(false) below keeps
                // these writes from counting as user edits.
                model.setValue("entryresult", "1", seq);
            }
            model.setDataChanged(false);
        }
        // The required-field flags depend on the protocol, so they are set again on every bind.
        this.setMustInput(model);
        DynamicObject protocol = (DynamicObject) this.getModel().getValue("protocolid");
        if (protocol != null) {
            Date protocolEffectDate = protocol.getDate("effectdate");
            Date protocolInvalidDate = protocol.getDate("invaliddate");
            this.getPageCache().put("protocolEffectDate", DateUtil.date2str(protocolEffectDate, YYYY_MM_DD));
            this.getPageCache().put("protocolInvalidDate", DateUtil.date2str(protocolInvalidDate, YYYY_MM_DD));
        }
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            this.getView().setVisible(true, "pricetype", "ladderprice");
        } else {
            this.getView().setVisible(false, "pricetype", "ladderprice");
        }

        String biztype = (String) this.getModel().getValue("biztype");
        if ("2".equals(biztype)) {
            this.downloadView();
        }
    }

    /**
     * 下载下来的数据调整界面锁
     **/
    private void downloadView() {
        // Locks downloaded data. Tool buttons are hidden and the header org and protocol are
        // disabled. The price, date, category, price type, order quantity, lead time and barcode
        // columns are disabled, with row index -1 passed for these entry fields.
        this.getView().setVisible(false, "bar_export", "quickcreategoods", "bar_import", "bar_refresh", "advconbaritemap");
        this.getView().setEnable(false, ORG, "protocolid");
        this.getView().setEnable(false, -1, PRICEEFFECTDATE, PRICEINVALIDDATE, PROD_CLASS, "pricetype", PROD_TAXPRICE, "minorderqty", "leadtime", "barcode");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            if (null != this.getModel().getValue("protocolid") && !getModel().getValue("biztype").equals("2")) {
                this.getView().setVisible(true, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");
            } else {
                this.getView().setVisible(false, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        if (StringUtils.equals(operate.getOperateKey(), "save") || StringUtils.equals(operate.getOperateKey(), "submit")) {
            // Set before the check, so any row deletion attempted during the save is cancelled by
            // beforeDeleteRow.
            this.getPageCache().put("option", "save");
            this.checkGoodsUnqiue(args);
        }

        if (StringUtils.equals(operate.getOperateKey(), "deleteentry")) {
            this.getPageCache().put("option", "deleteentry");
        }
        if (StringUtils.equals(operate.getOperateKey(), "setladderprice")) {
            this.setLadderPrice(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "exportlist")
                || StringUtils.equals(operate.getOperateKey(), "importdata")) {
            // A primary key of 0 means the bill has not been stored yet, hence the request to save
            // first.
            if (this.getModel().getDataEntity(true).getPkValue().equals(0L)) {
                String msg = ResManager.loadKDString("请先保存一下。", "PmmProdAuditProtocolEdit_4", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
        }
        if (StringUtils.equals(operate.getOperateKey(), "viewpurorg")) {
            this.viewPurOrg(args);
        }
    }

    /**
     * 查看采购组织范围
     *
     * @param args
     */
    private void viewPurOrg(BeforeDoOperationEventArgs args) {

        // Opens the purchasing-org scope form for one row: the last clicked row from the cache,
        // otherwise the first selected row. Both parts of the condition below reduce to a row
        // without goods, so such rows are refused. The dialog receives the goods id as a
        // one-element list, the protocol entry and protocol ids when present, the protocol's
        // "differentarea" flag and status "0".
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        int rowIndex = selectRows[0];
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObject goods = row.getDynamicObject("goods");
        DynamicObject protocolentry = row.getDynamicObject("protocolentry");
        DynamicObject protocolid = dataEntity.getDynamicObject("protocolid");
        // 新增需先录入商品
        if ((null == goods && null == protocolid) || (null != protocolid && null == goods)) {
            String msg = ResManager.loadKDString("请先录入商品再查看采购组织范围。", "PmmProdAuditProtocolEdit_7", "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        Map<String, Object> detailParamMap = new HashMap<String, Object>();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmm_orgscopesetting");
        List<Long> goodsIds = new ArrayList<>(1024);
        if (null != goods) {
            goodsIds.add(goods.getLong("id"));
        }
        detailParamMap.put("goodsid", goodsIds);
        if (null != protocolentry) {
            detailParamMap.put("protocolentryid", protocolentry.getLong("id"));
        }
        if (null != protocolid) {
            detailParamMap.put("protocolid", protocolid.getLong("id"));
            detailParamMap.put("differentarea", protocolid.getBoolean("differentarea"));
        }
        detailParamMap.put("status", "0");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "viewpurorg"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 校验提交/保存时，同一个方案下不允许商品重复提交
     *
     * @param args
     */
    private void checkGoodsUnqiue(BeforeDoOperationEventArgs args) {

        // Blocks save and submit when two rows with goods share a purchase plan and a goods,
        // checked only for protocols with "differentarea" set. Each row's key joins its protocol
        // entry's "purplanid" id with its goods id, so rows with goods are expected to carry a
        // protocol entry and plan. If rows 2 and 5 share a key, both appear in the message in
        // sorted order, each with its goods number, and the operation is cancelled.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject protocolid = dataEntity.getDynamicObject("protocolid");
        if (null == protocolid || !protocolid.getBoolean("differentarea")) {
            return;
        }
        Map<String, List<Integer>> purPlanId_SeqsMap = new HashMap<>(1024);
        for (DynamicObject row : entryCol) {
            if (null == row.getDynamicObject(PROD_NUMBER)) {
                continue;
            }
            List<Integer> seqs = new ArrayList<>(1024);
            String key = row.getDynamicObject("protocolentry").getDynamicObject("purplanid").getString("id") + row.getDynamicObject(PROD_NUMBER).getString("id");
            if (null != purPlanId_SeqsMap.get(key)) {
                seqs = purPlanId_SeqsMap.get(key);
            }
            seqs.add(row.getInt(PROD_SEQ));
            purPlanId_SeqsMap.put(key, seqs);
        }
        List<Integer> seqList = new ArrayList<>(1024);
        for (Map.Entry<String, List<Integer>> map : purPlanId_SeqsMap.entrySet()) {
            if (map.getValue().size() > 1) {
                seqList.addAll(map.getValue());
            }
        }
        if (seqList.size() > 0) {
            Collections.sort(seqList);
            StringBuilder stringBuilder = new StringBuilder();
            for (Integer seq : seqList) {
                // seq - 1 is used as the collection index, relying on rows being numbered from 1
                // without gaps.
                DynamicObject row = entryCol.get(seq - 1);
                String number = row.getDynamicObject(PROD_NUMBER).getString("number");
                String msg = ResManager.loadKDString("第{0}行，商品编码：{1}；", "PmmProdAuditProtocolEdit_5", "scm-pmm-formplugin", seq, number);
                stringBuilder.append(msg).append('\n');
            }
            String titleMsg = ResManager.loadKDString("一个采购方案下不允许出现重复商品。", "PmmProdAuditProtocolEdit_6", "scm-pmm-formplugin");
            this.getView().showMessage(titleMsg, stringBuilder.toString(), MessageTypes.Default);
            args.setCancel(true);
        }
    }

    /**
     * 打开阶梯价设置界面:
     * 当条目的价格类型为A时,不允许设置阶梯价。
     *
     * @param args
     */
    private void setLadderPrice(BeforeDoOperationEventArgs args) {
        // Opens the ladder-price dialog for one row: the cached clicked row, or else the first
        // selected row. It refuses when there is neither, or when the price type is "A". Tiers
        // with a positive price are sent sorted by lower bound. With fewer than two, two default
        // tiers are sent instead, both at the row's tax-inclusive price: for minimum order 10 they
        // run from 10 to 11, and from 11 with upper bound 0. Status "0" is passed only for bill
        // status "A" with biz type "1", otherwise "1".
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        if (rowIndex < 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要设置阶梯价的分录行。", "PmmProdAuditProtocolEdit_12", "scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject row = entryCol.get(rowIndex);
        if ("A".equals(row.getString("pricetype"))) {
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。", "PmmProdAuditProtocolEdit_1", "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        BigDecimal minorderqty = row.getBigDecimal("minorderqty");
        if (minorderqty.compareTo(BigDecimal.ZERO) == 0) {
            minorderqty = BigDecimal.ZERO;
        }
        DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection("subentryentity");
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for (DynamicObject subrow : subEntryRows) {
            if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                // The header currency must be set, since its id is read for every tier.
                LadderPriceInfo info = new LadderPriceInfo(subrow.getBigDecimal("qtyfrom"), subrow.getBigDecimal("qtyto"), subrow.getBigDecimal("ladprice"), dataEntity.getDynamicObject("curr").getLong("id"));
                ladderPriceInfos.add(info);
            }
        }
        BigDecimal price = row.getBigDecimal(PROD_TAXPRICE);
        if (ladderPriceInfos.size() < 2) {
            ladderPriceInfos.clear();
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), price, dataEntity.getDynamicObject("curr").getLong("id")));
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, price, dataEntity.getDynamicObject("curr").getLong("id")));
        }
        ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<String, Object>();
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        Object billstatus = this.getModel().getValue("billstatus");
        Object biztype = this.getModel().getValue("biztype");
        if ("A".equals(billstatus) && "1".equals(biztype)) {
            detailParamMap.put("status", "0");
        } else {
            detailParamMap.put("status", "1");
        }
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "setladderprice")) {
            this.doSetladderprice(e);
        }
    }

    /**
     * 返回数据处理
     *
     * @param e
     */
    private void doSetladderprice(ClosedCallBackEvent e) {

        // Applies the tiers the ladder-price dialog returns under the key "entry". The current
        // entry row's tiers are replaced in one init-mode batch. The first returned tier's price
        // becomes the tax-inclusive price of the cached clicked row, or of the first selected row,
        // and the cache entry is then removed. Tiers go to the model's current row while the price
        // goes to rowIndex, so both must be the same row. An empty list leaves no tiers and sets
        // the price to 0.
        Object returnData = e.getReturnData();
        if (null != returnData) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            List<LadderPriceInfo> entryList = (List<LadderPriceInfo>) returnDataMap.get("entry");
            TableValueSetter vs = new TableValueSetter();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("subentryentity");
            int index = 0;
            BigDecimal price = BigDecimal.ZERO;
            for (LadderPriceInfo info : entryList) {
                vs.set("qtyfrom", info.getQtyfrom(), index);
                vs.set("qtyto", info.getQtyto(), index);
                vs.set("ladprice", info.getLadprice(), index);
                if (index == 0) {
                    price = info.getLadprice();
                }
                index++;
            }
            model.beginInit();
            model.batchCreateNewEntryRow("subentryentity", vs);
            model.endInit();
            this.getView().updateView("subentryentity");

            EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = grid.getSelectRows();
            int rowIndex = selectRows[0];
            if (null != this.getPageCache().get("row")) {
                rowIndex = Integer.parseInt(this.getPageCache().get("row"));
                this.getPageCache().remove("row");
            }
            this.getModel().setValue(PROD_TAXPRICE, price, rowIndex);

        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        List<Long> goodIds = new ArrayList<>(1024);
        boolean isDel = true;
        for (int index : rowIndexs) {
            if (null != this.getModel().getValue(PROD_NUMBER, index)) {
                DynamicObject good = (DynamicObject) this.getModel().getValue(PROD_NUMBER, index);
                if ("A".equals(good.getString("status"))) {
                    goodIds.add(good.getLong("id"));
                }
            }

            if (null != this.getModel().getValue("protocolentry", index)) {
                isDel = false;
                // Rows after the first protocol-linked one are not scanned, so their goods are not
                // collected.
                break;
            }
        }
        String option = this.getPageCache().get("option");
        String biztype = (String) this.getModel().getValue("biztype");
        if (!isDel && null != option && !StringUtils.equals(option, "save") && !StringUtils.equals(option, "resubmit") && "1".equals(biztype)) {
            if (StringUtils.equals(option, "deleteentry")) {
                String msg = ResManager.loadKDString("关联协议清单的商品明细分录不允许删除。", "PmmProdAuditProtocolEdit_3", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
            }
            e.setCancel(true);
        }
        if (StringUtils.equals(option, "save") || null == option) {
            e.setCancel(true);
        }
        if (goodIds.size() > 0) {
            this.getPageCache().put("goods", SerializationUtils.toJsonString(goodIds));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String property = e.getProperty().getName();
        // Only the first change in the set is examined, so a batch change acts on its first row
        // alone.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (property) {
            case PROD_NUMBER:
                //清空商品信息
                this.doProdChange(model, property, rowIndex, oldValue);
                break;
            case PRICEEFFECTDATE:
                //价格生效日期修改
                this.doPriceEffectDateChange(e);
                break;
            case PRICEINVALIDDATE:
                //价格失效日期修改
                this.doPriceInvalidDateChange(e);
                break;
            case "minorderqty":
                this.doMinorderqtyChange(e);
                break;
            default:
                break;
        }
    }

    /**
     * 二次确认
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answer to the minimum-order confirmation. Yes clears the tiers of the
        // current entry row. No writes the cached old quantity back to the cached row, which runs
        // doMinorderqtyChange again with that value as the new one.
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("minorderqty", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                IEntryOperate entryOperate = this.getModel();
                entryOperate.deleteEntryData("subentryentity");
            } else {
                String qtyStr = this.getPageCache().get("minorderqty");
                String rowIndex = this.getPageCache().get("rowIndex");
                this.getModel().setValue("minorderqty", new BigDecimal(qtyStr), Integer.parseInt(rowIndex));
            }
        }
    }

    /**
     * 订货基量变化时处理:
     * 当订货基量大于小于等于阶梯价的起订量时,修改阶梯价的最小量为订货基量。
     * 当订货基量大于阶梯价的最大量时,提示是否清理阶梯价。
     *
     * @param event
     */
    private void doMinorderqtyChange(PropertyChangedArgs event) {
        // The stored quantity is floored to a whole number, so 12.7 becomes 12. Tiers are touched
        // only when the row has more than one. A zero quantity resets the first tier's lower bound
        // to 0; otherwise the unfloored value replaces that bound if it is below the tier's upper
        // bound. With a first tier from 0 to 100, entering 30 gives a first tier from 30 to 100.
        // Entering 150 either clears the tiers for price type "A" or asks first, caching the old
        // value and row for confirmCallBack.
        Object newValue = event.getChangeSet()[0].getNewValue();
        Object oldValue = event.getChangeSet()[0].getOldValue();
        BigDecimal newMinOrderQty = CommonUtil.getBigDecimalPro(newValue);
        // Equal old and new quantities return at once, so rewriting an unchanged quantity does
        // nothing.
        if (newMinOrderQty.compareTo(CommonUtil.getBigDecimalPro(oldValue)) == 0) return;
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        model.setValue("minorderqty", newMinOrderQty.setScale(0, RoundingMode.FLOOR), rowIndex);
        DynamicObjectCollection entryCol = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        if (subentryentity.size() > 1) {
            // The first sub-row in stored order is taken as the lowest tier; the tiers are not
            // re-sorted here.
            DynamicObject subrow = subentryentity.get(0);
            if (newMinOrderQty.compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
            } else {
                BigDecimal minqty = new BigDecimal(String.valueOf(newValue));
                BigDecimal qtyto = subrow.getBigDecimal("qtyto");
                if (minqty.compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
                    return;
                }
                if (minqty.compareTo(qtyto) < 0) {
                    model.setValue("qtyfrom", minqty, 0, rowIndex);
                } else {
                    // "pricetype" is read without a row index, so the model's current entry row
                    // decides which branch runs.
                    if ("A".equals(model.getValue("pricetype"))) {
                        IEntryOperate entryOperate = this.getModel();
                        entryOperate.deleteEntryData("subentryentity");
                    } else {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("minorderqty", this);
                        String confirmTip = ResManager.loadKDString("已存在阶梯价，修改起订量后清空阶梯价，需重设。", "PmmProdAuditProtocolEdit_2", "scm-pmm-formplugin");
                        this.getPageCache().put("minorderqty", String.valueOf(oldValue));
                        this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    }
                }
            }

        }
    }

    /**
     * 商品改变
     */
    private void doProdChange(IDataModel model, String property, int rowIndex, Object oldValue) {

        // Handles a goods change on a row. Clearing the goods deletes the old goods record when
        // its status is "A" and removes the row's tiers. For rows not tied to a protocol entry, it
        // also clears both price dates. Setting goods fills default price dates instead.
        DynamicObject newObject = (DynamicObject) model.getValue(property, rowIndex);

        if (null == newObject) {
            if (null != oldValue) {
                List<Object> goodIds = new ArrayList<>(1024);
                DynamicObject good = (DynamicObject) oldValue;
                if ("A".equals(good.getString("status"))) {
                    goodIds.add(good.getLong("id"));
                }
                if (goodIds.size() > 0) {
                    deleteSaveGoods(goodIds);
                }
            }

            IEntryOperate entryOperate = this.getModel();
            entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, rowIndex);
            entryOperate.deleteEntryData("subentryentity");
            if (null == model.getValue("protocolentry", rowIndex)) {
                model.setValue(PRICEEFFECTDATE, null, rowIndex);
                model.setValue(PRICEINVALIDDATE, null, rowIndex);
            }
        } else {
            this.prodChangePriceEffectValueSet(rowIndex, newObject);
        }
    }

    /**
     * Deletes the given goods from "pmm_prodmanage" with "isStrict" off and "ishasright" on. On
     * success it saves the current bill; on failure it only logs the error details and leaves the
     * bill unsaved. Ids may arrive as numbers or strings, since each passes through String.valueOf
     * before parsing.
     */
    private void deleteSaveGoods(List<Object> goods) {
        List<Long> goodIds = new ArrayList<>(1024);
        for (Object id : goods) {
            goodIds.add(Long.parseLong(String.valueOf(id)));
        }
        if (goodIds.size() > 0) {
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");
            OperationResult deleteResullt = OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", goodIds.toArray(), saveOption);
            if (!deleteResullt.isSuccess()) {
                log.error(ExceptionUtil.getErrorInfoDetails(deleteResullt.getAllErrorOrValidateInfo()));
            } else {
                SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
            }
        }
    }

    /**
     * 设置商品改变后的价格生效时间和失效时间的默认值
     *
     * @param rowIndex
     * @param prod
     */
    private void prodChangePriceEffectValueSet(int rowIndex, DynamicObject prod) {
        // Downloaded bills (biz type "2") keep their dates. Otherwise empty row dates take the
        // cached protocol dates. setGoodsEffectDateToEntry then moves the effective date past the
        // pool's invalid date for this goods, which also updates other rows holding the same
        // goods.
        String biztype = (String) this.getModel().getValue("biztype");
        if ("2".equals(biztype)) {
            return;
        }
        String protocolEffectDateStr = this.getPageCache().get("protocolEffectDate");
        if (StringUtils.isNotBlank(protocolEffectDateStr) && null == this.getModel().getValue(PRICEEFFECTDATE, rowIndex)) {
            this.getModel().setValue(PRICEEFFECTDATE, DateUtil.string2date(protocolEffectDateStr, YYYY_MM_DD), rowIndex);
        }
        String protocolInvalidDateStr = this.getPageCache().get("protocolInvalidDate");
        if (StringUtils.isNotBlank(protocolInvalidDateStr) && null == this.getModel().getValue(PRICEINVALIDDATE, rowIndex)) {
            this.getModel().setValue(PRICEINVALIDDATE, DateUtil.string2date(protocolInvalidDateStr, YYYY_MM_DD), rowIndex);
        }
        List<Long> goodsIds = new ArrayList<Long>(8);
        goodsIds.add(prod.getLong("id"));
        setGoodsEffectDateToEntry(goodsIds);
    }

    /**
     * 商品的价格生效日期不能早于协议的生效日期，且不能晚于价格失效日期
     */
    private void doPriceEffectDateChange(PropertyChangedArgs event) {
        // A rejected date shows a message and the old value is written back in init mode, so this
        // handler does not run again on the revert. With the protocol starting on day D, picking D
        // - 1 is reverted while D is kept. Cleared dates and downloaded bills are not checked.
        String protocolEffectDateStr = this.getPageCache().get("protocolEffectDate");
        Object newValue = event.getChangeSet()[0].getNewValue();
        Object oldValue = event.getChangeSet()[0].getOldValue();
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        String biztype = (String) this.getModel().getValue("biztype");
        if (newValue == null || biztype.equals("2")) {
            return;
        }
        if (StringUtils.isNotBlank(protocolEffectDateStr)) {
            Date protocolEffectDate = DateUtil.string2date(protocolEffectDateStr, YYYY_MM_DD);
            if (newValue != null && protocolEffectDate.after((Date) newValue)) {
                this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能早于协议生效日期。", "PmmProdAuditProtocolEdit_8", "scm-pmm-formplugin"));
                this.getModel().beginInit();
                this.getModel().setValue(PRICEEFFECTDATE, oldValue, rowIndex);
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
                return;
            }
        }
        Object priceInvalidDate = this.getModel().getValue(PRICEINVALIDDATE, rowIndex);
        if (newValue != null && priceInvalidDate != null && ((Date) newValue).after((Date) priceInvalidDate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能晚于价格失效日期。", "PmmProdAuditProtocolEdit_9", "scm-pmm-formplugin"));
            this.getModel().beginInit();
            this.getModel().setValue(PRICEEFFECTDATE, oldValue, rowIndex);
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 商品的价格失效日期不能晚于协议的失效日期，且不能早于价格生效日期
     */
    private void doPriceInvalidDateChange(PropertyChangedArgs event) {

        // Works like the effective-date check: a rejected value is reverted in init mode with a
        // message. With the row effective from day D, choosing D - 1 as the invalid date is
        // reverted, while D itself is accepted.
        String protocolInvalidDateStr = this.getPageCache().get("protocolInvalidDate");
        Object newValue = event.getChangeSet()[0].getNewValue();
        Object oldValue = event.getChangeSet()[0].getOldValue();
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        String biztype = (String) this.getModel().getValue("biztype");
        if (newValue == null || biztype.equals("2")) {
            return;
        }
        if (StringUtils.isNotBlank(protocolInvalidDateStr)) {
            Date protocolInvalidDate = DateUtil.string2date(protocolInvalidDateStr, YYYY_MM_DD);
            if (newValue != null && protocolInvalidDate.before((Date) newValue)) {
                this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能晚于协议失效日期。", "PmmProdAuditProtocolEdit_10", "scm-pmm-formplugin"));
                this.getModel().beginInit();
                this.getModel().setValue(PRICEINVALIDDATE, oldValue, rowIndex);
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
                return;
            }
        }
        Object priceEffectDate = this.getModel().getValue(PRICEEFFECTDATE, rowIndex);
        if (newValue != null && priceEffectDate != null && ((Date) newValue).before((Date) priceEffectDate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能早于价格生效日期。", "PmmProdAuditProtocolEdit_11", "scm-pmm-formplugin"));
            this.getModel().beginInit();
            this.getModel().setValue(PRICEINVALIDDATE, oldValue, rowIndex);
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        }

    }

    /**
     * 删除
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Goods cached by beforeDeleteRow are deleted only after the rows themselves are gone.
        if (null == this.getPageCache().get("goods")) {
            return;
        }
        List<Object> goods = (List<Object>) SerializationUtils.fromJsonString(this.getPageCache().get("goods"), List.class);
        deleteSaveGoods(goods);
    }

    /**
     * 设置必录项
     *
     * @param model
     */
    private void setMustInput(IDataModel model) {
        // The tax-inclusive price is always required. Goods and category are required only when no
        // protocol is set, since protocol rows can be built without goods.
        BasedataEdit goods = this.getView().getControl("goods");
        BasedataEdit classs = this.getView().getControl(PROD_CLASS);
        DecimalEdit taxprice = this.getView().getControl(PROD_TAXPRICE);
        taxprice.setMustInput(true);
        if (null != model.getValue("protocolid")) {
            goods.setMustInput(false);
            classs.setMustInput(false);
        } else {
            goods.setMustInput(true);
            classs.setMustInput(true);
        }
    }


}
