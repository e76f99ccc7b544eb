package kd.scm.malcore.util.prodinfochange;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks on goods information change bills ({@code pmm_prodchange_manage}).
 * <p>
 * Reads: the change bill's {@code prod} and its {@code entryentity} rows ({@code entryname},
 * {@code srcbillentryid}); the goods {@code pmm_prodmanage} ({@code spunumber},
 * {@code prodattributeentry.id}, {@code prodattributeentry.prodattribute}); the SPU
 * {@code pmm_spu} by {@code number} with its sale attributes
 * {@code saleattributeentry.saleprodattribute}.
 */
public final class MalProdInfoChangeUtil {

    private static final String ATTRIBUTE_ENTRY = "prodattributeentry";

    private MalProdInfoChangeUtil() {
    }

    /**
     * Whether the change bill changes an attribute row of its goods whose attribute is a sale
     * attribute of the SPU the goods belongs to. Such a change breaks the goods' SPU link. Rows
     * that add a new attribute (no source row) do not touch an existing SPU attribute.
     */
    public static boolean checkAttributeChangeInfluenceSPU(DynamicObject changeBill) {
        DynamicObject prod = changeBill.getDynamicObject("prod");
        if (prod == null) {
            return false;
        }
        Set<Long> changedRowIds = new HashSet<>();
        for (DynamicObject entry : changeBill.getDynamicObjectCollection("entryentity")) {
            // A source row id of 0 marks a row added on the bill, with no stored attribute row to
            // change.
            long srcRowId = entry.getLong("srcbillentryid");
            // Only attribute-entry rows count. Field rows carry an empty entryname and are
            // skipped.
            if (ATTRIBUTE_ENTRY.equals(entry.getString("entryname")) && srcRowId != 0L) {
                changedRowIds.add(srcRowId);
            }
        }
        // With no changed attribute row, nothing is queried.
        if (changedRowIds.isEmpty()) {
            return false;
        }
        // The query returns one row per attribute row of the goods, and each carries spunumber.
        // The first row's spunumber therefore serves for all.
        DynamicObjectCollection goodsRows = QueryServiceHelper.query("pmm_prodmanage",
                "spunumber,prodattributeentry.id entryid,prodattributeentry.prodattribute attribute",
                new QFilter[] {new QFilter("id", "=", prod.getPkValue())});
        // Goods that are not found, or not linked to an SPU, have no SPU link to break.
        if (goodsRows.isEmpty() || StringUtils.isBlank(goodsRows.get(0).getString("spunumber"))) {
            return false;
        }
        Set<Long> changedAttributes = new HashSet<>();
        for (DynamicObject row : goodsRows) {
            // Row ids are turned into attribute ids because the SPU lists its sale attributes by
            // attribute, not by goods row.
            if (changedRowIds.contains(row.getLong("entryid"))) {
                changedAttributes.add(row.getLong("attribute"));
            }
        }
        DynamicObjectCollection spuRows = QueryServiceHelper.query("pmm_spu",
                "saleattributeentry.saleprodattribute attribute",
                new QFilter[] {new QFilter("number", "=", goodsRows.get(0).getString("spunumber"))});
        for (DynamicObject row : spuRows) {
            // One shared attribute is enough to report an influence.
            if (changedAttributes.contains(row.getLong("attribute"))) {
                return true;
            }
        }
        return false;
    }
}
