/*
 * A serializable bean holding one goods item's stock figures. The three quantities start at zero,
 * so an instance that is never filled in reads as zero stock rather than null.
 */
package kd.scm.malcore.domain;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Current stock of one goods item. An unlimited item has no stock control: it has no inventory
 * record and its quantities are zero.
 */
public class GoodsInventory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so the goods id is null until it is set, unlike the quantities below.
     */
    private Long goodsId;
    private boolean unlimited;
    /**
     * Each quantity starts at BigDecimal.ZERO, but its setter stores whatever it is given, null
     * included, so a caller that passes null loses that default.
     */
    private BigDecimal currentQty = BigDecimal.ZERO;
    private BigDecimal lockedQty = BigDecimal.ZERO;
    private BigDecimal availableQty = BigDecimal.ZERO;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public BigDecimal getCurrentQty() {
        return currentQty;
    }

    public void setCurrentQty(BigDecimal currentQty) {
        this.currentQty = currentQty;
    }

    public BigDecimal getLockedQty() {
        return lockedQty;
    }

    public void setLockedQty(BigDecimal lockedQty) {
        this.lockedQty = lockedQty;
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal availableQty) {
        this.availableQty = availableQty;
    }
}
