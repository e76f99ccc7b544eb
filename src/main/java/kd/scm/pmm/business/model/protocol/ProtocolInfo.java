package kd.scm.pmm.business.model.protocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scope of one price protocol ({@code pmm_protocol}): its period, purchase mode, orgs and
 * materials. Org/material pairs are written "orgId_materialId".
 */
public class ProtocolInfo {

    /**
     * Boxed, so the id is null until set.
     */
    private Long protocolID;
    private String protocolBillNo;
    private Date effectdate;
    private Date invaliddate;
    private String purMode;
    /** "true" when the protocol prices by area (purchase plans with their own orgs). */
    private String differentAreaEntry;
    /**
     * These lists and maps are final and never null. They are filled through their getters.
     */
    private final List<Long> materialIds = new ArrayList<>();
    private final List<Long> orgIds = new ArrayList<>();
    /**
     * Example: org 100 and material 200 give "100_200". Build lookup keys the same way.
     */
    private final List<String> orgId_materialIds = new ArrayList<>();
    /**
     * Hash maps, so iteration does not follow the protocol's row order.
     */
    private final Map<Long, String> orgId_orgNameMap = new HashMap<>();
    private final Map<Long, String> materialId_materialNumberMap = new HashMap<>();
    private final Map<Long, List<Long>> purPlanId_MaterialIdsMap = new HashMap<>();
    private final Map<Long, List<String>> purPlanId_orgId_materialIdsMap = new HashMap<>();

    public Long getProtocolID() {
        return protocolID;
    }

    public void setProtocolID(Long protocolID) {
        this.protocolID = protocolID;
    }

    public String getProtocolBillNo() {
        return protocolBillNo;
    }

    public void setProtocolBillNo(String protocolBillNo) {
        this.protocolBillNo = protocolBillNo;
    }

    public Date getEffectdate() {
        return effectdate;
    }

    public void setEffectdate(Date effectdate) {
        this.effectdate = effectdate;
    }

    public Date getInvaliddate() {
        return invaliddate;
    }

    public void setInvaliddate(Date invaliddate) {
        this.invaliddate = invaliddate;
    }

    public String getPurMode() {
        return purMode;
    }

    public void setPurMode(String purMode) {
        this.purMode = purMode;
    }

    public String getDifferentAreaEntry() {
        return differentAreaEntry;
    }

    public void setDifferentAreaEntry(String differentAreaEntry) {
        this.differentAreaEntry = differentAreaEntry;
    }

    /** Materials of the protocol's rows, each once; empty for a protocol without a list. */
    public List<Long> getMaterialIds() {
        return materialIds;
    }

    /** Orgs the protocol applies to. */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    /** "orgId_materialId" of every row that names a purchase org. */
    public List<String> getOrgId_materialIds() {
        return orgId_materialIds;
    }

    public Map<Long, String> getOrgId_orgNameMap() {
        return orgId_orgNameMap;
    }

    public Map<Long, String> getMaterialId_materialNumberMap() {
        return materialId_materialNumberMap;
    }

    /** Materials of each purchase plan. */
    public Map<Long, List<Long>> getPurPlanId_MaterialIdsMap() {
        return purPlanId_MaterialIdsMap;
    }

    /** "orgId_materialId" pairs of each purchase plan. */
    public Map<Long, List<String>> getPurPlanId_orgId_materialIdsMap() {
        return purPlanId_orgId_materialIdsMap;
    }
}
