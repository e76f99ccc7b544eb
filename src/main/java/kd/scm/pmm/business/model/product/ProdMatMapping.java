/*
 * Immutable pair of a goods id and a material id, with equals and hashCode over both ids, so a set
 * of pairs keeps each combination once.
 */
package kd.scm.pmm.business.model.product;

import java.util.Objects;

/**
 * A goods-to-material pair ({@code pmm_prodmatmapping}). Two pairs are equal when both ids are.
 */
public class ProdMatMapping {

    private final long goodsId;
    private final long materialId;

    public ProdMatMapping(long goodsId, long materialId) {
        this.goodsId = goodsId;
        this.materialId = materialId;
    }

    public long getGoodsId() {
        return goodsId;
    }

    public long getMaterialId() {
        return materialId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof makes a null argument return false and lets a subclass instance with the same
        // ids compare equal.
        if (!(o instanceof ProdMatMapping)) {
            return false;
        }
        ProdMatMapping other = (ProdMatMapping) o;
        return goodsId == other.goodsId && materialId == other.materialId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(goodsId, materialId);
    }
}
