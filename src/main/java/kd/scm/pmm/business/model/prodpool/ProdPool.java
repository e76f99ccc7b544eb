/*
 * Carries the values for one new goods-pool entry as a mutable bean with getters and setters only.
 * The ids of goods, unit, tax rate, orgs and protocol are plain longs, so an id never set reads as
 * 0. The decimal, date and string fields stay null until set. Nothing here checks prices, tax rate
 * or the validity period against each other.
 */
package kd.scm.pmm.business.model.prodpool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The data of a new goods-pool entry ({@code pmm_prodpool}): the goods, its prices, the protocol
 * it is sold under and the orgs that may buy it.
 */
public class ProdPool {

    private long productId;
    private String name;
    private long unit;
    /**
     * price and taxPrice are set separately; nothing here derives one from the other using
     * taxRate.
     */
    private BigDecimal price;
    private BigDecimal taxPrice;
    /**
     * taxRateID refers to a tax-rate record while taxRate holds a rate value; both are set on
     * their own, so keeping them consistent is left to the caller.
     */
    private long taxRateID;
    private BigDecimal taxRate;
    private long createOrgID;
    private long auditOrgID;
    private String platform;
    private Date effectDate;
    private Date invalidDate;
    private String centralPurType;
    private boolean isGoodVisible;
    /**
     * protocolId and protocolStatus describe the protocol the entry is sold under; protocolId
     * reads 0 until set.
     */
    private long protocolId;
    private String protocolStatus;
    /**
     * Starts as an empty list, so callers can add orgs without a null check; getOrgIdList returns
     * this list itself, so adding through the getter changes the bean.
     */
    private List<Long> orgIdList = new ArrayList<>();

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public long getTaxRateID() {
        return taxRateID;
    }

    public void setTaxRateID(long taxRateID) {
        this.taxRateID = taxRateID;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public long getCreateOrgID() {
        return createOrgID;
    }

    public void setCreateOrgID(long createOrgID) {
        this.createOrgID = createOrgID;
    }

    public long getAuditOrgID() {
        return auditOrgID;
    }

    public void setAuditOrgID(long auditOrgID) {
        this.auditOrgID = auditOrgID;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public String getCentralPurType() {
        return centralPurType;
    }

    public void setCentralPurType(String centralPurType) {
        this.centralPurType = centralPurType;
    }

    public boolean isGoodVisible() {
        return isGoodVisible;
    }

    public void setIsGoodVisible(boolean isGoodVisible) {
        this.isGoodVisible = isGoodVisible;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public String getProtocolStatus() {
        return protocolStatus;
    }

    public void setProtocolStatus(String protocolStatus) {
        this.protocolStatus = protocolStatus;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    /**
     * Stores the given list as is; passing null makes getOrgIdList return null.
     */
    public void setOrgIdList(List<Long> orgIdList) {
        this.orgIdList = orgIdList;
    }
}
