/*
 * Form plugin for a mall-platform account form whose entry rows hold company, account and token
 * data. After data binding it marks fields as required: when MalOrderUtil.getDefaultMalVersion()
 * is false it uses a fixed set, otherwise a set chosen by the header platform value. While the
 * user edits, a company change copies that company's name into the row's invoice organisation, and
 * the F7 lookups are filtered by platform, by mall status and by the companies already used in the
 * entry. After an operation runs, notifications report the result of the token update (done
 * through a save) and of the proxy operations.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.MalOrderUtil;

/**
 * Registered as an F7 listener on three base-data fields in registerListener; the company field
 * gets its own anonymous listener instead.
 */
public class EcadmitEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String CLIENT_ID = "client_id";

    private static final String CLIENT_SECRET = "client_secret";

    private static final String TENANTID = "tenantid";

    /**
     * Header field holding the platform code as text, compared against the switch cases in
     * setMustInput and used as the lookup filter value.
     */
    private static final String PLAYTFORM = "platform";

    private static final String ENTRY_MALLACCOUNT = "mallaccount";

    private static final String ENTRY_MALL_MA = "mallpwd";

    private static final String ENTRY_DATE = "uneffectualdate";

    private static final String ENTRY_TOKEN = "token";

    private static final String ENTRY_COMPANYORG = "companyorg";

    private static final String ENTRY_INVOICEORG = "invoiceorg";

    private static final String MALSUPPLIER = "malsupplier";

    private static final String ISC_DATABASE_LINK = "isc_database_link";

    private static Log log = LogFactory.getLog(EcadmitEdit.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When the flag is false, account, password, client id and secret are all required and the
        // pl_config panel is hidden. Otherwise the required set depends on the platform, and the
        // map bar item and the three proxy controls are hidden.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            setAccoutEditMustInput();
            setKeyEditMustInput();
            this.getView().setVisible(false, new String[]{"pl_config"});
        } else {
            setMustInput(Parser.toString(getModel().getValue(PLAYTFORM)));
            this.getView().setVisible(false, new String[]{"baritemap"});
            this.getView().setVisible(false, new String[]{"proxy", "saveproxy", "clearproxy"});
        }
    }

    /**
     * 账号、密码设置必填
     *
     */
    private void setAccoutEditMustInput() {
        // The mall account and password controls sit in the entry rows, so setting them as
        // required applies to every row.
        FieldEdit accountField = this.getView().getControl(ENTRY_MALLACCOUNT);
        accountField.setMustInput(true);
        FieldEdit pwdField = this.getView().getControl(ENTRY_MALL_MA);
        pwdField.setMustInput(true);
    }

    /**
     * 秘钥设置必填
     *
     */
    private void setKeyEditMustInput() {
        FieldEdit clientIdField = this.getView().getControl(CLIENT_ID);
        clientIdField.setMustInput(true);
        FieldEdit secretField = this.getView().getControl(CLIENT_SECRET);
        secretField.setMustInput(true);
    }


    /**
     * 按平台设置必填字段
     *
     */
    private void setMustInput(String platform) {
        // 商城发票类型
        FieldEdit invoicetypeField = this.getView().getControl("invoicetype");
        invoicetypeField.setMustInput(true);
        // 商城供应商
        FieldEdit malsupplierField = this.getView().getControl("malsupplier");
        malsupplierField.setMustInput(true);
        // 付款方式
        FieldEdit paytypeField = this.getView().getControl("paytype");
        paytypeField.setMustInput(true);
        // 计量单位
        FieldEdit mesureunitsField = this.getView().getControl("mesureunits");
        mesureunitsField.setMustInput(true);
        // For example, platform "9" first sets account, password, client id and secret as
        // required, then clears the password again, leaving account, client id and secret.
        // Platforms "2" and "7" also require the invoice email and invoice org code, and any code
        // not listed keeps only the four base fields.
        switch (platform) {
            case "2":
            case "7":
                setAccoutEditMustInput();
                setKeyEditMustInput();
                // 发票邮箱
                FieldEdit emailField = this.getView().getControl("emalemail");
                emailField.setMustInput(true);
                // 发票组织编码
                FieldEdit invoiceOrgField = this.getView().getControl("invoiceorgcode");
                invoiceOrgField.setMustInput(true);
                break;
            case "3":
            case "8":
                setKeyEditMustInput();
                break;
            case "4":
            case "5":
                setAccoutEditMustInput();
                setKeyEditMustInput();
                break;
            case "6":
                setAccoutEditMustInput();
                break;
            case "9":
                setAccoutEditMustInput();
                setKeyEditMustInput();
                FieldEdit pwdField = this.getView().getControl(ENTRY_MALL_MA);
                pwdField.setMustInput(false);
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // One change event can carry several changed rows, so each ChangeData is handled by its
        // own row index.
        String property = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        IDataModel model = this.getModel();
        if (ENTRY_COMPANYORG.equals(property)) {
            for (ChangeData data : changedData) {
                // Rows where the company was cleared or set to the same value are skipped, so a
                // manually edited invoice organisation is only overwritten by a real change of
                // company.
                if (null != data.getNewValue() && !data.getNewValue().equals(data.getOldValue())) {
                    DynamicObject entry =
                            model.getEntryRowEntity(ENTRY_ENTITY, data.getRowIndex());
                    // The new value of a base-data field is the company DynamicObject, and its
                    // name property is stored as plain text in the invoice organisation column.
                    entry.set(ENTRY_INVOICEORG, ((DynamicObject) data.getNewValue()).get("name"));
                }
            }
            // The row is changed directly on the entity and not through model.setValue, so the
            // grid has to be refreshed to show the copied names.
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides the handling; an empty key leaves the operation untouched.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (key.isEmpty()) {
            return;
        }
        switch (key) {
            case "updatetoken":
                // updatetoken runs a separate save of the form, and the notification reports
                // whether that save succeeded. The updatetoken operation itself is neither
                // cancelled nor changed.
                OperationResult operationResult = this.getView().invokeOperation("save");
                if (operationResult.isSuccess()) {
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("失效日期更新成功",
                                    "EcadmitEdit_0", "scm-pmm-formplugin"));
                } else{
                    this.getView()
                            .showErrorNotification(
                            ResManager.loadKDString("失效日期更新失败，请再次尝试或联系管理员处理",
                                    "EcadmitEdit_1", "scm-pmm-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // The proxy messages are chosen only from the operation key that has just run.
        if (StringUtils.equals("saveproxy", opKey)) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("保存代理配置成功",
                            "EcadmitEdit_10", "scm-pmm-formplugin"));
        }
        if (StringUtils.equals("clearproxy", opKey)) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("清除代理配置成功",
                            "EcadmitEdit_11", "scm-pmm-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel model = this.getModel();
        BasedataEdit company = this.getView().getControl("companyorg");
        BasedataEdit invoiceTypeEdit = this.getControl("invoicetype");
        BasedataEdit paytypeEdit = this.getControl("paytype");
        BasedataEdit malSupplier = this.getControl(MALSUPPLIER);
        // The invoice type, pay type and mall supplier lookups share the beforeF7Select method
        // below, which tells them apart by property name.
        invoiceTypeEdit.addBeforeF7SelectListener(this::beforeF7Select);
        paytypeEdit.addBeforeF7SelectListener(this::beforeF7Select);
        malSupplier.addBeforeF7SelectListener(this::beforeF7Select);
        company.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent event) {
                ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                // The excluded ids are read again each time the lookup opens, so they match the
                // current rows. For example, with rows holding companies 101 and 102, the filter
                // is id not in [101, 102], which also hides the company already in the row being
                // edited. Only companies not yet in the entry can be picked, so no company appears
                // twice.
                QFilter companyfilter = new QFilter("id", "not in", getExistCompany(model));
                formShowParameter.getListFilterParameter().getQFilters().add(companyfilter);
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Both filters below call toString on the platform value. If no platform has been chosen,
        // an empty value is used, so the lookup shows no platform-specific entries.
        Object emalType = getModel().getValue("platform") == null ? "" : getModel().getValue("platform");
        if (name.equals("invoicetype")) {
            ((ListShowParameter) (beforeF7SelectEvent.getFormShowParameter())).getListFilterParameter()
                    .getQFilters().add(new QFilter("emaltype", "=", emalType.toString()));
        }
        if (name.equals("paytype")) {
            ((ListShowParameter) (beforeF7SelectEvent.getFormShowParameter())).getListFilterParameter()
                    .getQFilters().add(new QFilter("entryentity.emalpaytypenumber.emaltype", "=", emalType.toString()));
            QueryServiceHelper.query("pbd_paytype", "entryentity.emalpaytypenumber", null);
        }
        if (name.equals(MALSUPPLIER)) {
            ((ListShowParameter) (beforeF7SelectEvent.getFormShowParameter())).getListFilterParameter()
                    .getQFilters().add(new QFilter("mallstatus", "=", 'B'));
        }
    }

    /**
     * Returns the primary key of the company in every entry row as a Long, parsed from the key's
     * string form and kept in row order. Rows without a company are skipped, and an empty entry
     * gives an empty list.
     */
    private ArrayList<Long> getExistCompany(IDataModel model) {
        ArrayList<Long> companyId = new ArrayList<>();
        DynamicObjectCollection entries = model.getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            DynamicObject company = entry.getDynamicObject(ENTRY_COMPANYORG);
            if (null != company) {
                companyId.add(Long.valueOf(company.getPkValue().toString()));
            }
        }
        return companyId;
    }

    /**
     * This method and the two below have empty bodies, so calling any of them has no effect.
     */
    @Deprecated
    public void updateIscDatabaseLink(String platform) {
    }

    @Deprecated
    public void checkBeforeSave(IDataModel model, IFormView view, int entrySize,
                                BeforeDoOperationEventArgs args) {
    }

    @Deprecated
    public void getJDToken(IDataModel model, IFormView view, int entrySize,
                           BeforeDoOperationEventArgs args) {
    }

}
