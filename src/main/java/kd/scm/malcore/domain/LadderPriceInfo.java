package kd.scm.malcore.domain;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One ladder-price tier: quantities from {@code qtyfrom} (inclusive) up to {@code qtyto}
 * (exclusive; 0 means no upper limit) cost {@code ladprice}, in currency {@code curr}. It is passed
 * as JSON to the ladder-price form, so it keeps bean getters and setters.
 */
public class LadderPriceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal qtyfrom;
    /**
     * With tiers [1, 10) and [10, 0), a quantity of 10 takes the second tier's price. The bound is
     * exclusive, and 0 leaves the second tier open.
     */
    private BigDecimal qtyto;
    private BigDecimal ladprice;
    /**
     * A primitive currency id reads 0 until set.
     */
    private long curr;

    /**
     * JSON binding needs the no-argument constructor before filling the fields through the
     * setters.
     */
    public LadderPriceInfo() {
    }

    public LadderPriceInfo(BigDecimal qtyfrom, BigDecimal qtyto, BigDecimal ladprice, long curr) {
        this.qtyfrom = qtyfrom;
        this.qtyto = qtyto;
        this.ladprice = ladprice;
        this.curr = curr;
    }

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public void setQtyfrom(BigDecimal qtyfrom) {
        this.qtyfrom = qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public void setQtyto(BigDecimal qtyto) {
        this.qtyto = qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public void setLadprice(BigDecimal ladprice) {
        this.ladprice = ladprice;
    }

    public long getCurr() {
        return curr;
    }

    public void setCurr(long curr) {
        this.curr = curr;
    }
}
