package kd.scm.pmm.business.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pmm.business.model.protocol.ProtocolInfo;

/**
 * Reads a supplier's price protocols so that a new or changed protocol can be checked for overlap
 * with them.
 * <p>
 * Reads {@code pmm_protocol}: {@code partyb} (the supplier), {@code billno}, {@code billstatus}
 * (only submitted "B" and audited "C" protocols count), {@code protocolstatus} (expired "C" and
 * terminated "D" protocols do not count), {@code effectdate}, {@code invaliddate},
 * {@code purmode}, {@code differentarea}, the org rows {@code entryentity.orgname} and the
 * material rows {@code entryentity1.material}, {@code entryentity1.purorg},
 * {@code entryentity1.purplanid}.
 */
public class PmmProtocolValidatorService {

    /** Group key of group-wide protocols (purchase mode "1"). */
    public static final String KEY_ALL = "A";
    /** Group key of protocols limited to some orgs. */
    public static final String KEY_PART = "B";
    /** Group key of protocols priced by area (purchase mode "2" with differentarea). */
    public static final String KEY_AREA = "C";

    private static final String SELECT_FIELDS = "id,billno,effectdate,invaliddate,purmode,differentarea,"
            + "entryentity.orgname,entryentity1.material,entryentity1.purorg,entryentity1.purplanid";

    /**
     * The live protocols of the given suppliers, each with its scope. The list includes every such
     * protocol, also the one being edited when it is already stored.
     */
    public ArrayList<ProtocolInfo> getProtocolList(Set<Long> supplierIds) {
        QFilter filter = new QFilter("partyb", "in", supplierIds);
        // Only submitted and audited protocols count. Expired and terminated ones are excluded by
        // the next filter.
        filter.and(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        filter.and(new QFilter("protocolstatus", "not in", Arrays.asList("C", "D")));
        DynamicObject[] protocols = BusinessDataServiceHelper.load("pmm_protocol", SELECT_FIELDS,
                new QFilter[] {filter});
        ArrayList<ProtocolInfo> infos = new ArrayList<>(protocols.length);
        for (DynamicObject protocol : protocols) {
            infos.add(toInfo(protocol));
        }
        return infos;
    }

    /**
     * Splits protocols by scope: "A" group-wide (purchase mode "1"), "C" by area (mode "2" with
     * differentarea) and "B" every other one (limited to some orgs). All three keys are present.
     */
    public Map<String, ArrayList<ProtocolInfo>> getProtocolGroupInfosByPurMode(List<ProtocolInfo> protocolInfos) {
        // All three keys are put up front, so callers can read any group without a null check.
        Map<String, ArrayList<ProtocolInfo>> groups = new HashMap<>(4);
        groups.put(KEY_ALL, new ArrayList<>());
        groups.put(KEY_PART, new ArrayList<>());
        groups.put(KEY_AREA, new ArrayList<>());
        for (ProtocolInfo info : protocolInfos) {
            String key;
            if ("1".equals(info.getPurMode())) {
                key = KEY_ALL;
            } else if ("2".equals(info.getPurMode()) && Boolean.parseBoolean(info.getDifferentAreaEntry())) {
                key = KEY_AREA;
            } else {
                key = KEY_PART;
            }
            groups.get(key).add(info);
        }
        return groups;
    }

    /**
     * The protocols, other than the current bill itself, whose period overlaps the current bill's
     * period ({@code effectdate}..{@code invaliddate}, both days included). A protocol without an
     * invalid date runs without end. Null in gives an empty list.
     */
    public ArrayList<ProtocolInfo> filterProtocol(ArrayList<ProtocolInfo> protocolInfos, DynamicObject currentBill) {
        ArrayList<ProtocolInfo> result = new ArrayList<>();
        if (protocolInfos == null) {
            return result;
        }
        long billId = currentBill.getLong("id");
        Date effectDate = currentBill.getDate("effectdate");
        Date invalidDate = currentBill.getDate("invaliddate");
        for (ProtocolInfo info : protocolInfos) {
            if (info.getProtocolID() == billId) {
                continue;
            }
            // The periods overlap when the other protocol starts on or before this one ends and
            // ends on or after it starts. A null date on either side leaves that end open. If this
            // bill runs from day 10 to day 20, one from day 20 to day 30 overlaps, but one
            // starting on day 21 does not.
            boolean startsInTime = invalidDate == null || info.getEffectdate() == null
                    || info.getEffectdate().compareTo(invalidDate) <= 0;
            boolean endsInTime = effectDate == null || info.getInvaliddate() == null
                    || info.getInvaliddate().compareTo(effectDate) >= 0;
            if (startsInTime && endsInTime) {
                result.add(info);
            }
        }
        return result;
    }

    private ProtocolInfo toInfo(DynamicObject protocol) {
        ProtocolInfo info = new ProtocolInfo();
        info.setProtocolID(protocol.getLong("id"));
        info.setProtocolBillNo(protocol.getString("billno"));
        info.setEffectdate(protocol.getDate("effectdate"));
        info.setInvaliddate(protocol.getDate("invaliddate"));
        info.setPurMode(protocol.getString("purmode"));
        boolean differentArea = protocol.getBoolean("differentarea");
        // Stored as text, which is what getProtocolGroupInfosByPurMode parses.
        info.setDifferentAreaEntry(String.valueOf(differentArea));
        for (DynamicObject row : protocol.getDynamicObjectCollection("entryentity")) {
            addOrg(info, row.getDynamicObject("orgname"));
        }
        for (DynamicObject row : protocol.getDynamicObjectCollection("entryentity1")) {
            DynamicObject material = row.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            long materialId = material.getLong("id");
            // Material and org id lists are kept free of duplicates. The number and name maps keep
            // the last value seen.
            if (!info.getMaterialIds().contains(materialId)) {
                info.getMaterialIds().add(materialId);
            }
            info.getMaterialId_materialNumberMap().put(materialId, material.getString("number"));
            DynamicObject purOrg = row.getDynamicObject("purorg");
            // The key is orgId_materialId, so org 7 with material 42 gives "7_42". Rows without a
            // purchase org get no key and no org entry.
            String orgMaterial = purOrg == null ? null : purOrg.getLong("id") + "_" + materialId;
            if (orgMaterial != null) {
                info.getOrgId_materialIds().add(orgMaterial);
                // In area-priced protocols, each material row's purchase org also joins the
                // protocol's orgs.
                if (differentArea) {
                    addOrg(info, purOrg);
                }
            }
            DynamicObject purPlan = row.getDynamicObject("purplanid");
            if (purPlan != null) {
                long purPlanId = purPlan.getLong("id");
                // These purchase plan lists are not deduplicated. A material that appears twice
                // under the same plan is listed twice.
                info.getPurPlanId_MaterialIdsMap().computeIfAbsent(purPlanId, k -> new ArrayList<>()).add(materialId);
                if (orgMaterial != null) {
                    info.getPurPlanId_orgId_materialIdsMap().computeIfAbsent(purPlanId, k -> new ArrayList<>())
                            .add(orgMaterial);
                }
            }
        }
        return info;
    }

    private void addOrg(ProtocolInfo info, DynamicObject org) {
        if (org == null) {
            return;
        }
        long orgId = org.getLong("id");
        if (!info.getOrgIds().contains(orgId)) {
            info.getOrgIds().add(orgId);
        }
        info.getOrgId_orgNameMap().put(orgId, org.getString("name"));
    }
}
