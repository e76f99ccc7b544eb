/*
 * Runs a tabbed onboarding wizard for an e-commerce platform. It cancels opening without a license
 * unless a config switch is set, fills the form from the caller's custom parameters, and moves
 * between tab pages after the next and pre operations finish. Before a step advance, beforeClick
 * checks per-tab conditions, and before the ok button it checks a platform-dependent set of
 * required fields. upload validates an Excel template row by row and stores the file URL and
 * template options in the page cache. init later combines those cached values with model fields
 * into EcInitializeArgs, opens a modal task form in the parent view and closes this one.
 */
package kd.scm.pmm.formplugin.edit;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Operations;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;

/**
 * @Description 电商标准版入驻
 */
public class PmmEcInitEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {

    /** 日志对象 */
    private static Log log             = LogFactory.getLog(PmmEcInitEditPlugin.class);

    /**
     * Tab page keys in wizard order: beforeClick switches on the first two, and setBtnVisible
     * treats the first and fifth as the ends of the wizard.
     */
    public final static String  TABPAGEAP1 = "tabpageap1";
    public final static String  TABPAGEAP2 = "tabpageap2";
    public final static String  TABPAGEAP3 = "tabpageap3";
    public final static String  TABPAGEAP4 = "tabpageap4";
    public final static String  TABPAGEAP5 = "tabpageap5";

    /**
     * Entity whose template the upload check validates against, and the BillFormId handed to the
     * import parameters.
     */
    private static final String billFormId = "mdr_goodsclass";
    private static final String FILEPANEL  = "filepanel";
    private static final String FILEPATH   = "filepath";
    /**
     * Page-cache keys that upload writes from the template's comment row; getImportParams reads
     * only SetNULL back and hardcodes OverrideEntry.
     */
    private static final String OPTION_OVERRIDEENTRY = "OverrideEntry";
    private static final String OPTION_SETNULL = "SetNULL";
    /**
     * Shown whenever an uploaded template fails a structure check in upload: a wrong entity
     * header, an empty name row, or a missing header row.
     */
    private final String MSG = ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。 "
            +"请检查数据模板："
            +"1、数据模板与单据实体是否匹配；"
            +"2、数据模板是否在第一个工作表。", "PmmEcInitEditPlugin_0", "scm-pmm-formplugin");

    /**
     * 打开界面前事件
     * @param e 事件参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        //开关为true时跳过许可校验
        boolean flag = ParamConfigUtil.getBooleanParamConfig("checkLic");
        // Opening is cancelled only when the license group is missing and the checkLic switch is
        // also false; the license result's own message becomes the cancel text.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMLJD");
        if (!checkResult.getHasLicense() && !flag) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The platform value is copied in from the custom parameters by afterCreateNewData, and
        // the same value drives getCheckKeyList and getDownloadExcelUrl.
        String platform = (String) this.getModel().getValue("platform");
        //京东的平台的必填项配置
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            // 京东平台电子邮箱必填，税号必填
            TextEdit emailEdit = this.getControl("emalemail");
            emailEdit.setMustInput(true);
            TextEdit invoiceOrgCodeEdit = this.getControl("invoiceorgcode");
            invoiceOrgCodeEdit.setMustInput(true);
        }

        //设置翻页按钮可见性
        Tab tab = getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // The previous button is hidden only on the first tab; btnok starts hidden and
        // setBtnVisible shows it once the fifth tab is reached.
        if ("tabpageap1".equals(currentTab)) {
            this.getView().setVisible(false, "btnpre");
        } else {
            this.getView().setVisible(true, "btnpre");
        }
        this.getView().setVisible(false, "btnok");
        //默认隐藏文件面板
        this.getView().setVisible(false, FILEPANEL);
        this.getView().setVisible(false, "successpanel");
        this.getView().setVisible(false, "faildpanel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Each custom parameter is copied into the model field of the same name, except id, which
        // goes into ecadmit; a missing parameter gives null because getCustomParam is a plain map
        // lookup.
        this.getModel().setValue("platform", this.getCustomParam("platform"));
        this.getModel().setValue("clientid", this.getCustomParam("clientid"));
        this.getModel().setValue("clientsecret", this.getCustomParam("clientsecret"));
        this.getModel().setValue("mallaccount", this.getCustomParam("mallaccount"));
        //解密操作
        try {
            // The password may arrive encrypted or in plain text: if decryption throws, the raw
            // parameter is stored unchanged.
            String passWord = AESUtil.decryptToStringNew((String) this.getCustomParam("mallpwd"));
            this.getModel().setValue("mallpwd", passWord);
        } catch (Exception exception) {
            this.getModel().setValue("mallpwd", (String) this.getCustomParam("mallpwd"));
        }
        this.getModel().setValue("companyorg", this.getCustomParam("companyorg"));
        this.getModel().setValue("invoiceorgcode", this.getCustomParam("invoiceorgcode"));
        this.getModel().setValue("currency", this.getCustomParam("currency"));
        this.getModel().setValue("mesureunits", this.getCustomParam("mesureunits"));
        this.getModel().setValue("malsupplier", this.getCustomParam("malsupplier"));
        this.getModel().setValue("emalemail", this.getCustomParam("emalemail"));
        this.getModel().setValue("invoicetype", this.getCustomParam("invoicetype"));
        this.getModel().setValue("paytype", this.getCustomParam("paytype"));
        this.getModel().setValue("skunum", this.getCustomParam("skunum"));
        this.getModel().setValue("ecadmit", this.getCustomParam("id"));
        this.getModel().setValue("config", this.getCustomParam("config"));
        Label ecTypeName = this.getControl("ectypename");
        // Both labels show the display name of the platform enum chosen by the platform custom
        // parameter.
        ecTypeName.setText(EcPlatformEnum.fromVal(Parser.toString(this.getCustomParam("platform"))).getName());
        Label ecTypeName1 = this.getControl("ectypename1");
        ecTypeName1.setText(EcPlatformEnum.fromVal(Parser.toString(this.getCustomParam("platform"))).getName());

        //设置当前步骤默认初始值
        Tab tab = getView().getControl("tabap");
        // currentstep is the counter that next and previous step up and down and that
        // setCurrentStep pushes to the wizard control.
        this.getModel().setValue("currentstep", Integer.getInteger(tab.getKey().substring(tab.getKey().length() - 1)));
    }

    //获取自定义参数
    public Object getCustomParam(String key) {
        // Returns null when the key was not passed in the form's custom parameters.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return params.get(key);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three reference fields send their F7 lookups to beforeF7Select, which tells them
        // apart by property name.
        BasedataEdit invoiceTypeEdit = this.getControl("invoicetype");
        BasedataEdit paytypeEdit = this.getControl("paytype");
        BasedataEdit malSupplier = this.getControl("malsupplier");
        invoiceTypeEdit.addBeforeF7SelectListener(this::beforeF7Select);
        paytypeEdit.addBeforeF7SelectListener(this::beforeF7Select);
        malSupplier.addBeforeF7SelectListener(this::beforeF7Select);

        // btnnext is registered for both item clicks and clicks, so beforeClick can cancel it
        // before its operation runs; the btnupload image forwards uploaded files to upload.
        addItemClickListeners("btnnext");
        addClickListeners("btnok", "btnresetfile", "updatesteps", "btnnext", "update", "check", "downloadexcel");
        Image label = this.getControl("btnupload");
        label.addUploadListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Filters are appended to the lookup list's existing filter list in place, so they narrow
        // the list rather than replace it.
        String name = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

        String emalType = (String) this.getModel().getValue("platform");
        // Invoice types and pay types are limited to records whose platform field equals the
        // wizard's current platform value.
        if (name.equalsIgnoreCase("invoicetype")) {
            qFilters.add(new QFilter("emaltype", "=", emalType));
        }
        if (name.equalsIgnoreCase("paytype")) {
            qFilters.add(new QFilter("entryentity.emalpaytypenumber.emaltype", "=", emalType));
        }

        //过滤掉失效的供应商
        if(name.equals("malsupplier")){
            qFilters.add(new QFilter("mallstatus","=",'B'));
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatches plain button clicks; the next, pre and ok steps are handled instead in
        // beforeClick and afterDoOperation.
        switch (((Control) evt.getSource()).getKey()) {
            case "btnresetfile":
                // Resetting clears the model's file fields, deletes the stored attachment at the
                // cached URL and shows the upload panel again.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                FileService service = FileServiceFactory.getAttachmentFileService();
                service.delete(this.getPageCache().get("file_url"));
                this.getView().setVisible(Boolean.FALSE, FILEPANEL);
                this.getView().setVisible(Boolean.TRUE, "uploadpanel");
                break;
            case "check":
                // The check result is saved in ispass, which beforeClick reads before it lets the
                // user leave the second tab.
                boolean isPass = checkAdmindivisionData();
                this.getModel().setValue("ispass", isPass);
                this.getView().setVisible(!isPass, "faildpanel");
                this.getView().setVisible(isPass, "successpanel");
                break;
            case "update":
                // Opens the administrative division list in a new main tab so the data can be
                // updated before checking again.
                this.getView().showForm(BillFormUtil.assembleShowListFormParam("bd_admindivision", null, null, ShowType.MainNewTabPage));
                break;
            case "updatesteps":
                this.getView().openUrl("https://club.kdcloud.com/article/200248086084666112");
                break;
            case "downloadexcel":
                // Platforms with no template link make getDownloadExcelUrl return an empty string.
                this.getView().openUrl(getDownloadExcelUrl(getValueFromModel("platform", String.class)));
                break;
            default:
                break;
        }

    }

    /**
     * Counts the enabled, system-flagged administrative divisions of one country at levels 1 to 3
     * and passes when there are at most 3500, so 3500 passes and 3501 fails. The data set is
     * closed in finally whether counting succeeds or throws.
     */
    private boolean checkAdmindivisionData() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter countryFilter = new QFilter("country", "=", 1000001L);
        QFilter levelFilter = new QFilter("level", "in", new ArrayList<Integer>() {{
            add(1);
            add(2);
            add(3);
        }});
        QFilter filter = new QFilter("issystem", "=", "1");
        DataSet ds = QueryServiceHelper.queryDataSet("AbstractAddressMatcher", "bd_admindivision", "id", new QFilter[]{enableFilter, countryFilter, levelFilter,filter}, null);
        try {
            return ds.count("id", true) <= 3500;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Tab moves happen only after the next or pre operation has run; the ok operation starts
        // initialization only when it succeeded.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "next":
                next();
                break;
            case "pre":
                previous();
                break;
            case "ok":
                if (args.getOperationResult().isSuccess()) {
                    init();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        // Blocks the next button with a tip: on the first tab until the agreement box is ticked,
        // and on the second until the division check has stored a passing ispass.
        if (StringUtils.equals("btnnext", controlKey)) {
            Tab tab = getView().getControl("tabap");
            String currentTab = tab.getCurrentTab();
            switch (currentTab) {
                case TABPAGEAP1:
                    if (!Parser.toBoolean(this.getModel().getValue("isagreed"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先勾选[我已阅读并同意]再进行下一步操作", "PmmEcInitEditPlugin_7", "scm-pmm-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case TABPAGEAP2:
                    if (!Parser.toBoolean(this.getModel().getValue("ispass"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("行政区划数据校验不通过，请先升级再进行下一步","PmmEcInitEditPlugin_8", "scm-pmm-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        if (StringUtils.equals(controlKey, "btnok")) {
            // For the ok button, every required key whose value is blank is reported by its
            // display name in the request language, all in one message, and the click is
            // cancelled.
            ArrayList<String> keyList = getCheckKeyList(getValueFromModel("platform", String.class));
            ArrayList<String> failNameList = new ArrayList<>(keyList.size());
            for (String key : keyList) {
                if (StringUtils.isBlank(Parser.toString(this.getModel().getValue(key)))) {
                    failNameList.add(this.getModel().getDataEntityType().getProperty(key).getDisplayName().get(RequestContext.get().getLang().name()));
                }
            }
            if (failNameList.size() > 0) {
                this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("以下字段：[{0}]不能为空，请检查。", "PmmEcInitEditPlugin_1", "scm-pmm-formplugin"), String.join(",", failNameList)));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Starts from 14 required keys and removes those a platform code does not need. For example,
     * platform "4" drops filepath, emalemail and invoiceorgcode, leaving 11. Any code not listed
     * keeps all 14.
     */
    private ArrayList<String> getCheckKeyList(String platform) {
        ArrayList<String> keyList = new ArrayList<String>() {{
            add("platform");
            add("companyorg");
            add("mallaccount");
            add("mallpwd");
            add("mesureunits");
            add("malsupplier");
            add("clientid");
            add("clientsecret");
            add("emalemail");
            add("invoicetype");
            add("paytype");
            add("skunum");
            add("filepath");
            add("invoiceorgcode");
        }};
        switch (platform) {
            //移除必须filepath
            case "2":
            case "7":
                keyList.remove("filepath");
                break;
            case "3":
                keyList.remove("mallaccount");
                keyList.remove("mallpwd");
                keyList.remove("emalemail");
                keyList.remove("invoiceorgcode");
                break;
            case "4":
                keyList.remove("filepath");
                keyList.remove("emalemail");
                keyList.remove("invoiceorgcode");
                break;
            case "5":
                keyList.remove("emalemail");
                keyList.remove("invoiceorgcode");
                break;
            case "6":
                keyList.remove("clientid");
                keyList.remove("clientsecret");
                keyList.remove("emalemail");
                keyList.remove("invoiceorgcode");
                break;
            case "8":
                keyList.remove("mallaccount");
                keyList.remove("mallpwd");
                keyList.remove("emalemail");
                keyList.remove("invoiceorgcode");
                keyList.remove("filepath");
                break;
            case "9":
                keyList.remove("mallpwd");
                keyList.remove("emalemail");
                keyList.remove("invoiceorgcode");
                break;
            default:
                break;
        }
        return keyList;
    }

    /**
     * Maps four platform codes to a template download page; every other code gets an empty string.
     */
    private String getDownloadExcelUrl(String platform) {
        switch (platform) {
            case "3":
                return "https://vip.kingdee.com/article/238766959801155584";
            case "5":
                return "https://vip.kingdee.com/article/238766204658530560";
            case "6":
                return "https://vip.kingdee.com/article/238767211358503168";
            case "9":
                return "https://vip.kingdee.com/article/461853796726113024";
            default:
                return "";
        }
    }

    /**
     * Builds the initialization arguments from the model. Keys ending in _id read the id of a
     * reference field, and the file URL comes from the page cache entry that upload wrote.
     */
    private void init() {
        EcInitializeArgs args = new EcInitializeArgs();
        args.setId(getValueFromModel("ecadmit_id", Long.class));
        args.setPlatform(getValueFromModel("platform", String.class));
        args.setClientId(getValueFromModel("clientid", String.class));
        args.setSecretId(getValueFromModel("clientsecret", String.class));
        args.setInvoiceOrgCode(getValueFromModel("invoiceorgcode", String.class));
        args.setCompanyorgId(getValueFromModel("companyorg_id", Long.class));
        args.setUserAccount(getValueFromModel("mallaccount", String.class));
        //解密操作
        try {
            // Uses the same decrypt-or-fallback rule as afterCreateNewData, so the task gets the
            // plain password either way.
            String passWord = AESUtil.decryptToStringNew(getValueFromModel("mallpwd", String.class));
            args.setUserPwd(passWord);
        } catch (Exception exception) {
            args.setUserPwd(getValueFromModel("mallpwd", String.class));
        }

        args.setCurrencyId(getValueFromModel("currency_id", Long.class));
        args.setUnitId(getValueFromModel("mesureunits_id", Long.class));
        args.setSupplierId(getValueFromModel("malsupplier_id", Long.class));
        args.setEmail(getValueFromModel("emalemail", String.class));
        args.setInvoicetypeId(getValueFromModel("invoicetype_id", Long.class));
        args.setPaytypeId(getValueFromModel("paytype_id", Long.class));
        args.setSkuNum(getValueFromModel("skunum", Integer.class));
        args.setUrl(getView().getPageCache().get("file_url"));
        args.setEnv(getValueFromModel("env", String.class));
        args.setTaskConfigId(getValueFromModel("config_id", Long.class));
        //记录任务ID放入入参
        args.setEcInitResultId(DBServiceHelper.genGlobalLongId());
        //自定义参数中如果定义了ignoreExcetions，则可以控制是否忽略异常
        String ignoreExceptions = Parser.toString(this.getView().getFormShowParameter().getCustomParams().get("ignoreExcetions"));
        // The flag is set only when the parameter is non-blank. Boolean.parseBoolean turns any
        // value other than a case-insensitive "true" into false.
        if (StringUtils.isNotBlank(ignoreExceptions)) {
            args.setIgnoreExcetions(Boolean.parseBoolean(ignoreExceptions));
        }

        // The custom parameters are layered: the arguments object, then the import parameters,
        // then this form's own custom parameters, which are put last and so override any import
        // key with the same name.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("EcInitializeArgs", args);
        Map<String, Object> importParms = getImportParams();
        fsp.getCustomParams().putAll(importParms);
        //保留原界面的自定义参数
        fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());

        fsp.setShowClose(false);
        fsp.setFormId("pmm_inittaskrunning");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback and parent page id are passed through, and the form is shown from the
        // parent view because this view closes right after.
        fsp.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        fsp.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        this.getView().getParentView().showForm(fsp);
        this.getView().close();
    }

    /**
     * 初始化商品分类模版时导入所需的参数
     */
    private Map<String, Object> getImportParams() {
        // Import settings for the goods class template. Url is the filepath field that upload sets
        // only after the file passes validation.
        Map<String, Object> params = new HashMap<>(16);
        Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig("mdr_goodsclass").getEntityTypeId());
        params.put("ServiceAppId", "pmm");
        params.put("CheckRightAppId", "pmm");
        params.put("BillFormId", billFormId);
        params.put("ListName", ResManager.loadKDString("商品分类", "PmmEcInitEditPlugin_2", "scm-pmm-formplugin"));
        params.put("ImportPlugin", getImportPlugin("mdr_goodsclass"));
        params.put("Url", getModel().getValue(FILEPATH));
        params.put("OpSave", ops.getSave());
        params.put("Type", "overridenew");
        // Comma-delimited key field list whose leading and trailing commas are kept as written.
        params.put("KeyFields", ",number,standard,");

        // OverrideEntry and ForUpdateMultiLangFields are fixed to "false" here, whatever the
        // template comment row stored in the page cache; only SetNULL is taken from the cache.
        params.put(OPTION_OVERRIDEENTRY, "false");
        // Null when no comment row was parsed, because upload writes this cache entry only when
        // the comment cell is present.
        params.put(OPTION_SETNULL, getView().getPageCache().get(OPTION_SETNULL));
        params.put("ForUpdateMultiLangFields","false");
        return params;
    }

    /**
     * 获取解析模板所需的servicePlugin
     * 对应操作：importdata
     *
     * @param entityId 实体标识
     * @return 第一个启用的插件类名，没有时返回默认插件kd.bd.pbd.plugin.GoodsInquiryImportOp
     */
    private String getImportPlugin(String entityId) {

        String pluginClass = "kd.bd.pbd.plugin.GoodsInquiryImportOp";
        // Returns the ClassName of the first plugin in list order whose Enabled value is
        // Boolean.TRUE. If there are no parameters, no plugin list or no enabled plugin, the fixed
        // default class name is used.
        AbstractOperate op = (AbstractOperate) FormMetadataCache.getFormOperation(entityId, "importdata");

        //获取操作插件
        if (!CollectionUtils.isEmpty(op.getParameter())) {
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) op.getParameter().get("plugins");

            if (plugins != null) {
                for (Map<String, Object> p : plugins) {

                    if (Boolean.TRUE.equals(p.get("Enabled"))) {

                        return (String) p.get("ClassName");
                    }
                }
            }
        }
        return pluginClass;
    }

    /**
     * Unchecked cast with no conversion: clazz only fixes the return type, and a mismatched stored
     * type fails with ClassCastException at the caller's assignment.
     */
    private <T> T getValueFromModel(String key, Class<T> clazz) {
        return (T) this.getModel().getValue(key);
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded URL is used. It is cached before validation, so btnresetfile and
        // init see it even when the template is rejected.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {

            IFormView view = getView();
            String url = (String) urls[0];
            getPageCache().put("file_url", url);
            FileService service = FileServiceFactory.getAttachmentFileService();
            try (final InputStream in = service.getInputStream(url)) {
                // [0]实体名在第二列 [1]新模板 [2]有数据行 [3]已校验实体行
                final boolean[] condition = {false, true, false, false};
                final Map<Integer, String> entityRow = new HashMap<>();

                // 各行是否已读取，全部读取后进入文件校验
                final boolean[] reallyVerified = {false, false, false, false};
                // The handler stops reading by throwing: a KDBizException with MSG for a bad
                // template, or the ValidFile error code once the first data row proves the file is
                // well formed.
                new ExcelReader().read(in, new SheetHandler() {
                    @Override
                    public void handleRow(SheetHandler.ParsedRow row) {
                        // Row 0 holds the entity header in column 0, or in column 1 when column 0
                        // is empty. The text after " # " must equal the expected entity. For
                        // example, "Goods # mdr_goodsclass" passes, while a cell with no " # "
                        // throws MSG.
                        if (row.getRowNum() == 0) {
                            reallyVerified[0] = true;
                            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
                            // For a query entity type, the header is compared against its main
                            // entity's name instead of the form id.
                            if (entityType instanceof QueryEntityType) {
                                QueryEntityType queryEntityType = (QueryEntityType) entityType;
                                String entityName = row.get(0);
                                if (StringUtils.isEmpty(entityName)) {
                                    condition[0] = true;
                                    entityName = row.get(1);
                                }
                                if (entityName.split(" # ").length < 2 || !entityName.split(" # ")[1].equalsIgnoreCase(queryEntityType.getMainEntityType().getName())) {
                                    throw new KDBizException(MSG);
                                }
                            } else {
                                String entityName = row.get(0);
                                if (StringUtils.isEmpty(entityName)) {
                                    entityName = row.get(1);
                                    condition[0] = true;
                                }
                                // 首行实体ID和当前实体不一致时报错
                                if (entityName.split(" # ").length < 2 || !entityName.split(" # ")[1].equalsIgnoreCase(billFormId)) {
                                    throw new KDBizException(MSG);
                                }
                            }
                            // Keeps each header column index and its entity name; getHeadField and
                            // findEntryHashNoId use these indexes to split main-entity columns
                            // from entry columns.
                            entityRow.putAll(row.getData());
                            condition[3] = true;
                        } else if (row.getRowNum() == 1) {
                            reallyVerified[1] = true;

                            Map<Integer, String> commentRow = row.getData();
                            // Row 1's comment cell sits in the same column as the entity name.
                            // Each option is cached as "true" or "false" according to whether its
                            // #-marker appears in the cell.
                            String specialComment = commentRow.get(condition[0] ? 1 : 0);
                            if (specialComment != null) {
                                // ForUpdateMultiLangFields = #ForUpdateMultiLangFields,是否更新多语言字段
                                view.getPageCache().put("ForUpdateMultiLangFields", String
                                        .valueOf(specialComment.contains("#ForUpdateMultiLangFields")));
                                // OverrideEntry = #OverrideEntry,是否更新单据体
                                view.getPageCache().put("OverrideEntry", String.valueOf(specialComment.contains("#" + OPTION_OVERRIDEENTRY)));
                                // SetNULL = #SetNULL,是否进行置空
                                view.getPageCache().put("SetNULL", String.valueOf(specialComment.contains("#" + OPTION_SETNULL)));
                            }
                        } else if (row.getRowNum() == 2) {
                            reallyVerified[2] = true;

                            // Row 2 is the field-name row; an empty one means the template has no
                            // columns to import.
                            if (row.isEmpty()) {
                                throw new KDBizException(MSG);
                            }
                            Map<Integer, String> nameRow = row.getData();
                            // 名称行不含" # "时为新模板
                            condition[1] = !nameRow.get(condition[0] ? 1 : 0).contains(" # ");
                            // 获取主实体字段
                            Set<String> fields = getHeadField(nameRow, entityRow, condition[1]);

                            // The main-entity field names and any entries lacking an id column are
                            // cached as comma- and quote-joined strings for later steps.
                            getPageCache().put("MainEntityFields", StringUtils.join(fields.toArray(), ","));
                            // 记录缺少id的分录
                            getPageCache().put("EntryHasNoId", findEntryHashNoId(entityRow, nameRow));
                        } else if (row.getRowNum() > (condition[1] ? 3 : 2)) {
                            reallyVerified[3] = true;

                            // Empty rows are ignored. The first non-empty one ends the scan with
                            // ValidFile if every earlier row was reached, and with MSG otherwise.
                            if (!row.isEmpty()) {
                                condition[2] = true;
                                // 读到数据行即结束检查
                                if (reallyVerified[0] && reallyVerified[1] && reallyVerified[2] && reallyVerified[3]) {
                                    throw new KDBizException(new ErrorCode("ValidFile", ResManager.loadKDString("文件合法，无需继续检查", "PmmEcInitEditPlugin_3", "scm-pmm-formplugin")));
                                } else {
                                    throw new KDBizException(MSG);
                                }
                            }
                        }
                    }
                });

                // Reached only when the reader ran to the end without ValidFile: a missing header
                // row is a format error, and no data row stops with a message and leaves the file
                // fields unset.
                if (!condition[3]) {
                    throw new KDBizException(MSG);
                }
                if (!condition[2]) {
                    // 未解析到有效数据
                    view.showMessage(ResManager.loadKDString("未解析到有效数据", "PmmEcInitEditPlugin_4", "scm-pmm-formplugin"), ResManager.loadKDString("请录入数据后再试", "PmmEcInitEditPlugin_5", "scm-pmm-formplugin"), MessageTypes.Default);
                    return;
                }
            } catch (KDBizException e) {

                // ValidFile is the expected early exit for a good file and falls through to the
                // success steps below; any other business error is shown and ends the upload.
                ErrorCode code = e.getErrorCode();
                if (code != null && "ValidFile".equalsIgnoreCase(code.getCode())) {
                    // 正常逻辑 file is ok，continue
                } else {
                    view.showErrorNotification(e.getMessage());
                    return;
                }
            } catch (Throwable e) {
                // Other failures are logged and shown under MSG, with a generic pointer to the
                // logs as the detail.
                log.error(e);
                view.showMessage(MSG, e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("详情请查日志分析", "PmmEcInitEditPlugin_6", "scm-pmm-formplugin"), MessageTypes.Default);
                return;
            }
            //展示提示信息
            view.setVisible(Boolean.TRUE, FILEPANEL);
            view.setVisible(Boolean.FALSE, "uploadpanel");
            IDataModel model = getModel();
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            model.setValue(FILEPATH, url);
        }
    }

    /**
     * Collects the field names of columns left of the second entity header. For example, entity
     * columns {0, 5, 9} give an end index of 5, so name columns 0 to 4 count. With fewer than two
     * entity headers, every column counts. Old-template cells of the form "label # key" yield only
     * the key part.
     */
    private Set<String> getHeadField(Map<Integer, String> nameRow, Map<Integer, String> entityRow, boolean isNewTemplate) {
        // 单据列头与单据体数据实体的区分
        Integer endIndex = Integer.MAX_VALUE;
        if (entityRow != null && entityRow.size() >= 2) {
            Map<Integer, String> sortedMap = new TreeMap<>(entityRow);
            endIndex = new ArrayList<>(sortedMap.keySet()).get(1);
        }
        // 主实体字段
        Set<String> fields = new HashSet<>(10);
        // 名称
        String name = null;
        String[] nameSplit = null;
        for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
            if (entry.getKey() < endIndex) {
                name = entry.getValue();
                if (!isNewTemplate) {
                    nameSplit = name.split(" # ");
                    if (nameSplit.length == 2) {
                        name = nameSplit[1];

                    }
                }
                fields.add(name);
            }
        }
        return fields;
    }

    //设置基本控件可见性
    private void setBtnVisible(String currentTab) {

        // The previous button is hidden on the first tab, and the fifth tab shows ok in place of
        // next.
        if (StringUtils.equals(currentTab, TABPAGEAP1)) {
            this.getView().setVisible(false, "btnpre");
        } else {
            this.getView().setVisible(true, "btnpre");
        }
        if (StringUtils.equals(currentTab, TABPAGEAP5)) {
            this.getView().setVisible(true, "btnok");
            this.getView().setVisible(false, "btnnext");
        } else {
            this.getView().setVisible(false, "btnok");
            this.getView().setVisible(true, "btnnext");
        }
    }

    /**
     * Finds the active tab's position, steps the counter down, and activates and configures the
     * tab before it.
     */
    private void previous() {
        Tab tab = getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = (Control) tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                int step = getValueFromModel("currentstep", Integer.class);
                this.getModel().setValue("currentstep", step - 1);
                setCurrentStep();
                tab.activeTab(((Control) tab.getItems().get(i - 1)).getKey());
                setBtnVisible(((Control) tab.getItems().get(i - 1)).getKey());
                break;
            }
        }
    }

    /**
     * Sends the current step number to the wizard control with status "process".
     */
    private void setCurrentStep() {
        Wizard wizard = this.getControl("wizardap");
        int step = getValueFromModel("currentstep", Integer.class);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * 下一步
     */
    private void next() {
        // Mirrors previous: it finds the active tab, steps the counter up and moves to the tab
        // after it.
        Tab tab = getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = (Control) tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                int step = getValueFromModel("currentstep", Integer.class);
                this.getModel().setValue("currentstep", step + 1);
                setCurrentStep();
                tab.activeTab(((Control) tab.getItems().get(i + 1)).getKey());
                setBtnVisible(((Control) tab.getItems().get(i + 1)).getKey());
                break;
            }
        }
    }

    /**
     * Sorts the entity header columns, skips the first, which is the main entity, and treats each
     * remaining start column as an entry that runs up to the next start. For example, starts {0,
     * 5, 9} check the ranges [5, 9) and [9, end). Each entry without an _id field is named in
     * quotes, and the names are separated by '、'.
     */
    private String findEntryHashNoId(Map<Integer, String> entityRow, Map<Integer, String> nameRow) {
        StringBuilder sb = new StringBuilder();
        //对键值升序排序
        List<Map.Entry<Integer, String>> list = new ArrayList<>(entityRow.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
            @Override
            public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });


        Iterator<Map.Entry<Integer, String>> it = list.iterator();
        // 丢弃第一个，它是主实体
        if (it.hasNext()) {
            it.next();
        }
        // 只关心分录部分的列索引，剔除掉主实体列头字段部分
        List<Integer> area = new ArrayList<>(list.size());
        while (it.hasNext()) {
            area.add(it.next().getKey());
        }

        Integer entryStart = null;
        Integer entryEnd = null;
        for (int i = 0; i < area.size(); i++) {
            entryStart = area.get(i);
            entryEnd = i >= area.size() - 1 ? null : area.get(i + 1);
            if (!existEntryId(nameRow, entryStart, entryEnd)) {
                if (sb.length() != 0) {
                    sb.append('\u3001');
                }
                sb.append('“').append(entityRow.get(entryStart)).append('”');
            }
        }
        return sb.toString();
    }

    /**
     * 判断某个分录是否存在分录id
     *
     * @param nameRow    模板中解析出来的分录数据
     * @param entryStart 分录的起始位置
     * @param entryEnd   分录结束位置，null表示到最后
     * @return 分录字段中是否有以_id结尾的字段
     */
    private boolean existEntryId(Map<Integer, String> nameRow, Integer entryStart, Integer entryEnd) {
        // Scans name columns in ascending order within [entryStart, entryEnd), where a null end
        // means the last column, and stops at the first value ending in "_id".
        boolean existId = false;
        // 分录行模板字段是否存在id
        List<Map.Entry<Integer, String>> list = new ArrayList<>(nameRow.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {
            @Override
            public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        for (Map.Entry<Integer, String> entry : list) {
            // 跳过分录起始列之前的字段
            if (entry.getKey() < entryStart) {
                continue;
            }
            if (entryEnd != null && entry.getKey() >= entryEnd) {
                break;
            }
            // 单据体字段值是否存在id
            if (entry.getValue() != null && entry.getValue().endsWith("_id")) {
                existId = true;
                break;
            }
        }
        return existId;
    }
}
