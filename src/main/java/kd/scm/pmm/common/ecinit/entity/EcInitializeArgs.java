package kd.scm.pmm.common.ecinit.entity;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * The arguments of an e-commerce platform initialization: the admission record, the platform
 * account and the defaults that downloaded goods get. It travels between forms and the background
 * job as JSON, so it keeps bean getters and setters and prints itself as JSON.
 */
public class EcInitializeArgs implements Serializable {

    /**
     * Fixed so that serialized forms stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Id of the admission record (pmm_ecadmit). */
    private Long id;
    private String platform;
    private String clientId;
    private String secretId;
    private String invoiceOrgCode;
    /**
     * The ids are boxed, so an unset id stays null rather than 0.
     */
    private Long companyorgId;
    private String userAccount;
    private String userPwd;
    private Long currencyId;
    private Long unitId;
    private Long supplierId;
    private String email;
    private Long invoicetypeId;
    private Long paytypeId;
    /** At most this many goods are downloaded; null or 0 means all. */
    private Integer skuNum;
    private String url;
    private String env;
    /** Id of the task configuration whose steps are run. */
    private Long taskConfigId;
    /** Id of the result record (pmm_initresult) the run writes. */
    private Long ecInitResultId;
    /** True continues with the next step when a step fails. */
    private boolean ignoreExcetions;
    private String pageId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getInvoiceOrgCode() {
        return invoiceOrgCode;
    }

    public void setInvoiceOrgCode(String invoiceOrgCode) {
        this.invoiceOrgCode = invoiceOrgCode;
    }

    /**
     * The property names come from these accessor names as written, companyorgId and invoicetypeId
     * included. Renaming an accessor changes the name the property carries.
     */
    public Long getCompanyorgId() {
        return companyorgId;
    }

    public void setCompanyorgId(Long companyorgId) {
        this.companyorgId = companyorgId;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getInvoicetypeId() {
        return invoicetypeId;
    }

    public void setInvoicetypeId(Long invoicetypeId) {
        this.invoicetypeId = invoicetypeId;
    }

    public Long getPaytypeId() {
        return paytypeId;
    }

    public void setPaytypeId(Long paytypeId) {
        this.paytypeId = paytypeId;
    }

    public Integer getSkuNum() {
        return skuNum;
    }

    public void setSkuNum(Integer skuNum) {
        this.skuNum = skuNum;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public Long getEcInitResultId() {
        return ecInitResultId;
    }

    public void setEcInitResultId(Long ecInitResultId) {
        this.ecInitResultId = ecInitResultId;
    }

    /**
     * The property name follows the accessor spelling ignoreExcetions. Renaming it changes the key
     * read back from the JSON.
     */
    public boolean isIgnoreExcetions() {
        return ignoreExcetions;
    }

    /**
     * When never set, this is false, so the run stops at the first failed step.
     */
    public void setIgnoreExcetions(boolean ignoreExcetions) {
        this.ignoreExcetions = ignoreExcetions;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The arguments as JSON, the form in which they are passed on. */
    @Override
    public String toString() {
        // Every property with a getter appears in this text, because the arguments are passed on
        // in this form.
        return SerializationUtils.toJsonString(this);
    }
}
